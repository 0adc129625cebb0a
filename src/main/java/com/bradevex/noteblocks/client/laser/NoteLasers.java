/*
 * Tracks and renders coloured light beams, on the client, above note blocks that sit on a sonorous
 * note near a portal centre. activate and activateError record the centre and dimension, then scan
 * a cube around it to add entries to a shared position-to-laser map. clientTick runs every tick:
 * it rescans periodically, drops entries whose blocks changed, and grows or retracts beams. submit
 * reads the same map each frame and sends halo, core and glow models to the render collector. All
 * state is static, and every entry point ignores levels from any dimension but the recorded one
 * until clearAll resets it.
 */
package com.bradevex.noteblocks.client.laser;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.client.SonorousAmbientWave;
import com.bradevex.noteblocks.client.SonorousNotePalette;
import com.bradevex.noteblocks.client.flight.PortalFinder;
import com.bradevex.noteblocks.client.flight.PortalOpening;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Unit;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side beams above each note block that sits on a sonorous note, within
 * a cube around the portal centre. At most 160 beams are tracked; each is up to
 * 8 blocks tall with a wide translucent glow.
 *
 * Discovery is driven by scanning blocks around the centre. A periodic rescan
 * adds newly found notes; a laser is removed when its note block (or the
 * sonorous note below it) is gone, when it has fully shrunk, or by
 * {@link #clearAll}. Populated by {@link #activate}/{@link #activateError}.
 *
 * Lasers grow from nothing to full height and shrink back together once the
 * ambient wave has stopped and the portal is no longer active.
 *
 * Rendering uses an emissive-textured model (see {@link NoteBeamModel}).
 */
public final class NoteLasers {

    /**
     * At 1/40 growth per tick a new beam reaches full height in 40 ticks, and a full beam retracts
     * to nothing in the same time.
     */
    private static final float GROW_TICKS = 40f;
    private static final float SHRINK_TICKS = 40f;
    private static final int ERROR_SHRINK_DELAY = 20;
    private static final int PORTAL_CHECK_INTERVAL = 10;

    /** How often (in ticks) to rescan for accompaniment notes. */
    private static final int RESCAN_INTERVAL = 40;
    /**
     * Radius 24 scans a cube 49 blocks on each side, 117,649 positions per scan, cut short once
     * MAX_NOTE_BLOCKS entries exist.
     */
    private static final int SCAN_RADIUS = 24;
    private static final int MAX_NOTE_BLOCKS = 160;

    /**
     * Full-height Y scale: the 16-unit model box spans one block, so growth 1 gives 8 blocks and
     * growth 0.5 gives 4.
     */
    private static final float HEIGHT_BLOCKS = 8f;
    /** Error lasers always render at this colour regardless of the note's sound. */
    private static final int ERROR_RGB = 0xFF0000;

    /**
     * Per-note beam state, changed in place by the scan and the tick and read by submit.
     */
    private static final class Laser {
        int colorRGB;
        float growth; // 0 shrunk .. 1 full
        boolean shrinking;
        float shrinkStartGrowth;
        int shrinkAge;
        int shrinkDelay;
        boolean error; // true = red error lasers
        long lastPortalCheck;
    }

    /**
     * Keyed by immutable note block positions; a concurrent map lets the tick remove entries
     * through its iterator while submit reads, without a ConcurrentModificationException.
     */
    private static final Map<BlockPos, Laser> LASERS = new ConcurrentHashMap<>();

    /**
     * Centre and dimension are set together by activate/activateError and cleared together by
     * clearAll; a null dimension means nothing is tracked.
     */
    private static BlockPos center;
    private static ResourceKey<Level> dimension;
    private static boolean submitting;
    /**
     * Starts far below any game time so that the first rescan check in clientTick passes at once.
     */
    private static long lastRescanAt = Long.MIN_VALUE / 2;

    private NoteLasers() {
    }

    /**
     * Grow out a beam at every active note block (normal sound-coloured lasers).
     */
    public static void activate(ClientLevel level, BlockPos portalCenter) {
        // Once a dimension is tracked, calls from another dimension are ignored; only clearAll
        // lets a new dimension take over.
        if (dimension != null && !dimension.equals(level.dimension()))
            return;
        center = portalCenter.immutable();
        dimension = level.dimension();
        scanForNewNotes(level, false);
    }

    private static void scanForNewNotes(ClientLevel level, boolean error) {
        // Returns early when no centre is set, or when the cap is already reached and the scan
        // could only add, so a full map skips the whole cube walk; an error scan still tints.
        if (center == null || (!error && LASERS.size() >= MAX_NOTE_BLOCKS)) {
            return;
        }
        int fresh = 0;
        // betweenClosed yields one reused mutable position, hence the immutable copy before it
        // becomes a map key.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-SCAN_RADIUS, -SCAN_RADIUS, -SCAN_RADIUS),
                center.offset(SCAN_RADIUS, SCAN_RADIUS, SCAN_RADIUS))) {
            // Checked inside the loop as well, so a scan that is adding entries stops at exactly
            // 160, while an error scan goes on to tint the beams already tracked.
            if (!error && LASERS.size() >= MAX_NOTE_BLOCKS) {
                break;
            }
            BlockState state = level.getBlockState(p);
            // Only note blocks directly above a sonorous note qualify; clientTick applies the same
            // test and removes beams whose pair breaks.
            if (!state.is(Blocks.NOTE_BLOCK)
                    || !BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(p.below()))) {
                continue;
            }
            BlockPos note = p.immutable();
            Laser laser = LASERS.get(note);
            if (laser == null) {
                if (LASERS.size() >= MAX_NOTE_BLOCKS) {
                    continue;
                }
                laser = new Laser();
                // New beams start at zero height, so submit does not draw them until growth rises.
                laser.growth = 0f;
                if (error) {
                    laser.colorRGB = ERROR_RGB;
                    laser.error = true;
                    laser.shrinkDelay = ERROR_SHRINK_DELAY;
                } else {
                    laser.colorRGB = SonorousNotePalette.rgb(soundIndex(state));
                }
                LASERS.put(note, laser);
                fresh++;
            } else if (error && !laser.error) {
                laser.colorRGB = ERROR_RGB;
                laser.error = true;
                laser.shrinkDelay = ERROR_SHRINK_DELAY;
            } else if (!error && !laser.error) {
                laser.colorRGB = SonorousNotePalette.rgb(soundIndex(state));
            }
        }
        if (fresh > 0) {
            BradevexNoteBlocksMod.debug("note beam lasers: {} grew out at {} (error={})", fresh, center, error);
        }
    }

    private static int soundIndex(BlockState state) {
        // Notes run 0 to 24, and modulo 8 folds them onto eight palette slots: note 10 gives
        // 10%8+1=3 and note 16 gives 1. A state without the note property falls back to slot 1.
        int note = state.hasProperty(NoteBlock.NOTE) ? state.getValue(NoteBlock.NOTE) : 0;
        return (note % 8) + 1; // palette index 1..8
    }

    /**
     * Tint every laser red (the portal failed to open). Lasers already tinted
     * red are untouched.
     */
    public static void activateError(ClientLevel level, BlockPos portalCenter) {
        if (dimension != null && !dimension.equals(level.dimension())) {
            return;
        }
        center = portalCenter.immutable();
        dimension = level.dimension();
        scanForNewNotes(level, true);
    }

    /**
     * Rescan and snap every laser to full size, cancelling any shrink, when
     * {@code level} is the lasers' dimension.
     */
    public static void resumeInstant(ClientLevel level) {
        // Does nothing unless a centre and a matching dimension are tracked.
        if (dimension == null || !dimension.equals(level.dimension()) || center == null) {
            return;
        }
        // Scanning first means newly found notes are also snapped to full height by the loop
        // below.
        scanForNewNotes(level, false);
        // Applies to error beams too, so they show at full height.
        for (Laser laser : LASERS.values()) {
            laser.growth = 1f;
            laser.shrinking = false;
            laser.shrinkDelay = 0;
        }
    }

    /**
     * True when {@code level} is in the same dimension as the tracked portal
     * centre.
     */
    public static boolean isHomeDimension(ClientLevel level) {
        return level != null && dimension != null && dimension.equals(level.dimension()) && center != null;
    }

    /** Drop all lasers and the centre, and let the next level rescan at once. */
    public static void clearAll() {
        // Clearing the dimension lets the next activate from any dimension take over.
        LASERS.clear();
        center = null;
        dimension = null;
        lastRescanAt = Long.MIN_VALUE / 2;
    }

    /** Drive periodic rescans, growth and the group shrink. */
    public static void clientTick(ClientLevel level) {
        if (level == null) {
            return;
        }
        if (dimension == null || !dimension.equals(level.dimension())) {
            return;
        }

        // Rescans happen at most once every 40 game ticks, and only while the ambient wave is not
        // halted and either the wave runs or the portal is active.
        long now = level.getGameTime();
        if (!SonorousAmbientWave.isHalted()
                && (SonorousAmbientWave.isRunning() || portalActive(level))
                && now - lastRescanAt >= RESCAN_INTERVAL) {
            lastRescanAt = now;
            // scanForNewNotes only adds, never removes.
            scanForNewNotes(level, false);
        }

        if (LASERS.isEmpty()) {
            return;
        }

        // The whole group retracts once the ambient wave has stopped and the
        // portal is no longer active.
        boolean portalPresent = portalActive(level);
        boolean retractGroup = !SonorousAmbientWave.isRunning() && !portalPresent;

        Iterator<Map.Entry<BlockPos, Laser>> it = LASERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Laser> entry = it.next();
            BlockPos pos = entry.getKey();
            Laser laser = entry.getValue();

            // Beams in unloaded chunks are kept untouched, neither removed nor animated, until the
            // chunk loads again.
            if (!level.hasChunkAt(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.NOTE_BLOCK)
                    || !BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) {
                it.remove();
                continue;
            }

            // Growth is added before the retract decision, so a beam that starts shrinking this
            // tick goes 0.5 to 0.525 and back to 0.5, a net change of zero.
            if (!laser.shrinking) {
                laser.growth = Mth.clamp(laser.growth + 1f / GROW_TICKS, 0f, 1f);
            }

            // Error lasers hold for their shrink delay before they retract with the group, and
            // once shrinking they do not grow back.
            if (retractGroup && laser.shrinkDelay > 0) {
                laser.shrinkDelay--;
            } else if (retractGroup) {
                beginShrink(laser);
            } else if (!laser.error && laser.shrinking) {
                laser.shrinking = false; // wave running or portal active again; lasers grow back
            }
            if (laser.shrinking) {
                laser.growth = Mth.clamp(laser.growth - 1f / SHRINK_TICKS, 0f, 1f);
                // Fully retracted beams leave the map, so a later scan can create them again from
                // zero.
                if (laser.growth <= 0f) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns at once if already shrinking, so the start values are recorded only on the first
     * call of a shrink.
     */
    private static void beginShrink(Laser laser) {
        if (laser.shrinking) {
            return;
        }
        laser.shrinking = true;
        laser.shrinkStartGrowth = laser.growth;
        laser.shrinkAge = 0;
    }

    /**
     * Searches from the stored centre on each call; returns false when nothing is tracked or no
     * opening is found.
     */
    private static boolean portalActive(ClientLevel level) {
        if (center == null) {
            return false;
        }
        PortalOpening opening = PortalFinder.find(level, center);
        return opening != null && opening.activePortal;
    }

    public static void submit(OrderedSubmitNodeCollector collector) {
        // The flag makes a nested call during submission return at once instead of submitting the
        // beams twice.
        if (submitting || LASERS.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || dimension == null || !dimension.equals(level.dimension())) {
            return;
        }

        // Poses are built relative to the camera, so each beam's translation is its world offset
        // from the camera position.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        submitting = true;
        try {
            for (Map.Entry<BlockPos, Laser> entry : LASERS.entrySet()) {
                Laser laser = entry.getValue();
                // Beams at zero growth are skipped, so a new beam stays hidden until its first
                // growth tick.
                float growth = Mth.clamp(laser.growth, 0f, 1f);
                if (growth <= 0f) {
                    continue;
                }

                BlockPos pos = entry.getKey();
                PoseStack pose = new PoseStack();
                // The origin is the horizontal centre of the block's top face, so the beam rises
                // from the top of the note block.
                pose.translate(pos.getX() + 0.5f - cam.x, pos.getY() + 1f - cam.y, pos.getZ() + 0.5f - cam.z);
                pose.pushPose();
                // Only Y is scaled, stretching the one-block box to 8*growth blocks while the core
                // keeps its 4-unit width.
                pose.scale(1f, HEIGHT_BLOCKS * growth, 1f);

                int rgb = laser.colorRGB;
                // Unpacks 0xRRGGBB; for example ERROR_RGB gives r=255, g=0, b=0.
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                // Wide faint halo (oversized glow cube) so the beam reads as a
                // soft glowing cylinder from any angle, not a razor core.
                PoseStack haloPose = new PoseStack();
                haloPose.translate(pos.getX() + 0.5f - cam.x, pos.getY() + 1f - cam.y, pos.getZ() + 0.5f - cam.z);
                haloPose.pushPose();
                // 1.65 widens the 10-unit glow box to 16.5 units, just over one block, drawn at
                // alpha 72 (about 0.28).
                haloPose.scale(1.65f, HEIGHT_BLOCKS * growth, 1.65f);
                collector.submitModel(NoteBeamModel.glowModel(), Unit.INSTANCE, haloPose,
                        NoteBeamModel.beamRenderType(), 15728880,
                        OverlayTexture.NO_OVERLAY, ARGB.color(72, r, g, b), null, 0);
                haloPose.popPose();

                // Narrow bright core that holds the note colour at moderate
                // alpha (~0.73).
                collector.submitModel(NoteBeamModel.coreModel(), Unit.INSTANCE, pose,
                        NoteBeamModel.beamRenderType(), 15728880,
                        OverlayTexture.NO_OVERLAY, ARGB.color(NoteBeamModel.CORE_TINT_ALPHA, r, g, b), null, 0);

                // Wide soft glow at moderate alpha.
                collector.submitModel(NoteBeamModel.glowModel(), Unit.INSTANCE, pose,
                        NoteBeamModel.beamRenderType(), 15728880,
                        OverlayTexture.NO_OVERLAY, ARGB.color(225, r, g, b), null, 0);
                // Restores the per-beam stack; the core and inner glow share this scaled pose, so
                // that glow keeps its unscaled 10-unit width.
                pose.popPose();
            }
        } finally {
            // Reset in finally so that an exception during submission does not block every later
            // call.
            submitting = false;
        }
    }
}
