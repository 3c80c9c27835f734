// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
