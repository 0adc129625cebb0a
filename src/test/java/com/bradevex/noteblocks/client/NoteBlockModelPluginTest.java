/*
 * Checks how the model plugin swaps note block models when the resource pack is loaded and how it
 * warns when the pack is missing. A temporary pack holding one model file is written once for the
 * whole class. reloadResourcePacks(pack) loads the game with that pack and reloadResourcePacks()
 * without it, so each test sets up its starting state with a load that includes the pack.
 */
package com.bradevex.noteblocks.client;

import static com.bradevex.noteblocks.GameFixture.game;
import static com.bradevex.noteblocks.GameFixture.logOf;
import static com.bradevex.noteblocks.GameFixture.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.NoteProps;
import com.mojang.math.Quadrant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoteBlockModelPluginTest {
    /**
     * Static so every test shares the one directory that writeTheProbeFile fills before the first
     * test.
     */
    @TempDir
    static Path pack;

    @BeforeAll
    static void writeTheProbeFile() throws IOException {
        // Only this single empty model is written, yet the first test expects names such as
        // note_block_top_sonorous_error, so the assertions compare the model location each variant
        // points to, not model contents.
        Path probe = pack.resolve("assets/bradevex_note_blocks/models/block/note_block_top_0.json");
        Files.createDirectories(probe.getParent());
        Files.writeString(probe, "{}");
    }

    private static BlockState noteBlock(int note, Direction facing, boolean sonorous, boolean error) {
        return Blocks.NOTE_BLOCK.defaultBlockState().setValue(NoteBlock.NOTE, note)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(NoteProps.SONOROUS, sonorous).setValue(NoteProps.SONOROUS_ERROR, error);
    }

    private static void assertModel(BlockState state, String model, Quadrant rotation) {
        // The cast fails if a state is given anything other than a single-variant model.
        Variant variant = ((SingleVariant.Unbaked) Minecraft.getInstance().getBlockModel(state).model()).variant();
        assertEquals("bradevex_note_blocks:block/" + model, variant.modelLocation().toString());
        // Compares the model's turn about the vertical axis.
        assertEquals(rotation, variant.modelState().y());
    }

    private static int toasts() {
        return game().gui.toastManager().visible().size();
    }

    @Test
    void withThePackEveryNoteBlockStateGetsThePacksModelTurnedByItsFacing() {
        game().reloadResourcePacks(pack);

        // Covers every possible state, not only the four sampled below, so no combination of note,
        // facing and flags is left without a model.
        for (BlockState state : Blocks.NOTE_BLOCK.getStateDefinition().getPossibleStates()) {
            assertNotNull(game().getBlockModel(state), state::toString);
        }
        assertModel(noteBlock(5, Direction.NORTH, false, false), "note_block_top_5", Quadrant.R0);
        // A sonorous note 13 expects note_block_top_sonorous_5, and with the error flag set (next
        // line) the note no longer matters, while a plain note 24 keeps its own number.
        assertModel(noteBlock(13, Direction.EAST, true, false), "note_block_top_sonorous_5", Quadrant.R90);
        assertModel(noteBlock(2, Direction.SOUTH, true, true), "note_block_top_sonorous_error", Quadrant.R180);
        assertModel(noteBlock(24, Direction.WEST, false, false), "note_block_top_24", Quadrant.R270);
    }

    @Test
    void withoutThePackAWarningAndOneToastOnceAWorldOrTheTitleScreenIsThere() {
        Minecraft mc = game();
        // Loads with the pack and clears toasts and the screen, so the reload without the pack
        // below is the only loss of the pack this test sees.
        mc.reloadResourcePacks(pack);
        mc.gui.toastManager().clear();
        mc.gui.setScreen(null);

        List<String> log = logOf(mc::reloadResourcePacks);
        assertTrue(log.stream().anyMatch(line -> line.contains("Resource pack 'Bradevex Note Blocks' not found")), log::toString);
        // Without the pack the note block gets no model from the plugin.
        assertNull(mc.getBlockModel(Blocks.NOTE_BLOCK.defaultBlockState()));
        tick(2);
        assertEquals(0, toasts(), "still loading: no world and no title screen");
        // The toast is held back until a world exists; after two more ticks exactly one shows.
        mc.createWorld();
        tick(2);
        assertEquals(1, toasts());

        mc.gui.toastManager().clear();
        mc.reloadResourcePacks();
        tick(2);
        // Losing the pack a second time in a row adds no toast.
        assertEquals(0, toasts(), "a second reload without the pack");

        // Bringing the pack back and removing it again counts as a new loss and shows one toast.
        mc.reloadResourcePacks(pack);
        mc.reloadResourcePacks();
        tick(2);
        assertEquals(1, toasts(), "the pack came and went again");
    }

    @Test
    void withModelsOffNoModelIsReplacedAndNoToastShows() {
        Minecraft mc = game();
        mc.reloadResourcePacks(pack);
        mc.gui.toastManager().clear();
        ModConfig.get().enableNoteBlockModels = false;
        try {
            // Reloaded with the pack while models are off, so the null model shows the plugin
            // stepped aside even though the pack is present.
            mc.reloadResourcePacks(pack);
            assertNull(mc.getBlockModel(Blocks.NOTE_BLOCK.defaultBlockState()));
            mc.reloadResourcePacks();
            tick(2);
            assertEquals(0, toasts());
        } finally {
            ModConfig.get().enableNoteBlockModels = true;
        }
    }
}
