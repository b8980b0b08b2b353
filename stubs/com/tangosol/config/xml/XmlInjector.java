// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config.xml;

import com.tangosol.coherence.config.builder.AddressProviderBuilder;
import com.tangosol.coherence.config.builder.InstanceBuilder;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.config.builder.federation.TopologyBuilder;
import com.tangosol.coherence.config.unit.Millis;
import com.tangosol.coherence.config.unit.Seconds;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.config.expression.Expression;
import com.tangosol.config.expression.LiteralExpression;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Injects the content of a configuration element into an object through its
 * {@link Injectable} setters: a child element goes to the setter named by the annotation's
 * value, else to the setter's name without "set", hyphenated in lower case
 * ({@code setBatchSize} takes {@code <batch-size>}). A setter of a list takes one object per
 * grandchild; a topology element in a list of topology builders gets its built-in builder.
 */
public class XmlInjector
    {
    /**
     * Inject the child elements of an element into an object.
     *
     * @param oTarget  the object to configure
     * @param xml      the element
     * @param <T>      the type of the object
     *
     * @return the object
     */
    public static <T> T inject(T oTarget, Element xml)
        {
        for (Element xmlChild : getChildren(xml))
            {
            Method method = findSetter(oTarget.getClass(), xmlChild.getTagName());
            if (method != null)
                {
                try
                    {
                    method.setAccessible(true);
                    method.invoke(oTarget, convert(method.getGenericParameterTypes()[0], xmlChild));
                    }
                catch (ReflectiveOperationException e)
                    {
                    Throwable t = e.getCause() == null ? e : e.getCause();
                    throw new IllegalArgumentException("Invalid <" + xmlChild.getTagName() + ">: " + t, t);
                    }
                }
            }
        return oTarget;
        }

    /**
     * Return the child elements of an element.
     *
     * @param xml  the element
     *
     * @return its child elements, in document order
     */
    public static List<Element> getChildren(Element xml)
        {
        List<Element> list = new ArrayList<>();
        for (Node node = xml.getFirstChild(); node != null; node = node.getNextSibling())
            {
            if (node instanceof Element)
                {
                list.add((Element) node);
                }
            }
        return list;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Find the injectable setter that takes the given element.
     */
    protected static Method findSetter(Class<?> clz, String sElement)
        {
        for (Method method : clz.getMethods())
            {
            Injectable injectable = method.getAnnotation(Injectable.class);
            if (injectable != null && method.getParameterCount() == 1)
                {
                String sName = injectable.value().isEmpty()
                        ? method.getName().substring(3).replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase()
                        : injectable.value();
                if (sName.equals(sElement))
                    {
                    return method;
                    }
                }
            }
        return null;
        }

    /**
     * Convert an element to the value of the given type.
     */
    protected static Object convert(Type type, Element xml)
            throws ReflectiveOperationException
        {
        Class<?> clz  = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        String   sText = xml.getTextContent().trim();
        if (clz == String.class)
            {
            return sText;
            }
        if (clz == int.class || clz == Integer.class)
            {
            return Integer.valueOf(sText);
            }
        if (clz == List.class)
            {
            Type       typeItem = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list   = new ArrayList<>();
            for (Element xmlItem : getChildren(xml))
                {
                list.add(typeItem == TopologyBuilder.class ? convertTopology(xmlItem) : convert(typeItem, xmlItem));
                }
            return list;
            }
        if (clz == Seconds.class)
            {
            return new Seconds(sText);
            }
        if (clz == Millis.class)
            {
            return new Millis(sText);
            }
        if (clz == Expression.class)
            {
            return new LiteralExpression<>(sText);
            }
        if (clz == ParameterizedBuilder.class)
            {
            Element xmlClass = getChild(xml, "class-name");
            return new InstanceBuilder<>(xmlClass == null ? sText : xmlClass.getTextContent().trim());
            }
        if (clz == AddressProviderBuilder.class)
            {
            AddressProviderBuilder bldr = new AddressProviderBuilder();
            for (Element xmlAddress : getChildren(xml))
                {
                bldr.addAddress(getChild(xmlAddress, "address").getTextContent().trim(),
                        Integer.parseInt(getChild(xmlAddress, "port").getTextContent().trim()));
                }
            return bldr;
            }
        return inject(clz.getDeclaredConstructor().newInstance(), xml);
        }

    /**
     * Convert a topology element to a TopologyBuilder holding its built-in builder.
     */
    protected static TopologyBuilder convertTopology(Element xml)
        {
        TopologyBuilder.GroupListBuilder bldr;
        switch (xml.getTagName())
            {
            case "active-passive":
                bldr = new TopologyBuilder.ActivePassiveTopologyBuilder();
                break;
            case "hub-spoke":
                bldr = new TopologyBuilder.HubSpokeBuilder();
                break;
            case "central-replication":
                bldr = new TopologyBuilder.CentralReplicationBuilder();
                break;
            case "custom-topology":
                bldr = new TopologyBuilder.CustomTopologyBuilder();
                break;
            default:
                throw new IllegalArgumentException("Unknown topology <" + xml.getTagName() + ">");
            }
        return new TopologyBuilder().setBuiltinTopology(inject(bldr, xml));
        }

    /**
     * Return the first child element of the given name, or null.
     *
     * @param xml    the element
     * @param sName  the child's name
     *
     * @return the child, or null
     */
    public static Element getChild(Element xml, String sName)
        {
        for (Element xmlChild : getChildren(xml))
            {
            if (xmlChild.getTagName().equals(sName))
                {
                return xmlChild;
                }
            }
        return null;
        }
    }
