/*
 * Checks client sound behaviour driven by world and session state: RWR scan beeps from radar
 * sessions, the gas turbine's start sound and looping layers, and the loader's animation sound
 * keyframe. Sounds are detected by snapshotting the sound manager's playing list before an action,
 * then counting instances added after it, matched by identity and location. Radar sessions are
 * built from the inactive session with named fields replaced, sent to the player and flushed, and
 * the client is ticked so its handlers react.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

class SoundManagersTest {
    private final Launcher.Instance game = Launcher.start();
    /**
     * Field initialisers run in order, so the harness has started before the client's sound
     * manager is read.
     */
    private final SoundManager sounds = Minecraft.getInstance().getSoundManager();

    @Test
    void rwrBeepsOncePerEmittingRadarAndAgainAfterTheSessionRestarts() throws Exception {
        UUID radar = new UUID(7000, 1);
        UUID missile = new UUID(7000, 2);
        List<RadarSessionPayload.Threat> threats = List.of(
                new RadarSessionPayload.Threat(radar, RadarSessionPayload.ThreatType.RFL, 7100, 90, 0, false),
                new RadarSessionPayload.Threat(missile, RadarSessionPayload.ThreatType.MSL, 7050, 80, 0, true));
        // A snapshot of what was already playing, so playedSince counts only sounds started by
        // this test.
        List<SoundInstance> before = sounds.getPlayingSounds();
        try {
            // The radar session arrives between server ticks and the client ticks on it.
            sendRadar(Map.of("active", true, "aircraftMode", true, "threats", threats));
            game.server.tickClient();
            // Two ticks follow the delivery, and the count below covers beeps started in either,
            // so a repeat in the second tick would show as 2.
            game.server.tickClient();
            // One scan beep for the radar; the missile is no emitter. The missile mod's alarm sound is not registered here.
            assertEquals(1, playedSince(before, ModSounds.RWR_SCAN.getId()));
            assertEquals(0, playedSince(before, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "aps_off")));

            // A ground radar session plays no RWR audio; back in aircraft mode the radar beeps at once.
            sendRadar(Map.of("active", true, "aircraftMode", false, "threats", threats));
            game.server.tickClient();
            sendRadar(Map.of("active", true, "aircraftMode", true, "threats", threats));
            game.server.tickClient();
            // Two in total: one from the first aircraft session and one after leaving ground mode,
            // with none played during ground mode.
            assertEquals(2, playedSince(before, ModSounds.RWR_SCAN.getId()));
        } finally {
            // The inactive session clears the radar state, and one game tick follows it.
            PacketDistributor.sendToPlayer(game.server.player, RadarSessionPayload.inactive());
            game.tick(1);
        }
    }

    @Test
    void turbineStartsWithItsStartSoundAndLoopsAndLoaderAnimationPlaysItsSound() {
        Level server = game.server.overworld, client = Minecraft.getInstance().level;
        BlockPos pos = new BlockPos(7000, 90, 40);
        // The turbine is placed on the server; the flush brings the block and its block entity
        // into the client level.
        server.setBlockAndUpdate(pos, ModBlocks.GAS_TURBINE.get().defaultBlockState());
        NetworkRegistry.flush();
        GasTurbineBlockEntity turbine = (GasTurbineBlockEntity) client.getBlockEntity(pos);
        assertNotNull(turbine);
        List<SoundInstance> before = sounds.getPlayingSounds();
        try {
            game.server.tickClient();
            // First sight of a stopped engine is silent.
            assertEquals(0, sounds.getPlayingSounds().size() - before.size());

            // The engine turns on on the server, which sends the client its data.
            GasTurbineBlockEntity engine = (GasTurbineBlockEntity) server.getBlockEntity(pos);
            // The engine is switched on by writing EngineEnabled into its saved data and loading
            // it back; sendData then pushes the new state toward the client.
            CompoundTag update = engine.saveWithoutMetadata(server.registryAccess());
            update.putBoolean("EngineEnabled", true);
            engine.loadWithComponents(update, server.registryAccess());
            engine.sendData();
            NetworkRegistry.flush();
            game.server.tickClient();
            // Exactly one start sound must play when the client first sees the engine running.
            assertEquals(1, playedSince(before, ModSounds.ABRAMS_ENGINE_START.getId()));
            // Four rpm layers and four load layers loop together.
            for (var layer : List.of(ModSounds.ABRAMS_ENGINE_00, ModSounds.ABRAMS_ENGINE_99_LOAD)) {
                assertEquals(1, playedSince(before, layer.getId()), layer.getId().toString());
            }
            // The rpm layer found here must loop and sit within one block of the block's centre x.
            SoundInstance loop = newSince(before).stream()
                    .filter(sound -> sound.getLocation().equals(ModSounds.ABRAMS_ENGINE_33.getId())).findFirst().orElseThrow();
            assertTrue(loop.isLooping());
            assertEquals(pos.getX() + 0.5, loop.getX(), 1.0);
        } finally {
            // The turbine is removed on the server and the client ticks so that its loops can
            // react before the loader check.
            server.removeBlock(pos, false);
            NetworkRegistry.flush();
            game.server.tickClient();
        }

        // The loader registers its animation controller with a sound keyframe handler that plays the loader sound.
        BlockPos loaderPos = pos.above(3);
        // The loader is placed only in the client level; building its controllers needs no server
        // block.
        client.setBlockAndUpdate(loaderPos, ModBlocks.MZ_LOADER.get().defaultBlockState());
        MzLoaderBlockEntity loader = (MzLoaderBlockEntity) client.getBlockEntity(loaderPos);
        List<AnimationController<?>> controllers = new ArrayList<>();
        // A registrar that only collects controllers gives the test access to them without a
        // GeckoLib render.
        loader.registerControllers(new AnimatableManager.ControllerRegistrar() {
            @Override
            public AnimatableManager.ControllerRegistrar add(AnimationController<?>... added) {
                controllers.addAll(List.of(added));
                return this;
            }
        });
        @SuppressWarnings("unchecked")
        AnimationController<MzLoaderBlockEntity> controller = (AnimationController<MzLoaderBlockEntity>) controllers.getFirst();
        List<SoundInstance> beforeLoader = sounds.getPlayingSounds();
        // A sound keyframe event for the loader is handed straight to the handler, outside any
        // running animation.
        controller.getSoundKeyframeHandler().handle(new AnimationController.SoundKeyframeEvent<>(loader));
        List<SoundInstance> played = newSince(beforeLoader);
        assertEquals(1, played.size());
        assertEquals(ModSounds.MZ_LOADER.getId(), played.getFirst().getLocation());
        // The sound must play at the block's centre height, loaderPos.getY() + 0.5, within 1e-6.
        assertEquals(loaderPos.getY() + 0.5, played.getFirst().getY(), 1.0e-6);
        client.removeBlock(loaderPos, false);
    }

    private List<SoundInstance> newSince(List<SoundInstance> before) {
        // The playing list is copied first so removeIf edits a local list and not the one the
        // manager returned.
        List<SoundInstance> now = new ArrayList<>(sounds.getPlayingSounds());
        // Matching is by identity, so a new instance of a sound that was already playing still
        // counts as new.
        now.removeIf(sound -> before.stream().anyMatch(old -> old == sound));
        return now;
    }

    private int playedSince(List<SoundInstance> before, ResourceLocation sound) {
        return (int) newSince(before).stream().filter(instance -> sound.equals(instance.getLocation())).count();
    }

    /** Sends a radar session (the inactive one with the given fields changed) to the player and delivers it. */
    private void sendRadar(Map<String, Object> changes) throws Exception {
        RadarSessionPayload base = RadarSessionPayload.inactive();
        RecordComponent[] components = RadarSessionPayload.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Fields named in changes replace those of the inactive session; the rest are read
            // through each component's accessor.
            values[i] = changes.containsKey(components[i].getName())
                    ? changes.get(components[i].getName()) : components[i].getAccessor().invoke(base);
        }
        // getDeclaredConstructor with the component types selects the canonical constructor, and
        // the flush below delivers the payload at once.
        PacketDistributor.sendToPlayer(game.server.player,
                RadarSessionPayload.class.getDeclaredConstructor(types).newInstance(values));
        NetworkRegistry.flush();
    }
}
