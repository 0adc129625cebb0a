/*
 * Stand-in for Minecraft's client. start() is the game's start: every mod's main entrypoint, then
 * every client one, the resource load, then the title screen. createWorld() starts a single-player
 * world on an integrated server and joins its overworld; tick() runs one game tick (server, then
 * client, then END_CLIENT_TICK); renderFrame() draws one frame into a recording collector.
 */
package net.minecraft.client;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.impl.client.model.loading.ModelLoadingPluginManager;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public ClientLevel level;
    public Player player;

    private MinecraftServer server;
    private ResourceManager resourceManager;
    private EntityModelSet entityModels;
    private Map<BlockState, BlockStateModel.UnbakedRoot> blockModels = Map.of();

    public static Minecraft getInstance() {
        return instance;
    }

    /** Starts the game once; later calls return the running game. */
    public static synchronized Minecraft start() {
        if (instance == null) {
            instance = new Minecraft();
            FabricLoader loader = FabricLoader.getInstance();
            loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
            instance.reloadResourcePacks();
            instance.gui.setScreen(new TitleScreen());
        }
        return instance;
    }

    /** Loads the given pack folders beside the mods' own assets, then the entity models and block models. */
    public void reloadResourcePacks(Path... packs) {
        resourceManager = new ResourceManager(List.of(packs));
        entityModels = new EntityModelSet(ModelLayerRegistry.createRoots());
        blockModels = ModelLoadingPluginManager.reload(resourceManager);
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    /** The model a mod chose for the state at the last reload, or null for the vanilla model. */
    public BlockStateModel.UnbakedRoot getBlockModel(BlockState state) {
        return blockModels.get(state);
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    public void createWorld() {
        server = new MinecraftServer();
        changeDimension(Level.OVERWORLD);
    }

    /** The client leaves its level for a new one of the given dimension. */
    public void changeDimension(ResourceKey<Level> dimension) {
        if (level != null) server.getLevel(level.dimension()).setClient(null);
        level = new ClientLevel(dimension);
        player = new Player(level);
        player.setPos(0.5, 64, 0.5);
        particleEngine.setLevel(level);
        server.getLevel(dimension).setClient(level);
        gui.setScreen(null);
    }

    public void disconnect() {
        if (level != null) server.getLevel(level.dimension()).setClient(null);
        server = null;
        level = null;
        player = null;
        particleEngine.setLevel(null);
        gui.setScreen(new TitleScreen());
    }

    public void tick() {
        if (server != null) server.tickServer();
        if (level != null) {
            level.setTimeFromServer(server.getLevel(level.dimension()).getGameTime());
            level.tickEntities();
        }
        particleEngine.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public SubmitNodeStorage renderFrame() {
        if (player != null) gameRenderer.mainCamera().setPosition(player.getEyePosition());
        return levelRenderer.renderLevel();
    }
}
