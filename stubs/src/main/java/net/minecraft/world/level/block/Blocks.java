/* Stand-in for Minecraft's Blocks: the vanilla blocks the mod, the example and the tests use, registered by id. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Only these six vanilla blocks are registered in this stub, and each keeps just the collision and
 * instrument settings that Block.Properties offers here.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of().instrument(NoteBlockInstrument.BASEDRUM)));
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(Block.Properties.of()));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate",
            new Block(Block.Properties.of().instrument(NoteBlockInstrument.BASEDRUM)));
    public static final Block SCULK_VEIN = register("sculk_vein", new Block(Block.Properties.of().noCollision()));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(Block.Properties.of().noCollision()));

    private Blocks() {}

    private static Block register(String path, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("minecraft", path), block);
    }
}
