// Stand-in for Minecraft's SyncedDataHolder (not served by any registry): what owns a SynchedEntityData and hears of
// its changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
