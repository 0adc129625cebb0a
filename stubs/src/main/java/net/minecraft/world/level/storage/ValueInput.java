/* Stand-in for Minecraft's ValueInput: the saved values a block entity loads, from a save or a sync. */
package net.minecraft.world.level.storage;

import java.util.Map;

public final class ValueInput {
    private final Map<String, Integer> values;

    public ValueInput(Map<String, Integer> values) {
        this.values = values;
    }

    public int getIntOr(String key, int fallback) {
        return values.getOrDefault(key, fallback);
    }
}
