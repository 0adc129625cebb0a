/*
 * Places note blocks the way a player would and checks the state the mod gives them. Facing
 * follows the look direction and the two facing switches. The block gets a PLING instrument
 * together with the SONOROUS property when the block below is sonorous deepslate. Each test starts
 * a new world and uses its own x positions, and any setting a test changes is put back afterwards
 * on the shared ModConfig instance.
 */
package com.bradevex.noteblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mielon.thesift.TheSift;
import mielon.thesift.block.SonorousDeepslateBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlacementTest {
    /**
     * The four horizontal look directions; index i also picks the slot x = 2i used by
     * facingPlacedLooking.
     */
    private static final Direction[] LOOKS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    @AfterEach
    void restoreSettings() {
        // The defaults are copied field by field because get always returns the same instance, so
        // a change would otherwise carry into later tests.
        ModConfig defaults = new ModConfig();
        ModConfig cfg = ModConfig.get();
        cfg.enableFacing = defaults.enableFacing;
        cfg.flipFacing = defaults.flipFacing;
        cfg.enableSonorousPling = defaults.enableSonorousPling;
        cfg.requireTopFace = defaults.requireTopFace;
        cfg.keepPlingOnUpdate = defaults.keepPlingOnUpdate;
    }

    @Test
    void aPlacedNoteBlockFacesThePlayer() {
        ServerLevel level = GameFixture.newWorld();
        for (int i = 0; i < LOOKS.length; i++) {
            // With flip on, looking NORTH gives SOUTH, looking EAST gives WEST, and so on.
            assertEquals(LOOKS[i].getOpposite(), facingPlacedLooking(level, i, LOOKS[i]));
        }
    }

    @Test
    void withoutFlipItFacesAwayAndWithFacingOffItKeepsItsDefault() {
        ServerLevel level = GameFixture.newWorld();
        ModConfig.get().flipFacing = false;
        for (int i = 0; i < LOOKS.length; i++) {
            // With flip off, the block faces the way the player looks.
            assertEquals(LOOKS[i], facingPlacedLooking(level, i, LOOKS[i]));
        }
        ModConfig.get().enableFacing = false;
        // Slot 10 puts this block at x 20, clear of slots 0..3. With facing off, the block keeps
        // the note block's default facing.
        assertEquals(Blocks.NOTE_BLOCK.defaultBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING),
                facingPlacedLooking(level, 10, Direction.EAST));
    }

    @Test
    void aNoteBlockOnSonorousDeepslateBecomesASonorousPling() {
        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(0, 64, 0));

        // Placed on sonorous deepslate in its default mode, the note block gets both PLING and
        // SONOROUS.
        assertSonorousPling(level.getBlockState(note), true);
    }

    @Test
    void noPlingInBeamModeOnAPlainBlockOrFromASideClickWithRequireTopFace() {
        ServerLevel level = GameFixture.newWorld();
        level.setBlock(new BlockPos(0, 64, 0), TheSift.SONOROUS_DEEPSLATE.defaultBlockState()
                .setValue(SonorousDeepslateBlock.MODE, SonorousDeepslateBlock.Mode.BEAM), 3);
        // Sonorous deepslate in BEAM mode does not make a pling.
        assertSonorousPling(level.getBlockState(
                GameFixture.placeNoteBlock(level, new BlockPos(0, 64, 0), Direction.UP, Direction.NORTH)), false);
        level.setBlock(new BlockPos(4, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        // Plain stone below does not make one either.
        assertSonorousPling(level.getBlockState(
                GameFixture.placeNoteBlock(level, new BlockPos(4, 64, 0), Direction.UP, Direction.NORTH)), false);

        // With requireTopFace on, only a note block placed by clicking the deepslate's top face
        // becomes a pling.
        ModConfig.get().requireTopFace = true;
        // Sonorous deepslate at (8,64,0); the note block goes above it by clicking the west face of stone at (9,65,0).
        level.setBlock(new BlockPos(8, 64, 0), GameFixture.sonorousDeepslate(), 3);
        level.setBlock(new BlockPos(9, 65, 0), Blocks.STONE.defaultBlockState(), 3);
        // Clicking the west face of (9,65,0) puts the note block at (8,65,0), directly above the
        // deepslate, yet it gets no pling because the top face was not clicked.
        assertSonorousPling(level.getBlockState(
                GameFixture.placeNoteBlock(level, new BlockPos(9, 65, 0), Direction.WEST, Direction.EAST)), false);
        // A top-face click at (12,64,0) still yields a pling.
        assertSonorousPling(level.getBlockState(GameFixture.sonorousNoteBlock(level, new BlockPos(12, 64, 0))), true);
    }

    @Test
    void plingAndSonorousFollowTheDeepslateBelow() {
        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(0, 64, 0));

        // Breaking the deepslate clears SONOROUS on the note block above.
        level.destroyBlock(note.below(), true, null, 512);
        assertFalse(level.getBlockState(note).getValue(NoteProps.SONOROUS));
        // Putting the deepslate back restores both the PLING instrument and SONOROUS.
        placeDeepslateUnder(level, note);
        assertSonorousPling(level.getBlockState(note), true);
    }

    @Test
    void withBothSwitchesOffTheStandInsInstrumentStays() {
        ServerLevel level = GameFixture.newWorld();
        ModConfig.get().enableSonorousPling = false;
        ModConfig.get().keepPlingOnUpdate = false;
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(0, 64, 0));
        level.destroyBlock(note.below(), true, null, 512);
        placeDeepslateUnder(level, note);

        BlockState state = level.getBlockState(note);
        // With enableSonorousPling and keepPlingOnUpdate both off, neither the first placement nor
        // the deepslate's return gives a pling: the instrument stays BASEDRUM and SONOROUS stays
        // false.
        assertEquals(NoteBlockInstrument.BASEDRUM, state.getValue(NoteBlock.INSTRUMENT));
        assertFalse(state.getValue(NoteProps.SONOROUS));
    }

    /** A note block placed on stone at x = 2 * slot, by a player looking {@code look}; its facing. */
    private static Direction facingPlacedLooking(ServerLevel level, int slot, Direction look) {
        // Stone at x = 2 * slot keeps each call's block apart from the others.
        BlockPos base = new BlockPos(2 * slot, 64, 0);
        level.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
        BlockPos note = GameFixture.placeNoteBlock(level, base, Direction.UP, look);
        return level.getBlockState(note).getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    /** A player puts sonorous deepslate back by clicking the note block's bottom face. */
    private static void placeDeepslateUnder(ServerLevel level, BlockPos note) {
        // Clicking the note block's bottom face places the deepslate at note.below().
        assertTrue(new BlockItem(TheSift.SONOROUS_DEEPSLATE).place(new BlockPlaceContext(level, note, Direction.DOWN, Direction.NORTH)));
    }

    private static void assertSonorousPling(BlockState state, boolean expected) {
        // Checks that the block is still a note block, then that the PLING instrument and SONOROUS
        // both match expected.
        assertTrue(state.is(Blocks.NOTE_BLOCK), state::toString);
        assertEquals(expected, state.getValue(NoteBlock.INSTRUMENT) == NoteBlockInstrument.PLING, state::toString);
        assertEquals(expected, state.getValue(NoteProps.SONOROUS), state::toString);
    }
}
