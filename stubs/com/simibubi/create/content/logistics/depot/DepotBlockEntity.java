// Stand-in for com.simibubi.create.content.logistics.depot.DepotBlockEntity (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.logistics.depot;

public class DepotBlockEntity {
}
