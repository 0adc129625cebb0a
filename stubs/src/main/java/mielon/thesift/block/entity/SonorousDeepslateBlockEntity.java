/* Stand-in for The Sift's beam block entity: a beam colour (-1 when there is no beam), saved and synced to the client. */
package mielon.thesift.block.entity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;

public class SonorousDeepslateBlockEntity extends BlockEntity {
    private int beamColor = -1;

    public SonorousDeepslateBlockEntity(BlockPos pos) {
        super(pos);
    }

    public int getBeamColor() {
        return beamColor;
    }

    public void setBeamColor(int color) {
        beamColor = color;
        setChanged();
    }

    @Override
    protected void saveAdditional(Map<String, Integer> output) {
        output.put("beam_color", beamColor);
    }

    @Override
    public void loadAdditional(ValueInput input) {
        beamColor = input.getIntOr("beam_color", -1);
    }
}
