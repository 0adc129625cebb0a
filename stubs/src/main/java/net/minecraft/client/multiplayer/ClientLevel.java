/*
 * Stand-in for Minecraft's ClientLevel: the client's copy of a dimension. It takes blocks from the
 * server, spawns particles through the particle engine, plays sounds (there is no audio device here,
 * so a played sound goes nowhere) and ticks its entities.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public void setTimeFromServer(long gameTime) {
        this.gameTime = gameTime;
    }

    /** A block from the server's chunk data: put in place with no update. */
    public void loadBlock(BlockPos pos, BlockState state) {
        store(pos, state);
    }

    /** The client's own setBlock, as in the game, so hooks on the client level can target it. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        return super.setBlock(pos, state, flags, limit);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        doAddParticle(options, false, false, x, y, z, xd, yd, zd);
    }

    private void doAddParticle(ParticleOptions options, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, double xd, double yd, double zd) {
        Minecraft mc = Minecraft.getInstance();
        Particle particle = mc.particleEngine.createParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) mc.particleEngine.add(particle);
    }

    public void playSeededSound(Entity player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void tickEntities() {
        entities.forEach(Entity::tick);
    }
}
