// Stand-in for Forge's capability token: an anonymous subclass carries the capability's type.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;

public abstract class CapabilityToken<T> {
    /** The name of the type argument the subclass was made with. */
    final String typeName() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0].getTypeName();
    }
}
