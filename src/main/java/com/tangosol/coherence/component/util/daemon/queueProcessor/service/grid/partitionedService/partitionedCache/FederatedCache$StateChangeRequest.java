package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.util.ExternalizableHelper;

/**
* Request to the Service Member for change to be committed as
* instructed by the participant.
*/
public class FederatedCache$StateChangeRequest
        extends    com.tangosol.coherence.component.net.message.requestMessage.ChainedRequest
    {
    // ---- Fields declarations ----
    
    /**
    * Property ChildClasses
    *
    * Mapping of property names to Component Class information.
    */
    private static com.tangosol.util.ListMap __mapChildren;
    
    /**
    * Property Participant
    *
    * The name of the participant requested to denote change
    * command.
    */
    private String __m_Participant;
    
    /**
    * Property StateChangeCommand
    *
    * An object used to describe the state change editing
    */
    private com.tangosol.internal.federation.participant.StateChangeCommand __m_StateChangeCommand;
    
    // Static initializer
    static
        {
        __initStatic();
        }
    
    // Default constructor
    public FederatedCache$StateChangeRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$StateChangeRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        // The child poll is registered under "Poll"; the static map is shared by all instances.
        __mapChildren.put("Poll", FederatedCache$StateChangeRequest$Poll.get_CLASS());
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache$StateChangeRequest".replace('/', '.'));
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
        return new FederatedCache$StateChangeRequest();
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
        // This message's direct parent is the service.
        return this.get_Parent();
        }
    //-- getter for autogen property _Module
    
    // Declared at the super level
    /**
    * Creates a copy of the message, including the participant and
    * the state change command.
    */
    public com.tangosol.coherence.component.net.Message cloneMessage()
        {
        // The base clone copies the base fields; the two fields of this class are copied here.
        FederatedCache$StateChangeRequest msg = (FederatedCache$StateChangeRequest) super.cloneMessage();
        msg.setParticipant(getParticipant());
        // The clone holds the same StateChangeCommand instance as the original, so a change made
        // through one is seen through the other.
        msg.setStateChangeCommand(getStateChangeCommand());
        return msg;
        }
    
    // Declared at the super level
    /**
    * Determine the current message's description.
    */
    public String getDescription()
        {
        // Needs a non-null StateChangeCommand with a non-null action, since both are dereferenced.
        return super.getDescription()
            + "\nParticipant="     + getParticipant()
            + "\nAction="          + getStateChangeCommand().getAction().name();
        }
    
    // Accessor for the property "Participant"
    /**
    * Getter for property Participant.<p>
    * The name of the participant requested to denote change
    * command.
    */
    public String getParticipant()
        {
        return __m_Participant;
        }
    
    // Accessor for the property "StateChangeCommand"
    /**
    * Getter for property StateChangeCommand.<p>
    * An object used to describe the state change editing
    */
    public com.tangosol.internal.federation.participant.StateChangeCommand getStateChangeCommand()
        {
        return __m_StateChangeCommand;
        }
    
    // Declared at the super level
    public void onReceived()
        {
        // Base chained-request handling runs before the service applies the state change.
        super.onReceived();
        
        // The owning service is a FederatedCache, so the cast holds for every member that receives
        // this message.
        FederatedCache service = (FederatedCache) getService();
        
        // The service receives the whole message, so it can read both the participant and the
        // command.
        service.onParticipantStateChangeRequest(this);
        }
    
    // From interface: com.tangosol.coherence.component.net.Message
    public void read(com.tangosol.io.ReadBuffer.BufferInput input)
            throws java.io.IOException
        {
        // Base fields are read first because write emits them first; reordering would misread
        // every later field.
        super.read(input);
        setParticipant(ExternalizableHelper.readUTF(input));
        // The object read must be a StateChangeCommand, or the cast fails and the message cannot
        // be read.
        setStateChangeCommand((StateChangeCommand) ExternalizableHelper.readObject(input));
        }
    
    // Accessor for the property "Participant"
    /**
    * Setter for property Participant.<p>
    * The name of the participant requested to denote change
    * command.
    */
    public void setParticipant(String sParticipant)
        {
        __m_Participant = sParticipant;
        }
    
    // Accessor for the property "StateChangeCommand"
    /**
    * Setter for property StateChangeCommand.<p>
    * An object used to describe the state change editing
    */
    public void setStateChangeCommand(com.tangosol.internal.federation.participant.StateChangeCommand commandChange)
        {
        // Not copied; the caller's instance is kept and is the one written by write.
        __m_StateChangeCommand = commandChange;
        }
    
    // From interface: com.tangosol.coherence.component.net.Message
    public void write(com.tangosol.io.WriteBuffer.BufferOutput output)
            throws java.io.IOException
        {
        // The field order here must match read exactly: base fields, then the participant as UTF,
        // then the command object.
        super.write(output);
        ExternalizableHelper.writeUTF(output, getParticipant());
        ExternalizableHelper.writeObject(output, getStateChangeCommand());
        }
    }
