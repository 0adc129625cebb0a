/*
 * Replaces the per-tick motion of vanilla note particles that have a registered NoteFlight with
 * the flight's own path, position, velocity and sprite roll. Each tick it looks up the flight and
 * advances the particle's age against its lifetime. It then lets the flight integrate one step
 * from the current position, copies the results into the particle's fields, and cancels vanilla's
 * tick body. Note particles with no flight, and all other particle types, return early and keep
 * vanilla behaviour.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.client.flight.NoteFlight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.NoteParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Overrides vanilla's particle motion for a {@code minecraft:note} that belongs
 * to an active {@link NoteFlight}. The particle's age and lifetime are handled
 * here; vanilla's render path still draws it. {@code at HEAD, cancellable=true}
 * means vanilla's own tick body never runs for these particles.
 *
 * <p>{@code require = 0}: a failed injection leaves the particles with vanilla
 * motion instead of crashing the game.
 */
@Mixin(Particle.class)
public abstract class NoteParticleFlightMixin {

    @Shadow protected double x;
    @Shadow protected double y;
    @Shadow protected double z;
    @Shadow protected double xo;
    @Shadow protected double yo;
    @Shadow protected double zo;
    @Shadow protected double xd;
    @Shadow protected double yd;
    @Shadow protected double zd;
    @Shadow protected int age;
    @Shadow @Final protected ClientLevel level;

    @Shadow public abstract void remove();

    /**
     * Runs at HEAD of every Particle tick, so the cheap instanceof and lookup checks must come
     * first; everything after them replaces vanilla's body.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void bradevex$flight(CallbackInfo ci) {
        // Only ever intervene for note particles - never touch any other
        // particle type's own motion.
        if (!((Object) this instanceof NoteParticle)) {
            return;
        }
        // A null result means the particle is not flight-driven, and vanilla's tick runs
        // afterwards unchanged.
        NoteFlight flight = NoteFlight.get((Particle) (Object) this);
        if (flight == null) {
            return; // not an in-flight spawn - vanilla's own gravity runs normally
        }

        // Previous position is saved before any move, and before the lifetime check, so rendering
        // interpolates from the last drawn spot.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Post-increment compares the old age. With lifetime 6, ticks at ages 0 to 5 continue and
        // pass ages 1 to 6 to integrate, and the tick at age 6 removes the particle.
        if (this.age++ >= ((Particle) (Object) this).getLifetime()) {
            this.remove();
            ci.cancel();
            return;
        }

        // integrate reads the current position and the already incremented age, then fills
        // arrived, nx/ny/nz, vx/vy/vz and roll, which are read below.
        flight.integrate(this.x, this.y, this.z, this.age, this.level);
        if (flight.arrived) {
            // Destination reached - drop the particle.
            this.remove();
            ci.cancel();
            return;
        }

        // Position and velocity are both taken from the flight, so vanilla's own motion never
        // updates these particles.
        this.x = flight.nx;
        this.y = flight.ny;
        this.z = flight.nz;
        this.xd = flight.vx;
        this.yd = flight.vy;
        this.zd = flight.vz;

        // The flight drives the sprite's roll; the previous roll is kept in
        // oRoll so rendering can interpolate between ticks.
        if ((Object) this instanceof SingleQuadParticle) {
            // Roll must be copied into oRoll before it is overwritten, or interpolation would have
            // no prior angle.
            SingleQuadRollAccessor quad = (SingleQuadRollAccessor) (Object) this;
            quad.bradevex$setORoll(quad.bradevex$getRoll());
            quad.bradevex$setRoll(flight.roll);
        }

        // Cancelling skips vanilla's gravity and move step, which would otherwise be added on top
        // of the flight position.
        ci.cancel();
    }
}
