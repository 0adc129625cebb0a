/*
 * Posts a system toast saying the note-block resource pack is absent. It reuses the
 * pack-load-failure toast id, so a repeated call updates the toast already on screen instead of
 * stacking a second one.
 */
package com.bradevex.noteblocks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Toast shown when the Bradevex Note Blocks resource pack isn't loaded, so the
 * vanilla look of note blocks is explained rather than left mysterious.
 */
final class MissingPackToast {
    private MissingPackToast() {}

    static void show(Minecraft mc) {
        SystemToast.addOrUpdate(mc.gui.toastManager(), SystemToast.SystemToastId.PACK_LOAD_FAILURE,
                Component.literal("Bradevex Note Blocks"),
                Component.literal("Resource pack not found - note blocks keep the vanilla look."));
    }
}
