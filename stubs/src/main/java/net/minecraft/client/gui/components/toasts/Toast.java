/* Stand-in for Minecraft's Toast: a notice in the corner, known by its token. */
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    Object getToken();
}
