/*
 * Checks that a red sonorous deepslate beam sets SONOROUS_ERROR on the client's copy of nearby
 * sonorous note blocks, clears it once no beam is red, and does nothing with the config switch
 * off. Each test builds its own world through scene() and recolours the beams on the server with
 * color(), then reads the states from the client world.
 */
package com.bradevex.noteblocks.client;

import static com.bradevex.noteblocks.GameFixture.game;
import static com.bradevex.noteblocks.GameFixture.sonorousNoteBlock;
import static com.bradevex.noteblocks.GameFixture.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradevex.noteblocks.GameFixture;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.NoteProps;

import java.util.List;
import java.util.stream.Stream;

import mielon.thesift.block.entity.SonorousDeepslateBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ErrorFlashTest {
    private static final BlockPos FIRST = new BlockPos(0, 60, 0);
    private static final BlockPos SECOND = new BlockPos(0, 60, -4);

    /**
     * Null until scene() runs, so every test must call scene() before color() or errors().
     */
    private ServerLevel level;
    private BlockPos near;
    private BlockPos far;
    private BlockPos plain;

    /** Two beams; sonorous note blocks 16 and 17 blocks east of them, and a note block on stone between. */
    private void scene() {
        level = GameFixture.newWorld();
        level.setBlock(FIRST, GameFixture.sonorousDeepslate(), 3);
        level.setBlock(SECOND, GameFixture.sonorousDeepslate(), 3);
        // The beams stand at x = 0, so near is 16 blocks east and far 17: the flash must reach the
        // first and stop short of the second.
        near = sonorousNoteBlock(level, new BlockPos(16, 59, 0));
        far = sonorousNoteBlock(level, new BlockPos(17, 59, 0));
        level.setBlock(new BlockPos(8, 59, 0), Blocks.STONE.defaultBlockState(), 3);
        // A plain note block on stone sits between the beams and near, so its staying false shows
        // only sonorous blocks flash.
        plain = GameFixture.placeNoteBlock(level, new BlockPos(8, 59, 0), Direction.UP, Direction.NORTH);
    }

    private void color(BlockPos beam, int color) {
        ((SonorousDeepslateBlockEntity) level.getBlockEntity(beam)).setBeamColor(color);
    }

    /** sonorous_error of each block as the client shows it. */
    private static List<Boolean> errors(BlockPos... notes) {
        // Reads game().level, the client world, not the server level field, so each assertion
        // checks the state after it has synced.
        return Stream.of(notes).map(p -> game().level.getBlockState(p).getValue(NoteProps.SONOROUS_ERROR)).toList();
    }

    @Test
    void aRedBeamFlashesTheSonorousNoteBlocksWithin16UntilNoRedBeamIsLeft() {
        scene();
        color(FIRST, SiftScene.RED); // before the new world's first tick
        color(SECOND, SiftScene.RED);
        // No tick runs before this check, so the flag must already show as soon as the colours
        // change.
        assertEquals(List.of(true, false, false), errors(near, far, plain));

        color(FIRST, SiftScene.BLUE);
        tick(1);
        assertEquals(List.of(true), errors(near)); // the second beam is still red
        color(SECOND, SiftScene.BLUE);
        // One tick after the last red beam turns blue, the flag is cleared.
        tick(1);
        assertEquals(List.of(false), errors(near));
    }

    @Test
    void switchedOffARedBeamFlashesNothing() {
        // ModConfig.get() is shared by every test, so the finally block restores the switch even
        // when an assertion fails.
        ModConfig.get().enableSonorousErrorFlash = false;
        try {
            scene();
            color(FIRST, SiftScene.RED);
            assertEquals(List.of(false), errors(near));
        } finally {
            ModConfig.get().enableSonorousErrorFlash = true;
        }
    }
}
