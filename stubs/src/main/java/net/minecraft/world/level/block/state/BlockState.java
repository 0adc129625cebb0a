/* Stand-in for Minecraft's BlockState: one shared instance per block and combination of property values. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * getCollisionShape ignores the level and position and gives the full block or an empty shape from
 * the block's collision flag alone, unlike Minecraft, where each block supplies its own shape.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) value;
    }

    /** The shared state that differs from this one in that one value. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (current.equals(value)) return this;
        BlockState state = block.getStateDefinition().lookup(StateDefinition.with(values, property, value));
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        return state;
    }

    public NoteBlockInstrument instrument() {
        return block.instrument();
    }

    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos) {
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return block.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        return block + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getKey().getName(e.getValue()))
                .sorted().collect(Collectors.joining(",", "[", "]"));
    }
}
