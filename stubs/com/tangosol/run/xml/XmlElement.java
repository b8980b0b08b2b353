// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.run.xml;

import com.tangosol.config.xml.XmlInjector;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An element of an XML document.
 */
public class XmlElement
    {
    /**
     * @param xml  the DOM element
     */
    public XmlElement(Element xml)
        {
        f_xml = xml;
        }

    /**
     * @return the element's name
     */
    public String getName()
        {
        return f_xml.getTagName();
        }

    /**
     * @param sName  a child element's name
     *
     * @return the first child element of that name, or null
     */
    public XmlElement getElement(String sName)
        {
        for (Element xmlChild : XmlInjector.getChildren(f_xml))
            {
            if (xmlChild.getTagName().equals(sName))
                {
                return new XmlElement(xmlChild);
                }
            }
        return null;
        }

    /**
     * @return the child elements, in document order
     */
    public List getElementList()
        {
        List<XmlElement> list = new ArrayList<>();
        for (Element xmlChild : XmlInjector.getChildren(f_xml))
            {
            list.add(new XmlElement(xmlChild));
            }
        return list;
        }

    /**
     * @return the element's text, trimmed
     */
    public String getString()
        {
        return f_xml.getTextContent().trim();
        }

    private final Element f_xml;
    }
