/*
 * Puts sonorous note blocks into their error state on the client while a nearby beam block entity
 * reports red, and puts them back once no red beam remains. onSiftBeamLoaded records a newly red
 * beam in RED_BEAMS and marks the qualifying notes around it, tracking each one in FLASHING. tick
 * runs once per client tick: it drops beams that are gone or no longer red, and restores every
 * tracked note once none remain. Both sets are static and are cleared whenever the client level
 * object changes, so positions never carry over between worlds. The colour is read through one
 * cached reflective Method, and the first failure switches the feature off for good.
 */
package com.bradevex.noteblocks.client;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.NoteProps;
import com.bradevex.noteblocks.SonorousNoteMemory;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Flashes sonorous note blocks red when The Sift reports an error. The signal is
 * the Sift beam's colour: {@code 0xFF0000} means error, {@code -1} is ignored.
 * The beam's BlockEntity is read on the client, and its
 * {@code getBeamColor()} is called via reflection.
 *
 * <p>Limitations: group attribution is spatial (every sonorous note within
 * {@link #GROUP_RADIUS} of a red beam is a candidate). On a busy circuit with
 * multiple Sift controllers, an error group may flash notes owned by a
 * neighbour group.</p>
 */
public final class SonorousErrorFlash {

    private static final int RED = 0xFF0000;
    private static final int GROUP_RADIUS = 16;
    /**
     * Cap on FLASHING as a whole, shared by all beams, so many overlapping red beams still mark at
     * most 512 notes.
     */
    private static final int MAX_FLASHING = 512;
    private static final int FLAGS = 18; // Block.UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE

    /**
     * Beams currently seen as red; a position is added only once, so repeated load calls for the
     * same beam never re-run the memory hook or the flash.
     */
    private static final Set<BlockPos> RED_BEAMS = new HashSet<>();
    /**
     * Every note claimed by a flash, including notes that were already in the error state; restore
     * resets all of them at once.
     */
    private static final Set<BlockPos> FLASHING = new HashSet<>();
    /**
     * Compared by identity in tick; any change, including to or from null, wipes both sets.
     */
    private static ClientLevel lastLevel;
    /**
     * Looked up on the class of the first block entity checked, then reused for every later one.
     */
    private static Method getBeamColor;
    /**
     * Once set, nothing in this class resets it.
     */
    private static boolean reflectionBroken;

    private SonorousErrorFlash() {
    }

    public static void onSiftBeamLoaded(BlockEntity blockEntity) {
        if (!ModConfig.get().enableSonorousErrorFlash) return;
        if (!(blockEntity.getLevel() instanceof ClientLevel level)) return;
        if (!isRed(blockEntity)) return;
        // A beam synced with a new level, before that level's first tick, belongs to it: switch
        // now, or that tick would forget the notes flashed here.
        followLevel(level);

        // Copied to an immutable position so the stored set key cannot change afterwards.
        BlockPos pos = blockEntity.getBlockPos().immutable();
        if (RED_BEAMS.add(pos)) {
            BradevexNoteBlocksMod.debug("Sift error beam at {} -> red flash", pos);
            SonorousNoteMemory.onSiftError();
            flashAround(level, pos);
        }
    }

    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        followLevel(level);
        // Skips the per-tick scan entirely when there is nothing to track or no world.
        if (level == null || (RED_BEAMS.isEmpty() && FLASHING.isEmpty())) return;

        Iterator<BlockPos> it = RED_BEAMS.iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            BlockEntity be = level.getBlockEntity(pos);
            // Removal goes through the iterator so the set can shrink during the loop; an unloaded
            // or recoloured beam counts as gone.
            if (be == null || !isRed(be)) it.remove();
        }
        // Notes are restored only when every red beam is gone, so one remaining beam keeps all
        // flashed notes red, even those near other beams.
        if (RED_BEAMS.isEmpty() && !FLASHING.isEmpty()) {
            restore(level);
        }
    }

    private static void followLevel(ClientLevel level) {
        if (level != lastLevel) {
            RED_BEAMS.clear();
            FLASHING.clear();
            lastLevel = level;
        }
    }

    private static void flashAround(ClientLevel level, BlockPos center) {
        // Scans a cube 33 blocks on each side (35,937 positions); the cursor is a reused mutable
        // position, hence the immutable copy below.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-GROUP_RADIUS, -GROUP_RADIUS, -GROUP_RADIUS),
                center.offset(GROUP_RADIUS, GROUP_RADIUS, GROUP_RADIUS))) {
            if (FLASHING.size() >= MAX_FLASHING) return;
            BlockState state = level.getBlockState(p);
            if (!state.is(Blocks.NOTE_BLOCK) || !state.hasProperty(NoteProps.SONOROUS_ERROR)) continue;
            // A note counts only if the block directly beneath it passes isSonorousNote.
            if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(p.below()))) continue;
            BlockPos note = p.immutable();
            boolean wasError = Boolean.TRUE.equals(state.getValue(NoteProps.SONOROUS_ERROR));
            if (!wasError) {
                // Writes only when the value actually changes, avoiding a redundant block update.
                level.setBlock(note, state.setValue(NoteProps.SONOROUS_ERROR, true), FLAGS);
            }
            FLASHING.add(note);
        }
    }

    private static void restore(ClientLevel level) {
        for (BlockPos pos : FLASHING) {
            BlockState state = level.getBlockState(pos);
            // Re-checks the current state because the block may have been replaced or already
            // cleared since it was flashed.
            if (state.is(Blocks.NOTE_BLOCK)
                    && state.hasProperty(NoteProps.SONOROUS_ERROR)
                    && Boolean.TRUE.equals(state.getValue(NoteProps.SONOROUS_ERROR))) {
                level.setBlock(pos, state.setValue(NoteProps.SONOROUS_ERROR, false), FLAGS);
            }
        }
        FLASHING.clear();
    }

    /**
     * Only the low 24 bits are compared, so an alpha byte is ignored: 0xFFFF0000 & 0xFFFFFF gives
     * 0xFF0000 and counts as red.
     */
    private static boolean isRed(BlockEntity blockEntity) {
        if (reflectionBroken) return false;
        try {
            if (getBeamColor == null) {
                getBeamColor = blockEntity.getClass().getMethod("getBeamColor");
            }
            // Another block entity put in a beam's place is no beam, so it is not red.
            if (!getBeamColor.getDeclaringClass().isInstance(blockEntity)) return false;
            Object value = getBeamColor.invoke(blockEntity);
            return value instanceof Integer color
                    && color != -1
                    && (color & 0xFFFFFF) == RED;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Later calls return at the first check, so the warning is logged only once.
            reflectionBroken = true;
            BradevexNoteBlocksMod.LOGGER.warn(
                    "[dnb] Could not read The Sift beam colour ({}); the red error flash is disabled.",
                    ex.toString());
            return false;
        }
    }
}
