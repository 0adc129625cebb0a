/* Stand-in for Minecraft's ToastManager: the toasts on screen. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    private final List<Toast> visible = new ArrayList<>();

    public void addToast(Toast toast) {
        // The toast becomes visible at once, with no queue or limit on how many are shown, unlike
        // Minecraft.
        visible.add(toast);
    }

    public <T extends Toast> T getToast(Class<T> type, Object token) {
        for (Toast toast : visible) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) return type.cast(toast);
        }
        return null;
    }

    public List<Toast> visible() {
        return visible;
    }

    public void clear() {
        visible.clear();
    }
}
