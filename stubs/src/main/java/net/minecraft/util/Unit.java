/* Stand-in for Minecraft's Unit: the render state of a model that needs none. */
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
