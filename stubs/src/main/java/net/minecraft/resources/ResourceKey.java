/* Stand-in for Minecraft's ResourceKey: the typed id of a registry entry, here a level's dimension. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {
    public static <T> ResourceKey<T> create(Identifier location) {
        return new ResourceKey<>(location);
    }
}
