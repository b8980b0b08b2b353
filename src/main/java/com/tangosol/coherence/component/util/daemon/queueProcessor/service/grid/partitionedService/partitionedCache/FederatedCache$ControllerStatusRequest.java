package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.internal.federation.service.destination.ControllerStatus;
import com.tangosol.util.WrapperException;

import java.util.Iterator;
import java.util.Map;

/**
* Request that will collect member-specific replicator information from all
* DFR services.
*/
public class FederatedCache$ControllerStatusRequest
        extends    com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----
    
    /**
    * Property ChildClasses
    *
    * Mapping of property names to Component Class information.
    */
    private static com.tangosol.util.ListMap __mapChildren;
    
    // Static initializer
    static
        {
        __initStatic();
        }
    
    // Default constructor
    public FederatedCache$ControllerStatusRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$ControllerStatusRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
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
            // Sender and receiver identify this request by this type id, so it must stay the same
            // on every member and differ from the service's other message types.
            setMessageType(1000);
            }
        catch (java.lang.Exception e)
            {
            throw new WrapperException(e);
            }

        // signal the end of the initialization
        set_Constructed(true);
        }

    // Private initializer
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }

    // Default static initializer
    private static void __initStatic()
        {
        // state initialization: static property ChildClasses
        __mapChildren = new com.tangosol.util.ListMap();
        // The child poll is registered under the name "Poll"; the static map is shared by every
        // instance and must not be changed per message.
        __mapChildren.put("Poll", FederatedCache$ControllerStatusRequest$Poll.get_CLASS());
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache$ControllerStatusRequest".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    //-- getter for static property _CLASS
    
    //++ getter for static property _ChildClasses
    /**
    * Getter for property _ChildClasses.<p>
    * Property type information.  Returns mapping of property
    * names to Component Class information.
    */
    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }
    //-- getter for static property _ChildClasses
    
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
        return new FederatedCache$ControllerStatusRequest();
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
        // Unlike the poll, this message's direct parent is the service.
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    // Declared at the super level
    public void onReceived()
        {
        // The request's parent is the service, so the module is always the FederatedCache that
        // received the request.
        FederatedCache service = (FederatedCache) get_Module();
        ControllerStatus  status  = new ControllerStatus();
        
        // collect the local state of this member
        Map mapState = service.getFederatedCacheControl().getLocalState();
        
        // Every entry is tagged with this member alone, so after merging on the requester each
        // state can be traced back to the member that reported it.
        MemberSet setMbr = SingleMemberSet.instantiate(service.getThisMember());
        for (Iterator iter = mapState.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            
            // Keys and values of the local state map must both be Strings, or the cast fails and
            // no response is posted.
            status.addStatus((String) entry.getKey(), (String) entry.getValue(), setMbr);
            }
        
        // An empty local state still produces a response with an empty status, so the requester's
        // poll always gets an answer from this member.
        Grid$Response response = (Grid$Response) service.instantiateMessage("Response");
        // Links the response to this request so it reaches the matching poll on the sender.
        response.respondTo(this);
        response.setValue(status);
        
        service.post(response);
        }
    }
