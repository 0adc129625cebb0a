/*
 * Stores the bounds of a portal opening found by PortalFinder and picks random or clamped points
 * inside it for client-side effects. The constructor turns inclusive block coordinates into
 * continuous bounds and chooses the shallowest axis as thin. sample and clampInside both work from
 * these bounds, and plane() gives the fixed coordinate used on the thin axis. All fields are final
 * and set once, so an instance is never changed after construction.
 */
package com.bradevex.noteblocks.client.flight;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * An axis-aligned box containing a portal opening, plus orientation.
 *
 * <p>{@code minX..minZ} and {@code maxX..maxZ} are continuous (double) bounds
 * spanning the occupied blocks end-to-end, so any point inside the opening can be
 * sampled rather than only block centres.
 * {@code thin} is the axis the opening is shallow along (0 = X, 1 = Y, 2 = Z):
 * sampled points lie on the middle plane of that axis while being free to vary
 * across the other two axes.
 */
public final class PortalOpening {
    public final double minX, minY, minZ, maxX, maxY, maxZ;
    /** Shallow axis: 0 = the opening is thin along X, 1 = thin along Y, 2 = thin along Z. */
    public final int thin;
    /** The block the opening was found from: for an active portal the nearest portal
     *  block, for a frame the frame block the opening was measured from. */
    public final BlockPos anchor;
    /** True when the opening was found by a flood fill over lit portal blocks; false
     *  for a frame that was merely measured. */
    public final boolean activePortal;
    /** The flood-filled portal blocks of THIS physical opening (empty for frames). */
    public final List<BlockPos> litBlocks;

    public PortalOpening(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                         BlockPos anchor, boolean activePortal,
                         List<BlockPos> litBlocks) {
        this.anchor = anchor;
        this.activePortal = activePortal;
        this.litBlocks = litBlocks;
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        // Adding 1 to each max turns the last occupied block into its far face; blocks at x 10..12
        // give minX 10 and maxX 13, a width of 3.
        this.maxX = maxX + 1.0; this.maxY = maxY + 1.0; this.maxZ = maxZ + 1.0;
        double x = this.maxX - this.minX, y = this.maxY - this.minY, z = this.maxZ - this.minZ;
        // The smallest extent becomes the thin axis, with ties going to X, then Y. A portal 2
        // blocks wide along X, 3 tall and 1 deep along Z has extents 2, 3 and 1, so thin is 2.
        if (x <= y && x <= z) thin = 0;
        else if (y <= x && y <= z) thin = 1;
        else thin = 2;
    }

    /** Coordinate of the middle plane of the bounds on the {@link #thin} axis. */
    public double plane() {
        // The midpoint along the thin axis; an extent from 40 to 41 gives 40.5.
        return switch (thin) {
            case 0 -> (minX + maxX) * 0.5;
            case 1 -> (minY + maxY) * 0.5;
            default -> (minZ + maxZ) * 0.5;
        };
    }

    /** Sample a random point ANYWHERE inside the opening - random spots across the
     *  two wide axes, at the centre of the shallow axis. Edges are inset slightly so
     *  the point never sits flush against the frame. Fills {@code out}. */
    public void sample(RandomSource rnd, double[] out) {
        // On a one-block extent from 40 to 41, the sample range becomes 40.18 to 40.82.
        final double inset = 0.18;                                  // keep clear of the frame edge
        double ax0 = minX + inset, ax1 = maxX - inset;
        double ay0 = minY + inset, ay1 = maxY - inset;
        double az0 = minZ + inset, az1 = maxZ - inset;
        // Centring guards an extent below 0.36, where the inset edges would cross and the random
        // range would be negative.
        if (ax1 < ax0) { ax0 = ax1 = (minX + maxX) * 0.5; }         // too narrow on this axis ->
        if (ay1 < ay0) { ay0 = ay1 = (minY + maxY) * 0.5; }         //   centre it
        if (az1 < az0) { az0 = az1 = (minZ + maxZ) * 0.5; }
        // out must have at least three slots; the thin axis always gets plane(), and each wide
        // axis gets a uniform value between its inset edges.
        out[0] = thin == 0 ? plane() : ax0 + rnd.nextDouble() * (ax1 - ax0);
        out[1] = thin == 1 ? plane() : ay0 + rnd.nextDouble() * (ay1 - ay0);
        out[2] = thin == 2 ? plane() : az0 + rnd.nextDouble() * (az1 - az0);
    }

    /** Keep {@code v} (on one axis, 0=X 1=Y 2=Z) inside the opening's inset range;
     *  if the range is empty, returns its midpoint. */
    public double clampInside(int axis, double v) {
        // The margin here is 0.12, smaller than sample's 0.18, so a point from sample always lies
        // within this clamp range. An axis value other than 0 or 1 is treated as Z.
        final double inset = 0.12;                              // margin from the frame edge
        double lo, hi;
        if (axis == 0)      { lo = minX + inset; hi = maxX - inset; }
        else if (axis == 1) { lo = minY + inset; hi = maxY - inset; }
        else                { lo = minZ + inset; hi = maxZ - inset; }
        // When the inset edges cross, the midpoint of lo and hi equals the centre of the axis,
        // which matches the fallback in sample.
        if (hi < lo) return (lo + hi) * 0.5;
        return Math.max(lo, Math.min(hi, v));
    }
}
