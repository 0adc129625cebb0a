/*
 * Decides whether a note block placed on the the_sift:sonorous_deepslate block should switch to
 * the pling instrument, and runs the server note memory on every server tick. isSonorousNote
 * checks the block underneath. shouldApplySonorousPling adds the config switches and the clicked
 * face to that check. debug reads the logging flag from the config on each call.
 */
package com.bradevex.noteblocks;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BradevexNoteBlocksMod implements ModInitializer {
    public static final String MOD_ID = "bradevex_note_blocks";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final String SONOROUS_DEEPSLATE_ID = "the_sift:sonorous_deepslate";

    @Override
    public void onInitialize() {
        // The tick runs at the end of each server tick, so any restores queued earlier in that
        // tick are written before the next tick begins.
        ServerTickEvents.END_SERVER_TICK.register(SonorousNoteMemoryServer::serverTick);
    }

    public static boolean isSonorousNote(BlockState below) {
        if (below == null || below.isAir()) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(below.getBlock());
        if (id == null) return false;
        if (!SONOROUS_DEEPSLATE_ID.equals(id.toString())) return false;

        // The raw Property type lets the value be read without knowing its generic type. A
        // matching block with no mode property still counts as sonorous, so only a mode that is
        // present and not note rejects it.
        Property mode = below.getBlock().getStateDefinition().getProperty("mode");
        if (mode == null) {
            debug("Sonorous deepslate has no 'mode' property: {}", below);
            return true;
        }

        // getName gives the value's serialized name, which is compared with "note" ignoring case.
        String name = mode.getName(below.getValue(mode));
        boolean ok = "note".equalsIgnoreCase(name);
        if (!ok) debug("Sonorous deepslate mode is '{}' (want note): {}", name, below);
        return ok;
    }

    public static boolean shouldApplySonorousPling(BlockPlaceContext context) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.enableSonorousPling) return false;

        BlockState below = context.getLevel().getBlockState(context.getClickedPos().below());
        if (!isSonorousNote(below)) return false;

        // With requireTopFace set, only a placement made by clicking a top face qualifies. A block
        // placed against the side of a neighbour, even above the deepslate, is left alone.
        if (cfg.requireTopFace) {
            return context.getClickedFace() == Direction.UP;
        }
        return true;
    }

    /**
     * The prefix is joined onto the format string, so SLF4J {} placeholders in msg still work.
     */
    public static void debug(String msg, Object... args) {
        if (ModConfig.get().debugLogging) LOGGER.info("[debug] " + msg, args);
    }
}
