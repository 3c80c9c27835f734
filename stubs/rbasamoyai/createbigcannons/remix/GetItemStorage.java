// Stand-in for rbasamoyai.createbigcannons.remix.GetItemStorage (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.remix;

import net.neoforged.neoforge.items.IItemHandler;

public interface GetItemStorage {
    IItemHandler getItemStorage();
}
