/* Stand-in for Minecraft's Registry: the id each registered value has. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        byValue.put(value, id);
        return value;
    }

    /** The value's id, or null when it was never registered. */
    public Identifier getKey(T value) {
        return byValue.get(value);
    }
}
