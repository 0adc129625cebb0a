/*
 * Declares two shared boolean block-state properties, sonorous and sonorous_error, each created
 * once and reused wherever the states refer to them.
 */
package com.bradevex.noteblocks;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class NoteProps {
    public static final BooleanProperty SONOROUS =
            BooleanProperty.create("sonorous");

    public static final BooleanProperty SONOROUS_ERROR =
            BooleanProperty.create("sonorous_error");

    private NoteProps() {}
}
