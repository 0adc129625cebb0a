/* Stand-in for Minecraft's PreparableReloadListener: what a resource reload shares with its listeners. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    record SharedState(ResourceManager resourceManager) {}
}
