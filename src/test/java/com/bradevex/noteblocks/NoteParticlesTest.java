/*
 * Plays note blocks on sonorous deepslate and watches the client's particles. play takes the
 * difference of the particle engine's list around one use, and fly ticks the game while checking
 * each particle's position against a frame built by GameFixture.frame. The tests cover the ring's
 * size, spacing and colour, the two-tick repeat window, the fallback to one vanilla particle, the
 * 1 to 8 clamp, and flight into, around and back from a portal opening. Settings are changed on
 * the shared ModConfig instance and put back in finally blocks.
 */
package com.bradevex.noteblocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mielon.thesift.block.SonorousDeepslateBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * A note played above sonorous deepslate shows a ring of palette-tinted particles, and near a
 * portal opening they fly into it. The mod dedupes notes per block position across worlds, so every test
 * plays its notes at positions of its own.
 */
class NoteParticlesTest {
    @Test
    void aNoteOnSonorousDeepslateShowsARingOfPaletteTintedParticlesAndARepeatWithinTwoTicksNone() {
        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(0, 63, 0));

        // Each use raises the note by one, so this first use plays note 1.
        List<Particle> ring = play(level, note); // note 1 -> palette colour 2
        assertEquals(ModConfig.get().sonorousNoteCount, ring.size());
        ring.forEach(p -> assertColour(0x3C44AA, p));
        // Each particle's angle around the block centre at x + 0.5, z + 0.5, in atan2's range of
        // -pi to pi, sorted ascending.
        double[] angles = ring.stream()
                .mapToDouble(p -> Math.atan2(p.getPos().z - note.getZ() - 0.5, p.getPos().x - note.getX() - 0.5))
                .sorted().toArray();
        for (int i = 0; i < angles.length; i++) {
            // The first gap wraps from the last angle round to the first. Every gap must exceed
            // pi/4; four evenly spaced particles would have gaps of pi/2.
            double gap = i == 0 ? angles[0] + 2 * Math.PI - angles[angles.length - 1] : angles[i] - angles[i - 1];
            assertTrue(gap > Math.PI / 4, "particles around the note, not bunched: " + Arrays.toString(angles));
        }

        // The use at the same tick (note 2) and the one a tick later (note 3) show nothing, yet
        // each still advances the note, which is why the next ring plays note 4.
        assertEquals(List.of(), play(level, note));
        GameFixture.tick(1);
        assertEquals(List.of(), play(level, note));
        GameFixture.tick(1);
        // Two ticks after the first ring, the repeat window has passed.
        List<Particle> next = play(level, note); // note 4 -> palette colour 5
        assertEquals(ModConfig.get().sonorousNoteCount, next.size());
        next.forEach(p -> assertColour(0x169C9C, p));

