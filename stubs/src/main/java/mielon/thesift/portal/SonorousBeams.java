/* Stand-in for The Sift's beam groups: a group that fails its puzzle turns its beams red. */
package mielon.thesift.portal;

import mielon.thesift.block.entity.SonorousDeepslateBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SonorousBeams {
    public static final int ERROR_COLOR = 0xFF0000;
    private static final int GROUP_RADIUS = 8;

    private SonorousBeams() {}

    public static void failGroup(ServerLevel level, BlockPos groupPos) {
        for (BlockPos pos : BlockPos.betweenClosed(groupPos.offset(-GROUP_RADIUS, -GROUP_RADIUS, -GROUP_RADIUS),
                groupPos.offset(GROUP_RADIUS, GROUP_RADIUS, GROUP_RADIUS))) {
            if (level.getBlockEntity(pos) instanceof SonorousDeepslateBlockEntity beam) beam.setBeamColor(ERROR_COLOR);
        }
    }
}
