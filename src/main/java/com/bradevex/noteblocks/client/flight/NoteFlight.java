/*
 * Holds and advances the motion of sonorous note particles. attach looks for a portal opening near
 * the spawn point, picks a target point inside it, sets the particle's lifetime and registers
 * homing state in a weak map that get reads back. Each tick, integrate runs once per particle age
 * and writes the next desired position into nx, ny and nz instead of moving the particle itself.
 * Along the way it steers toward the target, or back to the spawn after the portal is lost, and
 * layers on weave, takeoff, hops and detours around blocks, a step cap, a collision fallback and
 * clamping into the opening. The portal is rechecked every few ticks, and a lost portal either
 * starts the retreat or is deferred by SonorousAmbientWave.
 */
package com.bradevex.noteblocks.client.flight;

import com.bradevex.noteblocks.client.SonorousAmbientWave;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-particle flight state for a sonorous note.
 *
 * <p>A homing note flies toward a point inside a portal opening and stays
 * there; if the portal is lost it retreats to its spawn point. A non-homing
 * note wanders with a gentle weave and a slight upward drift.</p>
 *
 * <p>State is kept in a {@link WeakHashMap} keyed by the particle.</p>
 */
public final class NoteFlight {

    /**
     * Weak keys let an entry disappear once its particle is no longer strongly referenced
     * elsewhere; nothing in this class removes entries.
     */
    private static final Map<Particle, NoteFlight> LIVE = new WeakHashMap<>();

    public final boolean homing;
    public final PortalOpening opening;
    public final double tx;
    public final double ty;
    public final double tz;
    /** Spawn position; the retreat target. */
    public final double ox;
    public final double oy;
    public final double oz;
    /** Anchor of the targeted portal, rechecked to detect its loss. */
    public final BlockPos portalAnchor;
    /** Heading back to the spawn point after the portal was lost. */
    public boolean retreating;
    /** Retreat reached the spawn point. */
    public boolean arrived;

    /**
     * First portal check runs at age 10, then every 5 ticks, or 40 ticks after the ambient wave
     * defers a retreat.
     */
    private int nextPortalCheck = 10;

    /**
     * Phase lies in [0, 2π); it offsets both the weave and the non-homing drift.
     */
    public final double phase;
    /**
     * In [0.75, 1.45).
     */
    public final double freq;
    /**
     * Weave amplitude in [0.012, 0.032).
     */
    public final double amp;
    /** Roll added per tick, fixed at birth. */
    public final float spin;
    public float roll;

    /**
     * Velocity persists between ticks and is blended, not replaced, each step.
     */
    public double vx;
    public double vy;
    public double vz;

    /** The position this tick's integration wants the particle to move to. */
    public double nx;
    public double ny;
    public double nz;

    /**
     * Starts at MIN_VALUE so the first integrate call always runs.
     */
    private int appliedAge = Integer.MIN_VALUE;
    /** Initial upward push; decays each tick. */
    private double takeoff;
    /** Target height of a hop over or under an obstacle. */
    private double hopY = Double.NaN;
    /**
     * Ticks since the current hop began; a hop is dropped after 80.
     */
    private int hopAge;

    private NoteFlight(boolean homing, PortalOpening opening, double tx, double ty, double tz,
                       double ox, double oy, double oz, RandomSource rnd) {
        this.homing = homing;
        this.opening = opening;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        // Kept separately from the opening so the recheck has a fixed anchor to probe.
        this.portalAnchor = opening == null ? null : opening.anchor;
        this.phase = rnd.nextDouble() * Math.PI * 2.0;
        this.freq = 0.75 + rnd.nextDouble() * 0.7;
        this.amp = 0.012 + rnd.nextDouble() * 0.02;
        // One note in four spins fast (0.05–0.14 per tick), the rest slowly (0.005–0.02), each
        // with a random sign.
        this.spin = (rnd.nextFloat() < 0.25f)
                ? (rnd.nextBoolean() ? 1f : -1f) * (0.05f + rnd.nextFloat() * 0.09f)
                : (rnd.nextBoolean() ? 1f : -1f) * (0.005f + rnd.nextFloat() * 0.015f);
        // One note in four gets a takeoff push of 0.045–0.09.
        this.takeoff = (rnd.nextFloat() < 0.25f) ? 0.045 + rnd.nextDouble() * 0.045 : 0.0;
    }

