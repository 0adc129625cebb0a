/* Stand-in for Minecraft's NoteParticle: a short-lived note that rises, coloured from its pitch (0 to 1). */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class NoteParticle extends SingleQuadParticle {
    public NoteParticle(ClientLevel level, double x, double y, double z, double colour) {
        super(level, x, y, z);
        friction = 0.66F;
        lifetime = 6;
        yd = 0.2;
        setColor((float) colour, 1.0F - (float) colour, 0.5F);
    }
}
