/*
 * Keeps a client-side map from note block position to the note it held and the game time. An entry
 * is added when a note block is removed near an active portal. The map is emptied when the portal
 * closes, on a sequence error, or when the client level changes, and a single entry is dropped
 * when a block is placed back at its position. switchWorld runs first in both block events, so
 * entries never outlive the level that recorded them. The stored note and time are never read back
 * here.
 */
package com.bradevex.noteblocks;

import com.bradevex.noteblocks.client.flight.PortalFinder;
import com.bradevex.noteblocks.client.flight.PortalOpening;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class SonorousNoteMemory {

    /**
     * Reaching this size clears the whole map before the new entry goes in, so at 256 entries the
     * next removal leaves only one.
     */
    private static final int MAX_ENTRIES = 256;

    private record Memory(int note, long gameTime) {}

    private static final Map<BlockPos, Memory> NOTES = new ConcurrentHashMap<>();
    private static ClientLevel lastLevel;

    private SonorousNoteMemory() {}

    public static void onPortalClosed() {
        if (!NOTES.isEmpty()) {
            NOTES.clear();
            BradevexNoteBlocksMod.debug("client: portal closed - sonorous note memory wiped");
        }
    }

    public static void onSiftError() {
        if (!NOTES.isEmpty()) {
            NOTES.clear();
            BradevexNoteBlocksMod.debug("client: sequence error - sonorous note memory wiped");
        }
    }

    public static void onNoteBlockRemoved(ClientLevel level, BlockPos pos, int note) {
        switchWorld(level);

        if (!activePortalNear(level, pos)) return;

        if (NOTES.size() >= MAX_ENTRIES) NOTES.clear();
        NOTES.put(pos, new Memory(note, level.getGameTime()));
        BradevexNoteBlocksMod.debug("remembered sonorous note {} (note={})", pos, note);
    }

    private static boolean activePortalNear(ClientLevel level, BlockPos pos) {
        PortalOpening opening = PortalFinder.find(level, pos);
        return opening != null && opening.activePortal;
    }

    public static void onNoteBlockPlaced(ClientLevel level, BlockPos pos, BlockState state) {
        switchWorld(level);

        // remove both looks up and discards the entry, so placing a block back ends tracking for
        // that position.
        Memory memory = NOTES.remove(pos);
        if (memory == null) return;

        BradevexNoteBlocksMod.debug("client: sonorous note {} placed back - entry dropped (silent)", pos);
    }

    /**
     * Levels are compared by identity. Any different ClientLevel instance drops every position,
     * since positions only have meaning in the level they came from.
     */
    private static void switchWorld(ClientLevel level) {
        if (level != lastLevel) {
            NOTES.clear();
            lastLevel = level;
        }
    }
}