    /**
     * Returns null for particles that attach gave no state.
     */
    public static NoteFlight get(Particle particle) {
        return LIVE.get(particle);
    }

    /**
     * Attaches homing flight state when a portal opening is found near the
     * spawn point, and sets the particle's lifetime from the distance to it.
     * Otherwise the particle gets no flight state.
     */
    public static void attach(Level level, Particle particle, double x, double y, double z, RandomSource rnd) {
        // Searches from the block one below the spawn height.
        BlockPos from = BlockPos.containing(x, y - 1.0, z);
        PortalOpening opening = PortalFinder.find(level, from);
        if (opening == null) {
            return;
        }
        double[] target = new double[3];
        opening.sample(rnd, target);
        double dist = distance(x, y, z, target[0], target[1], target[2]);
        // Lifetime is dist / 0.09 + 30, clamped to 60–160 ticks: 5 blocks gives 85, 0.5 gives 60,
        // 15 gives 160.
        particle.setLifetime((int) Math.max(60, Math.min(160, dist / 0.09 + 30)));
        NoteFlight flight = new NoteFlight(true, opening, target[0], target[1], target[2], x, y, z, rnd);
        LIVE.put(particle, flight);
    }

    /**
     * Advance one tick. Repeated calls for the same age do nothing.
     */
    public void integrate(double x, double y, double z, int age, Level level) {
        // Guards against several callers in the same tick applying the velocity twice.
        if (appliedAge == age) {
            return;
        }
        appliedAge = age;
        roll += spin;

        // Non-homing drift: sines nudge the velocity, +0.004 per tick biases it upward, 0.985
        // damps it and vy is capped at 0.14; there are no collision checks on this path.
        if (!homing) {
            double t = age * 0.11 + phase;
            vx += Math.cos(t * freq) * amp * 0.35;
            vz += Math.sin(t * freq * 0.81 + 1.3) * amp * 0.35;
            vy += Math.sin(t * 0.55 + phase) * amp * 0.12 + 0.004;
            double damp = 0.985;
            vx *= damp;
            vy *= damp;
            vz *= damp;
            if (vy > 0.14) {
                vy = 0.14;
            }
            nx = x + vx;
            ny = y + vy;
            nz = z + vz;
            return;
        }

        // Periodically check that the targeted portal (or its frame) still exists.
        if (!retreating && level != null && age >= nextPortalCheck) {
            nextPortalCheck = age + 5;
            boolean stillThere;
            if (portalAnchor == null) {
                stillThere = false;
            } else if (opening != null && opening.activePortal) {
                stillThere = PortalFinder.isPortalAt(level, portalAnchor);
            } else {
                stillThere = PortalFinder.isFrameAt(level, portalAnchor);
            }
            if (!stillThere) {
                // The ambient wave may hold notes in flight; then check again
                // later instead of retreating.
                if (SonorousAmbientWave.shouldHoldNotesInFlight(level)) {
                    nextPortalCheck = age + 40;
                } else {
                    // Nothing in this class clears retreating, so the spawn point stays the goal
                    // from here on.
                    retreating = true;
                    SonorousAmbientWave.onPortalLost(level);
                }
            }
        }
        // The goal is the spawn point while retreating and the portal target otherwise.
        double gx = retreating ? ox : tx;
        double gy = retreating ? oy : ty;
        double gz = retreating ? oz : tz;
        double dx = gx - x;
        double dy = gy - y;
        double dz = gz - z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Tested before the 0.05 snap, so a retreating note stops within 0.45 of its spawn and
        // holds still.
        if (retreating && dist < 0.45) {
            arrived = true;
            vx = vy = vz = 0.0;
            nx = x;
            ny = y;
            nz = z;
            return;
        }
        // Within 0.05 the note is placed exactly on the target and keeps hovering there.
        if (dist < 0.05) {
            vx = vy = vz = 0.0;
            nx = gx;
            ny = gy;
            nz = gz;
            return;
        }
        // Speed scales with distance, within fixed bounds.
        double speed = Math.min(0.2, Math.max(0.035, dist * 0.09));
        // Scales the offset so the desired velocity has length speed.
        double inv = speed / dist;
        double desiredX = dx * inv;
        double desiredY = dy * inv;
        double desiredZ = dz * inv;
        // Steer harder on the final stretch.
        double pull = dist < 2.5 ? 0.4 : 0.28;
        // Moves each component a fixed fraction of the way toward the desired velocity rather than
        // setting it outright.
        vx += (desiredX - vx) * pull;
        vy += (desiredY - vy) * pull;
        vz += (desiredZ - vz) * pull;
        // Far from the target, add a lateral weave that fades as the note gets
        // closer; none while retreating.
        if (dist > 1.2 && !retreating) {
            double t = age * 0.09 + phase;
            // Weave strength fades linearly below 4 blocks: at 2 blocks it is half.
            double wobble = Math.min(1.0, dist / 4.0);
            addDrift(desiredX, desiredY, desiredZ,
                    Math.sin(t * freq) * amp * wobble,
                    Math.cos(t * freq * 0.57 + 2.0) * amp * 0.55 * wobble);
        }
        // Continue a hop in progress until its target height is reached or it
        // times out.
        boolean hopping = false;
        if (!retreating && !Double.isNaN(hopY)) {
            hopAge++;
            double dyh = hopY - y;
            // A hop ends within 0.4 of its height or after 80 ticks, whichever comes first.
            if (Math.abs(dyh) < 0.4 || hopAge > 80) {
                hopY = Double.NaN;
            } else {
                hopping = true;
                vx *= 0.80;
                vz *= 0.80;
                // Vertical pull is 10% of the remaining height, capped at ±0.085; 3 blocks left
                // gives 0.3, clamped to 0.085.
                vy += Mth.clamp(dyh * 0.10, -0.085, 0.085);
            }
        }
        // Route around obstacles blocking the line to the target.
        if (!retreating && level != null && dist > 1.6 && !hopping) {
            steerAroundObstacles(level, x, y, z, dx / dist, dy / dist, dz / dist, dist);
        }
        // Takeoff: about one note in four gets an initial upward push that decays.
        if (takeoff > 0.004 && !retreating) {
            // Decays by 0.8 per tick and stops at 0.004 or below; 0.06 gives 13 pushes.
            vy += takeoff;
            takeoff *= 0.80;
        }
        // Never step further than the remaining distance to the goal.
        double step = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (step > dist && step > 1.0e-6) {
            double scale = dist / step;
            vx *= scale;
            vy *= scale;
            vz *= scale;
        }
        nx = x + vx;
        ny = y + vy;
        nz = z + vz;
        // If the next position is inside a block, shorten the step and damp the
        // velocity.
        if (!retreating && level != null && isBlocked(level, nx, ny, nz)) {
            nx = x + vx * 0.2;
            ny = y + vy * 0.2;
            nz = z + vz * 0.2;
            if (isBlocked(level, nx, ny, nz)) {
                nx = x;
                ny = y + 0.02;
                nz = z;
            }
            vx *= 0.45;
            vz *= 0.45;
            vy = Math.max(vy * 0.45, 0.04);
        }
        if (!retreating) {
            // Skipped while retreating, since the goal is then the spawn point, not the opening.
            keepInsideOpening(x, y, z, dist);
        }
    }

