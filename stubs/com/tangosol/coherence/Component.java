// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence;

import java.util.HashMap;
import java.util.Map;

/**
 * The root of the runtime's components: a named part with a parent and named children.
 */
public class Component
    {
    /**
     * @param sName   the component's name
     * @param parent  the parent component, or null
     * @param fInit   true to initialize the component now
     */
    public Component(String sName, Component parent, boolean fInit)
        {
        f_sName  = sName;
        f_parent = parent;
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Initialize the component.
     */
    public void __init()
        {
        __initPrivate();
        set_Constructed(true);
        }

    /**
     * Initialize the component's private state.
     */
    protected void __initPrivate()
        {
        }

    public void set_Constructed(boolean fConstructed)
        {
        m_fConstructed = fConstructed;
        }

    /**
     * @return the classes of the component's children and messages by name, or null
     */
    protected Map get_ChildClasses()
        {
        return null;
        }

    /**
     * @return the class registered under the name in this component's child classes, or null
     */
    public Class get_ChildClass(String sName)
        {
        Map map = get_ChildClasses();
        return map == null ? null : (Class) map.get(sName);
        }

    public Component get_Parent()
        {
        return f_parent;
        }

    public String get_Name()
        {
        return f_sName;
        }

    /**
     * Add a child component under a name.
     */
    public void _addChild(Component child, String sName)
        {
        f_mapChild.put(sName, child);
        }

    /**
     * @return the child component of the given name, or null
     */
    public Component _findChild(String sName)
        {
        return f_mapChild.get(sName);
        }

    /**
     * Create a new component of a class with this component as its parent.
     *
     * @param clz    a component class
     * @param sName  the new component's name
     *
     * @return the initialized component
     */
    public Component _newChild(Class clz, String sName)
        {
        try
            {
            return (Component) clz.getConstructor(String.class, Component.class, boolean.class)
                    .newInstance(sName, this, true);
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalStateException("Cannot create " + clz + ": " + e, e);
            }
        }

    private final String f_sName;

    private final Component f_parent;

    private boolean m_fConstructed;

    private final Map<String, Component> f_mapChild = new HashMap<>();
    }
