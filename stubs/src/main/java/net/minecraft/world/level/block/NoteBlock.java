/*
 * Stand-in for Minecraft's NoteBlock: its instrument comes from the block below (HARP unless that block
 * names another), a player's use raises its note by one and plays it, and playing shows a note
 * particle above it with the pitch / 24 as colour.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class NoteBlock extends Block {
    public static final EnumProperty<NoteBlockInstrument> INSTRUMENT = BlockStateProperties.NOTEBLOCK_INSTRUMENT;
    public static final IntegerProperty NOTE = BlockStateProperties.NOTE;

    public NoteBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(INSTRUMENT, NOTE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(INSTRUMENT, instrumentBelow(context.getLevel(), context.getClickedPos()));
    }

    public BlockState getStateWithInstrument(LevelReader level, BlockPos pos, BlockState state) {
        return state.setValue(INSTRUMENT, instrumentBelow(level, pos));
    }

    private static NoteBlockInstrument instrumentBelow(LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).instrument();
    }

    @Override
    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return direction == Direction.DOWN ? getStateWithInstrument(level, pos, state) : state;
    }

    /** A player's right click: the note goes one step up (24 wraps to 0), then it plays. */
    public void useWithoutItem(BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, state.setValue(NOTE, (state.getValue(NOTE) + 1) % 25), 3);
        level.blockEvent(pos, this, 0, 0);
    }

    @Override
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int type, int data) {
        level.addParticle(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                state.getValue(NOTE) / 24.0, 0.0, 0.0);
        return true;
    }
}
