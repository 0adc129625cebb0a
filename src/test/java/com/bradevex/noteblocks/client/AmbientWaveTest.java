package com.bradevex.noteblocks.client;

import static com.bradevex.noteblocks.GameFixture.game;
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

import com.bradevex.noteblocks.GameFixture;
import com.bradevex.noteblocks.ModConfig;

import java.util.HashSet;
import java.util.Set;

import mielon.thesift.entity.SingerEntity;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;

import org.junit.jupiter.api.Test;

class AmbientWaveTest {
    /** The note blocks whose notes appeared in the next {@code ticks} ticks (a new note is still where it was spawned). */
    private static Set<BlockPos> emitters(int ticks) {
        Set<BlockPos> emitters = new HashSet<>();
        Set<Particle> seen = new HashSet<>();
        for (int i = 0; i < ticks; i++) {
            tick(1);
            for (Particle p : game().particleEngine.particles()) {
                if (seen.add(p)) emitters.add(BlockPos.containing(p.getPos().x, p.getPos().y - 1, p.getPos().z));
            }
        }
        return emitters;
    }

    @Test
    void theOpeningMelodyThenABeamStartsTheWaveAndTheSonorousNoteBlocksNearThePortalPlay() {
        SiftScene s = new SiftScene();
        GameFixture.sonorousNoteBlock(s.level, new BlockPos(101, 64, 123)); // 23 blocks from the portal
        s.level.setBlock(new BlockPos(106, 64, 104), Blocks.STONE.defaultBlockState(), 3);
        GameFixture.placeNoteBlock(s.level, new BlockPos(106, 64, 104), Direction.UP, Direction.NORTH);

        s.beam(BLUE); // a beam alone does not start it
        assertFalse(SonorousAmbientWave.isRunning());
        sift(OPENING);
        assertFalse(SonorousAmbientWave.isRunning());
        s.beam(BLUE);
        assertTrue(SonorousAmbientWave.isRunning());
        assertEquals(Set.copyOf(s.notes), emitters(40));
    }

    @Test
    void aSingerNearALitPortalStartsTheWaveThere() {
        new SiftScene(); // with no beam the wave looks for a portal around the player, far from it
        tick(20);
        assertFalse(SonorousAmbientWave.isRunning());
        SingerEntity singer = new SingerEntity(game().level);
        singer.setPos(101.5, 65, 98.5);
        game().level.addEntity(singer);
        tick(20);
        assertTrue(SonorousAmbientWave.isRunning());
    }

    @Test
    void switchedOffTheWaveNeverStarts() {
        ModConfig.get().enableSonorousAmbientWave = false;
        try {
            new SiftScene().start();
            assertTrue(emitters(40).isEmpty());
            assertFalse(SonorousAmbientWave.isRunning());
            game().changeDimension(Level.NETHER);
            tick(1);
            game().changeDimension(Level.OVERWORLD);
            tick(1); // nor a return to the dimension of the lasers it left
            assertFalse(SonorousAmbientWave.isRunning());
        } finally {
            ModConfig.get().enableSonorousAmbientWave = true;
        }
    }

    @Test
    void theClosingMelodyFromTheSiftWhileBeamsAreFreshStopsTheWaveAndLocksIt() {
        SiftScene s = new SiftScene().start();
        tick(40);
        sift(CLOSING); // the beam was last seen 40 ticks ago
        tick(2);
        assertTrue(SonorousAmbientWave.isRunning());

        s.beam(BLUE);
        sift(CLOSING);
        assertFalse(SonorousAmbientWave.isRunning());
        tick(40); // the lit portal does not restart it
        assertFalse(SonorousAmbientWave.isRunning());
        sift(OPENING);
        tick(2);
        sift(OPENING); // nor the opening played twice
        s.beam(BLUE); // nor a beam after it
        assertFalse(SonorousAmbientWave.isRunning());
        game().changeDimension(Level.NETHER);
        tick(1);
        game().changeDimension(Level.OVERWORLD);
        tick(1); // nor a return to its dimension
        assertFalse(SonorousAmbientWave.isRunning());
    }

    @Test
    void returningToTheWavesDimensionResumesItAndItsLasersAtOnce() {
        SiftScene s = new SiftScene().start();
        tick(10);
        game().changeDimension(Level.NETHER);
        tick(30);
        assertTrue(beams().isEmpty()); // the lasers stay in the overworld
        game().changeDimension(Level.OVERWORLD);
        tick(1);
        assertTrue(SonorousAmbientWave.isRunning());
        s.assertBeams(8);
    }

    @Test
    void leavingTheWorldClearsTheWaveItsLasersAndAnErrorHalt() {
        SiftScene first = new SiftScene().start();
        tick(40);
        for (int x = 100; x < 108; x++) { // the player plays where the Sift will play its melody later
            BlockPos note = GameFixture.sonorousNoteBlock(first.level, new BlockPos(x, 65, 96));
            ((NoteBlock) Blocks.NOTE_BLOCK).useWithoutItem(first.level.getBlockState(note), first.level, note);
        }
        game().disconnect();
        tick(1);
        assertFalse(SonorousAmbientWave.isRunning());

        SiftScene next = new SiftScene(); // the same blocks in a new world: no laser from the old one
        assertTrue(beams().isEmpty());
        next.beam(RED);
        tick(1);
        assertTrue(SonorousAmbientWave.isHalted());
        SiftScene last = new SiftScene();
        assertFalse(SonorousAmbientWave.isHalted());

        last.start(); // the first world's player notes, timed ahead of this world's clock, are no player's here
        tick(2);
        last.beam(BLUE);
        sift(CLOSING);
        assertFalse(SonorousAmbientWave.isRunning());
    }
}
