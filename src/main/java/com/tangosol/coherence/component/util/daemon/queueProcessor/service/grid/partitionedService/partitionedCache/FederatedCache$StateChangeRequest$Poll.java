package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.component.net.message.requestMessage.ChainedRequest$Poll;

/**
* Poll for results.
*/
public class FederatedCache$StateChangeRequest$Poll
        extends    ChainedRequest$Poll
    {
    // ---- Fields declarations ----
    
    // Default constructor
    public FederatedCache$StateChangeRequest$Poll()
        {
        // This poll adds no state; result handling comes from ChainedRequest$Poll.
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$StateChangeRequest$Poll(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False defers initialization to __init below so it runs once, after the whole chain is
        // constructed.
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();

        // signal the end of the initialization
        set_Constructed(true);
        }

    // Private initializer
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }
    
    //++ getter for static property _CLASS
    /**
    * Getter for property _CLASS.<p>
    * Property type information.  Returns the fully qualified
    * name of the class associated with the this ClassComponent
    * object.  Along with the package name, this property is
    * used to uniquely identify the name of the class for this
    * object.
    */
    public static java.lang.Class get_CLASS()
        {
        java.lang.Class clz;
        try
            {
            // Slashes become dots and '$' stays, giving the binary name of this class.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache$StateChangeRequest$Poll".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    //-- getter for static property _CLASS
    
    //++ getter for static property _Instance
    /**
    * Getter for property _Instance.<p>
    * Static property used to retrieve an instance of the
    * ClassComponent interface for the this Component class.
    * This property is used in order to avoid having to have a
    * reference to the Class object in order to create instances
    * of the class.  One example of its use is by the
    * _newInstance() method.
    */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new FederatedCache$StateChangeRequest$Poll();
        }
    //-- getter for static property _Instance
    
    //++ getter for autogen property _Module
    /**
    * This is an auto-generated method that returns the global [design
    * time] parent component.
    * 
    * Note: the class generator will ignore any custom implementation
    * for this method.
    */
    private final com.tangosol.coherence.Component get_Module()
        {
        // The parent is the StateChangeRequest and its parent the service, hence two levels up.
        return this.get_Parent().get_Parent();
        }
    //-- getter for autogen property _Module

    }
