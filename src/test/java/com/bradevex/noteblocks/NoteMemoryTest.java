package com.bradevex.noteblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import mielon.thesift.portal.SonorousBeams;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server memory is static and keyed by position only, so it outlives each test's world: every test
 * tunes its own note before relying on a memory, and only the restore test tunes to 7.
 */
class NoteMemoryTest {
    private static final BlockPos NOTE = new BlockPos(0, 65, 0);
    private static final BlockPos PORTAL = new BlockPos(3, 65, 0);

    @AfterEach
    void restoreSettings() {
        ModConfig defaults = new ModConfig();
        ModConfig.get().enableSonorousNoteParticles = defaults.enableSonorousNoteParticles;
        ModConfig.get().debugLogging = defaults.debugLogging;
    }

    @Test
    void aTunedNoteIsRestoredWhenPlacedBackBesideALitPortal() {
        ServerLevel level = world(GameFixture.portal(true));
        tune(level, NOTE, 7);
        level.destroyBlock(NOTE, true, null, 512);
        placeBack(level, NOTE);
        assertEquals(0, note(level, NOTE));

        GameFixture.tick(1);
        assertEquals(7, note(level, NOTE));
    }

    @Test
    void nothingIsRestoredWithThePortalUnlitOrAbsent() {
        for (BlockState portal : new BlockState[] {GameFixture.portal(false), Blocks.AIR.defaultBlockState()}) {
            ServerLevel level = world(portal);
            tune(level, NOTE, 5);
            assertEquals(0, breakPlaceBackAndTick(level, null), portal::toString);
        }
    }

    @Test
    void aMemoryLastsExactly6000Ticks() {
        ServerLevel level = world(GameFixture.portal(true));
        BlockPos other = GameFixture.sonorousNoteBlock(level, new BlockPos(0, 64, 2));
        tune(level, NOTE, 4);
        tune(level, other, 6);
        level.destroyBlock(NOTE, true, null, 512);
        GameFixture.tick(1);
        level.destroyBlock(other, true, null, 512);

        GameFixture.tick(6000);
        placeBack(level, NOTE);
        placeBack(level, other);
        GameFixture.tick(1);
        assertEquals(0, note(level, NOTE), "6001 ticks after");
        assertEquals(6, note(level, other), "6000 ticks after");
    }

    @Test
    void theMemoryIsWipedWhenThePortalGoesOutOrABeamGroupFails() {
        List<Consumer<ServerLevel>> wipes = List.of(
                level -> level.setBlock(PORTAL, GameFixture.portal(false), 3),
                level -> SonorousBeams.failGroup(level, PORTAL));
        for (Consumer<ServerLevel> wipe : wipes) {
            ServerLevel level = world(GameFixture.portal(true));
            tune(level, NOTE, 3);
            assertEquals(0, breakPlaceBackAndTick(level, wipe));
        }
    }

    @Test
    void thePeriodicScanWipesTheMemoryOnceNoLitPortalIsNear() {
        ServerLevel level = world(GameFixture.portal(true));
        // The scan runs every 100 ticks of a clock it keeps across worlds: run this world past the longest
        // world of this class first.
        GameFixture.tick(6200);
        tune(level, NOTE, 2);
        assertEquals(0, breakPlaceBackAndTick(level, l -> {
            // The portal goes while the mod's block watch is off, so only the scan can notice.
            ModConfig.get().enableSonorousNoteParticles = false;
            l.destroyBlock(PORTAL, false, null, 512);
            ModConfig.get().enableSonorousNoteParticles = true;
            GameFixture.tick(100);
        }));
    }

    @Test
    void theClientLogsTheNotesItRemembersAndSeesPlacedBack() {
        ModConfig.get().debugLogging = true;
        ServerLevel level = world(GameFixture.portal(true));
        tune(level, NOTE, 3);

        assertTrue(GameFixture.logOf(() -> level.destroyBlock(NOTE, true, null, 512))
                .contains("[debug] remembered sonorous note " + NOTE + " (note=3)"));
        assertTrue(GameFixture.logOf(() -> placeBack(level, NOTE))
                .contains("[debug] client: sonorous note " + NOTE + " placed back - entry dropped (silent)"));
    }

    /**
     * A new world: a note block on sonorous deepslate at NOTE, then {@code portal} at PORTAL (after it, so
     * nothing an earlier test left in the memory is restored into it).
     */
    private static ServerLevel world(BlockState portal) {
        ServerLevel level = GameFixture.newWorld();
        GameFixture.sonorousNoteBlock(level, NOTE.below());
        level.setBlock(PORTAL, portal, 3);
        return level;
    }

    /** A player right-clicks the note block {@code times} times. */
    private static void tune(ServerLevel level, BlockPos pos, int times) {
        for (int i = 0; i < times; i++) {
            ((NoteBlock) Blocks.NOTE_BLOCK).useWithoutItem(level.getBlockState(pos), level, pos);
        }
        assertEquals(times, note(level, pos));
    }

    /** Breaks the note block at NOTE, then runs {@code between} (if any), places it back and ticks once; its note. */
    private static int breakPlaceBackAndTick(ServerLevel level, Consumer<ServerLevel> between) {
        level.destroyBlock(NOTE, true, null, 512);
        if (between != null) {
            between.accept(level);
            level.setBlock(PORTAL, GameFixture.portal(true), 3);
        }
        placeBack(level, NOTE);
        GameFixture.tick(1);
        return note(level, NOTE);
    }

    private static void placeBack(ServerLevel level, BlockPos pos) {
        GameFixture.placeNoteBlock(level, pos.below(), Direction.UP, Direction.NORTH);
    }

    private static int note(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getValue(NoteBlock.NOTE);
    }
}
