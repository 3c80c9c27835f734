// Stand-in for com.simibubi.create.content.contraptions.AbstractContraptionEntity (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

public class AbstractContraptionEntity {
}
