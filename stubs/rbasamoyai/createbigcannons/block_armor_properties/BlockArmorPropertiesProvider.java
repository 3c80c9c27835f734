// Stand-in for rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.block_armor_properties;

public interface BlockArmorPropertiesProvider {
}
