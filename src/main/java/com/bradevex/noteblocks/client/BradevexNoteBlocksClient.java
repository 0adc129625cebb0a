/*
 * The client entrypoint. It registers the note block model plugin and the beam model layers, and at
 * the end of each client tick runs the toast check, the error flash, the ambient wave and the lasers,
 * in that order.
 */
package com.bradevex.noteblocks.client;

import com.bradevex.noteblocks.client.laser.NoteBeamModel;
import com.bradevex.noteblocks.client.laser.NoteLasers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class BradevexNoteBlocksClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        NoteBlockModelPlugin.register();
        NoteBeamModel.registerLayer();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            NoteBlockModelPlugin.tickToast(mc);
            SonorousErrorFlash.tick(mc);
            SonorousAmbientWave.tick(mc);
            NoteLasers.clientTick(mc.level);
        });
    }
}
