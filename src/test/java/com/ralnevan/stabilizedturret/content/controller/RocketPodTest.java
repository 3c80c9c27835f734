/*
 * Checks that the impact point the server reports to the seated operator in the aim-session
 * payload is where a fired rocket actually explodes. The test builds a WeaponRig aircraft carrying
 * a rocket pod, gives it northward speed and raises a stone wall ahead of the muzzle. It selects
 * the pod and reads the predicted impact from the newest AimSessionPayload. It then fires, ticks
 * until a MissileExplosionPayload is delivered, and compares the two points. last reads
 * NetworkRegistry's delivered list, so clearing that list before a tick limits what later lookups
 * can find.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.network.AimSessionPayload;
import com.ralnevan.stabilizedturret.network.MissileExplosionPayload;
import com.ralnevan.stabilizedturret.network.RocketSalvoPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class RocketPodTest {
    /** The controller's aircraft fire action. */
    private static final int AIRCRAFT_FIRE = 6;

    @Test
    void rocketPodImpactPredictionShownToTheOperatorIsWhereTheLaunchedRocketDetonates() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.aircraft(3070, "rocketpod_14", BindingSlot.AIRCRAFT_ROCKET_POD);
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            jet.linearVelocity().set(0, 0, -20); // blocks per second, flying north along the pod
            BindingRef pod = controller.getAircraftRocketPods().getFirst();
            Vec3 muzzle = MianbaoRocketPodCompat.muzzle(rig.level, pod);
            // A wall 60 blocks north of the pod.
            int wallZ = (int) Math.floor(muzzle.z) - 60;
            // The wall spans seven columns across the muzzle and runs from six blocks below it to
            // two above, so the rocket's path meets stone rather than passing by.
            for (int x = -3; x <= 3; x++) {
                for (int y = -6; y <= 2; y++) rig.place(BlockPos.containing(muzzle.x + x, muzzle.y + y, wallZ), Blocks.STONE.defaultBlockState());
            }
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.ROCKET_POD));
            // Clears the delivered payloads so that the aim session read after the next tick is
            // one sent during that tick.
            NetworkRegistry.clearDelivered();
            rig.game.tick(1);
            AimSessionPayload session = last(AimSessionPayload.class);
            assertTrue(session.rocketImpactAvailable());
            Vec3 predicted = new Vec3(session.rocketImpactX(), session.rocketImpactY(), session.rocketImpactZ());
            // The stone block at wallZ fills z from wallZ to wallZ + 1, and the pod flies toward
            // negative z, so it meets the face at wallZ + 1; e.g. muzzle.z 300.7 gives wallZ 240
            // and a face at 241.
            assertEquals(wallZ + 1, predicted.z, 1.0e-6, "the rocket meets the wall's south face");

            // The pod's own fire procedure launches one rocket and takes it from the pod.
            WeaponRig.missileModEntity("rocketstanshewu");
            // missileModEntity and missileModBlock register their ids on first request and
            // otherwise return the existing entry, so this only ensures both ids exist before
            // firing.
            WeaponRig.missileModBlock("rocketpod_13");
            rig.press(controller, AIRCRAFT_FIRE);
            assertEquals(13, MianbaoRocketPodCompat.ammoCount(rig.level, pod));
            assertEquals(1, last(RocketSalvoPayload.class).rockets().size(), "the client flies the rocket");
            // Ticks at most 40 times and stops once any delivered payload is an explosion; if none
            // arrives, last below fails with its "no MissileExplosionPayload delivered" message.
            for (int tick = 0; tick < 40 && NetworkRegistry.getDelivered().stream().noneMatch(d -> d.payload() instanceof MissileExplosionPayload); tick++) {
                rig.game.tick(1);
            }
            MissileExplosionPayload blast = last(MissileExplosionPayload.class);
            assertEquals(predicted.x, blast.x(), 1.0e-6);
            assertEquals(predicted.y, blast.y(), 1.0e-6);
            assertEquals(predicted.z, blast.z(), 1.0e-6);
        }
    }

    /**
     * Returns the most recently delivered payload of the given type and fails the test when none
     * of that type was delivered.
     */
    static <T> T last(Class<T> type) {
        List<T> delivered = NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload)
                .filter(type::isInstance).map(type::cast).toList();
        assertTrue(!delivered.isEmpty(), "no " + type.getSimpleName() + " delivered");
        return delivered.getLast();
    }
}
