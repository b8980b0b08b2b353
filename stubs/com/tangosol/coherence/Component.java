// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence;

import com.tangosol.util.Base;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Root of the component classes: a named node with a parent, child components
 * and a map of the classes of the children it can create by name.
 */
public class Component
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a component.
     *
     * @param sName       the name of the component
     * @param compParent  the parent component, or null
     * @param fInit       true to run {@link #__init()} now
     */
    public Component(String sName, Component compParent, boolean fInit)
        {
        f_sName      = sName;
        m_compParent = compParent;
        if (fInit)
            {
            __init();
            }
        }

    // ----- initialisation -------------------------------------------------

    /**
     * Initialise the component; subclasses set their properties and children here.
     */
    public void __init()
        {
        __initPrivate();
        set_Constructed(true);
        }

    /**
     * Initialise the private state of the component.
     */
    protected void __initPrivate()
        {
        }

    /**
     * Mark the component as fully constructed (or not).
     */
    public void set_Constructed(boolean fConstructed)
        {
        m_fConstructed = fConstructed;
        }

    // ----- Component methods ----------------------------------------------

    /**
     * Return the name of the component.
     */
    public String get_Name()
        {
        return f_sName;
        }

    /**
     * Return the parent component, or null.
     */
    public Component get_Parent()
        {
        return m_compParent;
        }

    /**
     * Add a child component under the name; the child's parent becomes this component.
     */
    public void _addChild(Component child, String sName)
        {
        child.m_compParent = this;
        synchronized (f_mapChild)
            {
            f_mapChild.put(sName, child);
            }
        }

    /**
     * Return the child added under the name, or null.
     */
    public Component _findChild(String sName)
        {
        synchronized (f_mapChild)
            {
            return f_mapChild.get(sName);
            }
        }

    /**
     * Return the map from child name to the class of the child component; this
     * component has none.
     */
    protected Map get_ChildClasses()
        {
        return Collections.emptyMap();
        }

    /**
     * Create a new child of the class that {@link #get_ChildClasses()} maps the name
     * to, with this component as its parent, and initialise it.
     *
     * @throws IllegalArgumentException if no child class has that name
     */
    public Component _newChild(String sName)
        {
        Object clz = get_ChildClasses().get(sName);
        if (!(clz instanceof Class))
            {
            throw new IllegalArgumentException("No child class \"" + sName + "\" in " + getClass().getName());
            }
        return instantiate((Class) clz, sName, this);
        }

    /**
     * Create and initialise a component of the class through its
     * (String, Component, boolean) constructor.
     */
    protected static Component instantiate(Class clz, String sName, Component compParent)
        {
        try
            {
            return (Component) clz.getConstructor(String.class, Component.class, boolean.class)
                    .newInstance(sName, compParent, true);
            }
        catch (InvocationTargetException e)
            {
            throw Base.ensureRuntimeException(e.getCause());
            }
        catch (ReflectiveOperationException e)
            {
            throw Base.ensureRuntimeException(e, "Cannot create component " + clz.getName());
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the component.
     */
    private final String f_sName;

    /**
     * The parent component.
     */
    private Component m_compParent;

    /**
     * True once the initialisation has finished.
     */
    private boolean m_fConstructed;

    /**
     * The children added with {@link #_addChild}, by name.
     */
    private final Map<String, Component> f_mapChild = new LinkedHashMap<>();
    }
