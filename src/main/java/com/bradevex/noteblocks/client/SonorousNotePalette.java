/*
 * Maps a sound index to one of eight fixed colours, as a packed RGB int or as three 0–1 floats.
 */
package com.bradevex.noteblocks.client;

/**
 * Per-sound-index colour for sonorous note particles. Indices start at 1 and
 * wrap around the eight base colours.
 */
public final class SonorousNotePalette {

    private static final int[] BASE_RGB = {
        0xB02E26,
        0x3C44AA,
        0xF9801D,
        0x8932B8,
        0x169C9C,
        0x80C71F,
        0xFED83D,
        0xF38BAA
    };

    private SonorousNotePalette() {
    }

    public static int rgb(int soundIndex1to8) {
        // floorMod keeps any int in range: 1 → slot 0, 8 → slot 7, 9 → slot 0, 0 → slot 7, -1 →
        // slot 6.
        return BASE_RGB[Math.floorMod(soundIndex1to8 - 1, BASE_RGB.length)];
    }

    /**
     * Each 8-bit channel is divided by 255, so 0xFF becomes 1.0 and 0x00 becomes 0.0.
     */
    public static float[] floats(int soundIndex1to8) {
        int rgb = rgb(soundIndex1to8);
        return new float[] {
            ((rgb >> 16) & 0xFF) / 255f,
            ((rgb >> 8) & 0xFF) / 255f,
            (rgb & 0xFF) / 255f
        };
    }
}