    /** True if the position is inside a block with a collision shape; air and portal blocks never block. */
    private static boolean isBlocked(Level level, double x, double y, double z) {
        // containing floors each coordinate to the enclosing block.
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || PortalFinder.isPortal(state)) {
            return false;
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Walk the ray from (x,y,z) along (ux,uy,uz) in small steps; true if it
     * stays clear for {@code length}.
     */
    private static boolean isPathClear(Level level, double x, double y, double z,
                                       double ux, double uy, double uz, double length) {
        // Samples every 0.4 starting at 0.4, never at the origin; a length under 0.4 returns true
        // without sampling.
        for (double t = 0.4; t <= length; t += 0.4) {
            if (isBlocked(level, x + ux * t, y + uy * t, z + uz * t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Find where the straight line from here first enters a block, then turn
     * the velocity toward open space: hop over it, dip under it, or curve
     * around it. Only redirects; the caller's collision check remains the
     * backstop.
     */
    private void steerAroundObstacles(Level level, double x, double y, double z,
                                      double hux, double huy, double huz, double gap) {
        // Looks up to 6 blocks ahead but stops 1.2 short of the goal; when look is under 0.5 the
        // scan takes no samples and returns unchanged.
        double look = Math.min(gap - 1.2, 6.0);
        // Horizontal side vector perpendicular to the heading.
        double rx = -huz;
        double rz = hux;
        double rl = Math.sqrt(rx * rx + rz * rz);
        if (rl < 1.0e-4) {
            rx = 1.0;
            rz = 0.0;
        } else {
            rx /= rl;
            rz /= rl;
        }
        double hitT = -1.0;
        // Every 0.5 along the heading it tests the centre ray and two rays offset 0.4 to each
        // side, to catch obstacles beside a thin path.
        for (double t = 0.5; t <= look; t += 0.5) {
            if (isBlocked(level, x + hux * t, y + huy * t, z + huz * t)
                    || isBlocked(level, x + hux * t + rx * 0.4, y + huy * t, z + huz * t + rz * 0.4)
                    || isBlocked(level, x + hux * t - rx * 0.4, y + huy * t, z + huz * t - rz * 0.4)) {
                hitT = t;
                break;
            }
        }
        if (hitT < 0) {
            return; // clear all the way — no intervention
        }
        double hx = x + hux * hitT;
        double hy = y + huy * hitT;
        double hz = z + huz * hitT;
        int top = -1;
        // Finds the first free cell above the hit point, up to 5 blocks.
        for (int dy = 1; dy <= 5; dy++) {
            if (!isBlocked(level, hx, hy + dy, hz)) {
                top = dy;
                break;
            }
        }
        if (top > 0) {
            // Aims 2 above that free cell, capped at 5: a free cell 1 above gives a hop 3 blocks
            // up.
            double overY = hy + Math.min(5, top + 2);
            // The hop is taken only if a level run at that height along the heading is clear for
            // up to 3 blocks.
            if (isPathClear(level, hx, overY, hz, hux, 0, huz, Math.min(3.0, look))) {
                beginHop(overY);
                vx *= 0.4;
                vz *= 0.4;
                return;
            }
        }
        int bottom = -1;
        // The same search below, up to 4 blocks, aiming 1 past the free cell.
        for (int dy = 1; dy <= 4; dy++) {
            if (!isBlocked(level, hx, hy - dy, hz)) {
                bottom = dy;
                break;
            }
        }
        if (bottom > 0) {
            double underY = hy - Math.min(4, bottom + 1);
            if (isPathClear(level, hx, underY, hz, hux, 0, huz, Math.min(3.0, look))) {
                beginHop(underY);
                vx *= 0.4;
                vz *= 0.4;
                return;
            }
        }
        // No hop possible: curve to the side (rising or level) where a short
        // path is clear.
        double[][] detours = {
                {rx, 0.7, rz}, {-rx, 0.7, -rz},
                {rx, 0.0, rz}, {-rx, 0.0, -rz},
        };
        for (double[] d : detours) {
            // Mixes 0.9 of the detour into the heading: heading (1, 0, 0) with side (0, 0, 1) and
            // rise 0.7 gives (1, 0.63, 0.9) before normalising.
            double mx = hux + d[0] * 0.9;
            double my = huy + d[1] * 0.9;
            double mz = huz + d[2] * 0.9;
            double ml = Math.sqrt(mx * mx + my * my + mz * mz);
            mx /= ml;
            my /= ml;
            mz /= ml;
            if (isPathClear(level, x, y, z, mx, my, mz, Math.min(2.5, look))) {
                // Keeps 45% of the current velocity and adds 0.075 along the detour.
                vx = vx * 0.45 + mx * 0.075;
                vy = vy * 0.45 + my * 0.075;
                vz = vz * 0.45 + mz * 0.075;
                return;
            }
        }
        // No way found: slow down and rise.
        vx *= 0.35;
        vz *= 0.35;
        vy = vy * 0.35 + 0.10;
    }

    /** Start a hop toward an absolute Y. */
    private void beginHop(double targetY) {
        // Replaces any hop in progress and restarts its 80-tick limit.
        hopY = targetY;
        hopAge = 0;
    }

    /**
     * Add a small {@code side} and {@code lift} perturbation perpendicular to
     * the desired direction {@code d}. World up is the reference axis, or the
     * x axis when {@code d} is nearly vertical.
     */
    private void addDrift(double dx, double dy, double dz, double side, double lift) {
        double ux = 0.0;
        double uy = 1.0;
        double uz = 0.0;
        if (Math.abs(dy) > 0.85 * Math.sqrt(dx * dx + dy * dy + dz * dz + 1.0e-8)) {
            ux = 1.0;
            uy = 0.0;
        }
        // s = d × up is unit after normalising; t = d × s is perpendicular to both, and its length
        // equals |d|, so the lift term scales with the desired speed.
        double sx = dy * uz - dz * uy;
        double sy = dz * ux - dx * uz;
        double sz = dx * uy - dy * ux;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Degenerate only if d is near zero, in which case there is no drift.
        if (sl < 1.0e-6) {
            return;
        }
        sx /= sl;
        sy /= sl;
        sz /= sl;
        vx += sx * side;
        vy += sy * side;
        vz += sz * side;
        double tx = dy * sz - dz * sy;
        double ty = dz * sx - dx * sz;
        double tz = dx * sy - dy * sx;
        vx += tx * lift;
        vy += ty * lift;
        vz += tz * lift;
    }

    /**
     * Near the portal plane, keep the next position within the opening, and
     * snap it onto the plane when it crosses or settles close to it.
     */
    private void keepInsideOpening(double x, double y, double z, double dist) {
        // thin is the axis index (0 = x, 1 = y, 2 = z) across the opening; plane() is the
        // opening's coordinate on that axis.
        double plane = opening.plane();
        double thinNow = thin(opening.thin, x, y, z);
        double distPlane = Math.abs(thinNow - plane);
        // Clamp the in-plane axes while near the plane or the target.
        if (distPlane < 1.25 || dist < 1.5) {
            if (opening.thin != 0) {
                nx = opening.clampInside(0, nx);
            }
            if (opening.thin != 1) {
                ny = opening.clampInside(1, ny);
            }
            if (opening.thin != 2) {
                nz = opening.clampInside(2, nz);
            }
        }
        double thinNext = thin(opening.thin, nx, ny, nz);
        // A sign change of the offset from the plane between now and next means the step passes
        // through it.
        boolean crossing = (thinNow - plane) * (thinNext - plane) < 0.0;
        // Snap onto the plane when crossing it, or when already settled close to it.
        if (crossing || (distPlane < 0.35 && Math.abs(thinNext - plane) < 0.08)) {
            if (opening.thin == 0) {
                nx = plane;
                vx = 0.0;
            } else if (opening.thin == 1) {
                ny = plane;
                vy = 0.0;
            } else {
                nz = plane;
                vz = 0.0;
            }
            if (opening.thin != 0) {
                nx = opening.clampInside(0, nx);
            }
            if (opening.thin != 1) {
                ny = opening.clampInside(1, ny);
            }
            if (opening.thin != 2) {
                nz = opening.clampInside(2, nz);
            }
        }
    }

    private static double thin(int axis, double x, double y, double z) {
        return axis == 0 ? x : (axis == 1 ? y : z);
    }

    private static double distance(double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
