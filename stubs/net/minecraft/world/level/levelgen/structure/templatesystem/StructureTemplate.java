// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
