// Stand-in for dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity (host/library code not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.merging_glue;

public class MergingGlueBlockEntity {
}
