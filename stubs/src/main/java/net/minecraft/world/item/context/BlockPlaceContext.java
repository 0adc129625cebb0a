/* Stand-in for Minecraft's BlockPlaceContext: a player's click on a block face, looking one way. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final BlockPos clickedOn;
    private final Direction clickedFace;
    private final Direction horizontalDirection;

    public BlockPlaceContext(Level level, BlockPos clickedOn, Direction clickedFace, Direction horizontalDirection) {
        this.level = level;
        this.clickedOn = clickedOn;
        this.clickedFace = clickedFace;
        this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() {
        return level;
    }

    /** Where the new block goes: next to the clicked block, on the clicked face. */
    public BlockPos getClickedPos() {
        return clickedOn.relative(clickedFace);
    }

    public Direction getClickedFace() {
        return clickedFace;
    }

    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
}
