/* Stand-in for Minecraft's NoteBlockInstrument: the sound a note block plays, picked by the block below it. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    HARP, BASEDRUM, PLING;

    @Override
    public String getSerializedName() {
        return name().toLowerCase();
    }
}
