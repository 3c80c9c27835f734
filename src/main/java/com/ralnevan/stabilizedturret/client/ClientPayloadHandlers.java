/*
 * Routes each payload received from the server to the client-side state holder, HUD renderer,
 * effect manager or screen that consumes it, usually by passing the whole payload on and sometimes
 * by passing selected fields. Handlers that update an already open screen first check the current
 * screen's type and drop the payload if it does not match. The open* handlers replace whatever
 * screen is showing. The two engine handlers reuse the gas turbine screen and give it a save
 * callback that sends edited settings back to the server. The class keeps no state of its own and
 * cannot be instantiated.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;
import com.ralnevan.stabilizedturret.network.AimGroupSessionPayload;
import com.ralnevan.stabilizedturret.network.AimSessionPayload;
import com.ralnevan.stabilizedturret.network.AntiRadiationStatePayload;
import com.ralnevan.stabilizedturret.network.AzLoaderAnimationPayload;
import com.ralnevan.stabilizedturret.network.BindingInspectionPayload;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.ralnevan.stabilizedturret.network.BombSightPayload;
import com.ralnevan.stabilizedturret.network.CannonLockLeadPayload;
import com.ralnevan.stabilizedturret.network.FireControlInputsStatePayload;
import com.ralnevan.stabilizedturret.network.InfraredStatePayload;
import com.ralnevan.stabilizedturret.network.MaidLoadingAnimationPayload;
import com.ralnevan.stabilizedturret.network.MianbaoDetonationVisualPayload;
import com.ralnevan.stabilizedturret.network.MissileExplosionPayload;
import com.ralnevan.stabilizedturret.network.MissileImpactRegionPayload;
import com.ralnevan.stabilizedturret.network.MissileRemoteRemovalPayload;
import com.ralnevan.stabilizedturret.network.MissileRemoteStatePayload;
import com.ralnevan.stabilizedturret.network.MountedHeavyMachineGunSyncPayload;
import com.ralnevan.stabilizedturret.network.MzLoaderAnimationPayload;
import com.ralnevan.stabilizedturret.network.NuclearShockwavePayload;
import com.ralnevan.stabilizedturret.network.OpenAutoDefenseDisplayPayload;
import com.ralnevan.stabilizedturret.network.OpenConnectedDisplayConsolePayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.network.OpenGasTurbinePayload;
import com.ralnevan.stabilizedturret.network.OpenIffTransponderPayload;
import com.ralnevan.stabilizedturret.network.OpenTigerIEnginePayload;
import com.ralnevan.stabilizedturret.network.OpenZtz99aDieselEnginePayload;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.network.RemoteKeyBindingResultPayload;
import com.ralnevan.stabilizedturret.network.ScopeAmmoPayload;
import com.ralnevan.stabilizedturret.network.ScopeOrientationPayload;
import com.ralnevan.stabilizedturret.network.SetTigerIEngineSettingsPayload;
import com.ralnevan.stabilizedturret.network.SetZtz99aDieselEngineSettingsPayload;
import com.ralnevan.stabilizedturret.network.TelevisionGuidanceStatePayload;
import com.ralnevan.stabilizedturret.network.Type10LoaderAnimationPayload;
import com.ralnevan.stabilizedturret.network.WeaponViewPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * Marked client-only because every handler reaches client-side types such as Minecraft, its level
 * and its screens.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPayloadHandlers {
    public static void handleWeaponView(final WeaponViewPayload payload) {
        ClientWeaponViewState.accept(payload);
    }

    public static void handleInfrared(final InfraredStatePayload payload) {
        InfraredHudRenderer.accept(payload);
    }

    public static void handleAntiRadiation(final AntiRadiationStatePayload payload) {
        AntiRadiationHudRenderer.accept(payload);
    }

    public static void handleCannonLockLead(final CannonLockLeadPayload payload) {
        ClientCannonLockLead.accept(payload);
    }

    public static void handleBombSight(final BombSightPayload payload) {
        ClientBombSight.accept(payload);
    }

    /**
     * Input state only reaches a StabilizerControllerScreen that is open right now. If the player
     * has closed it or another screen is showing, the payload is discarded and nothing is buffered
     * for later.
     */
    public static void handleFireControlInputs(final FireControlInputsStatePayload payload) {
        final var screen = Minecraft.getInstance().screen;
        if (screen instanceof StabilizerControllerScreen controllerScreen) {
            controllerScreen.acceptInputState(payload);
        }
    }

    /**
     * Both updates come from the same payload: aim state is stored first, then the virtual scope
     * is told whether it is scoped and which sub-levels and entities it should hide.
     */
    public static void handleAimSession(final AimSessionPayload payload) {
        ClientAimState.accept(payload);
        VirtualScopeVisibility.update(payload.scoped(), payload.virtualScopeHiddenSubLevels(), payload.virtualScopeHiddenEntities());
    }

    public static void handleScopeOrientation(final ScopeOrientationPayload payload) {
        ClientScopeOrientation.accept(payload);
    }

    public static void handleScopeAmmo(final ScopeAmmoPayload payload) {
        ScopeAmmoHud.accept(payload);
    }

    public static void handleAimGroups(final AimGroupSessionPayload payload) {
        ClientAimState.acceptAimGroups(payload);
    }

    public static void handleRadarSession(final RadarSessionPayload payload) {
        ClientRadarState.accept(payload);
    }

    /**
     * The payload is unpacked into its active flag, missile id and remaining ticks, so the
     * guidance state never holds the payload object itself.
     */
    public static void handleTelevisionGuidanceState(final TelevisionGuidanceStatePayload payload) {
        ClientTelevisionGuidanceState.accept(payload.active(), payload.missileId(), payload.remainingTicks());
    }

    public static void handleMissileExplosion(final MissileExplosionPayload payload) {
        MissileLongRangeEffects.renderExplosion(payload);
    }

    public static void handleMianbaoDetonationVisual(final MianbaoDetonationVisualPayload payload) {
        MissileLongRangeEffects.renderMianbaoDetonation(payload);
    }

    public static void handleNuclearShockwave(final NuclearShockwavePayload payload) {
        MissileLongRangeEffects.renderNuclearShockwave(payload);
    }

    public static void handleMissileImpactRegion(final MissileImpactRegionPayload payload) {
        RemoteImpactRenderManager.handleRegion(payload);
    }

    public static void handleMissileRemoteState(final MissileRemoteStatePayload payload) {
        MissileLongRangeEffects.acceptRemoteState(payload);
    }

    public static void handleMissileRemoteRemoval(final MissileRemoteRemovalPayload payload) {
        MissileLongRangeEffects.removeRemote(payload);
    }

    public static void handleMzLoaderAnimation(final MzLoaderAnimationPayload payload) {
        MzLoaderClientSync.accept(payload);
    }

    public static void handleAzLoaderAnimation(final AzLoaderAnimationPayload payload) {
        AzLoaderClientSync.accept(payload);
    }

    public static void handleType10LoaderAnimation(final Type10LoaderAnimationPayload payload) {
        Type10LoaderClientSync.accept(payload);
    }

    public static void handleMaidLoadingAnimation(final MaidLoadingAnimationPayload payload) {
        MaidLoadingClientState.accept(payload);
    }

    /**
     * Only the active flag, the append flag and the candidate list are forwarded; the binding
     * state takes them as separate arguments.
     */
    public static void handleBindingSession(final BindingSessionPayload payload) {
        ClientBindingState.accept(payload.active(), payload.append(), payload.candidates());
    }

    public static void handleBindingInspection(final BindingInspectionPayload payload) {
        ClientBindingInspectionState.accept(payload);
    }

    /**
     * Always replaces the current screen, even another controller screen, with a fresh one built
     * from the payload.
     */
    public static void openController(final OpenControllerPayload payload) {
        Minecraft.getInstance().setScreen(new StabilizerControllerScreen(payload));
    }

    /**
     * As with input state, a key-binding result arriving after the controller screen has closed is
     * dropped.
     */
    public static void handleRemoteKeyBindingResult(final RemoteKeyBindingResultPayload payload) {
        final var screen = Minecraft.getInstance().screen;
        if (screen instanceof StabilizerControllerScreen controllerScreen) {
            controllerScreen.acceptRemoteKeyBindingResult(payload);
        }
    }

    /**
     * The level is null while the client is not in a world, so the sync is ignored then. The
     * entity is looked up by its network id, and the sync is also skipped if the entity is not
     * loaded on this client or is not a pitch-oriented contraption. Otherwise the left and right
     * values go to the heavy machine gun compat.
     */
    public static void handleMountedHeavyMachineGunSync(final MountedHeavyMachineGunSyncPayload payload) {
        final var level = Minecraft.getInstance().level;
        if (level == null) return;
        if (level.getEntity(payload.entityId()) instanceof PitchOrientedContraptionEntity contraption) {
            MountedHeavyMachineGunCompat.applyClientSync(contraption, payload.left(), payload.right());
        }
    }

    public static void openAutoDefenseDisplay(final OpenAutoDefenseDisplayPayload payload) {
        Minecraft.getInstance().setScreen(new AutoDefenseDisplayScreen(payload));
    }

    /**
     * If a console screen is already open and matches the payload, it takes the new state in place
     * and keeps its current screen state. Any other case, including a console open for a different
     * target, opens a new console screen.
     */
    public static void openConnectedDisplayConsole(final OpenConnectedDisplayConsolePayload payload) {
        final var screen = Minecraft.getInstance().screen;
        if (screen instanceof ConnectedDisplayConsoleScreen consoleScreen && consoleScreen.matches(payload)) {
            consoleScreen.acceptState(payload);
        } else {
            Minecraft.getInstance().setScreen(new ConnectedDisplayConsoleScreen(payload));
        }
    }

    /**
     * Reuses GasTurbineScreen with this engine's title. The save callback captures subLevelId from
     * the opening payload, so every settings packet sent from this screen names the same sub-level
     * that was opened.
     */
    public static void openZtz99aDieselEngine(final OpenZtz99aDieselEnginePayload payload) {
        Minecraft.getInstance().setScreen(new GasTurbineScreen(
                payload.settings(),
                Component.translatable("screen.create_fire_control.ztz99a_diesel_engine.title"),
                settings -> PacketDistributor.sendToServer(
                        SetZtz99aDieselEngineSettingsPayload.from(settings, payload.subLevelId())
                )
        ));
    }

    /**
     * Same pattern as the diesel engine, with a different title key and settings payload type.
     */
    public static void openTigerIEngine(final OpenTigerIEnginePayload payload) {
        Minecraft.getInstance().setScreen(new GasTurbineScreen(
                payload.settings(),
                Component.translatable("screen.create_fire_control.tiger_i_engine.title"),
                settings -> PacketDistributor.sendToServer(
                        SetTigerIEngineSettingsPayload.from(settings, payload.subLevelId())
                )
        ));
    }

    /**
     * The gas turbine builds its screen straight from the payload, so title and save path come
     * from that constructor rather than from here.
     */
    public static void openGasTurbine(final OpenGasTurbinePayload payload) {
        Minecraft.getInstance().setScreen(new GasTurbineScreen(payload));
    }

    public static void openIffTransponder(final OpenIffTransponderPayload payload) {
        Minecraft.getInstance().setScreen(new IffTransponderScreen(payload));
    }

    /**
     * Private so this static-only class cannot be instantiated.
     */
    private ClientPayloadHandlers() {
    }
}
