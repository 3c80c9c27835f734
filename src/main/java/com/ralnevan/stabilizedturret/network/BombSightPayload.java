/*
 * Reports a stabilizer controller's aircraft weapon state to the client: the selected weapon's
 * ordinal, its ammo, the total ammo across bomb types, and, when a bomb rack is ready, the bomb
 * flight and its predicted impact. On the server, from reads the next rack's release point and
 * velocity, the rack block entity's persistent targeting data and, for laser and JDAM bombs, laser
 * point entities. It then asks the ballistics helper for the impact. The codec sends the raw
 * flight fields and rebuilds the flight on decode only when the weapon index names a bomb.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombBallistics;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombCompat;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record BombSightPayload(
        int selectedWeapon,
        int selectedAmmo,
        int totalAmmo,
        @Nullable MianbaoBombBallistics.Flight flight,
        @Nullable Vec3 impact) implements CustomPacketPayload {
    public static final Type<BombSightPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "bomb_sight"));
    /**
     * Laser cap shared by from, the writer and readLasers. The first two truncate to it, and the
     * reader rejects larger counts.
     */
    private static final int MAX_LASERS = 32;
    public static final StreamCodec<RegistryFriendlyByteBuf, BombSightPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
        b.writeVarInt(p.selectedWeapon);
        b.writeVarInt(p.selectedAmmo);
        b.writeVarInt(p.totalAmmo);
        b.writeBoolean(p.flight != null);
        if (p.flight != null) {
            writeVec(b, p.flight.origin());
            writeVec(b, p.flight.velocity());
            b.writeBoolean(p.flight.coordinates());
            writeVec(b, p.flight.target());
            // The count and the loop use the same truncated size, so the written count always
            // matches the vectors that follow.
            b.writeVarInt(Math.min(MAX_LASERS, p.flight.lasers().size()));
            for (int i = 0; i < Math.min(MAX_LASERS, p.flight.lasers().size()); i++)
                writeVec(b, p.flight.lasers().get(i));
        }
        b.writeBoolean(p.impact != null);
        if (p.impact != null)
            writeVec(b, p.impact);
    }, b -> {
        int selected = b.readVarInt();
        int ammo = b.readVarInt();
        int total = b.readVarInt();
        MianbaoBombBallistics.Flight flight = null;
        // All flight fields are read even when the flight is then dropped, which keeps the buffer
        // aligned for the impact flag that follows.
        if (b.readBoolean()) {
            Vec3 origin = readVec(b);
            Vec3 velocity = readVec(b);
            boolean coordinates = b.readBoolean();
            Vec3 target = readVec(b);
            List<Vec3> lasers = readLasers(b);
            MianbaoAircraftCompat.WeaponType[] weapons = MianbaoAircraftCompat.WeaponType.values();
            // The flight is only rebuilt when the selected weapon index names a bomb
            if (selected >= 0 && selected < weapons.length && MianbaoBombCompat.isBomb(weapons[selected]))
                flight = new MianbaoBombBallistics.Flight(weapons[selected], origin, velocity, coordinates, target,
                        lasers);
        }
        Vec3 impact = b.readBoolean() ? readVec(b) : null;
        // Negative ammo values from the wire are clamped to zero. The selected index is kept as
        // is, so -1 still marks an inactive sight.
        return new BombSightPayload(selected, Math.max(0, ammo), Math.max(0, total), flight, impact);
    });

    public static BombSightPayload inactive() {
        // An index of -1 is outside the weapon ordinals, and flight and impact are both absent.
        return new BombSightPayload(-1, 0, 0, null, null);
    }

    public static BombSightPayload from(StabilizerControllerBlockEntity c, Set<UUID> ignore) {
        MianbaoAircraftCompat.WeaponType type = c.getSelectedAircraftWeapon();
        // ammo counts only the selected type, while total sums every bomb type; for example, 3
        // bombs of one kind and 2 of another give a total of 5 whatever is selected.
        int ammo = c.getAircraftAmmoCount(type), total = 0;
        for (MianbaoAircraftCompat.WeaponType w : MianbaoAircraftCompat.WeaponType.values())
            if (MianbaoBombCompat.isBomb(w))
                total += c.getAircraftAmmoCount(w);
        Level level = c.getLevel();
        BindingRef rack = c.getNextAircraftBombRack();
        // Without a level, a next rack or a server-side root level from the sub-level container,
        // only the weapon and ammo fields are sent.
        if (level == null || rack == null || !(SubLevelContainer.getContainer(level).getLevel()
                instanceof ServerLevel root))
            return new BombSightPayload(type.ordinal(), ammo, total, null, null);
        Vec3 origin = MianbaoBombCompat.releasePoint(level, rack);
        Vec3 velocity = MianbaoBombCompat.releaseVelocity(level, rack);
        // If the release point or velocity is not finite, no flight or impact is sent.
        if (!MianbaoBombBallistics.finite(origin) || !MianbaoBombBallistics.finite(velocity))
            return new BombSightPayload(type.ordinal(), ammo, total, null, null);
        BlockEntity be = level.getBlockEntity(rack.pos());
        // A missing block entity yields an empty tag; absent keys then read as 0 and false, so the
        // target becomes (0, 0, 0) and the coordinates flag false.
        CompoundTag tag = be == null ? new CompoundTag() : be.getPersistentData();
        Vec3 target = new Vec3(tag.getDouble("target_x"), tag.getDouble("target_y"), tag.getDouble("target_z"));
        List<Vec3> lasers = new ArrayList<>();
        if (type == MianbaoAircraftCompat.WeaponType.LASER_BOMB || type == MianbaoAircraftCompat.WeaponType.JDAM_BOMB) {
            // Laser points are found by scanning every entity in the root server level and
            // matching live ones by registry key.
            for (Entity e : root.getAllEntities())
                if (e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                        .equals(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "laserpoint_4")))
                    lasers.add(e.position());
            // Sorting by squared distance to the release point before truncating keeps the 32
            // nearest laser points.
            lasers.sort(Comparator.comparingDouble(origin::distanceToSqr));
            if (lasers.size() > MAX_LASERS)
                lasers = new ArrayList<>(lasers.subList(0, MAX_LASERS));
        }
        MianbaoBombBallistics.Flight f = new MianbaoBombBallistics.Flight(type, origin, velocity,
                tag.getBoolean("坐标模式"), target, lasers);
        // The impact comes from the ballistics prediction over the root level, with the ignore set
        // passed through to it.
        return new BombSightPayload(type.ordinal(), ammo, total, f, MianbaoBombBallistics.predict(root, f, ignore));
    }

    private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static List<Vec3> readLasers(RegistryFriendlyByteBuf b) {
        // Rejects counts outside 0 to 32 before allocating, matching the writer's cap.
        int n = b.readVarInt();
        if (n < 0 || n > MAX_LASERS)
            throw new IllegalArgumentException("Invalid bomb laser count " + n);
        List<Vec3> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            result.add(readVec(b));
        return result;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BombSightPayload payload, IPayloadContext context) {
        // Here the dist check runs before queuing, so nothing is scheduled when the payload
        // arrives outside the client.
        if (FMLEnvironment.dist == Dist.CLIENT)
            context.enqueueWork(() -> ClientPayloadHandlers.handleBombSight(payload));
    }
}
