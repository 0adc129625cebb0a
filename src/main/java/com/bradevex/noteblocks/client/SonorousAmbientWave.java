/*
 * Turns note-block events, Sift beam syncs, singer ticks and portal sightings into a client-only
 * ambient wave of music-note particles around sonorous note blocks. The signal inputs only record
 * timestamps, the wave centre and an eight-note capture buffer, and they may start or stop the
 * wave. Each client tick checks for a portal, enforces the closing lock and the keep-alive
 * windows, periodically re-scans nearby note blocks, and then schedules and spawns particles. All
 * state is static and shared by these entry points, so every start path must respect `halted` and
 * `closingLockUntil`, and every stop path must clear the emission maps and the pending queue
 * together.
 */
package com.bradevex.noteblocks.client;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.SonorousNoteParticles;
import com.bradevex.noteblocks.client.flight.PortalFinder;
import com.bradevex.noteblocks.client.flight.PortalOpening;
import com.bradevex.noteblocks.client.laser.NoteLasers;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side ambient wave of music-note particles around sonorous note blocks.
 *
 * <p>The wave is driven by what the client sees and hears: The Sift's beams
 * ({@link #onSiftBeamLoaded}), travelling singers ({@link #onSiftSingerTick}), an active portal
 * found by {@link PortalFinder}, and the note sequences captured from played notes.</p>
 *
 * <ul>
 *   <li><b>Opening</b> — the 8-note {@link #OPENING_SEQUENCE} arms the wave; it starts when a beam
 *       follows, or when the sequence is heard again while still armed.</li>
 *   <li><b>Active</b> — nearby sonorous note blocks emit ambient note particles while beams, the
 *       portal or a recent opening sequence keep the wave alive.</li>
 *   <li><b>Closing</b> — the 8-note {@link #CLOSING_SEQUENCE}, heard from The Sift while its beams
 *       are fresh, stops the wave and locks it for {@link #CLOSING_LOCK} ticks.</li>
 * </ul>
 */
public final class SonorousAmbientWave {

    /**
     * Melody indices 1 to 8 as returned by noteIndexOf; the closing sequence is the opening one
     * reversed.
     */
    private static final int[] OPENING_SEQUENCE = {1, 3, 7, 6, 5, 2, 4, 8};
    private static final int[] CLOSING_SEQUENCE = {8, 4, 2, 5, 6, 7, 3, 1};

    /** Ticks the wave survives with no fresh beam. */
    private static final int BEAM_KEEPALIVE = 100;
    /** Ticks the wave survives with no fresh portal or singer sighting. */
    private static final int PORTAL_KEEPALIVE = 160;
    /** Ticks a matched opening sequence or a captured note stays fresh. */
    private static final int SEQUENCE_KEEPALIVE = 600;
    /** Ticks between portal checks in the tick loop. */
    private static final int PORTAL_CHECK_INTERVAL = 20;
    /** Ticks between full note-block re-scans while the wave is running. */
    private static final int RESCAN_INTERVAL = 40;
    /**
     * Half-width of the scanned cube, so a scan covers 49 × 49 × 49 positions around the centre.
     */
    private static final int SCAN_RADIUS = 24;
    /**
     * Cap on note blocks counted per scan, covering both new and already registered positions.
     */
    private static final int MAX_NOTE_BLOCKS = 160;
    private static final int PORTAL_LOST_SUPPRESS = 1200;
    private static final int CLOSING_NOTE_FRESH = 600;
    /** A closing sequence only counts if a beam was seen at most this many ticks ago. */
    private static final int CLOSING_BEAM_FRESH = 30;
    /** Ticks after a closing during which the wave cannot start again. */
    private static final int CLOSING_LOCK = 2400;

    /** Ticks a matched opening sequence stays armed, waiting for the autoplay to start the wave. */
    private static final int OPENING_ARM_SUPPRESS = 1200;

    /** Minimum gap between beam-driven laser activations. */
    private static final int LASER_ACTIVATE_COOLDOWN = 20;

    /** The Sift shows its error state as beams of this colour (red). */
    private static final int SIFT_ERROR_COLOR = 0xFF0000;

    /** Delay between two emissions of the same note block: a fixed base plus a random spread. */
    private static final int EMIT_MIN_DELAY = 4;
    private static final int EMIT_DELAY_SPREAD = 8;

    /** "Never" for game-time timestamps; far enough from {@link Long#MIN_VALUE} that {@code now - HALF_MIN} cannot overflow. */
    private static final long HALF_MIN = Long.MIN_VALUE / 2;

    /**
     * Sliding window of the last eight captured notes; captureNote trims it to
     * OPENING_SEQUENCE.length before matching.
     */
    private static final ArrayDeque<SeqNote> SEQUENCE = new ArrayDeque<>();
    /**
     * Game time each block was last captured, used to ignore a second event from the same block
     * within 2 ticks.
     */
    private static final Map<BlockPos, Long> LAST_CAPTURE = new ConcurrentHashMap<>();
    /** Recent player-originated note events per block, to recognise Sift echoes of them. */
    private static final Map<BlockPos, Long> LAST_PLAYER_NOTE = new ConcurrentHashMap<>();
    /** Ticks within which a Sift autoplay note counts as an echo of a player note on the same block. */
    private static final int SIFT_ECHO_WINDOW = 12;
    /**
     * Next emission game time per registered note block; the key set is the wave's current set of
     * emitters.
     */
    private static final Map<BlockPos, Long> EMIT_AT = new ConcurrentHashMap<>();
    /**
     * Note-block pitch per registered position, read once at registration and kept in step with
     * EMIT_AT.
     */
    private static final Map<BlockPos, Integer> NOTE_VALUE = new ConcurrentHashMap<>();
    /** Notes queued for particle spawning at their scheduled game time. */
    private static final ArrayDeque<PendingNote> PENDING = new ArrayDeque<>();

    /**
     * Last seen client level and its dimension, so tick can detect a level change and a return to
     * the home dimension.
     */
    private static ClientLevel lastLevel;
    private static ResourceKey<Level> lastDimension;
    /** The dimension the wave was bound to by the first beam; ticks in other dimensions are ignored. */
    private static ResourceKey<Level> waveDimension;

    /**
     * True while the wave emits; set only by the start paths in onSiftBeamLoaded, captureNote and
     * tick, cleared by stop and onPortalLost.
     */
    private static boolean running;
    /** Last sighting of a Sift beam (game time); {@link #HALF_MIN} = never. */
    private static long lastBeamSeenAt = HALF_MIN;
    /** Last sighting of an active portal or a singer (game time); {@link #HALF_MIN} = never. */
    private static long lastPortalSeenAt = HALF_MIN;
    /** Last complete opening sequence (game time). */
    private static long lastSequenceAt = HALF_MIN;
    private static long closingDetectedAt = HALF_MIN;
    /**
     * Game time before which the wave cannot start; the initial 0 means no lock from game time 0
     * onward.
     */
    private static long closingLockUntil;
    /** Last complete opening sequence that armed the wave; reset to {@link #HALF_MIN} once the wave starts. */
    private static long openingMatchedAt = HALF_MIN;
    /** Set while The Sift shows its red error beams; cleared when the opening sequence is played again. */
    private static boolean halted;
    /** Last beam-driven laser activation (game time); gates {@link #LASER_ACTIVATE_COOLDOWN}. */
    private static long lastLaserActivateAt = HALF_MIN;
    /** When the portal was last lost (game time). */
    private static long portalLostAt = HALF_MIN;
    /** When the portal was last checked in the tick loop (game time). */
    private static long lastPortalCheckAt = HALF_MIN;
    /** When the note-block positions were last scanned around the wave centre (game time). */
    private static long lastScanAt = HALF_MIN;
    /** After returning to the wave's dimension, the wave is kept alive at least until this game time. */
    private static long dimensionResumeHoldUntil = HALF_MIN;

    /**
     * Wave centre for portal checks and scans; moved by beams, singers, portals and an opening
     * match, and null until one of these is seen.
     */
    private static BlockPos center;

    /** {@code getBeamColor()} of The Sift's block entity, resolved by reflection on first use. */
    private static Method getBeamColor;
    /** Set once if the reflective lookup fails; beam colours are then reported as {@code -1}. */
    private static boolean reflectionBroken;

    private SonorousAmbientWave() {}

    // =========================================================
    // SIGNAL INPUTS (from the mixins)
    // =========================================================

    /**
     * A Sift beam block entity was synced to the client. Red beams halt the wave; any other readable
     * colour refreshes the beam bond, activates the lasers and starts an armed wave.
     */
    public static void onSiftBeamLoaded(BlockEntity be) {
        // Only client-side block entities count; server-side instances return here.
        if (!(be.getLevel() instanceof ClientLevel level)) return;
        int color = beamColor(be);
        if (!running) {
            BradevexNoteBlocksMod.debug("sift beam sync: color={} halted={} lockIn={}", color, halted,
                    Math.max(0L, closingLockUntil - level.getGameTime()));
        }
        long now = level.getGameTime();
        center = be.getBlockPos().immutable();
        // The first beam binds the dimension even if it is red, so tick then ignores every other
        // dimension.
        if (waveDimension == null) waveDimension = level.dimension(); // bind the wave to this dimension on first sight
        // A red beam halts the wave once; later red syncs return early without activating the
        // error lasers again.
        if (color == SIFT_ERROR_COLOR) {
            if (!halted) {
                halted = true;
                NoteLasers.activateError(level, center);
                stop("sift error (red beams)");
            }
            return;
        }
        // Unreadable colours refresh nothing: no beam timestamp, no lasers and no start.
        if (color == -1) return; // no readable colour
        lastBeamSeenAt = now;
        // With the 20-tick cooldown, a beam synced every tick activates the lasers at most once
        // per second.
        if (now - lastLaserActivateAt >= LASER_ACTIVATE_COOLDOWN) {
            lastLaserActivateAt = now;
            NoteLasers.activate(level, center);
        }
        // Start only if the opening sequence armed the wave recently and no closing lock is active.
        if (!running && !halted && ModConfig.get().enableSonorousAmbientWave
                && now >= closingLockUntil
                && now - openingMatchedAt < OPENING_ARM_SUPPRESS) {
            // Starting consumes the arming, so a later beam alone cannot start the wave again
            // after a stop.
            openingMatchedAt = HALF_MIN;
            running = true;
            BradevexNoteBlocksMod.debug("ambient wave: started (autoplay beam at {})", center);
        }
    }

    /** A singer is travelling: refreshes the portal bond and moves the wave centre to the singer. */
    public static void onSiftSingerTick(Entity singer) {
        if (!(singer.level() instanceof ClientLevel level)) return;
        long now = level.getGameTime();
        lastPortalSeenAt = now;
        center = singer.blockPosition().immutable();
    }

    /**
     * A note played by The Sift's autoplay. It counts as a Sift note unless the same block was just
     * played by the player, in which case it is treated as an echo of that note.
     */
    public static void onSiftAutoplayNote(Level level, BlockPos notePos, int index) {
        // When the feature is disabled, no notes are captured, so neither sequence can match.
        if (!ModConfig.get().enableSonorousAmbientWave) return;
        if (!(level instanceof ClientLevel clientLevel)) return;
        long now = clientLevel.getGameTime();
        Long playedByPlayer = LAST_PLAYER_NOTE.get(notePos);
        // Example: a player note at tick 100 and an autoplay note on the same block at tick 110
        // gives 10 ≤ 12, so it is captured as a player note and the closing checks skip it.
        boolean echo = playedByPlayer != null && now - playedByPlayer <= SIFT_ECHO_WINDOW;
        captureNote(clientLevel, notePos, index, !echo);
    }

    /** A sonorous note was played by a player; only the sequence capture happens here. */
    public static void onSonorousNotePlayed(Level level, BlockPos notePos, double colour) {
        if (!ModConfig.get().enableSonorousAmbientWave) return;
        if (!(level instanceof ClientLevel clientLevel)) return;
        captureNote(clientLevel, notePos, noteIndexOf(colour), false);
    }

    /**
     * Appends one captured note to {@link #SEQUENCE} and checks for the opening and closing
     * sequences. The same block only counts once within 2 ticks. {@code fromSift} marks notes from
     * The Sift's autoplay; the closing checks only consider those.
     */
    private static void captureNote(ClientLevel clientLevel, BlockPos notePos, int index, boolean fromSift) {
        // Index 0 means noteIndexOf found no melody index, so the note is ignored.
        if (index < 1) return;
        long now = clientLevel.getGameTime();
        Long last = LAST_CAPTURE.get(notePos);
        // Debounce: an event at tick 50 after one at tick 49 is dropped, while one at tick 51 is
        // captured.
        if (last != null && now - last < 2L) return;
        LAST_CAPTURE.put(notePos, now);

        // Note that echoes also land here, which refreshes their block's player-note time.
        if (!fromSift) {
            LAST_PLAYER_NOTE.put(notePos, now);
            if (LAST_PLAYER_NOTE.size() > 64)
                LAST_PLAYER_NOTE.entrySet().removeIf(e -> now - e.getValue() > 100L);
        }
        // Pruning runs only past 64 entries and drops entries older than the window each map is
        // used for.
        if (LAST_CAPTURE.size() > 64) LAST_CAPTURE.entrySet().removeIf(e -> now - e.getValue() > 40L);

        SEQUENCE.addLast(new SeqNote(index, now, fromSift));
        while (SEQUENCE.size() > OPENING_SEQUENCE.length) SEQUENCE.removeFirst();
        // Both full-sequence matches need exactly eight notes in the window.
        if (SEQUENCE.size() < OPENING_SEQUENCE.length) return; // too few notes for a full match

        // The opening is checked first, so a played opening always wins over the closing branches
        // and also lifts a halt.
        if (matches(OPENING_SEQUENCE)) {
            SEQUENCE.clear();
            lastSequenceAt = now;
            center = notePos.immutable();
            halted = false;
            // A second match while still armed starts the wave without waiting for a beam.
            boolean replay = now - openingMatchedAt < OPENING_ARM_SUPPRESS;
            // Re-armed on every match, including the one that starts the wave by replay; the start
            // then resets it to HALF_MIN.
            openingMatchedAt = now;
            if (replay) {
                if (!running && ModConfig.get().enableSonorousAmbientWave && now >= closingLockUntil) {
                    openingMatchedAt = HALF_MIN;
                    running = true;
                    BradevexNoteBlocksMod.debug("ambient wave: started (autoplay replay at {})", notePos);
                }
            } else {
                BradevexNoteBlocksMod.debug("ambient wave: opening sequence matched, waiting for the autoplay at {}", notePos);
            }
        } else if (halted && openingPrefixUnderway(clientLevel)) {
            halted = false;
            BradevexNoteBlocksMod.debug("ambient wave: error halt lifted (opening restarted)");
        } else if (now - lastBeamSeenAt <= CLOSING_BEAM_FRESH && matches(CLOSING_SEQUENCE, true)) {
            SEQUENCE.clear();
            closingLockUntil = now + CLOSING_LOCK;
            stop("closing sequence matched");
        } else if (closingUnderway(clientLevel)) {
            closingDetectedAt = now;
            closingLockUntil = now + CLOSING_LOCK;
            if (running) stop("closing sequence underway");
        }
    }

    /** The portal target was lost: the running wave stops and its queued notes are dropped. */
    public static void onPortalLost(Level level) {
        if (running) BradevexNoteBlocksMod.debug("ambient wave: portal target lost -> receding");
        // Same clearing as stop, but also records when the portal was lost.
        running = false;
        EMIT_AT.clear();
        NOTE_VALUE.clear();
        PENDING.clear();
        portalLostAt = level.getGameTime();
    }

    /** Notes in flight are held while halted, while a closing is underway, or during the closing lock. */
    public static boolean shouldHoldNotesInFlight(Level level) {
        // Held notes are reported from the same flags that block a start: the halt, a partial
        // closing and the closing lock.
        long now = level.getGameTime();
        return halted || closingUnderway(level) || now < closingLockUntil;
    }

    // =========================================================
    // CLIENT TICK
    // =========================================================

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Compared by reference, so any new ClientLevel instance, including a dimension change,
        // enters this branch.
        if (level != lastLevel) {
            // Leaving the world: neither the wave nor its lasers may outlive it.
            if (level == null) {
                NoteLasers.clearAll();
                reset(null);
                return;
            }
            // A resume needs a previous dimension that differs from the new one, and the new one
            // must be home as judged by NoteLasers.
            boolean returnedToWaveDimension = lastDimension != null
                    && NoteLasers.isHomeDimension(level)
                    && !lastDimension.equals(level.dimension());
            lastLevel = level;
            if (returnedToWaveDimension && !halted && ModConfig.get().enableSonorousAmbientWave
                    && !closingUnderway(level) && level.getGameTime() >= closingLockUntil) {
                NoteLasers.resumeInstant(level);
                running = true;
                long resumeAt = level.getGameTime();
                lastPortalSeenAt = resumeAt;
                lastBeamSeenAt = resumeAt;
                // 20 ticks × 60 = 1200 ticks during which the keep-alive check cannot stop the
                // resumed wave.
                dimensionResumeHoldUntil = resumeAt + 20L * 60L; // one minute
                rescan(mc, level, resumeAt);
                lastScanAt = resumeAt;
                BradevexNoteBlocksMod.debug("ambient wave: instant resume after dimension return");
            }
            lastDimension = level.dimension();
        }

        // Runs after the level-change block, so lastLevel is tracked even while disabled or with
        // no level.
        if (level == null || !ModConfig.get().enableSonorousAmbientWave) return;
        // While the wave is bound elsewhere, the tick in this dimension runs neither portal checks
        // nor emission.
        if (waveDimension != null && !waveDimension.equals(level.dimension())) return; // the wave lives in another dimension
        long now = level.getGameTime();

        // 1) Periodic portal check; an active portal restarts a stopped wave unless halted or locked.
        if (now - lastPortalCheckAt >= PORTAL_CHECK_INTERVAL) {
            // Starting from HALF_MIN, the first tick always checks, and later checks run every 20
            // ticks.
            lastPortalCheckAt = now;
            boolean portalSeen = checkPortal(mc, level);
            // An active portal restarts the wave without an opening sequence, and it refreshes
            // both the beam and portal times.
            if (!running && portalSeen && !halted && !closingUnderway(level)
                    && now >= closingLockUntil) {
                running = true;
                lastBeamSeenAt = now;
                lastPortalSeenAt = now;
                rescan(mc, level, now);
                lastScanAt = now;
                NoteLasers.resumeInstant(level);
                BradevexNoteBlocksMod.debug("ambient wave: restarted (portal is active)");
            }
        }

        if (!running) {
            // While stopped, captured notes are dropped once more than SEQUENCE_KEEPALIVE ticks
            // have passed since the last one was captured.
            if (!SEQUENCE.isEmpty() && now - SEQUENCE.peekLast().time() > SEQUENCE_KEEPALIVE) SEQUENCE.clear();
            return;
        }

        // 2) A closing sequence in progress stops the wave and renews the lock.
        if (closingUnderway(level)) {
            // Each tick with a closing underway extends the lock to CLOSING_LOCK ticks from now.
            closingLockUntil = now + CLOSING_LOCK;
            stop("closing sequence underway");
            return;
        }

        // 3) Keep-alive: beams, portal or a recent opening sequence; otherwise the wave stops.
        boolean beamFresh = now - lastBeamSeenAt < BEAM_KEEPALIVE;
        boolean portalFresh = now - lastPortalSeenAt < PORTAL_KEEPALIVE;
        boolean sequenceFresh = now - lastSequenceAt < SEQUENCE_KEEPALIVE;
        // Example: beam at 1000, portal at 900, opening at 500 and now 1100 gives 100, 200 and 600
        // ticks, none under its limit, so the wave stops unless the resume hold is still active.
        if (!beamFresh && !portalFresh && !sequenceFresh && now >= dimensionResumeHoldUntil) {
            stop("no beams and no portal any more");
            return;
        }

        // 4) Periodic note-block scan: stale positions get dropped, new ones added.
        if (now - lastScanAt >= RESCAN_INTERVAL) {
            // The timestamp is set even when rescan returns early because the centre's chunk is
            // not loaded.
            lastScanAt = now;
            rescan(mc, level, now);
        }

        // 5) Emission.
        emit(level, now);
        processPending(level, now);
    }

    /**
     * Looks for an active portal from the wave centre (or the player's position) and, if found,
     * refreshes the portal bond and moves the centre to the portal's middle.
     */
    private static boolean checkPortal(Minecraft mc, ClientLevel level) {
        long now = level.getGameTime();
        // Falls back to the player's block position; with no centre and no player there is no
        // check.
        BlockPos from = center != null ? center : anchor(mc);
        if (from == null) return false;
        PortalOpening opening = PortalFinder.find(level, from);
        if (opening != null && opening.activePortal) {
            lastPortalSeenAt = now;
            // Example: minX 10 and maxX 13 give 11.5, and BlockPos.containing floors it to 11.
            center = BlockPos.containing((opening.minX + opening.maxX) / 2.0,
                    (opening.minY + opening.maxY) / 2.0, (opening.minZ + opening.maxZ) / 2.0);
            return true;
        }
        return false;
    }

    /**
     * Full note-block scan around the wave centre: new sonorous note blocks are registered with a
     * random first emission time so that they do not all emit at once.
     */
    private static void rescan(Minecraft mc, ClientLevel level, long now) {
        BlockPos from = center != null ? center : anchor(mc);
        // Without a loaded chunk at the centre the registered set stays unchanged.
        if (from == null || !level.hasChunkAt(from)) return;
        // Drop positions more than 32 blocks from the centre.
        EMIT_AT.keySet().removeIf(pos -> pos.distSqr(from) > 1024.0);

        int found = 0;
        // Iteration stops once 160 note blocks are counted, so far corners of a dense area can
        // stay unregistered.
        for (BlockPos p : BlockPos.betweenClosed(from.offset(-SCAN_RADIUS, -SCAN_RADIUS, -SCAN_RADIUS),
                from.offset(SCAN_RADIUS, SCAN_RADIUS, SCAN_RADIUS))) {
            if (found >= MAX_NOTE_BLOCKS) break;
            BlockState state = level.getBlockState(p);
            if (state.getBlock() != Blocks.NOTE_BLOCK) continue;
            // A note block counts only when the block beneath it is a sonorous note.
            if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(p.below()))) continue;
            BlockPos note = p.immutable();
            if (!EMIT_AT.containsKey(note)) {
                NOTE_VALUE.put(note, state.hasProperty(NoteBlock.NOTE) ? state.getValue(NoteBlock.NOTE) : 0);
                // The first emission is spread over the next 0 to 11 ticks so that newly found
                // blocks do not fire together.
                EMIT_AT.put(note, now + level.getRandom().nextInt(12));
            }
            found++;
        }
    }

    /**
     * Walks every registered block that is due, drops those no longer valid or without a nearby
     * portal, and queues one note for the rest.
     */
    private static void emit(ClientLevel level, long now) {
        Iterator<Map.Entry<BlockPos, Long>> it = EMIT_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> e = it.next();
            BlockPos pos = e.getKey();
            // Not due yet; its entry is kept unchanged.
            if (now < e.getValue()) continue;
            BlockState state = level.getBlockState(pos);
            // A block that was broken or replaced, or lost its sonorous base, is unregistered from
            // both maps.
            if (state.getBlock() != Blocks.NOTE_BLOCK
                    || !BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) {
                it.remove();
                NOTE_VALUE.remove(pos);
                continue;
            }
            // No portal near this block any more: stop emitting from it.
            if (PortalFinder.find(level, pos) == null) {
                // PortalFinder is called for every due block, so with no portal near it a block is
                // dropped even while the wave keeps running.
                it.remove();
                NOTE_VALUE.remove(pos);
                continue;
            }
            int note = NOTE_VALUE.getOrDefault(pos, 0);
            // The pitch divided by 24 is the colour range that noteIndexOf maps back to an index;
            // pitch 12 gives 0.5.
            PENDING.add(new PendingNote(pos.immutable(), note / 24.0, now));
            // The next emission comes 4 to 11 ticks later, since nextInt(8) returns 0 to 7.
            e.setValue(now + EMIT_MIN_DELAY + level.getRandom().nextInt(EMIT_DELAY_SPREAD));
        }
    }

    /**
     * A queued particle: block, colour in the note-block pitch scale, and the game time it is due.
     */
    private record PendingNote(BlockPos pos, double colour, long at) {}

    /** Spawns the particles of all due queued notes whose block is still a sonorous note block. */
    private static void processPending(ClientLevel level, long now) {
        // Notes are queued with the current time, so those queued by emit this tick spawn in the
        // same tick.
        if (PENDING.isEmpty()) return;
        Iterator<PendingNote> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingNote p = it.next();
            // Notes not yet due stay queued in order.
            if (now < p.at()) continue;
            it.remove();
            BlockPos pos = p.pos();
            BlockState state = level.getBlockState(pos);
            // The block is checked again at spawn time, so a note queued for a block removed since
            // is dropped silently.
            if (state.getBlock() == Blocks.NOTE_BLOCK
                    && BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) {
                SonorousNoteParticles.spawnAmbientNote(level, ParticleTypes.NOTE,
                        pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, p.colour());
            }
        }
    }

    /**
     * Logs only on a real running-to-stopped change, but always clears the emitters, their pitches
     * and the queue.
     */
    private static void stop(String reason) {
        if (running) BradevexNoteBlocksMod.debug("ambient wave: stopped ({})", reason);
        running = false;
        EMIT_AT.clear();
        NOTE_VALUE.clear();
        PENDING.clear(); // drop all notes still in the queue
    }

    /** Wipes all wave state. */
    private static void reset(ClientLevel level) {
        // Rebinds the level and dimension without a resume, and unbinds the wave dimension so the
        // next beam sets it.
        lastLevel = level;
        lastDimension = level == null ? null : level.dimension();
        waveDimension = null;
        running = false;
        halted = false;
        SEQUENCE.clear();
        LAST_CAPTURE.clear();
        LAST_PLAYER_NOTE.clear();
        EMIT_AT.clear();
        NOTE_VALUE.clear();
        PENDING.clear();
        center = null;
        lastBeamSeenAt = HALF_MIN;
        lastPortalSeenAt = HALF_MIN;
        lastSequenceAt = HALF_MIN;
        closingDetectedAt = HALF_MIN;
        // 0 rather than HALF_MIN, so `now >= closingLockUntil` holds for any non-negative game
        // time.
        closingLockUntil = 0L;
        openingMatchedAt = HALF_MIN;
        lastLaserActivateAt = HALF_MIN;
        portalLostAt = HALF_MIN;
        lastPortalCheckAt = HALF_MIN;
        lastScanAt = HALF_MIN;
        dimensionResumeHoldUntil = HALF_MIN;
    }

    /**
     * Block position of the local player, or null when there is none.
     */
    private static BlockPos anchor(Minecraft mc) {
        Player p = mc.player;
        return p != null ? p.blockPosition() : null;
    }

    // =========================================================
    // NOTE SEQUENCE MATCHING
    // =========================================================

    private static boolean matches(int[] expected) {
        // Full-sequence match over all captured notes, player and Sift alike.
        return matches(expected, false);
    }

    /**
     * Compares the tail of the captured sequence with {@code expected}; with {@code siftOnly},
     * only notes from The Sift count.
     */
    private static boolean matches(int[] expected, boolean siftOnly) {
        // Works on an array copy, so the compaction below never changes SEQUENCE.
        SeqNote[] buf = SEQUENCE.toArray(new SeqNote[0]);
        if (siftOnly) {
            int kept = 0;
            // Compacts the Sift notes to the front in order; with fewer than eight of them a full
            // match is impossible.
            for (SeqNote sn : buf) if (sn.fromSift()) buf[kept++] = sn;
            if (kept < expected.length) return false;
            SeqNote[] siftNotes = new SeqNote[kept];
            System.arraycopy(buf, 0, siftNotes, 0, kept);
            buf = siftNotes;
        }
        // Only the last expected.length notes are compared, so earlier notes in the buffer do not
        // matter.
        int start = buf.length - expected.length;
        if (start < 0) return false;
        // Example: a buffer ending 8,4,2,5,6,7,3,1 matches CLOSING_SEQUENCE; a single differing
        // note fails the match.
        for (int j = 0; j < expected.length; j++) if (buf[start + j].index() != expected[j]) return false;
        return true;
    }

    /** One captured note: the melody index, when it was heard, and whether it came from The Sift. */
    private record SeqNote(int index, long time, boolean fromSift) {}

    // =========================================================
    // INFO
    // =========================================================

    public static boolean isRunning() { return running; }

    /** The start of the closing sequence is being played by The Sift while its beams are fresh. */
    public static boolean closingUnderway(Level level) {
        // Without a beam in the last 30 ticks, no closing counts as underway, whatever notes were
        // captured.
        if (level.getGameTime() - lastBeamSeenAt > CLOSING_BEAM_FRESH) return false;
        return prefixUnderway(level, CLOSING_SEQUENCE, true);
    }

    /** The start of the opening sequence is being played. */
    public static boolean openingPrefixUnderway(Level level) {
        return prefixUnderway(level, OPENING_SEQUENCE, false);
    }

    /**
     * Whether the tail of the captured sequence equals a prefix of {@code sequence} of at least two
     * notes, all of them captured within {@link #SEQUENCE_KEEPALIVE} ticks. With {@code siftOnly},
     * only notes from The Sift count.
     */
    private static boolean prefixUnderway(Level level, int[] sequence, boolean siftOnly) {
        // An empty buffer never matches, so a cleared SEQUENCE ends every partial detection.
        if (SEQUENCE.isEmpty()) return false;
        SeqNote[] buf = SEQUENCE.toArray(new SeqNote[0]);
        if (siftOnly) {
            int kept = 0;
            for (SeqNote sn : buf) if (sn.fromSift()) buf[kept++] = sn;
            // A prefix needs at least two Sift notes, so one note never counts as a closing
            // underway.
            if (kept < 2) return false;
            SeqNote[] siftNotes = new SeqNote[kept];
            System.arraycopy(buf, 0, siftNotes, 0, kept);
            buf = siftNotes;
        }
        long now = level.getGameTime();
        // Tries the longest tail first, down to two notes, against the start of the sequence.
        for (int len = Math.min(sequence.length, buf.length); len >= 2; len--) {
            boolean ok = true;
            for (int j = 0; j < len; j++) {
                SeqNote sn = buf[buf.length - len + j];
                // Example: a tail of 8,4 captured within 600 ticks matches the closing prefix at
                // length 2; a stale note fails that length.
                if (sn.index != sequence[j] || now - sn.time > SEQUENCE_KEEPALIVE) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    /**
     * Melody index 1-8 from a note colour, or {@code 0} if none. Colours {@code >= 99} encode the
     * index in steps of 3 from 100; colours in {@code [0, 1]} are a note block pitch divided by 24.
     */
    public static int noteIndexOf(double colour) {
        // Values from 99 upward are treated as encoded indices; any value in that range is
        // decoded, not just exact steps.
        if (colour >= 99.0) {
            // Example: 106 gives (6 / 3) + 1 = 3; 124 gives 9 and is rejected; 99 truncates −0.33
            // to 0 and gives 1.
            int idx = (int) ((colour - 100.0) / 3.0) + 1;
            return idx >= 1 && idx <= 8 ? idx : 0;
        }
        if (colour < 0.0 || colour > 1.0) return 0;
        // Example: 0.5 rounds to pitch 12, and 12 % 8 + 1 = 5; pitch 24 wraps around to index 1.
        int note = (int) Math.round(colour * 24.0);
        return (note % 8) + 1;
    }

    /** Whether the wave is halted by The Sift's error state — see {@link #halted}. */
    public static boolean isHalted() { return halted; }

    /**
     * Reads the beam colour from The Sift's block entity by reflection; {@code -1} if it cannot be
     * read. A failed lookup is logged once and disables further attempts.
     */
    private static int beamColor(BlockEntity be) {
        // After one failure every beam reads as unreadable for the rest of the session.
        if (reflectionBroken) return -1;
        try {
            // The method is looked up on the first block entity's class and then reused for every
            // later call.
            if (getBeamColor == null) getBeamColor = be.getClass().getMethod("getBeamColor");
            Object value = getBeamColor.invoke(be);
            // Any result that is not an Integer, including null, counts as unreadable.
            return value instanceof Integer c ? c : -1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            reflectionBroken = true;
            BradevexNoteBlocksMod.LOGGER.warn("[dnb] Could not read The Sift beam colour ({}); the ambient wave will not start from beams.", e.toString());
            return -1;
        }
    }
}
