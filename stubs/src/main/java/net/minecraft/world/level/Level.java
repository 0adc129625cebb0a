/*
 * Stand-in for Minecraft's Level: blocks and block entities by position, a game time and a random.
 * setBlock stores the new state, tells the level's watchers and, unless flag 16 is set, gives each
 * of the six neighbours the chance to change its shape, up to the given depth.
 */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.parse("the_nether"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final RandomSource random = RandomSource.create(1234L);
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Every chunk of the stand-in world is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    protected Map<Long, BlockState> blocks() {
        return blocks;
    }

    protected Map<Long, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** Puts the state in place, with a new block entity when the block changes to one that has one. */
    protected void store(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos.asLong()); else blocks.put(pos.asLong(), state);
        if (old.getBlock() == state.getBlock()) return;
        blockEntities.remove(pos.asLong());
        BlockEntity entity = state.getBlock().newBlockEntity(pos.immutable(), state);
        if (entity != null) {
            entity.setLevel(this);
            blockEntities.put(pos.asLong(), entity);
        }
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        BlockState old = getBlockState(pos);
        boolean changed = old != state;
        if (changed) {
            store(pos, state);
            sendBlockUpdated(pos, state, flags);
            if ((flags & 16) == 0 && limit > 0) updateNeighbourShapes(pos, state, flags, limit - 1);
        }
        return changed;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int limit) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(this, this, neighborPos, direction.getOpposite(), pos, state, random);
            if (updated != neighbor) setBlock(neighborPos, updated, flags, limit);
        }
    }

    /** Tells whoever watches this level of a changed block; nobody by default. */
    protected void sendBlockUpdated(BlockPos pos, BlockState state, int flags) {
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int limit) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3, limit);
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (moved ? 64 : 0));
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) block.triggerEvent(state, this, pos, type, data);
    }

    /** Particles only show on the client; a server level drops them. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void tick() {
        gameTime++;
    }
}