        GameFixture.tick(40);
        // This note is played late on the old world's clock. The new world's clock starts lower,
        // so a note at the same position must still show a full ring rather than be taken for a
        // repeat.
        play(level, note);
        ServerLevel younger = GameFixture.newWorld(); // its clock starts behind the last note's time
        assertEquals(ModConfig.get().sonorousNoteCount, play(younger, GameFixture.sonorousNoteBlock(younger, note.below())).size());
    }

    /**
     * Stone below, sonorous deepslate in BEAM mode below, and sonorous deepslate with the particle
     * setting off each fall back to a single vanilla note particle.
     */
    @Test
    void offSonorousDeepslateOrSwitchedOffANoteShowsOnePlainParticle() {
        ServerLevel level = GameFixture.newWorld();
        level.setBlock(new BlockPos(10, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(12, 63, 0),
                GameFixture.sonorousDeepslate().setValue(SonorousDeepslateBlock.MODE, SonorousDeepslateBlock.Mode.BEAM), 3);
        List<BlockPos> notes = new ArrayList<>();
        for (int x : new int[] {10, 12}) {
            notes.add(GameFixture.placeNoteBlock(level, new BlockPos(x, 63, 0), Direction.UP, Direction.NORTH));
        }
        BlockPos switchedOff = GameFixture.sonorousNoteBlock(level, new BlockPos(14, 63, 0));
        notes.add(switchedOff);

        ModConfig config = ModConfig.get();
        boolean enabled = config.enableSonorousNoteParticles;
        try {
            for (BlockPos note : notes) {
                // Only the third note runs with the setting off; the finally block restores the
                // value because later tests share the instance.
                config.enableSonorousNoteParticles = note != switchedOff;
                List<Particle> shown = play(level, note);
                assertEquals(1, shown.size(), "at " + note);
                // a vanilla note's colour for note 1 of 24
                assertArrayEquals(new float[] {1 / 24f, 23 / 24f, 0.5f}, ((SingleQuadParticle) shown.get(0)).getColor(), 1e-6f);
            }
        } finally {
            config.enableSonorousNoteParticles = enabled;
        }
    }

    @Test
    void theRingHasOneToEightParticlesWhateverTheSetting() {
        ServerLevel level = GameFixture.newWorld();
        ModConfig config = ModConfig.get();
        int count = config.sonorousNoteCount;
        try {
            // A count of 0 is raised to 1 and 12 is lowered to 8. Each count plays at a new
            // position because repeats are filtered per position.
            config.sonorousNoteCount = 0;
            assertEquals(1, play(level, GameFixture.sonorousNoteBlock(level, new BlockPos(300, 63, 0))).size());
            config.sonorousNoteCount = 12;
            assertEquals(8, play(level, GameFixture.sonorousNoteBlock(level, new BlockPos(302, 63, 0))).size());
        } finally {
            config.sonorousNoteCount = count;
        }
    }

    @Test
    void nearALitPortalTheParticlesFlyIntoTheOpeningAndStayThere() {
        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(20, 63, 0));
        // The note is at (20,64,0). The frame spans x 19..22 and y 64..68 at z 6, so its lit
        // opening covers x 20..21 and y 65..67, six blocks in front of the note.
        BlockPos corner = new BlockPos(19, 64, 6);
        GameFixture.frame(level, corner, GameFixture.portal(true));

        List<Particle> ring = play(level, note);
        Map<Particle, Integer> inside = fly(ring, corner);
        assertEquals(ring.size(), inside.size(), "every particle reached the opening");
        // fly fails any particle that leaves the opening once inside, so 20 or more ticks counted
        // there means each particle stayed in it.
        inside.values().forEach(ticks -> assertTrue(ticks >= 20, "hovered in the opening for " + ticks + " ticks"));
    }

    @Test
    void anEnclosedUnlitFrameIsAnOpeningButAnOpenOrFilledOneIsNot() {
        ServerLevel level = GameFixture.newWorld();
        // Each of these frames has its note one block east of the corner and six blocks in front,
        // so the three cases differ only in the frame itself.
        BlockPos enclosed = new BlockPos(39, 64, 6);
        BlockPos open = new BlockPos(99, 64, 6);
        BlockPos filled = new BlockPos(159, 64, 6);
        GameFixture.frame(level, enclosed, Blocks.AIR.defaultBlockState());
        GameFixture.frame(level, open, Blocks.AIR.defaultBlockState());
        // Clearing (100,68,6), a block of the top edge, leaves this frame open.
        level.setBlock(open.offset(1, 4, 0), Blocks.AIR.defaultBlockState(), 3);
        GameFixture.frame(level, filled, Blocks.STONE.defaultBlockState());

        List<Particle> ring = play(level, GameFixture.sonorousNoteBlock(level, new BlockPos(40, 63, 0)));
        assertEquals(ring.size(), fly(ring, enclosed).size(), "every particle reached the enclosed frame's opening");

        // A wide frame seen from above: the frame blocks nearest the note are all on its top edge.
        BlockPos wide = new BlockPos(339, 64, 6);
        GameFixture.frame(level, wide, 10, Blocks.AIR.defaultBlockState());
        // The note ends up at (344,70,4): two blocks above the frame's top edge at y 68 and two
        // blocks in front of its plane.
        List<Particle> above = play(level, GameFixture.sonorousNoteBlock(level, wide.offset(5, 5, -2)));
        GameFixture.tick(30); // a particle with no opening to fly to lives at most 26 ticks
        // A particle still alive after 26 ticks found the opening and is flying to it.
        assertTrue(above.stream().allMatch(Particle::isAlive), "flying to the wide frame's opening");

        for (BlockPos corner : new BlockPos[] {open, filled}) {
            List<Particle> plain = play(level, GameFixture.sonorousNoteBlock(level, corner.offset(1, -1, -6)));
            assertEquals(ModConfig.get().sonorousNoteCount, plain.size());
            GameFixture.tick(30); // a particle with no opening to fly to lives at most 26 ticks
            assertTrue(plain.stream().noneMatch(Particle::isAlive), "no flight towards the frame at " + corner);
        }
    }

    @Test
    void aWallInThePathIsFlownAround() {
        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(220, 63, 0));
        BlockPos corner = new BlockPos(219, 64, 6);
        GameFixture.frame(level, corner, GameFixture.portal(true));
        // A stone wall at z 3, spanning x 217..224 and y 64..67, stands between the note at z 0
        // and the frame at z 6; fly fails if any particle is ever inside it.
        for (int x = 217; x <= 224; x++) {
            for (int y = 64; y <= 67; y++) {
                level.setBlock(new BlockPos(x, y, 3), Blocks.STONE.defaultBlockState(), 3);
            }
        }

        List<Particle> ring = play(level, note);
        assertEquals(ring.size(), fly(ring, corner).size(), "every particle got past the wall into the opening");
    }

    @Test
    void whenThePortalIsRemovedTheParticlesRetreatToWhereTheySpawnedAndAreRemoved() {
        ServerLevel level = GameFixture.newWorld();
        BlockPos note = GameFixture.sonorousNoteBlock(level, new BlockPos(240, 63, 0));
        BlockPos corner = new BlockPos(239, 64, 6);
        GameFixture.frame(level, corner, GameFixture.portal(true));
        List<Particle> ring = play(level, note);
        Map<Particle, Vec3> spawn = new HashMap<>();
        ring.forEach(p -> spawn.put(p, p.getPos()));

        GameFixture.tick(25);
        for (Particle p : ring) {
            assertTrue(p.isAlive() && distance(p.getPos(), spawn.get(p)) > 2, "on its way at " + p.getPos());
        }
        // Clears the whole 4 x 5 frame, lit opening included.
        for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(3, 4, 0))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        Map<Particle, Vec3> last = new HashMap<>();
        Map<Particle, Integer> goneAt = new HashMap<>();
        // age starts at 26 because 25 ticks have already passed. The loop runs to 200 or until
        // every particle is gone, and last keeps each particle's position from before the tick in
        // which it disappears.
        for (int age = 26; age < 200 && goneAt.size() < ring.size(); age++) {
            ring.stream().filter(Particle::isAlive).forEach(p -> last.put(p, p.getPos()));
            GameFixture.tick(1);
            for (Particle p : ring) {
                if (!p.isAlive()) goneAt.putIfAbsent(p, age);
            }
        }
        // Each particle must have been removed no later than its lifetime and within 0.5 of its
        // spawn point, so it went back rather than dying where it was.
        for (Particle p : ring) {
            // the end of its life would remove it one tick after its lifetime
            assertTrue(goneAt.getOrDefault(p, Integer.MAX_VALUE) <= p.getLifetime(), "removed at age " + goneAt.get(p) + " of " + p.getLifetime());
            assertTrue(distance(last.get(p), spawn.get(p)) < 0.5, "back at " + spawn.get(p) + ", was last at " + last.get(p));
        }
    }

    /** A player plays the note block (server and client); returns the particles that appeared. */
    private static List<Particle> play(ServerLevel level, BlockPos note) {
        // Copied before the use, so the list after the use minus this copy is exactly what the use
        // spawned.
        List<Particle> before = List.copyOf(Minecraft.getInstance().particleEngine.particles());
        ((NoteBlock) Blocks.NOTE_BLOCK).useWithoutItem(level.getBlockState(note), level, note);
        List<Particle> spawned = new ArrayList<>(Minecraft.getInstance().particleEngine.particles());
        spawned.removeAll(before);
        return spawned;
    }

    /**
     * Ticks until the particles are gone, checking each tick that none is inside a solid block and that one
     * that got into the opening of the {@link GameFixture#frame} at {@code corner} never leaves it; returns the
     * ticks each particle that got in spent there.
     */
    private static Map<Particle, Integer> fly(List<Particle> particles, BlockPos corner) {
        ClientLevel client = Minecraft.getInstance().level;
        Map<Particle, Integer> inside = new HashMap<>();
        // Stops after 200 ticks or once no particle is alive.
        for (int tick = 0; tick < 200 && particles.stream().anyMatch(Particle::isAlive); tick++) {
            GameFixture.tick(1);
            for (Particle p : particles) {
                if (!p.isAlive()) continue;
                Vec3 v = p.getPos();
                // The block containing the particle must have an empty collision shape, so a
                // particle inside solid matter fails the test.
                BlockPos at = BlockPos.containing(v.x, v.y, v.z);
                assertTrue(client.getBlockState(at).getCollisionShape(client, at).isEmpty(), "in a block at " + v);
                // The opening's volume: x from corner + 1 to corner + 3 and y from corner + 1 to
                // corner + 4 cover the 2 x 3 inner blocks, and z covers the one block of the
                // frame's plane.
                boolean in = v.x >= corner.getX() + 1 && v.x <= corner.getX() + 3 && v.y >= corner.getY() + 1
                        && v.y <= corner.getY() + 4 && v.z >= corner.getZ() && v.z <= corner.getZ() + 1;
                // A particle already counted as inside must stay inside.
                assertTrue(in || !inside.containsKey(p), "left the opening to " + v);
                if (in) inside.merge(p, 1, Integer::sum);
            }
        }
        return inside;
    }

    private static void assertColour(int rgb, Particle p) {
        // Splits 0xRRGGBB into fractions of 255; for example 0x3C44AA gives 60/255, 68/255 and
        // 170/255.
        float[] expected = {(rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f};
        assertArrayEquals(expected, ((SingleQuadParticle) p).getColor(), 1e-6f);
    }

    /**
     * Straight-line distance between two points.
     */
    private static double distance(Vec3 a, Vec3 b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }
}
