/*
 * The README's example. It does the host's part and no more: starts the stand-in game with the mods
 * on the class path, joins a single-player world, places a note block as a player would (on top of
 * sonorous deepslate, then on stone), runs some ticks, plays the first one, and prints what the game
 * then holds.
 */
package example;

import mielon.thesift.TheSift;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;

public final class NoteBlockExample {
    private NoteBlockExample() {}

    public static void main(String[] args) {
        Minecraft mc = Minecraft.start();
        mc.createWorld();
        ServerLevel level = mc.getSingleplayerServer().overworld();

        BlockPos onDeepslate = place(mc, level, new BlockPos(0, 64, -3), TheSift.SONOROUS_DEEPSLATE);
        BlockPos onStone = place(mc, level, new BlockPos(3, 64, -3), Blocks.STONE);
        for (int i = 0; i < 20; i++) mc.tick();
        System.out.println("After 20 ticks the client sees " + mc.level.getBlockState(onDeepslate));

        ((NoteBlock) Blocks.NOTE_BLOCK).useWithoutItem(level.getBlockState(onDeepslate), level, onDeepslate);
        System.out.println("Played the note block on sonorous deepslate: " + mc.particleEngine.particles().size()
                + " note particles in the air");
        ((NoteBlock) Blocks.NOTE_BLOCK).useWithoutItem(level.getBlockState(onStone), level, onStone);
        System.out.println("Played the note block on stone too: " + mc.particleEngine.particles().size()
                + " note particles in the air");
        mc.disconnect();
    }

    /** Puts the base block down, then a note block on its top face, looking north. */
    private static BlockPos place(Minecraft mc, ServerLevel level, BlockPos base, Block baseBlock) {
        level.setBlock(base, baseBlock.defaultBlockState(), 3);
        new BlockItem(Blocks.NOTE_BLOCK).place(new BlockPlaceContext(level, base, Direction.UP, Direction.NORTH));
        BlockPos note = base.above();
        System.out.println("Placed a note block looking north on " + level.getBlockState(base) + ":");
        System.out.println("  " + level.getBlockState(note));
        return note;
    }
}
