/*
 * Tests the bomb sight of an aircraft controller and the bomb it releases. With a bomb selected on
 * a moving aircraft, the controller sends a BombSightPayload. The first test checks that payload
 * against a replay of VirtualBombFlight and against the bomb the rack actually drops, which must
 * start from the sight's modelled origin and velocity and hit the predicted point. The second test
 * drops a bomb onto a creature hanging below the rack and expects the bomb's entity hit to run on
 * it. Both read payloads from NetworkRegistry's delivered log, clearing it before the step under
 * test, and tick the game until the bomb handler no longer tracks the bomb.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest;
import com.ralnevan.stabilizedturret.network.BombFlightPayload;
import com.ralnevan.stabilizedturret.network.BombSightPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class BombSightTest {
    /** The controller's aircraft fire action. */
    private static final int AIRCRAFT_FIRE = 6;

    @Test
    void bombSightPredictsWhereTheReleasedBombLandsFromTheMovingAircraft() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.aircraft(3060, "bombrack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            ServerSubLevel jet = (ServerSubLevel) Sable.HELPER.getContaining(controller);
            // +20 on z is southward motion; over the fall this carries the impact more than 10
            // blocks past the release z, as checked below.
            jet.linearVelocity().set(0, 0, 20); // blocks per second, flying south
            // A stone strip three blocks wide (x 3061 to 3063) at y 64, from z 290 to 420, under
            // the flight path; its top face is at y 65, which is the impact height asserted below.
            for (int z = 290; z <= 420; z++) {
                for (int x = 3061; x <= 3063; x++) rig.place(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
            }
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.BOMB));
            // Cleared before the tick so the sight payload found next comes from this tick and not
            // from earlier setup.
            NetworkRegistry.clearDelivered();
            rig.game.tick(1);

            // The reduce keeps the last BombSightPayload delivered, so if several arrive in one
            // tick the newest is checked.
            BombSightPayload sight = NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload)
                    .filter(BombSightPayload.class::isInstance).map(BombSightPayload.class::cast).reduce((a, b) -> b).orElseThrow();
            assertEquals(MianbaoAircraftCompat.WeaponType.BOMB.ordinal(), sight.selectedWeapon());
            assertEquals(1, sight.selectedAmmo());
            assertNotNull(sight.flight());
            Vec3 impact = sight.impact();
            assertNotNull(impact);
            assertEquals(65.0, impact.y, 1.0e-6);

            // The released bomb flies the same model tick by tick until it reaches the ground.
            VirtualBombFlight bomb = new VirtualBombFlight(sight.flight().type(), sight.flight().origin(), sight.flight().velocity(), 0);
            VirtualBombFlight.Segment segment;
            // Steps until a segment ends at or below the ground height of 65, capped at 1200 ticks
            // so a bomb that never descends still ends the loop.
            do segment = bomb.advance(false, Vec3.ZERO, List.of(), false); while (segment.to().y > 65.0 && segment.age() < 1200);
            // Fraction of the last segment at which y crosses 65; for example from.y 66 and to.y
            // 63 give t = 1/3, and the landing point is a third of the way along.
            double t = (segment.from().y - 65.0) / (segment.from().y - segment.to().y);
            Vec3 landing = segment.from().lerp(segment.to(), t);
            assertEquals(landing.x, impact.x, 1.0e-6);
            assertEquals(landing.z, impact.z, 1.0e-6);
            // Margin is 10 blocks, well under the drift from 20 blocks per second of forward speed
            // during the fall.
            assertTrue(impact.z > sight.flight().origin().z + 10, "the aircraft's motion carries the bomb forward");

            // The rack's own release procedure drops the bomb; the mod flies it until it lands.
            WeaponRig.missileModEntity("bombtanshe");
            WeaponRig.missileModBlock("rack");
            rig.press(controller, AIRCRAFT_FIRE);
            BindingRef rack = controller.getAircraftMissileRacks().getFirst();
            // After release the rack's position still holds the rack block state.
            assertEquals(WeaponRig.missileModBlock("rack"), rig.level.getBlockState(rack.pos()));
            // Takes the first bomb state carried by any delivered BombFlightPayload; the rack
            // releases a single bomb here.
            BombFlightPayload.State released = NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload)
                    .filter(BombFlightPayload.class::isInstance).map(BombFlightPayload.class::cast)
                    .flatMap(payload -> payload.bombs().stream()).findFirst().orElseThrow();
            // Exact equality: the sight must model the same release point and velocity the rack
            // uses, not just a nearby one.
            assertEquals(sight.flight().origin(), released.position(), "the sight modelled this release");
            assertEquals(sight.flight().velocity(), released.velocity());
            // Ticks until the handler drops its snapshot for this bomb id, capped at 1200 ticks so
            // a bomb that never lands cannot hang the test.
            for (int tick = 0; tick < 1200 && MianbaoBombProjectileHandler.snapshot(released.id()) != null; tick++) rig.game.tick(1);
            // Block hits are keyed by bomb id, so a hit recorded by another bomb would not satisfy
            // this check.
            Vec3 hit = WeaponRig.MissileModEntity.BLOCK_HITS.get(released.id());
            assertNotNull(hit, "the bomb's own impact ran");
            assertEquals(impact.x, hit.x, 1.0e-6);
            assertEquals(impact.y, hit.y, 1.0e-6);
            assertEquals(impact.z, hit.z, 1.0e-6);
        }
    }

    @Test
    void aBombFallingOnACreatureSetsOffItsOwnHitOnIt() {
        try (WeaponRig rig = new WeaponRig()) {
            StabilizerControllerBlockEntity controller = rig.aircraft(3110, "bombrack", BindingSlot.AIRCRAFT_MISSILE_RACK);
            BindingRef rack = controller.getAircraftMissileRacks().getFirst();
            // The creature is placed 30 blocks straight below the rack's release point, with
            // gravity off so it stays in the bomb's path.
            Vec3 below = MianbaoBombCompat.releasePoint(rig.level, rack).subtract(0, 30, 0);
            CannonBreechTest.Target creature = CannonBreechTest.TARGET.create(rig.level);
            creature.setNoGravity(true);
            creature.setPos(below.x, below.y, below.z);
            rig.level.addFreshEntity(creature);
            rig.discardOnClose(creature);
            rig.press(controller, FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.BOMB));
            WeaponRig.missileModEntity("bombtanshe");
            WeaponRig.missileModBlock("rack");
            // Cleared just before firing, so the first BombFlightPayload found is the one for this
            // release.
            NetworkRegistry.clearDelivered();
            rig.press(controller, AIRCRAFT_FIRE);
            BombFlightPayload.State released = NetworkRegistry.getDelivered().stream().map(NetworkRegistry.Delivery::payload)
                    .filter(BombFlightPayload.class::isInstance).map(BombFlightPayload.class::cast)
                    .flatMap(payload -> payload.bombs().stream()).findFirst().orElseThrow();
            // A 30-block drop needs far fewer ticks than the 200-tick cap.
            for (int tick = 0; tick < 200 && MianbaoBombProjectileHandler.snapshot(released.id()) != null; tick++) rig.game.tick(1);
            // assertSame checks that the recorded hit is this exact creature, not merely an equal
            // one.
            assertSame(creature, WeaponRig.MissileModEntity.ENTITY_HITS.get(released.id()), "the bomb's own entity hit ran on the creature");
        }
    }
}
