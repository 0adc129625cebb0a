/* Stand-in for Minecraft's SystemToast: a titled message; one per id, a repeat updates the one on screen. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast shown = manager.getToast(SystemToast.class, id);
        if (shown == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            // Only the text is replaced here; in Minecraft the update also restarts how long the
            // toast stays on screen.
            shown.title = title;
            shown.message = message;
        }
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    public static final class SystemToastId {
        public static final SystemToastId PACK_LOAD_FAILURE = new SystemToastId();
    }
}
