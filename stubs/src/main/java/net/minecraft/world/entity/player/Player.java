/* Stand-in for Minecraft's Player: the local player, whose eyes the camera follows. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Entity {
    public Player(Level level) {
        super(level);
    }

    public Vec3 getEyePosition() {
        return new Vec3(position().x, position().y + 1.62, position().z);
    }
}
