/* Stand-in for Fabric API's ModelLoadingPlugin: what a plugin may do during a model reload. */
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.world.level.block.Block;

public interface ModelLoadingPlugin {
    interface Context {
        /** The resolver then chooses the model of every state of the block. */
        void registerBlockStateResolver(Block block, BlockStateResolver resolver);
    }
}
