/* Stand-in for Minecraft's Block: its state definition, collision, instrument, placement and neighbour updates. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Properties here holds only the air, collision and instrument settings, and air() also turns
 * collision off, whereas Minecraft's air() only marks the block as air. newBlockEntity sits on
 * Block itself and returns null, where Minecraft puts it on the EntityBlock interface.
 */
public class Block {
    private final Properties properties;
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(Properties properties) {
        this.properties = properties;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.any();
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean hasCollision() {
        return properties.collision;
    }

    public NoteBlockInstrument instrument() {
        return properties.instrument;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** The state this block takes after its neighbour in the given direction changed. */
    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    /** A block event (such as a note being played), run on the server and on the client. */
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int type, int data) {
        return false;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public static final class Properties {
        private boolean air;
        private boolean collision = true;
        private NoteBlockInstrument instrument = NoteBlockInstrument.HARP;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            collision = false;
            return this;
        }

        public Properties noCollision() {
            collision = false;
            return this;
        }

        public Properties instrument(NoteBlockInstrument value) {
            instrument = value;
            return this;
        }
    }
}
