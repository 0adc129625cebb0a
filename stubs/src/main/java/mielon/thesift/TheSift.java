/* Stand-in for The Sift's mod class: its blocks and its eight sonorous deepslate sounds, registered as the class loads. */
package mielon.thesift;

import java.util.List;
import java.util.stream.IntStream;

import mielon.thesift.block.SiftPortalBlock;
import mielon.thesift.block.SonorousDeepslateBlock;
import net.fabricmc.api.ModInitializer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;

public final class TheSift implements ModInitializer {
    public static final Block SONOROUS_DEEPSLATE = BuiltInRegistries.BLOCK.register(id("sonorous_deepslate"), new SonorousDeepslateBlock());
    public static final Block SIFT_PORTAL = BuiltInRegistries.BLOCK.register(id("sift_portal"), new SiftPortalBlock());
    /** sound_1 to sound_8, in that order. */
    public static final List<SoundEvent> SONOROUS_SOUNDS = IntStream.rangeClosed(1, 8)
            .mapToObj(i -> id("block.sonorous_deepslate.sound_" + i))
            .map(id -> BuiltInRegistries.SOUND_EVENT.register(id, new SoundEvent(id)))
            .toList();

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("the_sift", path);
    }

    @Override
    public void onInitialize() {
        // Everything is registered by the fields above when the loader creates this entrypoint.
    }
}
