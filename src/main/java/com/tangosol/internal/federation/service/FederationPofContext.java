/*
 * Exposes one shared POF context for federation types by passing every PofContext call to a
 * ConfigurablePofContext built from XML configuration loaded for this class. Callers use the
 * static INSTANCE, created when the class initializes; the protected constructor limits other
 * instances to subclasses and this package.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.io.pof.ConfigurablePofContext;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofSerializer;
import com.tangosol.run.xml.XmlHelper;

import java.io.IOException;

/**
 * A ConfigurablePofContext for the Federation POF types.
 */
public class FederationPofContext implements PofContext
    {
     // ----- constructors ---------------------------------------------------

    /**
     * Create a new FederationPofContext based upon configuration.
     */
    protected FederationPofContext()
        {
        // This runs while the static INSTANCE is being initialized, so any exception from loading
        // or parsing the configuration surfaces as a class initialization failure.
        f_context = new ConfigurablePofContext(XmlHelper.loadXml(FederationPofContext.class));
        }


    // ----- PofContext methods ---------------------------------------------

    @Override
    public PofSerializer getPofSerializer(final int nTypeId)
        {
        // Type ids and class lookups come from the configured mapping alone; this class adds no
        // types of its own.
        return f_context.getPofSerializer(nTypeId);
        }

    @Override
    public int getUserTypeIdentifier(final Object o)
        {
        return f_context.getUserTypeIdentifier(o);
        }

    @Override
    public int getUserTypeIdentifier(final Class clz)
        {
        return f_context.getUserTypeIdentifier(clz);

        }

    @Override
    public int getUserTypeIdentifier(final String sClass)
        {
        return f_context.getUserTypeIdentifier(sClass);

        }

    @Override
    public String getClassName(final int nTypeId)
        {
        return f_context.getClassName(nTypeId);
        }

    @Override
    public Class getClass(final int nTypeId)
        {
        return f_context.getClass(nTypeId);
        }

    /**
     * The three isUserType overloads all consult the same delegate, so their answers match what
     * getUserTypeIdentifier returns.
     */
    @Override
    public boolean isUserType(final Object o)
        {
        return f_context.isUserType(o);
        }

    @Override
    public boolean isUserType(final Class clz)
        {
        return f_context.isUserType(clz);
        }

    @Override
    public boolean isUserType(final String sClass)
        {
        return f_context.isUserType(sClass);
        }

    @Override
    public void serialize(WriteBuffer.BufferOutput out, Object o) throws IOException
        {
        // Writing and reading share one delegate, so data written here reads back through a
        // context configured with matching type ids.
        f_context.serialize(out, o);
        }

    @Override
    public Object deserialize(ReadBuffer.BufferInput in) throws IOException
        {
        return f_context.deserialize(in);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The underlying POF Context.
     */
    private final PofContext f_context;

    /**
     * The Singleton Federation POF Context.
     */
    public static final FederationPofContext INSTANCE = new FederationPofContext();
    }
