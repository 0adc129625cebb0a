/* Stand-in for Minecraft's BlockStateModel: an unbaked block model, and the root a block state is given. */
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModel {
    interface Unbaked {
        default UnbakedRoot asRoot() {
            return new UnbakedRoot(this);
        }
    }

    record UnbakedRoot(Unbaked model) {}
}
