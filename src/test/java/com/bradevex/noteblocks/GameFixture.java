package com.bradevex.noteblocks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mielon.thesift.TheSift;
import mielon.thesift.block.SiftPortalBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The game as the tests play it: started once per test JVM (each test class has its own), worlds, players' actions. */
public final class GameFixture {
    private GameFixture() {}

    public static Minecraft game() {
        return Minecraft.start();
    }

    /** Leaves the current world (one client tick sees it gone), then starts and joins a new one. */
    public static ServerLevel newWorld() {
        Minecraft mc = game();
        if (mc.level != null) {
            mc.disconnect();
            mc.tick();
        }
        mc.createWorld();
        return mc.getSingleplayerServer().overworld();
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) game().tick();
    }

    public static BlockState sonorousDeepslate() {
        return TheSift.SONOROUS_DEEPSLATE.defaultBlockState();
    }

    /** A player looking {@code look} clicks {@code face} of the block at {@code clicked} with a note block. */
    public static BlockPos placeNoteBlock(ServerLevel level, BlockPos clicked, Direction face, Direction look) {
        assertTrue(new BlockItem(Blocks.NOTE_BLOCK).place(new BlockPlaceContext(level, clicked, face, look)));
        return clicked.relative(face);
    }

    /** Sonorous deepslate at {@code base} with a note block placed on its top face; returns the note block's position. */
    public static BlockPos sonorousNoteBlock(ServerLevel level, BlockPos base) {
        level.setBlock(base, sonorousDeepslate(), 3);
        return placeNoteBlock(level, base, Direction.UP, Direction.NORTH);
    }

    /**
     * A reinforced deepslate frame 4 wide (east from {@code corner}) and 5 tall, in the plane z = corner's z,
     * its 2 x 3 inside filled with {@code inside}.
     */
    public static void frame(ServerLevel level, BlockPos corner, BlockState inside) {
        frame(level, corner, 4, inside);
    }

    /** The same frame {@code width} wide. */
    public static void frame(ServerLevel level, BlockPos corner, int width, BlockState inside) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 5; y++) {
                boolean border = x == 0 || x == width - 1 || y == 0 || y == 4;
                level.setBlock(corner.offset(x, y, 0), border ? Blocks.REINFORCED_DEEPSLATE.defaultBlockState() : inside, 3);
            }
        }
    }

    public static BlockState portal(boolean lit) {
        return TheSift.SIFT_PORTAL.defaultBlockState().setValue(SiftPortalBlock.ACTIVE, lit);
    }

    /** The messages the mod logs while {@code action} runs. */
    public static List<String> logOf(Runnable action) {
        List<String> lines = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(BradevexNoteBlocksMod.MOD_ID);
        logger.addHandler(handler);
        try {
            action.run();
        } finally {
            logger.removeHandler(handler);
        }
        return lines;
    }
}
