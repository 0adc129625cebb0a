/*
 * Stand-in for Minecraft's ServerLevel. In this single-player stand-in the client's level of the same
 * dimension watches it: block changes sent to clients (flag 2), block events and block entity data
 * reach that client level, and joining sends it every block, as loading chunks would. As the client
 * applies block changes on its own thread from packets, it gets them once the server's setBlock
 * (with the neighbour updates it caused) has returned, not from inside it.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private ClientLevel client;
    private final List<Runnable> toClient = new ArrayList<>();
    private int setBlockDepth;

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension, false);
    }

    public void setClient(ClientLevel client) {
        this.client = client;
        if (client == null) return;
        client.setTimeFromServer(getGameTime());
        blocks().forEach((pos, state) -> client.loadBlock(BlockPos.of(pos), state));
        blockEntities().values().forEach(this::sendBlockEntityUpdated);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        setBlockDepth++;
        try {
            return super.setBlock(pos, state, flags, limit);
        } finally {
            if (--setBlockDepth == 0) {
                List<Runnable> changes = new ArrayList<>(toClient);
                toClient.clear();
                changes.forEach(Runnable::run);
            }
        }
    }

    @Override
    protected void sendBlockUpdated(BlockPos pos, BlockState state, int flags) {
        ClientLevel target = client;
        BlockPos at = pos.immutable();
        if (target != null && (flags & 2) != 0) toClient.add(() -> target.setBlock(at, state, 19));
    }

    @Override
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        super.blockEvent(pos, block, type, data);
        if (client != null) client.blockEvent(pos, block, type, data);
    }

    public void sendBlockEntityUpdated(BlockEntity entity) {
        BlockEntity target = client == null ? null : client.getBlockEntity(entity.getBlockPos());
        if (target != null) target.loadAdditional(entity.updateData());
    }
}
