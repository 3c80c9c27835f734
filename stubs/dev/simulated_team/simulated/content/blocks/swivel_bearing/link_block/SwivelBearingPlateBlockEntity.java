// Stand-in for dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity (host/library code not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

public class SwivelBearingPlateBlockEntity {
}
