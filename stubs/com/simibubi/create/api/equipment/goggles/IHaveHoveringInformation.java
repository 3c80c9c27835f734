// Stand-in for com.simibubi.create.api.equipment.goggles.IHaveHoveringInformation (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.api.equipment.goggles;

public interface IHaveHoveringInformation {
}
