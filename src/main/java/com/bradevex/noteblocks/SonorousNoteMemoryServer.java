/*
 * Remembers on the server the note value of note blocks that are tuned or broken near a lit
 * the_sift:sift_portal block, and restores it when a note block is placed at the same spot.
 * onNoteBlockRemoved and onNoteBlockTuned write NOTES. onNoteBlockPlaced copies a fresh entry into
 * PENDING, and serverTick then writes the note into the world and drops the entry. Entries are
 * keyed by packed position only, shared across all levels. They are wiped when the portal closes,
 * on a sequence error, or when a periodic scan finds no lit portal near the remembered positions.
 */
package com.bradevex.noteblocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class SonorousNoteMemoryServer {

    /**
     * An entry older than this is discarded when a block is placed at its position, rather than
     * restored.
     */
    private static final long EXPIRE_TICKS = 6000L;   // ~5 minutes
    private static final int MAX_ENTRIES = 256;
    /**
     * A radius of 24 scans a cube 49 blocks on each side, which is 117,649 positions per lookup.
     */
    private static final int PORTAL_RADIUS = 24;
    private static final int CLEANUP_INTERVAL = 100;  // ~5 seconds
    private static final String PORTAL_ID = "the_sift:sift_portal";

    private record Memory(int note, long gameTime) {}

    /**
     * Keys are BlockPos.asLong values, so the same coordinates in different levels share one
     * entry.
     */
    private static final Map<Long, Memory> NOTES = new ConcurrentHashMap<>();
    /**
     * Holds position-to-note restores until serverTick. This keeps the world write out of the
     * onNoteBlockPlaced callback.
     */
    private static final Map<Long, Integer> PENDING = new ConcurrentHashMap<>();

    /**
     * Starting at -1 lets the first scan run once overworld time reaches 99.
     */
    private static long lastCleanupAt = -1;

    private SonorousNoteMemoryServer() {}

    public static void onPortalClosed(Level level) {
        if (NOTES.isEmpty() && PENDING.isEmpty()) return;
        NOTES.clear();
        PENDING.clear();
        BradevexNoteBlocksMod.debug("server: portal closed - sonorous note memory wiped immediately");
    }

    public static void onSiftError(Level level) {
        if (NOTES.isEmpty() && PENDING.isEmpty()) return;
        NOTES.clear();
        PENDING.clear();
        BradevexNoteBlocksMod.debug("server: sequence error - sonorous note memory wiped");
    }

    public static boolean isLitPortal(BlockState state) {
        if (state.isAir()) return false;

        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return false;
        if (!PORTAL_ID.equals(id.toString())) return false;

        Property active = null;
        // The first property whose name contains "activ", or equals "lit" or "on", is used. If no
        // property matches, any sift_portal block counts as lit.
        for (Property<?> prop : state.getProperties()) {
            if (prop.getName().contains("activ")
                    || prop.getName().equals("lit")
                    || prop.getName().equals("on")) {
                active = prop;
                break;
            }
        }
        if (active == null) return true;

        // Boolean and Integer values are read directly, so an integer 0 means unlit. Any other
        // type falls back to its serialized name: false, off, inactive, dormant or unlit mean
        // unlit, and every other name means lit.
        Comparable value = state.getValue(active);

        if (value instanceof Boolean b) return b;
        if (value instanceof Integer i) return i != 0;

        String name = active.getName(value);
        return !(name.equalsIgnoreCase("false")
                || name.equalsIgnoreCase("off")
                || name.equalsIgnoreCase("inactive")
                || name.equalsIgnoreCase("dormant")
                || name.equalsIgnoreCase("unlit"));
    }

    public static void serverTick(MinecraftServer server) {
        applyPendingRestores(server);
        cleanupWithoutPortal(server);
    }

    public static void onNoteBlockRemoved(Level level, BlockPos pos, int note) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!activePortalNear(serverLevel, pos)) return;

        // Reaching MAX_ENTRIES clears all remembered notes, not just the oldest.
        if (NOTES.size() >= MAX_ENTRIES) NOTES.clear();
        NOTES.put(pos.asLong(), new Memory(note, level.getGameTime()));
        BradevexNoteBlocksMod.debug("server: remembered sonorous note {} (note={})", pos, note);
    }

    public static void onNoteBlockPlaced(Level level, BlockPos pos) {
        // The entry is only read here. It stays in NOTES until a restore succeeds or a wipe clears
        // it.
        Memory memory = NOTES.get(pos.asLong());
        if (memory == null) return;

        // For example, a block removed at time 1000 and placed back at 7001 gives a gap of 6001,
        // so the entry is dropped. Placed back at 7000, it is still queued.
        if (level.getGameTime() - memory.gameTime() > EXPIRE_TICKS) {
            NOTES.remove(pos.asLong());
            return;
        }
        // The expiry check comes before the level check, so stale entries are removed even for
        // non-server levels.
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!activePortalNear(serverLevel, pos)) return;

        PENDING.put(pos.asLong(), memory.note());
        BradevexNoteBlocksMod.debug("server: queued sonorous note restore {} (note={})", pos, memory.note());
    }

    /**
     * Tuning overwrites the remembered note, so a later placement restores the most recently tuned
     * value.
     */
    public static void onNoteBlockTuned(Level level, BlockPos pos, int note) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!activePortalNear(serverLevel, pos)) return;

        if (NOTES.size() >= MAX_ENTRIES) NOTES.clear();
        NOTES.put(pos.asLong(), new Memory(note, level.getGameTime()));
        BradevexNoteBlocksMod.debug("server: noted sonorous tune {} (note={})", pos, note);
    }

    private static void applyPendingRestores(MinecraftServer server) {
        if (PENDING.isEmpty()) return;

        // The key carries no dimension, so each position is tried in every level. The first level
        // with a differently tuned note block on sonorous deepslate receives the write.
        for (Map.Entry<Long, Integer> entry : PENDING.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            int note = entry.getValue();

            for (ServerLevel level : server.getAllLevels()) {
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (!state.is(Blocks.NOTE_BLOCK)) continue;
                if (!state.hasProperty(NoteBlock.NOTE)) continue;
                // A block already at the remembered note is skipped, and its NOTES entry is kept.
                if (state.getValue(NoteBlock.NOTE) == note) continue;
                if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) continue;

                // Flag 3 both updates neighbours and sends the change to clients.
                level.setBlock(pos, state.setValue(NoteBlock.NOTE, note), 3);
                BradevexNoteBlocksMod.debug("server: restored sonorous note {} (note={})", pos, note);
                NOTES.remove(entry.getKey());
                break;
            }
        }
        // PENDING is cleared whether or not the write happened, so a failed restore is not
        // retried. A later placement can queue it again while NOTES still holds the entry.
        PENDING.clear();
    }

    private static void cleanupWithoutPortal(MinecraftServer server) {
        if (NOTES.isEmpty()) return;
        // Overworld time serves as the clock for this check across all levels.
        long now = server.overworld().getGameTime();
        // A clock behind the last scan belongs to a newer, younger world, so the scan runs at once.
        if (now >= lastCleanupAt && now - lastCleanupAt < CLEANUP_INTERVAL) return;
        lastCleanupAt = now;

        // Long sums avoid int overflow, and the average truncates toward zero. For example,
        // (0,64,0) and (10,64,20) give a centroid of (5,64,10).
        long cx = 0, cy = 0, cz = 0;
        for (Long key : NOTES.keySet()) {
            BlockPos pos = BlockPos.of(key);
            cx += pos.getX();
            cy += pos.getY();
            cz += pos.getZ();
        }
        int count = NOTES.size();
        BlockPos centroid = new BlockPos((int) (cx / count), (int) (cy / count), (int) (cz / count));

        for (ServerLevel level : server.getAllLevels()) {
            // The search uses a radius of 32, eight beyond the normal radius, in every level. Any
            // lit portal found keeps all entries.
            if (activePortalNear(level, centroid, PORTAL_RADIUS + 8)) return;
        }

        NOTES.clear();
        BradevexNoteBlocksMod.debug("server: sonorous note memory wiped (portal inactive)");
    }

    public static boolean activePortalNear(ServerLevel level, BlockPos pos) {
        return activePortalNear(level, pos, PORTAL_RADIUS);
    }

    /**
     * Scans the full cube around pos and returns at the first lit portal. Positions in unloaded
     * chunks count as no portal.
     */
    private static boolean activePortalNear(ServerLevel level, BlockPos pos, int radius) {
        // One mutable cursor is reused, so scanning up to tens of thousands of positions creates
        // no BlockPos per position.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int px = pos.getX(), py = pos.getY(), pz = pos.getZ();
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(px + dx, py + dy, pz + dz);
                    if (isActivePortal(level, cursor)) return true;
                }
            }
        }
        return false;
    }

    private static boolean isActivePortal(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos) && isLitPortal(level.getBlockState(pos));
    }
}
