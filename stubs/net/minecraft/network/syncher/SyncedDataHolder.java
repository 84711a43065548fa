// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SyncedDataHolder (plain, working).
package net.minecraft.network.syncher;

/** The owner of a SynchedEntityData (an Entity): told whenever one of its values changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
