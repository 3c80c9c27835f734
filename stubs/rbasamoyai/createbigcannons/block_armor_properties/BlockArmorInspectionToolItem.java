// Stand-in for rbasamoyai.createbigcannons.block_armor_properties.BlockArmorInspectionToolItem (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.block_armor_properties;

import java.util.List;

import net.createmod.catnip.lang.LangBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The armor inspection tool: what it tells of the block it looks at. */
public class BlockArmorInspectionToolItem {
    /** A title line, then the block's armor toughness and hardness. */
    public static void addBlockArmorInfo(List<Component> tooltip, Level level, BlockPos pos, BlockState state) {
        BlockArmorPropertiesProvider properties = BlockArmorPropertiesHandler.getProperties(state);
        tooltip.add(Component.translatable("createbigcannons.block_armor_info.title"));
        double toughness = properties.toughness(level, state, pos, true);
        double hardness = properties.hardness(level, state, pos, true);
        new LangBuilder("createbigcannons").translate("block_armor_info.toughness", toughness).forGoggles(tooltip, 1);
        new LangBuilder("createbigcannons").translate("block_armor_info.hardness", hardness).forGoggles(tooltip, 1);
    }
}
