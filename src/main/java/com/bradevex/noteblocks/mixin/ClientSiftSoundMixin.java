/*
 * Observes seeded sounds played on the client. It picks out RECORDS-category sounds whose registry
 * id is the Sift sonorous-deepslate prefix followed by an integer. That integer and the block
 * position of the sound go to SonorousAmbientWave. Nothing is cancelled, so the sound itself still
 * plays normally.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.client.SonorousAmbientWave;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side autoplay tracking: Sift plays {@code sonorous_deepslate.sound_N} through {@code playSeededSound}.
 */
@Mixin(ClientLevel.class)
public class ClientSiftSoundMixin {

    /**
     * The sound index is parsed from whatever follows this prefix.
     */
    private static final String AUTOPLAY_SOUND_PREFIX = "the_sift:block.sonorous_deepslate.sound_";

    @Inject(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V",
            at = @At("HEAD"), require = 0)
    private void bradevex$siftAutoplaySounds(Entity player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed, CallbackInfo ci) {
        // The category check is cheap and rejects most sounds before any registry lookup.
        if (source != SoundSource.RECORDS || sound == null) {
            return;
        }
        SoundEvent event = sound.value();
        Identifier id = BuiltInRegistries.SOUND_EVENT.getKey(event);
        // A sound event with no registry key cannot match the prefix, so it is skipped.
        if (id == null) {
            return;
        }
        String name = id.toString();
        if (!name.startsWith(AUTOPLAY_SOUND_PREFIX)) {
            return;
        }
        int index;
        try {
            // For example, an id ending in sound_7 gives index 7. A suffix that is not a number
            // throws, and the sound is ignored.
            index = Integer.parseInt(name.substring(AUTOPLAY_SOUND_PREFIX.length()));
        } catch (NumberFormatException e) {
            return;
        }
        ClientLevel level = (ClientLevel) (Object) this;
        // Floors the sound's coordinates, so a sound centred on a block (for example x=10.5) maps
        // back to block 10.
        BlockPos notePos = BlockPos.containing(x, y, z);
        BradevexNoteBlocksMod.debug("sift autoplay sound {} at {}", index, notePos);
        SonorousAmbientWave.onSiftAutoplayNote(level, notePos, index);
    }
}
