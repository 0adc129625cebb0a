/*
 * Checks how the settings file reaches the game. A file under the config folder of the directory
 * named by fabric.gameDir changes both how a note block is placed and how many particles a note
 * shows. A missing file or one Gson cannot parse gives every field default. The first test sets
 * the property before anything calls ModConfig.get, because Holder reads the file only once per
 * JVM.
 */
package com.bradevex.noteblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    @Test
    void theSettingsFileDecidesWhatThePlayerSees(@TempDir Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bradevex_note_blocks.json"),
                "{\"enableFacing\": false, \"sonorousNoteCount\": 6}");
        // Set before the world starts, so that the single read of the file sees this directory.
        System.setProperty("fabric.gameDir", gameDir.toString());

        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(0, 64, 0));
        ((NoteBlock) Blocks.NOTE_BLOCK).useWithoutItem(level.getBlockState(note), level, note);

        // With facing and flip both on, looking NORTH would give SOUTH, so NORTH here shows that
        // the file's enableFacing false took effect.
        assertEquals(Direction.NORTH, level.getBlockState(note).getValue(BlockStateProperties.HORIZONTAL_FACING));
        // One use on sonorous deepslate shows a ring sized by the file's sonorousNoteCount: 6
        // instead of the default 4.
        assertEquals(6, Minecraft.getInstance().particleEngine.particles().size());
        ModConfig config = ModConfig.get();
        assertFalse(config.enableFacing);
        assertEquals(6, config.sonorousNoteCount);
        // A key absent from the file keeps its field default.
        assertTrue(config.flipFacing);
    }

    @Test
    void aMissingOrUnreadableFileGivesTheDefaults(@TempDir Path configDir) throws IOException {
        Path broken = Files.writeString(configDir.resolve("broken.json"), "{ not json");
        // load is called directly, so neither case touches the instance that get returns.
        for (ModConfig config : new ModConfig[] {ModConfig.load(configDir.resolve("missing.json")), ModConfig.load(broken)}) {
            assertTrue(config.enableFacing && config.flipFacing && config.enableSonorousPling && config.keepPlingOnUpdate
                    && config.enableSonorousNoteParticles && config.enableSonorousAmbientWave
                    && config.enableSonorousErrorFlash && config.enableNoteBlockModels);
            assertFalse(config.requireTopFace || config.debugLogging);
            assertEquals(4, config.sonorousNoteCount);
            assertEquals(0.1, config.sonorousNoteSpread);
        }
    }
}
