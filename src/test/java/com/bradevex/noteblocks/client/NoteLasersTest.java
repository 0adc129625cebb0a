/*
 * Checks the lasers drawn above the scene's sonorous note blocks: how fast they grow, what keeps
 * them up after the wave stops, how they retract, and their red tint once a failed beam group
 * halts the wave.
 */
package com.bradevex.noteblocks.client;

import static com.bradevex.noteblocks.GameFixture.tick;
import static com.bradevex.noteblocks.client.SiftScene.BLUE;
import static com.bradevex.noteblocks.client.SiftScene.CLOSING;
import static com.bradevex.noteblocks.client.SiftScene.OPENING;
import static com.bradevex.noteblocks.client.SiftScene.RED;
import static com.bradevex.noteblocks.client.SiftScene.beams;
import static com.bradevex.noteblocks.client.SiftScene.sift;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mielon.thesift.portal.SonorousBeams;

import org.junit.jupiter.api.Test;

class NoteLasersTest {
    @Test
    void lasersGrowToEightBlocksInFortyTicksAndRetractOnceTheWaveHasStoppedAndNoPortalIsLit() {
        SiftScene s = new SiftScene();
        s.portal(false);
        s.start();
        assertTrue(beams().isEmpty());
        // The lasers grow at a steady rate: 4 blocks after 20 ticks, 8 after 40.
        tick(20);
        s.assertBeams(4);
        tick(20);
        s.assertBeams(8); // the running wave holds them while the portal is unlit

        s.portal(true);
        tick(80);
        // The beam is set right before the closing melody so it counts as fresh and the melody
        // stops the wave.
        s.beam(BLUE);
        sift(CLOSING);
        assertFalse(SonorousAmbientWave.isRunning());
        tick(100); // the lit portal holds them
        s.assertBeams(8);
        s.portal(false);
        // The lasers are gone within 130 ticks of the portal going unlit.
        tick(130);
        assertTrue(beams().isEmpty());
    }

    @Test
    void aRedBeamHaltsTheWaveAndTurnsTheLasersRedUntilTheOpeningIsPlayedAgain() {
        SiftScene s = new SiftScene().start();
        tick(40);
        // s.beam is the BEAM-mode deepslate, so every beam block entity within 8 blocks of it
        // turns red.
        SonorousBeams.failGroup(s.level, s.beam);
        assertTrue(SonorousAmbientWave.isHalted());
        assertFalse(SonorousAmbientWave.isRunning());
        tick(40); // the lit portal does not restart it
        assertFalse(SonorousAmbientWave.isRunning());
        s.assertBeams(8);
        // Masks off the top byte so only the RGB part of the tint is compared with RED.
        beams().values().forEach(beam -> beam.forEach(m -> assertEquals(RED, m.tintColor() & 0xFFFFFF)));

        sift(OPENING);
        assertFalse(SonorousAmbientWave.isHalted());
    }
}
