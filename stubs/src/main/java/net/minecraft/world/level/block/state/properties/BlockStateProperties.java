/* Stand-in for Minecraft's BlockStateProperties: the shared properties the mod and the stand-in blocks use. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only four of Minecraft's shared properties exist in this stub.
 */
public final class BlockStateProperties {
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class,
            Direction.Axis.X, Direction.Axis.Z);
    public static final IntegerProperty NOTE = IntegerProperty.create("note", 0, 24);
    public static final EnumProperty<NoteBlockInstrument> NOTEBLOCK_INSTRUMENT =
            EnumProperty.create("instrument", NoteBlockInstrument.class);

    private BlockStateProperties() {}
}
