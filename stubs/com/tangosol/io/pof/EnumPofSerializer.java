// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * A {@link PofSerializer} of an enum: property 0 is the constant's name.
 */
public class EnumPofSerializer
        implements PofSerializer
    {
    /**
     * Construct a serializer of the given enum.
     *
     * @param clz  the enum class
     */
    public EnumPofSerializer(Class clz)
        {
        f_clz = clz;
        }

    // ----- PofSerializer methods ------------------------------------------

    @Override
    public void serialize(PofWriter out, Object o)
            throws IOException
        {
        out.writeString(0, ((Enum) o).name());
        }

    @Override
    public Object deserialize(PofReader in)
            throws IOException
        {
        return Enum.valueOf(f_clz, in.readString(0));
        }

    // ----- data members ---------------------------------------------------

    /**
     * The enum class.
     */
    private final Class f_clz;
    }
