/* Stand-in for The Sift's singer: an entity that travels to the portal; here it stays where it is put. */
package mielon.thesift.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class SingerEntity extends Entity {
    public SingerEntity(Level level) {
        super(level);
    }

    @Override
    public void tick() {
    }
}
