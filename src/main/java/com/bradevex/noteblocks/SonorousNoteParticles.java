/*
 * Spawns a note block's particles on the client as a ring of particles that fly outward and upward
 * with a sideways swirl. spawn is the played-note path: it skips repeats per block, tells
 * SonorousAmbientWave about the note, and uses the configured count. The ambient variants skip
 * both and use fixed counts of 3 or 1. Over sonorous deepslate, particles take a palette colour
 * picked from the colour argument. Each created particle is attached to NoteFlight, and homing
 * flights receive scaled-down velocities.
 */
package com.bradevex.noteblocks;

import com.bradevex.noteblocks.client.SonorousAmbientWave;
import com.bradevex.noteblocks.client.SonorousNotePalette;
import com.bradevex.noteblocks.client.flight.NoteFlight;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class SonorousNoteParticles {

    /**
     * Set while particles are being created. If that work calls back into spawnInternal on the
     * same thread, the call returns at once instead of spawning again.
     */
    public static final ThreadLocal<Boolean> RECURSION = ThreadLocal.withInitial(() -> false);

    private static final Map<BlockPos, Long> RECENT = new ConcurrentHashMap<>();
    /**
     * A repeat for the same block within 2 ticks is dropped: a note played at 100 and again at 101
     * is skipped, but one at 102 is shown.
     */
    private static final long DEDUPE_TICKS = 2L;

    private SonorousNoteParticles() {}

    public static void spawn(Level level, ParticleOptions type, double x, double y, double z, double colour) {
        spawn(level, type, x, y, z, colour, 0);
    }

    public static void spawn(Level level, ParticleOptions type, double x, double y, double z,
                             double colour, int extraCount) {
        spawnInternal(level, type, x, y, z, colour, extraCount, true, true, -1);
    }

    public static void spawnAmbient(Level level, ParticleOptions type, double x, double y, double z, double colour) {
        spawnInternal(level, type, x, y, z, colour, 0, false, false, 3);
    }

    public static void spawnAmbientNote(Level level, ParticleOptions type, double x, double y, double z, double colour) {
        spawnInternal(level, type, x, y, z, colour, 0, false, false, 1);
    }

    private static float[] sonorousTint(Level level, BlockPos notePos, double colour) {
        if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(notePos.below()))) return null;
        int index = SonorousAmbientWave.noteIndexOf(colour);
        // An index below 1 gives no tint, so the particle keeps its default colour.
        if (index < 1) return null;
        return SonorousNotePalette.floats(index);
    }

    private static void spawnInternal(Level level, ParticleOptions type, double x, double y, double z,
                                      double colour, int extraCount, boolean dedupe, boolean notifyWatcher,
                                      int countOverride) {
        if (!level.isClientSide()) return;
        if (Boolean.TRUE.equals(RECURSION.get())) return;

        // The note block is taken to be the block one unit below the particle's spawn point.
        BlockPos notePos = BlockPos.containing(x, y - 1.0D, z);
        long now = level.getGameTime();
        if (dedupe) {
            Long last = RECENT.get(notePos);
            // A time ahead of the clock was stamped in an older world, so it is no repeat.
            if (last != null && now >= last && (now - last) < DEDUPE_TICKS) return;
            RECENT.put(notePos, now);
            // Pruning only starts past 64 tracked blocks, and then removes entries older than 40
            // ticks.
            if (RECENT.size() > 64) {
                RECENT.entrySet().removeIf(e -> now - e.getValue() > 40L);
            }
        }
        if (notifyWatcher) {
            SonorousAmbientWave.onSonorousNotePlayed(level, notePos, colour);
        }

        ModConfig cfg = ModConfig.get();
        // An override is capped at 8. Otherwise the configured count plus extraCount is clamped to
        // between 1 and 8 plus extraCount. For example, a count of 12 with extra 2 gives min(10,
        // 14) = 10, and a count of 0 with extra 0 gives 1.
        int count = countOverride > 0
                ? Math.min(8, countOverride)
                : Math.max(1, Math.min(8 + extraCount,
                    cfg.sonorousNoteCount + extraCount));
        float[] tint = sonorousTint(level, notePos, colour);
        // A negative configured spread is treated as 0, and the result is scaled by 0.7.
        double spread = Math.max(0.0D, cfg.sonorousNoteSpread) * 0.7D;

        RandomSource rnd = level.getRandom();
        Minecraft mc = Minecraft.getInstance();
        RECURSION.set(true);
        try {
            // Particles are spaced evenly from a random start angle, each jittered by up to ±0.275
            // rad. With a count of 4 they start 90° apart.
            double baseAngle = rnd.nextDouble() * Math.PI * 2.0D;
            for (int i = 0; i < count; i++) {
                double angle = baseAngle + (i * (Math.PI * 2.0D / count))
                        + ((rnd.nextDouble() - 0.5D) * 0.55D);
                double dx = Math.cos(angle);
                double dz = Math.sin(angle);

                double startRadius = 0.05D + rnd.nextDouble() * 0.09D;
                double px = x + dx * startRadius;
                double py = y - 0.02D + rnd.nextDouble() * 0.10D;
                double pz = z + dz * startRadius;

                Particle p = mc.particleEngine.createParticle(type, px, py, pz, colour, 0.0D, 0.0D);
                if (p == null) {
                    // When the engine returns no particle, addParticle is used instead, with no
                    // tint, velocity, lifetime or flight set up.
                    level.addParticle(type, px, py, pz, colour, 0.0D, 0.0D);
                } else {
                    if (tint != null && p instanceof SingleQuadParticle sqp) {
                        sqp.setColor(tint[0], tint[1], tint[2]);
                    }

                    double outward = spread * (0.55D + rnd.nextDouble() * 0.40D);
                    double tangent = (rnd.nextBoolean() ? 1.0D : -1.0D)
                            * spread * (0.25D + rnd.nextDouble() * 0.35D);
                    // (-dz, dx) points at 90° to the outward direction, so tangent adds a swirl
                    // whose direction is chosen at random per particle.
                    double tx = -dz;
                    double tz = dx;
                    double vx = dx * outward + tx * tangent;
                    double vz = dz * outward + tz * tangent;
                    double vy = 0.045D + rnd.nextDouble() * 0.035D;

                    p.setParticleSpeed(vx, vy, vz);
                    p.setLifetime(18 + rnd.nextInt(8));

                    NoteFlight.attach(level, p, px, py, pz, rnd);
                    NoteFlight flight = NoteFlight.get(p);
                    // For homing flights, NoteFlight's own velocity is set to 0.65 of the
                    // horizontal speed and 0.2 of the vertical speed.
                    if (flight != null && flight.homing) {
                        flight.vx = vx * 0.65D;
                        flight.vy = vy * 0.20D;
                        flight.vz = vz * 0.65D;
                    }

                    mc.particleEngine.add(p);
                }
            }
        } finally {
            RECURSION.set(false);
        }
    }

}
