/*
 * Declares the beam's two textured box meshes, registers them as model layers, and hands out baked
 * models lazily to the renderer. registerLayer gives the Fabric layer registry one mesh factory
 * per layer. coreModel and glowModel later bake those layers through the client's entity model set
 * and cache the result, so registration must come before the first model request. Both models and
 * beamRenderType draw the same texture with a translucent emissive render type, so the caller
 * tells core and glow apart only by the tint it passes with each submit.
 */
package com.bradevex.noteblocks.client.laser;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Two box models that form the beam's core and glow.
 *
 * Both boxes are 16 units tall, rooted at the origin and extending along +Y.
 * Texture is 64x64:
 *  - CORE: a 4x4-wide box at texture offset (0, 0).
 *  - GLOW: a 10x10-wide box at texture offset (0, 24).
 *
 * Texture coordinates come from each cube's own texOffs + box dims, so no
 * explicit UVs are needed here.
 */
public final class NoteBeamModel {

    /**
     * Single texture shared by both layers; the 64x64 size each layer declares must match this
     * image.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            BradevexNoteBlocksMod.MOD_ID, "textures/entity/note_beam.png");

    /**
     * Layer keys tie registration to baking; coreModel and glowModel bake these exact locations.
     */
    public static final ModelLayerLocation NOTE_BEAM_CORE_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath(BradevexNoteBlocksMod.MOD_ID, "note_beam_core"), "main");

    public static final ModelLayerLocation NOTE_BEAM_GLOW_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath(BradevexNoteBlocksMod.MOD_ID, "note_beam_glow"), "main");

    /** Tint alpha for the bright core. */
    public static final int CORE_TINT_ALPHA = 185;

    // Lazily built once on first use, never at mod-init.
    private static volatile Model.Simple coreModel;
    /**
     * Volatile so that a thread seeing a non-null reference also sees the fully constructed model
     * under the double-checked locking below.
     */
    private static volatile Model.Simple glowModel;

    private NoteBeamModel() {
    }

    public static void registerLayer() {
        ModelLayerRegistry.registerModelLayer(NOTE_BEAM_CORE_LAYER, () -> {
            MeshDefinition mesh = new MeshDefinition();
            // The box spans x and z from -2 to 2 and y from 0 to 16. It is centred horizontally on
            // the origin with its base at the pose origin, and its 16 model units make one block
            // of height before the renderer stretches it.
            mesh.getRoot().addOrReplaceChild("core",
                    CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 16.0F, 4.0F),
                    PartPose.ZERO);
            // The core's unwrapped faces need 2*(4+4)=16 by 4+16=20 texels from (0,0), which fits
            // inside the 64x64 sheet.
            return LayerDefinition.create(mesh, 64, 64);
        });
        ModelLayerRegistry.registerModelLayer(NOTE_BEAM_GLOW_LAYER, () -> {
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("glow",
                    CubeListBuilder.create().texOffs(0, 24).addBox(-5.0F, 0.0F, -5.0F, 10.0F, 16.0F, 10.0F),
                    PartPose.ZERO);
            // The glow's faces need 2*(10+10)=40 by 10+16=26 texels from (0,24), so they use rows
            // 24 to 49 and never overlap the core's region.
            return LayerDefinition.create(mesh, 64, 64);
        });
    }

    /** Narrow core box (4 units wide). Built on first call, then cached. */
    public static Model.Simple coreModel() {
        // The fast path reads the volatile once into a local, so after the first bake no lock is
        // taken.
        Model.Simple m = coreModel;
        if (m == null) {
            synchronized (NoteBeamModel.class) {
                // Rechecked under the lock so that two threads racing past the first check bake
                // the layer only once.
                if (coreModel == null) {
                    coreModel = new Model.Simple(
                            Minecraft.getInstance().getEntityModels().bakeLayer(NOTE_BEAM_CORE_LAYER),
                            RenderTypes::entityTranslucentEmissive);
                }
                // Read again inside the lock so the thread that lost the race returns the model
                // the other thread stored.
                m = coreModel;
            }
        }
        return m;
    }

    /** Wide glow box (10 units wide). Built on first call, then cached. */
    public static Model.Simple glowModel() {
        // Same lazy scheme as coreModel, baked from the glow layer.
        Model.Simple m = glowModel;
        if (m == null) {
            synchronized (NoteBeamModel.class) {
                if (glowModel == null) {
                    glowModel = new Model.Simple(
                            Minecraft.getInstance().getEntityModels().bakeLayer(NOTE_BEAM_GLOW_LAYER),
                            RenderTypes::entityTranslucentEmissive);
                }
                m = glowModel;
            }
        }
        return m;
    }

    /** Translucent emissive RenderType for the whole beam; the per-submit tint
        alpha sets core vs glow intensity. */
    public static RenderType beamRenderType() {
        // Built from the shared texture on every call; NoteLasers passes this to each submit
        // rather than relying on the model's own render type function.
        return RenderTypes.entityTranslucentEmissive(TEXTURE);
    }

    public static Identifier texture() {
        return TEXTURE;
    }
}
