package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$EventsHelper;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$EventsHelper$BinaryEntryConverter;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$EventsHelper$StorageToBackupEntriesConverter;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Storage;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.util.ImmutableArrayList;

import java.util.Collections;

/**
* Events helper that registers the federated cache interceptor.
*/
public class FederatedCache$EventsHelper
        extends    PartitionedCache$EventsHelper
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
        // Runs once at class load, before any instance can ask for its child classes.
        __initStatic();
        }
    
    // Default constructor
    public FederatedCache$EventsHelper()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FederatedCache$EventsHelper(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        // This class overrides get_ChildClasses with its own map, so the inherited converter
        // children must be listed here again or they cannot be found by name.
        __mapChildren.put("BinaryEntryConverter", PartitionedCache$EventsHelper$BinaryEntryConverter.get_CLASS());
        __mapChildren.put("StorageToBackupEntriesConverter", PartitionedCache$EventsHelper$StorageToBackupEntriesConverter.get_CLASS());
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache$EventsHelper".replace('/', '.'));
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
        return new FederatedCache$EventsHelper();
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
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    // Declared at the super level
    public void registerServiceDispatcher()
        {
        // The base registration runs first; the federated interceptor is then added alongside
        // whatever the base registered.
        super.registerServiceDispatcher();
        
        // The same interceptor instance from the service is used here and for the envelope cache
        // below.
        FederatedCache                         service     = (FederatedCache) get_Module();
        com.tangosol.net.events.EventDispatcher dispatcher  = getServiceDispatcher();
    
        // the FederatedCacheInterceptor intercepts transaction COMMITTING
        // and transfer ARRIVED events
        dispatcher.addEventInterceptor("FederatedCacheInterceptor", service.getFederatedCacheInterceptor(),
                                        new ImmutableArrayList(new Enum[] {
                                            TransactionEvent.Type.COMMITTING,
                                            TransferEvent.   Type.ARRIVED  }), true);
        }
    
    // Declared at the super level
    public void registerStorageDispatcher(PartitionedCache$Storage storage)
        {
        // Every cache's storage first gets the base registration; only the envelope cache gets
        // more.
        super.registerStorageDispatcher(storage);
        
        // The storage's cache name must be non-null, since equals is called on it.
        String  sCache   = storage.getCacheName();
        FederatedCache          service  = (FederatedCache) get_Module();
        String  sEnvelope = service.getFederatedCacheControl().getEnvelopeCacheName();
        
        // intercept inserts into the envelope cache
        if (sCache.equals(sEnvelope))
            {
            // Only INSERTED entry events are intercepted, so updates and removals in the envelope
            // cache are not delivered to it.
            storage.getEventDispatcher()
                .addEventInterceptor("FederatedCacheInterceptor", service.getFederatedCacheInterceptor(),
                                     Collections.singleton(EntryEvent.Type.INSERTED), false);
            }
        }
    }
