/*
 * Stand-in for Fabric API's model loading: at each model reload, every registered plugin's data is
 * loaded on an executor, the plugin is initialized with it, and the block state resolvers it
 * registered choose the model of each state.
 */
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.model.loading.v1.BlockStateResolver;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelLoadingPluginManager {
    private record Registered<T>(PreparableModelLoadingPlugin.DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        void run(PreparableReloadListener.SharedState shared, ExecutorService executor, Map<Block, BlockStateResolver> resolvers) {
            // Each plugin's data is loaded and joined before the next plugin starts, on a
            // single-thread executor made for this reload, so loads run one after another; Fabric
            // API starts all plugins' loads together within the reload.
            T data = loader.load(shared, executor).join();
            // A second resolver registered for the same block replaces the first here, whereas
            // Fabric API rejects a duplicate resolver for a block.
            plugin.initialize(data, resolvers::put);
        }
    }

    private static final List<Registered<?>> PLUGINS = new ArrayList<>();

    private ModelLoadingPluginManager() {}

    public static <T> void register(PreparableModelLoadingPlugin.DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        PLUGINS.add(new Registered<>(loader, plugin));
    }

    /** The model each state was given; a state no resolver covered keeps the vanilla model. */
    public static Map<BlockState, BlockStateModel.UnbakedRoot> reload(ResourceManager resourceManager) {
        Map<Block, BlockStateResolver> resolvers = new LinkedHashMap<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            PreparableReloadListener.SharedState shared = new PreparableReloadListener.SharedState(resourceManager);
            for (Registered<?> registered : PLUGINS) registered.run(shared, executor, resolvers);
        } finally {
            executor.shutdown();
        }
        Map<BlockState, BlockStateModel.UnbakedRoot> models = new HashMap<>();
        resolvers.forEach((block, resolver) -> resolver.resolveBlockStates(new BlockStateResolver.Context() {
            @Override
            public Block block() {
                return block;
            }

            @Override
            public void setModel(BlockState state, BlockStateModel.UnbakedRoot model) {
                if (state.getBlock() != block) throw new IllegalArgumentException(state + " is not a state of " + block);
                models.put(state, model);
            }
        }));
        return models;
    }
}
