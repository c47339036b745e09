// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: a packet's fields of
// one type, by index.
package com.comphenix.protocol.reflect;

/**
 * Values live in this array, not in a packet object as in ProtocolLib.
 */
public class StructureModifier<T> {
    private final Object[] fields;

    public StructureModifier(int size) {
        this.fields = new Object[size];
    }

    @SuppressWarnings("unchecked")
    public T read(int index) { return (T) fields[index]; }

    public StructureModifier<T> write(int index, T value) {
        fields[index] = value;
        return this;
    }
}
