/*
 * Decides whether note blocks get the pack's models and, if so, which model and rotation each
 * block state uses. During each model reload, register probes the resource manager off-thread for
 * one pack model file. The result goes to initialize, which records packMissing and, only when the
 * pack is present, installs resolve for every note block state. tickToast is polled every client
 * tick and reads packMissing, which the loading side sets, to show the missing-pack toast once.
 * With the feature disabled in the config, nothing is overridden and no toast appears.
 */
package com.bradevex.noteblocks.client;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.NoteProps;
import com.mojang.math.Quadrant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.model.loading.v1.BlockStateResolver;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Swaps the note-block model and rotates it for facing, depending on whether the
 * companion resource pack is present.
 *
 * Pack present -> the pack's note/Sonorous top model, rotated by facing.
 * Pack missing -> no override; note blocks keep the vanilla model and a toast
 *   explains why.
 */
public final class NoteBlockModelPlugin {
    /**
     * The presence of this single file stands for the whole pack. It is a raw resource path with
     * the models/ prefix and .json suffix, unlike the block/ model ids that build creates.
     */
    private static final Identifier PACK_PROBE =
            Identifier.fromNamespaceAndPath(BradevexNoteBlocksMod.MOD_ID, "models/block/note_block_top_0.json");
    /**
     * Number of coloured Sonorous models. Notes wrap modulo this value, so note 13 uses colour 5.
     */
    private static final int SONOROUS_COLORS = 8;

    /**
     * Volatile because initialize writes it during model loading while tickToast reads it on the
     * client tick.
     */
    private static volatile boolean packMissing;
    /**
     * Reset only when a reload finds the pack. If two reloads in a row lack the pack, the toast
     * does not reappear. If the pack is removed again after a reload that had it, the toast shows
     * again.
     */
    private static boolean toastShown;

    private NoteBlockModelPlugin() {}

    public static void register() {
        // The first lambda runs on the loader's executor and yields whether the probe exists. That
        // Boolean is handed to initialize together with the plugin context.
        PreparableModelLoadingPlugin.register(
                (shared, executor) -> CompletableFuture.supplyAsync(
                        () -> shared.resourceManager().getResource(PACK_PROBE).isPresent(), executor),
                NoteBlockModelPlugin::initialize);
    }

    private static void initialize(Boolean packPresent, ModelLoadingPlugin.Context context) {
        // Clearing packMissing here stops tickToast from showing a toast while models are
        // disabled.
        if (!ModConfig.get().enableNoteBlockModels) {
            packMissing = false;
            return;
        }
        // A null result counts as pack absent.
        boolean present = Boolean.TRUE.equals(packPresent);
        packMissing = !present;

        if (!present) {
            BradevexNoteBlocksMod.LOGGER.warn(
                    "[dnb] Resource pack 'Bradevex Note Blocks' not found (missing {}). "
                            + "Note blocks keep the vanilla look; facing and Sonorous colours need the pack.",
                    PACK_PROBE);
            // No override: note blocks render exactly as vanilla.
            return;
        }

        toastShown = false; // re-arm on each model reload with the pack present
        context.registerBlockStateResolver(Blocks.NOTE_BLOCK, NoteBlockModelPlugin::resolve);
    }

    // ------------------------------------------------------------------------
    // Per-state resolve: pick the pack's top model for the note (Sonorous entries
    // get the coloured model) and rotate the whole thing by facing.
    // ------------------------------------------------------------------------

    private static void resolve(BlockStateResolver.Context context) {
        // One unbaked root per distinct model + rotation, shared between states.
        Map<String, BlockStateModel.UnbakedRoot> roots = new HashMap<>();
        // Every possible state gets a model. States with the same model and rotation share one
        // root, keyed like "note_block_top_3#2".
        for (BlockState state : context.block().getStateDefinition().getPossibleStates()) {
            Choice choice = choose(state);
            BlockStateModel.UnbakedRoot root = roots.computeIfAbsent(choice.model + "#" + choice.yRotSteps,
                    key -> build(choice));
            context.setModel(state, root);
        }
    }

    /** Picks which model + rotation a state needs, used to de-duplicate resolves. */
    private static final class Choice {
        final String model;
        final int yRotSteps;
        Choice(String model, int yRotSteps) {
            this.model = model;
            this.yRotSteps = yRotSteps;
        }
    }

    private static Choice choose(BlockState state) {
        // Missing properties fall back to note 0, not Sonorous, and north facing.
        int note = state.hasProperty(NoteBlock.NOTE) ? state.getValue(NoteBlock.NOTE) : 0;
        boolean error = state.hasProperty(NoteProps.SONOROUS_ERROR)
                && state.getValue(NoteProps.SONOROUS_ERROR);
        boolean sonorous = state.hasProperty(NoteProps.SONOROUS) && state.getValue(NoteProps.SONOROUS);

        String model;
        // The error flag wins over Sonorous, so an erroring Sonorous block always shows the error
        // model whatever its note.
        if (error) {
            model = "note_block_top_sonorous_error";
        } else if (sonorous) {
            model = "note_block_top_sonorous_" + (note % SONOROUS_COLORS); // wraps into 0..7
        } else {
            model = "note_block_top_" + note;
        }

        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        // North maps to 0 steps, east to 1, south to 2 and west to 3.
        int steps = facing == Direction.EAST ? 1
                : facing == Direction.SOUTH ? 2
                : facing == Direction.WEST ? 3 : 0;
        return new Choice(model, steps);
    }

    private static BlockStateModel.UnbakedRoot build(Choice choice) {
        // A name such as note_block_top_5 becomes the model id in the mod namespace under block/.
        Identifier model = Identifier.fromNamespaceAndPath(BradevexNoteBlocksMod.MOD_ID, "block/" + choice.model);
        return new SingleVariant.Unbaked(rotated(model, choice.yRotSteps)).asRoot();
    }

    /** The model, Y-rotated by the given number of quarter turns for facing. */
    private static Variant rotated(Identifier model, int steps) {
        Variant variant = new Variant(model);
        // Zero steps keeps the variant unrotated.
        if (steps == 0) return variant;
        // The step count is used directly as an index into the Quadrant constants, so constants 1
        // to 3 are taken as one to three quarter turns.
        return variant.withYRot(Quadrant.values()[steps]);
    }

    // ------------------------------------------------------------------------
    // One-time pack-missing toast.
    // ------------------------------------------------------------------------

    /** Called each client tick. Shows the toast once, once in a world or at the title. */
    public static void tickToast(Minecraft mc) {
        if (!packMissing || toastShown) return;
        // While the game is still loading, with no level and no title screen open, this returns
        // and retries on the next tick.
        if (mc.level == null && !(mc.gui.screen() instanceof TitleScreen)) {
            return; // neither in a world nor at the title screen yet
        }
        // The flag is set before showing, so each arming produces a single toast.
        toastShown = true;
        MissingPackToast.show(mc);
    }
}
