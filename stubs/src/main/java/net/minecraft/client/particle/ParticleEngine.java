/* Stand-in for Minecraft's ParticleEngine: creates note particles in the client's level and ticks the live ones. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    /** A new level starts with no particles. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** A particle for the options, or null when no level is there or the type has no provider (only notes have one). */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null || options.getType() != ParticleTypes.NOTE) return null;
        return new NoteParticle(level, x, y, z, xd);
    }

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    public List<Particle> particles() {
        return particles;
    }
}
