/* Stand-in for Minecraft's BlockEntity: data kept at a block, saved on the server and loaded by the client on sync. */
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    private final BlockPos worldPosition;
    private Level level;

    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos.immutable();
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    protected void saveAdditional(Map<String, Integer> output) {
    }

    public void loadAdditional(ValueInput input) {
    }

    /** The values the client loads when this block entity is synced. */
    public ValueInput updateData() {
        Map<String, Integer> output = new HashMap<>();
        saveAdditional(output);
        return new ValueInput(output);
    }

    /** On the server, sends the changed data to the client watching the level. */
    public void setChanged() {
        if (level instanceof ServerLevel server) server.sendBlockEntityUpdated(this);
    }
}
