// Stand-in for com.simibubi.create.content.equipment.wrench.IWrenchable (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.equipment.wrench;

public interface IWrenchable {
}
