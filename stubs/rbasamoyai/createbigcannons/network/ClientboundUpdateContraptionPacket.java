// Stand-in for rbasamoyai.createbigcannons.network.ClientboundUpdateContraptionPacket (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.network;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public record ClientboundUpdateContraptionPacket(int entityId, BlockPos pos, StructureTemplate.StructureBlockInfo info) {
    public static ClientboundUpdateContraptionPacket entity(AbstractContraptionEntity entity, BlockPos pos,
                                                            StructureTemplate.StructureBlockInfo info) {
        return new ClientboundUpdateContraptionPacket(entity.getId(), pos, info);
    }
}
