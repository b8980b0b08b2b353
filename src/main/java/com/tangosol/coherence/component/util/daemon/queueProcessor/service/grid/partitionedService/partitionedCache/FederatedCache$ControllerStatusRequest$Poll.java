package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.internal.federation.service.destination.ControllerStatus;
import com.tangosol.util.WrapperException;

/**
* Poll to query the models for info.
*/
public class FederatedCache$ControllerStatusRequest$Poll
        extends    com.tangosol.coherence.component.net.Poll
    {
    // ---- Fields declarations ----
    
    /**
    * Property ControllerStatus
    *
    * The accumulated response.
    */
    private com.tangosol.internal.federation.service.destination.ControllerStatus __m_ControllerStatus;
    
    // Default constructor
    public FederatedCache$ControllerStatusRequest$Poll()
        {
        // The no-argument form passes true, so a poll built this way is fully initialized and
        // already holds an empty ControllerStatus.
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$ControllerStatusRequest$Poll(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False keeps the base constructor from running its own initialization; __init below then
        // runs exactly once, after the whole chain is constructed.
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
        
        try
            {
            // Each poll gets its own fresh ControllerStatus, so responses from one request are
            // never merged into another request's result.
            setControllerStatus(new ControllerStatus());
            }
        catch (java.lang.Exception e)
            {
            // Any checked failure during setup is rethrown unchecked, so constructors need no
            // throws clause.
            throw new WrapperException(e);
            }

        // signal the end of the initialization
        set_Constructed(true);
        }

    // Private initializer
    protected void __initPrivate()
        {
        
        // The base private state must be set up before this level's properties are assigned in
        // __init.
        super.__initPrivate();
        }
    
    // Accessor for the property "ControllerStatus"
    /**
    * Getter for property ControllerStatus.<p>
    * The accumulated response.
    */
    public com.tangosol.internal.federation.service.destination.ControllerStatus getControllerStatus()
        {
        return __m_ControllerStatus;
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
            // Slashes become dots to form the binary class name, and the '$' separators are kept
            // as they are; the name must match this file's class exactly.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache$ControllerStatusRequest$Poll".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is turned into an Error, so static initializers that call this need
            // no handler and fail class initialization instead.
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
        // Always creates a new, initialized poll; nothing is cached.
        return new FederatedCache$ControllerStatusRequest$Poll();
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
        // The poll's parent is the ControllerStatusRequest, whose parent is the service, so the
        // module is two levels up.
        return this.get_Parent().get_Parent();
        }
    //-- getter for autogen property _Module

    // Declared at the super level
    protected void onCompletion()
        {
        // The result is the single accumulated status, holding every response merged so far;
        // members that never answered add nothing to it.
        setResult(getControllerStatus());
        }
    
    // Declared at the super level
    public void onResponse(com.tangosol.coherence.component.net.Message msg)
        {
        // The reply is the Grid$Response posted by ControllerStatusRequest.onReceived, whose value
        // is that member's ControllerStatus.
        Grid$Response response = (Grid$Response) msg;
        
        // Merge before the base call: if the base call closes the poll on the last reply,
        // onCompletion would otherwise publish a status missing that reply.
        getControllerStatus().mergeStatus((com.tangosol.internal.federation.service.destination.ControllerStatus) response.getValue());
        
        super.onResponse(msg);
        }
    
    // Accessor for the property "ControllerStatus"
    /**
    * Setter for property ControllerStatus.<p>
    * The accumulated response.
    */
    public void setControllerStatus(com.tangosol.internal.federation.service.destination.ControllerStatus statusController)
        {
        // Replacing the status after responses have arrived discards what was merged so far.
        __m_ControllerStatus = statusController;
        }
    }
