/* Stand-in for The Sift's sonorous deepslate: a stone-like block with a mode and a beam block entity. */
package mielon.thesift.block;

import mielon.thesift.block.entity.SonorousDeepslateBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class SonorousDeepslateBlock extends Block {
    public static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);

    public SonorousDeepslateBlock() {
        super(Properties.of().instrument(NoteBlockInstrument.BASEDRUM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MODE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the position is passed here; Minecraft's BlockEntity constructor also takes the
        // block entity type and the block state.
        return new SonorousDeepslateBlockEntity(pos);
    }

    public enum Mode implements StringRepresentable {
        NOTE, BEAM;

        @Override
        public String getSerializedName() {
            return name().toLowerCase();
        }
    }
}
