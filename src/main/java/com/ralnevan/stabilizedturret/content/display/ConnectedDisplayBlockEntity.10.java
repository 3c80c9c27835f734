package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so the telemetry lists sent to clients follow the order
     * missiles were added. UUID keys allow one entry per missile.
     */
    private final Map<UUID, CruiseTelemetry> cruiseTelemetry = new LinkedHashMap<>();
    private final Map<UUID, BallisticTelemetry> ballisticTelemetry = new LinkedHashMap<>();
    private CruiseTerrainStatus cruiseTerrainStatus = CruiseTerrainStatus.NONE;

    // The client sync tag also carries the live missile telemetry and terrain status.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the regular saved data, so the client gets everything loadAdditional reads,
        // plus the extra keys below.
        CompoundTag tag = this.saveWithoutMetadata(registries);
        ListTag cruise = new ListTag();
        // Only the map values are written. Each record carries its own id, which is how an entry
        // can be keyed again after loading.
        this.cruiseTelemetry.values().forEach(value -> cruise.add(value.save()));
        tag.put("CruiseTelemetry", cruise);
        ListTag ballistic = new ListTag();
        this.ballisticTelemetry.values().forEach(value -> ballistic.add(value.save()));
        tag.put("BallisticTelemetry", ballistic);
        // Stored by constant name and read back by CruiseTerrainStatus.read, so renaming a
        // constant makes older tags fall back to NONE.
        tag.putString("CruiseTerrainStatus", this.cruiseTerrainStatus.name());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so the telemetry and terrain status
        // ride along with every block entity update.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // The incoming tag is the full update tag, so loadAdditional also receives the telemetry
        // lists and terrain status. A packet without a tag leaves client state as it is.
        if (packet.getTag() != null) {
            this.loadAdditional(packet.getTag(), registries);
        }
    }

    public enum CruiseTerrainStatus {
        NONE,
        READING,
        UNAVAILABLE;

        /**
         * A missing key reads as an empty string, and any unknown value also maps to NONE.
         */
        public static CruiseTerrainStatus read(CompoundTag tag) {
            return switch (tag.getString("CruiseTerrainStatus")) {
                case "READING" -> READING;
                case "UNAVAILABLE" -> UNAVAILABLE;
                default -> NONE;
            };
        }

        @Nullable
        public Component message() {
            return switch (this) {
                case NONE -> null;
                case READING -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_reading");
                case UNAVAILABLE -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_unavailable");
            };
        }
    }

    public record Contact(
        TargetKey key,
        Set<UUID> members,
        Vec3 center,
        Vec3 velocity,
        AABB bounds,
        double distance,
        double closingRate,
        boolean missile
    ) {
        /**
         * members is not written. A contact rebuilt by load always has an empty set, so membership
         * does not survive a save or sync.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.key.id());
            tag.putBoolean("Living", this.key.living());
            tag.putBoolean("Missile", this.missile);
            tag.putDouble("X", this.center.x);
            tag.putDouble("Y", this.center.y);
            tag.putDouble("Z", this.center.z);
            tag.putDouble("VX", this.velocity.x);
            tag.putDouble("VY", this.velocity.y);
            tag.putDouble("VZ", this.velocity.z);
            tag.putDouble("MinX", this.bounds.minX);
            tag.putDouble("MinY", this.bounds.minY);
            tag.putDouble("MinZ", this.bounds.minZ);
            tag.putDouble("MaxX", this.bounds.maxX);
            tag.putDouble("MaxY", this.bounds.maxY);
            tag.putDouble("MaxZ", this.bounds.maxZ);
            tag.putDouble("Distance", this.distance);
            tag.putDouble("Closing", this.closingRate);
            return tag;
        }

        static Contact load(CompoundTag tag) {
            // Set.of() is immutable, so callers must not add members to a loaded contact.
            return new Contact(
                new TargetKey(tag.getUUID("Id"), tag.getBoolean("Living")),
                Set.of(),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ")),
                new AABB(
                    tag.getDouble("MinX"), tag.getDouble("MinY"), tag.getDouble("MinZ"),
                    tag.getDouble("MaxX"), tag.getDouble("MaxY"), tag.getDouble("MaxZ")
                ),
                tag.getDouble("Distance"),
                tag.getDouble("Closing"),
                tag.getBoolean("Missile")
            );
        }
    }

    private record TurretGroup(
        @Nullable BindingRef yaw,
        @Nullable BindingRef pitch,
        List<BindingRef> cannonMounts,
        List<BindingRef> aaLaunchers,
        @Nullable BindingRef forwardIndicator
    ) {
    }

    /**
     * Record equality covers both the id and the living flag, so the same UUID with a different
     * flag counts as a separate key.
     */
    public record TargetKey(UUID id, boolean living) {
    }

    public record Device(BindingSlot slot, BindingRef ref) {
    }

    /**
     * Uses the same tag keys as BallisticTelemetry, plus "Type". Keep the two layouts in step if
     * either changes.
     */
    public record CruiseTelemetry(UUID id, String typeKey, Vec3 position, Vec3 velocity, Vec3 target, int ageTicks) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.id);
            tag.putString("Type", this.typeKey);
            tag.putDouble("X", this.position.x);
            tag.putDouble("Y", this.position.y);
            tag.putDouble("Z", this.position.z);
            tag.putDouble("VX", this.velocity.x);
            tag.putDouble("VY", this.velocity.y);
            tag.putDouble("VZ", this.velocity.z);
            tag.putDouble("TX", this.target.x);
            tag.putDouble("TY", this.target.y);
            tag.putDouble("TZ", this.target.z);
            tag.putInt("Age", this.ageTicks);
            return tag;
        }

        static CruiseTelemetry load(CompoundTag tag) {
            return new CruiseTelemetry(
                tag.getUUID("Id"),
                tag.getString("Type"),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ")),
                new Vec3(tag.getDouble("TX"), tag.getDouble("TY"), tag.getDouble("TZ")),
                tag.getInt("Age")
            );
        }
    }

    private record PendingCruiseLaunch(
        long launchAt,
        MianbaoCruiseMissileCompat.Type type,
        @Nullable TargetKey targetKey,
        @Nullable Vec3 fixedPoint,
        Vec3 initialTarget
    ) {
    }

    public record BallisticTelemetry(UUID id, Vec3 position, Vec3 velocity, Vec3 target, int ageTicks) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.id);
            tag.putDouble("X", this.position.x);
            tag.putDouble("Y", this.position.y);
            tag.putDouble("Z", this.position.z);
            tag.putDouble("VX", this.velocity.x);
            tag.putDouble("VY", this.velocity.y);
            tag.putDouble("VZ", this.velocity.z);
            tag.putDouble("TX", this.target.x);
            tag.putDouble("TY", this.target.y);
            tag.putDouble("TZ", this.target.z);
            tag.putInt("Age", this.ageTicks);
            return tag;
        }

        static BallisticTelemetry load(CompoundTag tag) {
            return new BallisticTelemetry(
                tag.getUUID("Id"),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ")),
                new Vec3(tag.getDouble("TX"), tag.getDouble("TY"), tag.getDouble("TZ")),
                tag.getInt("Age")
            );
        }
    }

    /**
     * targetKey may be null. point is always present.
     */
    public record CruiseStrikeTarget(
        @Nullable TargetKey
        targetKey,
        Vec3 point
    ) {
    }

    private record AimReference(Vec3 origin, Vec3 direction, UUID bodyId) {
    }

    private record GroupAimRequest(TurretGroup group, AimReference measured, Vec3 requested) {
    }

    private record AimSolution(Vec3 target, @Nullable Vec3 launchDirection) {
    }

    /**
     * displayName returns a fixed literal string rather than a translation key like
     * CruiseTerrainStatus.message.
     */
    public enum WeaponCategory {
        CANNON("火炮"),
        AIR_DEFENSE("防空导弹"),
        CRUISE("巡航导弹"),
        BALLISTIC("弹道导弹");

        private final String displayName;

        WeaponCategory(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return this.displayName;
        }
    }

}
