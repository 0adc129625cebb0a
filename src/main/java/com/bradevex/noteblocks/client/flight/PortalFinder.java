/*
 * Locates a portal opening near a block for the flight client and returns its bounds as a
 * PortalOpening, reusing a recent answer when the same level and position were asked about within
 * the last CACHE_TICKS game ticks. find checks the static cache first and otherwise calls search.
 * search scans a sphere for the closest portal block that counts as active and flood-fills its
 * surface. If no such block is found, searchFrame measures a rectangle of frame blocks whose inner
 * cells are open. The cache is a plain HashMap shared by all callers, with no locking.
 */
package com.bradevex.noteblocks.client.flight;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Finds the portal opening near a block - either an active Sift-portal cluster or
 * an enclosed, unlit Reinforced-Deepslate frame.
 *
 * The scan covers the blocks within RADIUS (Euclidean) of the given block. The
 * nearest active portal block wins and is flood-filled; if there is none, the
 * nearest frame blocks are checked as the border of an enclosed rectangle with an
 * open interior. The result is cached briefly per level and position.
 */
public final class PortalFinder {
    private PortalFinder() {}

    /** Block id of the Sift portal. */
    private static final String PORTAL_ID = "the_sift:sift_portal";

    /** The Reinforced-Deepslate frame block. */
    private static final String FRAME_ID = "minecraft:reinforced_deepslate";
    /**
     * How many of the nearest frame blocks are checked for an enclosed opening; the
     * first one that yields an opening is taken.
     */
    private static final int FRAME_CANDIDATES = 6;

    /**
     * Radius (blocks) of the portal/frame scan. RADIUS_SQ is the matching squared
     * Euclidean cap; the full (2r+1)^3 cube is iterated and the corner blocks rejected.
     */
    private static final int RADIUS = 20;
    /**
     * Squared so the scan can compare dx*dx+dy*dy+dz*dz against it without a square root; with
     * RADIUS 20 this is 400.
     */
    private static final int RADIUS_SQ = RADIUS * RADIUS;
    /** Game ticks for which a result found for a level and position is reused. */
    private static final long CACHE_TICKS = 80;
    /**
     * The flood fill stops once it holds 96 distinct blocks, so a very large portal yields bounds
     * that cover only the part reached first.
     */
    private static final int MAX_BLOCKS = 96;

    // Reuse a briefly-cached result rather than re-scanning the world on every call.
    private static final Map<CacheKey, Cache> CACHE = new HashMap<>();

    /**
     * Opening bounds near {@code from}, or null if no portal/enclosed frame sits within
     * the scan radius. Results (including null) are cached for {@code CACHE_TICKS}
     * game ticks per level and position.
     */
    public static PortalOpening find(Level level, BlockPos from) {
        // Expiry is measured in the level's own game time, so the lifetime of a cached result
        // follows that level's clock.
        long now = level.getGameTime();
        CacheKey key = new CacheKey(level, from.asLong());
        Cache hit = CACHE.get(key);
        // A stored null counts as a hit too, so a position with nothing nearby is not scanned
        // again until its entry expires.
        if (hit != null && now < hit.until) {
            return hit.opening;
        }
        // Drop the whole memo once it grows large instead of evicting entries one by one.
        if (CACHE.size() > 96) CACHE.clear();
        // The new result, null included, replaces any expired entry for this key and stays valid
        // until now + 80.
        PortalOpening opening = search(level, from);
        CACHE.put(key, new Cache(opening, now + CACHE_TICKS));
        if (opening != null) {
            BradevexNoteBlocksMod.debug("portal opening near {} thin={}", from, opening.thin);
        }
        return opening;
    }

    private static PortalOpening search(Level level, BlockPos from) {
        // Find the nearest active portal block within RADIUS (reused mutable pos -
        // it's only snapshotted when an improvement is found).
        BlockPos nearest = null;
        // Starting one above the squared radius lets any block inside the sphere become the first
        // best match.
        int best = RADIUS_SQ + 1;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int fx = from.getX(), fy = from.getY(), fz = from.getZ();
        for (int dy = -RADIUS; dy <= RADIUS; dy++)
            for (int dx = -RADIUS; dx <= RADIUS; dx++)
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    // The d2 >= best test skips cells that cannot beat the current match, so on
                    // equal distance the cell visited first in dy, dx, dz order wins. For example,
                    // (dx=3, dy=4, dz=0) gives d2 = 25 and is rejected once a match at 25 or less
                    // is held.
                    if (d2 > RADIUS_SQ || d2 >= best) continue;
                    cur.set(fx + dx, fy + dy, fz + dz);
                    // cur is changed on every pass, so immutable() is taken to keep the match from
                    // moving on the next set().
                    if (isPortal(level.getBlockState(cur))) { best = d2; nearest = cur.immutable(); }
                }

