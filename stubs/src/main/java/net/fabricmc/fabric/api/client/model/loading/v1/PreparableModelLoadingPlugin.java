/* Stand-in for Fabric API's PreparableModelLoadingPlugin: a plugin whose data is loaded first, on the reload's executor. */
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.impl.client.model.loading.ModelLoadingPluginManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;

@FunctionalInterface
public interface PreparableModelLoadingPlugin<T> {
    void initialize(T data, ModelLoadingPlugin.Context pluginContext);

    static <T> void register(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
        ModelLoadingPluginManager.register(loader, plugin);
    }

    @FunctionalInterface
    interface DataLoader<T> {
        CompletableFuture<T> load(PreparableReloadListener.SharedState sharedState, Executor executor);
    }
}
