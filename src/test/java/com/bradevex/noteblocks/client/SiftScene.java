package com.bradevex.noteblocks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradevex.noteblocks.GameFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mielon.thesift.TheSift;
import mielon.thesift.block.SonorousDeepslateBlock;
import mielon.thesift.block.entity.SonorousDeepslateBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** A new world with a lit Sift portal away from the player, sonorous note blocks in front of it and a beam block beside it. */
final class SiftScene {
    static final int[] OPENING = {1, 3, 7, 6, 5, 2, 4, 8};
    static final int[] CLOSING = {8, 4, 2, 5, 6, 7, 3, 1};
    static final int BLUE = 0x3366FF;
    static final int RED = 0xFF0000;
    private static final BlockPos CORNER = new BlockPos(100, 64, 100);

    final ServerLevel level = GameFixture.newWorld();
    final List<BlockPos> notes = new ArrayList<>();
    final BlockPos beam = new BlockPos(106, 64, 100);

    SiftScene() {
        portal(true);
        for (int x = 100; x <= 104; x += 2) notes.add(GameFixture.sonorousNoteBlock(level, new BlockPos(x, 64, 104)));
        level.setBlock(beam, GameFixture.sonorousDeepslate()
                .setValue(SonorousDeepslateBlock.MODE, SonorousDeepslateBlock.Mode.BEAM), 3);
    }

    void portal(boolean lit) {
        GameFixture.frame(level, CORNER, GameFixture.portal(lit));
    }

    /** The Sift plays these melody notes (sound indices 1..8), each from its own block in a row before the portal. */
    static void sift(int... indices) {
        for (int j = 0; j < indices.length; j++) {
            Minecraft.getInstance().level.playSeededSound(null, 100.5 + j, 66.5, 96.5,
                    Holder.direct(TheSift.SONOROUS_SOUNDS.get(indices[j] - 1)), SoundSource.RECORDS, 1f, 1f, 0L);
        }
    }

    /** The Sift sets the beam's colour on the server; it syncs to the client. */
    void beam(int color) {
        ((SonorousDeepslateBlockEntity) level.getBlockEntity(beam)).setBeamColor(color);
    }

    /** The opening melody, then a beam: the ambient wave starts. */
    SiftScene start() {
        sift(OPENING);
        beam(BLUE);
        return this;
    }

    /** One frame's laser submits, grouped by the note block each beam stands on. */
    static Map<BlockPos, List<SubmitNodeStorage.ModelSubmit>> beams() {
        List<SubmitNodeStorage.ModelSubmit> models = Minecraft.getInstance().renderFrame().models();
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        return models.stream().collect(Collectors.groupingBy(m -> {
            Vec3 t = m.pose().translation();
            return BlockPos.containing(t.x + cam.x, t.y + cam.y - 0.5, t.z + cam.z);
        }));
    }

    /** Every note block of the scene shows a beam of halo, core and glow, {@code height} blocks tall. */
    void assertBeams(double height) {
        Map<BlockPos, List<SubmitNodeStorage.ModelSubmit>> beams = beams();
        assertEquals(Set.copyOf(notes), beams.keySet());
        for (List<SubmitNodeStorage.ModelSubmit> beam : beams.values()) {
            assertEquals(3, beam.size());
            for (SubmitNodeStorage.ModelSubmit m : beam) assertEquals(height, m.pose().scale().y, 1e-3);
        }
    }
}