        // No portal nearby -> try an UNLIT frame.
        if (nearest == null) return searchFrame(level, from);

        // The flood is confined to the SAME portal orientation (same `axis`
        // property) so it can't jump into a second, nearby portal of the other
        // orientation. Portals without an axis property ignore this.
        return flood(level, nearest);
    }

    /**
     * Flood-fill the connected portal blocks from a start block, confined to its
     * orientation, and bound them.
     */
    private static PortalOpening flood(Level level, BlockPos start) {
        // The start block's axis name, such as "x", becomes the filter for every neighbour; a null
        // axis admits any portal neighbour.
        String axis = axisOf(level.getBlockState(start));

        // Flood-fill the connected portal surface for the bbox AND the set of lit blocks.
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        HashSet<BlockPos> lit = new HashSet<>();
        stack.add(start);
        int minX = start.getX(), minY = start.getY(), minZ = start.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        // removeFirst on an ArrayDeque filled with add processes blocks in the order they were
        // queued, so the fill spreads breadth-first outward from the start.
        while (!stack.isEmpty() && lit.size() < MAX_BLOCKS) {
            BlockPos p = stack.removeFirst();
            // A block can be queued more than once before it is visited, and the set's add
            // returning false drops the repeat so it neither extends the bounds twice nor counts
            // twice against MAX_BLOCKS.
            if (!lit.add(p)) continue;
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                // Checking lit here saves a world lookup for neighbours already visited;
                // neighbours still waiting in the queue can still be added again and are dropped
                // at removal.
                if (lit.contains(n)) continue;
                BlockState ns = level.getBlockState(n);
                if (isPortal(ns) && (axis == null || axis.equals(axisOf(ns)))) stack.add(n);
            }
        }
        // Max bounds are passed as inclusive block coordinates, and PortalOpening widens them to
        // whole blocks; the visited set is copied into a list as the opening's lit blocks.
        return new PortalOpening(minX, minY, minZ, maxX, maxY, maxZ, start, true, new ArrayList<>(lit));
    }

    /** True iff {@code state} is the Sift portal - its id, and, if it has one, an
     *  "active/on" flag that is set (so an unlit portal shell is not counted). */
    static boolean isPortal(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Only the exact registry id string matches, so any other block, even one that looks like
        // a portal, is rejected here.
        if (id == null || !PORTAL_ID.equals(id.toString())) return false;
        Property<?> active = findLitProperty(state);
        // A portal block with no recognised on/off property counts as active.
        if (active == null) return true;
        return isTruthy(active, state.getValue(active));
    }

    /**
     * Finds the block's "portal is live" flag by NAME rather than by declared type,
     * so flags that aren't plain boolean properties are found too. The value is
     * judged truthy from its name/int instead of assumed boolean.
     */
    private static Property<?> findLitProperty(BlockState state) {
        for (Property<?> p : state.getProperties()) {
            String n = p.getName();
            // The first property in iteration order whose name contains "activ" or equals "lit" or
            // "on" is used, so "active" and "activated" both match.
            if (n.contains("activ") || n.equals("lit") || n.equals("on")) return p;
        }
        return null;
    }

    /** Truthiness of a property value judged by name (enum) or int - Boolean kept for
     *  properties that are plain booleans. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean isTruthy(Property prop, Comparable value) {
        if (value instanceof Boolean b) return b;
        if (value instanceof Integer i) return i != 0;
        // getName on the property gives the value's serialised name, such as "true" or an enum
        // constant's name, which the checks below compare without regard to case.
        String n = prop.getName(value);
        if (n.equalsIgnoreCase("false") || n.equalsIgnoreCase("off")
                || n.equalsIgnoreCase("inactive") || n.equalsIgnoreCase("unlit")) return false;
        if (n.equalsIgnoreCase("true") || n.equalsIgnoreCase("on")
                || n.equalsIgnoreCase("active") || n.equalsIgnoreCase("lit")
                || n.equalsIgnoreCase("activated")) return true;
        // Any name not in the false list counts as active, so an enum value such as "charging"
        // would be treated as active.
        return true;                       // unknown-but-non-false name -> treat as lit
    }

    /** The portal's orientation property ("x"/"z"/"y" name), or null if none. */
    private static String axisOf(BlockState state) {
        Property<?> ax = state.getBlock().getStateDefinition().getProperty("axis");
        if (ax == null) return null;
        // The value's name, for example "x" or "z", is returned so that flood can compare
        // orientations as strings.
        return ax.getName(state.getValue(ax));
    }

    /** Cheap predicate: does the world hold the Sift portal at this block? */
    public static boolean isPortalAt(Level level, BlockPos pos) {
        return isPortal(level.getBlockState(pos));
    }

    /** Cheap predicate: does the world hold a Reinforced-Deepslate frame at this block? */
    public static boolean isFrameAt(Level level, BlockPos pos) {
        return isFrame(level.getBlockState(pos));
    }

    /**
     * No active portal nearby - look for the unlit Reinforced-Deepslate frame. We
     * gather the nearest {@link #FRAME_CANDIDATES} frame blocks and take the first
     * from which an enclosed opening can be measured.
     */
    private static PortalOpening searchFrame(Level level, BlockPos from) {
        BlockPos[] near = new BlockPos[FRAME_CANDIDATES];
        int[] dist = new int[FRAME_CANDIDATES];
        // MAX_VALUE marks an empty slot, so the first six frame blocks found always fill the slots
        // before any distance comparison can reject one.
        Arrays.fill(dist, Integer.MAX_VALUE);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int fx = from.getX(), fy = from.getY(), fz = from.getZ();
        for (int dy = -RADIUS; dy <= RADIUS; dy++)
            for (int dx = -RADIUS; dx <= RADIUS; dx++)
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > RADIUS_SQ) continue;
                    cur.set(fx + dx, fy + dy, fz + dz);
                    if (!isFrame(level.getBlockState(cur))) continue;
                    int slot = 0;                                   // slot of the farthest kept
                    // Finds the slot holding the farthest kept block; on ties the lowest index
                    // wins, which fills empty slots in order 0, 1, 2 and so on.
                    for (int i = 1; i < FRAME_CANDIDATES; i++) if (dist[i] > dist[slot]) slot = i;
                    // A new block replaces the farthest kept one only when strictly closer, so the
                    // array ends with the six nearest, though not sorted by distance.
                    if (d2 < dist[slot]) { dist[slot] = d2; near[slot] = cur.immutable(); }
                }
        // Candidates are tried in slot order, and the first one that measures as an enclosed
        // opening is returned.
        for (BlockPos a : near) {
            if (a == null) continue;
            PortalOpening o = frameOpening(level, a);
            if (o != null) {
                BradevexNoteBlocksMod.debug("portal frame near {} anchor={}", from, a);
                return o;
            }
        }
        return null;
    }

    /**
     * From a frame block, find the enclosed opening it borders and return its
     * interior bounds. The X axis is tried first, then the Z axis. Returns null if
     * it isn't an enclosed opening on either axis.
     */
    private static PortalOpening frameOpening(Level level, BlockPos frameBlock) {
        PortalOpening o = frameScanAxis(level, frameBlock, Direction.Axis.X);
        return (o != null) ? o : frameScanAxis(level, frameBlock, Direction.Axis.Z);
    }

    /**
     * Match the opening on one horizontal axis. Three phases:
     *
     * <ol>
     *   <li><b>Settle down.</b> Scan straight down to the lowest frame block in that
     *       column.</li>
     *   <li><b>Settle along.</b> From there scan straight "back" along the horizontal
     *       axis to the far end of the bottom edge - the anchor corner. A block on the top
     *       edge reaches the top corner instead, and settles down again from there.</li>
     *   <li><b>Probe.</b> From the anchor scan right along the bottom edge to the
     *       width {@code w}, then up along the near edge to the height {@code h}. Every
     *       border block must be frame; the (w-2)x(h-2) interior must be open.</li>
     * </ol>
     * Each run longer than 23 blocks gives up.
     */
    private static PortalOpening frameScanAxis(Level level, BlockPos frameBlock, Direction.Axis axis) {
        // For the X axis the frame is assumed to lie in a constant-Z plane with its width running
        // east; for Z it lies in a constant-X plane with its width running south.
        Direction fwd  = (axis == Direction.Axis.X) ? Direction.EAST : Direction.SOUTH;  // right, along the width
        Direction back = fwd.getOpposite();                                              // left, to the far corner

        // 1. Settle down to the lowest frame block in this column.
        BlockPos anchor = frameBlock;
        int s = 0;
        // Each walk below moves the anchor one block at a time and returns null after more than 23
        // steps, which limits how much of the world a single probe can read.
        while (isFrameAt(level, anchor.below())) {
            anchor = anchor.below();
            if (++s > 23) return null;
        }
        // 2. Settle along to the far end of the bottom edge.
        s = 0;
        while (isFrameAt(level, anchor.relative(back))) {
            anchor = anchor.relative(back);
            if (++s > 23) return null;
        }
        // A top-edge block has the opening below it, so it only reaches its column's bottom from
        // the top corner. After this walk the anchor is the lowest, farthest-back frame block,
        // taken as the bottom-left corner for the measurements that follow.
        s = 0;
        while (isFrameAt(level, anchor.below())) {
            anchor = anchor.below();
            if (++s > 23) return null;
        }

        // 3. Measure the bottom edge run to the right, then the left edge run up.
        int w = 1;                                                  // anchor already counted
        // w counts the frame blocks in the bottom edge starting at the anchor; for example, frame
        // at the anchor and 4 blocks east gives w = 5.
        while (isFrameAt(level, anchor.relative(fwd, w))) {
            w++;
            if (w > 23) return null;
        }
        int h = 1;
        // h is measured only up the anchor's own column, and the nested loop below then checks
        // that the other three sides close the rectangle.
        while (isFrameAt(level, anchor.above(h))) {
            h++;
            if (h > 23) return null;
        }
        // With w or h below 3 there is no interior cell between the borders.
        if (w < 3 || h < 3) return null;                            // must be an enclosed opening

        // Border must be frame; interior must be open. Accumulate the interior bounds.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        // Because w and h are both at least 3, at least one interior cell updates these bounds, so
        // the starting extremes never reach the result. For example, w = 5 and h = 6 give a 3 by 4
        // interior.
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int side = 0; side < w; side++) {
            for (int yo = 0; yo < h; yo++) {
                BlockPos p = anchor.relative(fwd, side).above(yo);
                // Border cells are the first and last column and the bottom and top row of the w
                // by h rectangle; every other cell must pass isOpenInterior.
                boolean border = (side == 0 || side == w - 1 || yo == 0 || yo == h - 1);
                if (border) {
                    if (!isFrameAt(level, p)) return null;          // not an enclosed frame
                } else {
                    if (!isOpenInterior(level, p)) return null;     // a frame that isn't a portal
                    minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
                    maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
                }
            }
        }
        // Frame path has no lit portal blocks.
        return new PortalOpening(minX, minY, minZ, maxX, maxY, maxZ, frameBlock, false, List.of());
    }

    private static boolean isFrame(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && FRAME_ID.equals(id.toString());
    }

    /**
     * True for a block that can sit in a portal interior - air, the portal block
     * itself, sculk veins or glow lichen. Any other block means this site is a
     * plain frame, not a portal.
     */
    private static boolean isOpenInterior(Level level, BlockPos pos) {
        // A cell in a chunk that is not loaded counts as closed, so a frame that crosses into such
        // a chunk is not reported as an opening.
        if (!level.hasChunkAt(pos)) return false;          // unloaded chunks count as closed
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return false;
        String name = id.toString();
        // The interior accepts the portal block by id without checking whether it is active, so a
        // frame whose portal blocks did not count as active in isPortal can still match here.
        return name.equals(PORTAL_ID)
                || name.equals("minecraft:sculk_vein")
                || name.equals("minecraft:glow_lichen");
    }

    /** Keyed by level as well as position, so the same position in another level
     * doesn't share a cached result. */
    private record CacheKey(Level level, long position) {}

    /**
     * Holds one result, possibly null, together with the game tick before which find may return
     * it.
     */
    private static final class Cache {
        final PortalOpening opening; final long until;
        Cache(PortalOpening o, long u) { opening = o; until = u; }
    }
}
