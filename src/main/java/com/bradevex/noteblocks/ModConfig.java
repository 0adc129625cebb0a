/*
 * The mod's settings. get returns the one instance, read once with Gson from bradevex_note_blocks.json
 * in the loader's config folder. A missing file or key keeps the default written below, and a file
 * that cannot be read is reported and leaves every default in place.
 */
package com.bradevex.noteblocks;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ModConfig {
    public boolean enableFacing = true;
    public boolean flipFacing = true;
    public boolean enableSonorousPling = true;
    public boolean requireTopFace = false;
    public boolean keepPlingOnUpdate = true;
    public boolean enableSonorousNoteParticles = true;
    public int sonorousNoteCount = 4;
    public double sonorousNoteSpread = 0.1;
    public boolean enableSonorousAmbientWave = true;
    public boolean enableSonorousErrorFlash = true;
    public boolean enableNoteBlockModels = true;
    public boolean debugLogging = false;

    /** Loaded on the first get, so the file is read once. */
    private static final class Holder {
        static final ModConfig INSTANCE =
                load(FabricLoader.getInstance().getConfigDir().resolve(BradevexNoteBlocksMod.MOD_ID + ".json"));
    }

    public static ModConfig get() {
        return Holder.INSTANCE;
    }

    static ModConfig load(Path file) {
        if (!Files.isRegularFile(file)) return new ModConfig();
        try (Reader reader = Files.newBufferedReader(file)) {
            ModConfig config = new Gson().fromJson(reader, ModConfig.class);
            return config != null ? config : new ModConfig();
        } catch (IOException | JsonParseException e) {
            BradevexNoteBlocksMod.LOGGER.warn("[dnb] Could not read {} ({}); using the default settings.", file, e.toString());
            return new ModConfig();
        }
    }
}
