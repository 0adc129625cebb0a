/* Stand-in for Minecraft's SingleVariant: a block model of one variant. */
package net.minecraft.client.renderer.block.dispatch;

public final class SingleVariant {
    private SingleVariant() {}

    public record Unbaked(Variant variant) implements BlockStateModel.Unbaked {}
}
