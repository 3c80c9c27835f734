// Stand-in for rbasamoyai.createbigcannons.block_armor_properties.BlockArmorInspectionToolItem (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.block_armor_properties;

public class BlockArmorInspectionToolItem {
}
