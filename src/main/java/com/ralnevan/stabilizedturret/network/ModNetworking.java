/*
 * Declares, in a single startup method, every custom packet the mod exchanges between the
 * dedicated server and game clients. Each line pairs a payload's type identifier with its codec
 * and a lambda that forwards the decoded payload and its handling context to that payload's static
 * handle method. Lines using playToClient define packets the server sends down. Lines using
 * playToServer define packets clients send up. Payloads registered through optional() are ones a
 * peer may lack without blocking the connection. One of them is registered only when the
 * touhou_little_maid mod is present.
 */
package com.ralnevan.stabilizedturret.network;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds no state and cannot be instantiated; its only entry point is the static register method,
 * which the payload-registration event must drive.
 */
public final class ModNetworking {
    /**
     * Registration only has effect while the event is being dispatched, so this must be invoked
     * from a listener for RegisterPayloadHandlersEvent and not called later by hand.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version string shared by client and server
        PayloadRegistrar registrar = event.registrar("81");
        // The lambda form just adapts the static handle method to the registrar's handler
        // interface; a method reference such as ArmorMeshSnapshotPayload::handle would be
        // equivalent if the signatures line up.
        registrar.playToClient(ArmorMeshSnapshotPayload.TYPE, ArmorMeshSnapshotPayload.STREAM_CODEC, (payload, context) -> ArmorMeshSnapshotPayload.handle(payload, context));
        // Server-bound packets like this one carry client input, so their handle methods are where
        // any range or permission checks on the received data must live; registration itself does
        // no validation.
        registrar.playToServer(ApplyArmorMeshPayload.TYPE, ApplyArmorMeshPayload.STREAM_CODEC, (payload, context) -> ApplyArmorMeshPayload.handle(payload, context));
        // This payload and the next expose their codec as CODEC rather than STREAM_CODEC, but it
        // fills the same slot and must still be a stream codec over the network buffer the
        // registrar expects.
        registrar.playToServer(ApplyArmorGroupPayload.TYPE, ApplyArmorGroupPayload.CODEC, (payload, context) -> ApplyArmorGroupPayload.handle(payload, context));
        registrar.playToServer(ArmorBlueprintImportPayload.TYPE, ArmorBlueprintImportPayload.CODEC, (payload, context) -> ArmorBlueprintImportPayload.handle(payload, context));
        // Rejected is a nested payload type with its own TYPE and codec, registered in the
        // opposite direction so the server can answer an import it refuses; it needs its own line
        // because nesting does not register it automatically.
        registrar.playToClient(ArmorBlueprintImportPayload.Rejected.TYPE, ArmorBlueprintImportPayload.Rejected.CODEC, (payload, context) -> ArmorBlueprintImportPayload.Rejected.handle(payload, context));
        registrar.playToClient(ArmorMeshResultPayload.TYPE, ArmorMeshResultPayload.STREAM_CODEC, (payload, context) -> ArmorMeshResultPayload.handle(payload, context));
        registrar.playToClient(FireControlConfigStatePayload.TYPE, FireControlConfigStatePayload.STREAM_CODEC, (payload, context) -> FireControlConfigStatePayload.handle(payload, context));
        // optional() hands back a registrar configured so that a peer without this payload can
        // still join; the plain registrar above stays required, so each optional line must go
        // through optional() again.
        registrar.optional().playToClient(FireControlConfigStatePayload.WithMissileSmoke.TYPE, FireControlConfigStatePayload.WithMissileSmoke.STREAM_CODEC, (payload, context) -> FireControlConfigStatePayload.WithMissileSmoke.handle(payload, context));
        registrar.optional().playToClient(FireControlConfigStatePayload.WithArmorLimits.TYPE, FireControlConfigStatePayload.WithArmorLimits.STREAM_CODEC, (payload, context) -> FireControlConfigStatePayload.WithArmorLimits.handle(payload, context));
        registrar.optional().playToClient(FireControlConfigStatePayload.WithArmorBoreLimit.TYPE, FireControlConfigStatePayload.WithArmorBoreLimit.STREAM_CODEC, (payload, context) -> FireControlConfigStatePayload.WithArmorBoreLimit.handle(payload, context));
        registrar.optional().playToClient(FireControlConfigStatePayload.WithWeaponBlockDamage.TYPE, FireControlConfigStatePayload.WithWeaponBlockDamage.STREAM_CODEC, (payload, context) -> FireControlConfigStatePayload.WithWeaponBlockDamage.handle(payload, context));
        registrar.optional().playToClient(FireControlConfigStatePayload.WithAirToAirHitEffect.TYPE, FireControlConfigStatePayload.WithAirToAirHitEffect.STREAM_CODEC, (payload, context) -> FireControlConfigStatePayload.WithAirToAirHitEffect.handle(payload, context));
        // Together with the client-bound config state payloads above, this forms a round trip:
        // clients send changes up here and receive the resulting configuration back through
        // FireControlConfigStatePayload and its optional variants.
        registrar.playToServer(SetFireControlConfigPayload.TYPE, SetFireControlConfigPayload.STREAM_CODEC, (payload, context) -> SetFireControlConfigPayload.handle(payload, context));
        registrar.playToServer(RequestStructurePreviewPayload.TYPE, RequestStructurePreviewPayload.STREAM_CODEC, (payload, context) -> RequestStructurePreviewPayload.handle(payload, context));
        registrar.playToClient(StructurePreviewStatePayload.TYPE, StructurePreviewStatePayload.STREAM_CODEC, (payload, context) -> StructurePreviewStatePayload.handle(payload, context));
        registrar.playToServer(StructurePreviewSettingsPayload.TYPE, StructurePreviewSettingsPayload.STREAM_CODEC, (payload, context) -> StructurePreviewSettingsPayload.handle(payload, context));
        // Scope ammo and orientation are sent only from server to client, so client code reading
        // them sees whatever the server last pushed and cannot set them through these channels.
        registrar.playToClient(ScopeAmmoPayload.TYPE, ScopeAmmoPayload.STREAM_CODEC, (payload, context) -> ScopeAmmoPayload.handle(payload, context));
        registrar.playToClient(ScopeOrientationPayload.TYPE, ScopeOrientationPayload.STREAM_CODEC, (payload, context) -> ScopeOrientationPayload.handle(payload, context));
        registrar.playToClient(WeaponViewPayload.TYPE, WeaponViewPayload.STREAM_CODEC, (payload, context) -> WeaponViewPayload.handle(payload, context));
        registrar.playToClient(InfraredStatePayload.TYPE, InfraredStatePayload.STREAM_CODEC, (payload, context) -> InfraredStatePayload.handle(payload, context));
        // Infrared and anti-radiation each use a pair of payloads, a client-bound state packet and
        // a server-bound frame packet, so renaming or removing one side of a pair leaves the other
        // without a counterpart.
        registrar.playToServer(InfraredFramePayload.TYPE, InfraredFramePayload.STREAM_CODEC, (payload, context) -> InfraredFramePayload.handle(payload, context));
        registrar.playToClient(AntiRadiationStatePayload.TYPE, AntiRadiationStatePayload.STREAM_CODEC, (payload, context) -> AntiRadiationStatePayload.handle(payload, context));
        registrar.playToServer(AntiRadiationFramePayload.TYPE, AntiRadiationFramePayload.STREAM_CODEC, (payload, context) -> AntiRadiationFramePayload.handle(payload, context));
        registrar.playToClient(CannonLockLeadPayload.TYPE, CannonLockLeadPayload.STREAM_CODEC, (payload, context) -> CannonLockLeadPayload.handle(payload, context));
        // Missile, bomb, countermeasure and rocket payloads from here down are all client-bound;
        // adding a new weapon visual follows the same pattern of a TYPE, a STREAM_CODEC and a
        // static handle.
        registrar.playToClient(MathematicalMissilePayload.TYPE, MathematicalMissilePayload.STREAM_CODEC, (payload, context) -> MathematicalMissilePayload.handle(payload, context));
        registrar.playToClient(BombFlightPayload.TYPE, BombFlightPayload.STREAM_CODEC, (payload, context) -> BombFlightPayload.handle(payload, context));
        registrar.playToClient(BombSightPayload.TYPE, BombSightPayload.STREAM_CODEC, (payload, context) -> BombSightPayload.handle(payload, context));
        registrar.playToClient(CountermeasureSalvoPayload.TYPE, CountermeasureSalvoPayload.STREAM_CODEC, (payload, context) -> CountermeasureSalvoPayload.handle(payload, context));
        registrar.playToClient(RocketSalvoPayload.TYPE, RocketSalvoPayload.STREAM_CODEC, (payload, context) -> RocketSalvoPayload.handle(payload, context));
        registrar.playToServer(SetFireControlInputPayload.TYPE, SetFireControlInputPayload.STREAM_CODEC, (payload, context) -> SetFireControlInputPayload.handle(payload, context));
        registrar.playToClient(FireControlInputsStatePayload.TYPE, FireControlInputsStatePayload.STREAM_CODEC, (payload, context) -> FireControlInputsStatePayload.handle(payload, context));
        // Wireless controller traffic is split into an action packet going up and a state packet
        // coming down, matching the request and reply direction of the remote-control group that
        // follows.
        registrar.playToServer(WirelessControllerActionPayload.TYPE, WirelessControllerActionPayload.STREAM_CODEC, (payload, context) -> WirelessControllerActionPayload.handle(payload, context));
        registrar.playToClient(WirelessControllerStatePayload.TYPE, WirelessControllerStatePayload.STREAM_CODEC, (payload, context) -> WirelessControllerStatePayload.handle(payload, context));
        // These server-bound aim and remote input payloads are likely sent often while a player
        // controls a weapon, so their handle methods run for every packet a client chooses to
        // send.
        registrar.playToServer(AimDirectionPayload.TYPE, AimDirectionPayload.STREAM_CODEC, (payload, context) -> AimDirectionPayload.handle(payload, context));
        registrar.playToServer(RemoteControlStatePayload.TYPE, RemoteControlStatePayload.STREAM_CODEC, (payload, context) -> RemoteControlStatePayload.handle(payload, context));
        registrar.playToServer(RemoteInputStatePayload.TYPE, RemoteInputStatePayload.STREAM_CODEC, (payload, context) -> RemoteInputStatePayload.handle(payload, context));
        registrar.playToServer(RemoteWeaponStationAimPayload.TYPE, RemoteWeaponStationAimPayload.STREAM_CODEC, (payload, context) -> RemoteWeaponStationAimPayload.handle(payload, context));
        registrar.playToServer(RemoteWeaponStationInputPayload.TYPE, RemoteWeaponStationInputPayload.STREAM_CODEC, (payload, context) -> RemoteWeaponStationInputPayload.handle(payload, context));
        registrar.playToClient(RemoteWeaponStationControlStatePayload.TYPE, RemoteWeaponStationControlStatePayload.STREAM_CODEC, (payload, context) -> RemoteWeaponStationControlStatePayload.handle(payload, context));
        // Session payloads for aiming, group aiming and radar are client-bound; any session state
        // a client holds comes from these packets, so the server side decides when sessions start
        // or change.
        registrar.playToClient(AimSessionPayload.TYPE, AimSessionPayload.STREAM_CODEC, (payload, context) -> AimSessionPayload.handle(payload, context));
        registrar.playToClient(AimGroupSessionPayload.TYPE, AimGroupSessionPayload.STREAM_CODEC, (payload, context) -> AimGroupSessionPayload.handle(payload, context));
        registrar.playToClient(RadarSessionPayload.TYPE, RadarSessionPayload.STREAM_CODEC, (payload, context) -> RadarSessionPayload.handle(payload, context));
        registrar.playToClient(MissileExplosionPayload.TYPE, MissileExplosionPayload.STREAM_CODEC, (payload, context) -> MissileExplosionPayload.handle(payload, context));
        // All three hit-effect variants are optional, so a peer missing any of them still
        // connects; the nested SmokeOnly and Motion types each need their own registration line
        // like the outer type.
        registrar.optional().playToClient(AircraftHitEffectPayload.TYPE, AircraftHitEffectPayload.STREAM_CODEC, (payload, context) -> AircraftHitEffectPayload.handle(payload, context));
        registrar.optional().playToClient(AircraftHitEffectPayload.SmokeOnly.TYPE, AircraftHitEffectPayload.SmokeOnly.STREAM_CODEC, (payload, context) -> AircraftHitEffectPayload.SmokeOnly.handle(payload, context));
        registrar.optional().playToClient(AircraftHitEffectPayload.Motion.TYPE, AircraftHitEffectPayload.Motion.STREAM_CODEC, (payload, context) -> AircraftHitEffectPayload.Motion.handle(payload, context));
        // Detonation, shockwave and impact-region payloads are registered as required, so a client
        // lacking any of them cannot join a server that has them under the same protocol version.
        registrar.playToClient(MianbaoDetonationVisualPayload.TYPE, MianbaoDetonationVisualPayload.STREAM_CODEC, (payload, context) -> MianbaoDetonationVisualPayload.handle(payload, context));
        registrar.playToClient(NuclearShockwavePayload.TYPE, NuclearShockwavePayload.STREAM_CODEC, (payload, context) -> NuclearShockwavePayload.handle(payload, context));
        registrar.playToClient(MissileImpactRegionPayload.TYPE, MissileImpactRegionPayload.STREAM_CODEC, (payload, context) -> MissileImpactRegionPayload.handle(payload, context));
        // The loader animation payloads are optional; a client without one of these types simply
        // never receives or handles it while the rest of the protocol still works.
        registrar.optional().playToClient(MzLoaderAnimationPayload.TYPE, MzLoaderAnimationPayload.STREAM_CODEC, (payload, context) -> MzLoaderAnimationPayload.handle(payload, context));
        registrar.optional().playToClient(AzLoaderAnimationPayload.TYPE, AzLoaderAnimationPayload.STREAM_CODEC, (payload, context) -> AzLoaderAnimationPayload.handle(payload, context));
        registrar.optional().playToClient(Type10LoaderAnimationPayload.TYPE, Type10LoaderAnimationPayload.STREAM_CODEC, (payload, context) -> Type10LoaderAnimationPayload.handle(payload, context));
        // ModList is queried at registration time, so the result is fixed for the session; a
        // server and client that differ in whether this mod is installed end up with different
        // payload tables.
        if (ModList.get().isLoaded("touhou_little_maid")) {
            // Registering through optional() keeps that mismatch from failing the handshake;
            // without it, a client lacking the mod could not join a server that has it.
            registrar.optional().playToClient(MaidLoadingAnimationPayload.TYPE, MaidLoadingAnimationPayload.STREAM_CODEC, (payload, context) -> MaidLoadingAnimationPayload.handle(payload, context));
        }
        // Remote missile state and removal are registered separately, so the client must handle a
        // removal packet for a missile it may never have received a state packet for.
        registrar.playToClient(MissileRemoteStatePayload.TYPE, MissileRemoteStatePayload.STREAM_CODEC, (payload, context) -> MissileRemoteStatePayload.handle(payload, context));
        // Only this carrier payload in the missile block is optional, so dropping optional() here
        // would make it a hard connection requirement like its neighbours.
        registrar.optional().playToClient(AircraftCarrierPayload.TYPE, AircraftCarrierPayload.STREAM_CODEC, (payload, context) -> AircraftCarrierPayload.handle(payload, context));
        registrar.playToClient(MissileRemoteRemovalPayload.TYPE, MissileRemoteRemovalPayload.STREAM_CODEC, (payload, context) -> MissileRemoteRemovalPayload.handle(payload, context));
        registrar.playToClient(VirtualMissileStatePayload.TYPE, VirtualMissileStatePayload.STREAM_CODEC, (payload, context) -> VirtualMissileStatePayload.handle(payload, context));
        // Open payloads such as this one tell a client to show a screen, while the server-bound
        // settings payloads that follow carry the edited values back.
        registrar.playToClient(OpenControllerPayload.TYPE, OpenControllerPayload.STREAM_CODEC, (payload, context) -> OpenControllerPayload.handle(payload, context));
        registrar.playToServer(ControllerSettingsPayload.TYPE, ControllerSettingsPayload.STREAM_CODEC, (payload, context) -> ControllerSettingsPayload.handle(payload, context));
        registrar.playToServer(ControllerBearingSettingsPayload.TYPE, ControllerBearingSettingsPayload.STREAM_CODEC, (payload, context) -> ControllerBearingSettingsPayload.handle(payload, context));
        registrar.playToServer(ControllerGlobalBearingSettingsPayload.TYPE, ControllerGlobalBearingSettingsPayload.STREAM_CODEC, (payload, context) -> ControllerGlobalBearingSettingsPayload.handle(payload, context));
        registrar.playToServer(SetWirelessFrequencyPayload.TYPE, SetWirelessFrequencyPayload.STREAM_CODEC, (payload, context) -> SetWirelessFrequencyPayload.handle(payload, context));
        registrar.playToServer(SetRemoteKeyBindingPayload.TYPE, SetRemoteKeyBindingPayload.STREAM_CODEC, (payload, context) -> SetRemoteKeyBindingPayload.handle(payload, context));
        // A key-binding result comes back to the client after SetRemoteKeyBindingPayload is sent
        // up, forming the only request and reply pair in this block.
        registrar.playToClient(RemoteKeyBindingResultPayload.TYPE, RemoteKeyBindingResultPayload.STREAM_CODEC, (payload, context) -> RemoteKeyBindingResultPayload.handle(payload, context));
        registrar.playToServer(UnbindDevicePayload.TYPE, UnbindDevicePayload.STREAM_CODEC, (payload, context) -> UnbindDevicePayload.handle(payload, context));
        registrar.playToServer(AssignBearingRolePayload.TYPE, AssignBearingRolePayload.STREAM_CODEC, (payload, context) -> AssignBearingRolePayload.handle(payload, context));
        registrar.playToServer(SetCannonMountModePayload.TYPE, SetCannonMountModePayload.STREAM_CODEC, (payload, context) -> SetCannonMountModePayload.handle(payload, context));
        registrar.playToServer(SetPodCannonLimitsPayload.TYPE, SetPodCannonLimitsPayload.STREAM_CODEC, (payload, context) -> SetPodCannonLimitsPayload.handle(payload, context));
        // Radar lock and aircraft radar control go to the server, and the television guidance pair
        // below repeats the state-down, input-up split used for infrared.
        registrar.playToServer(RadarLockPayload.TYPE, RadarLockPayload.STREAM_CODEC, (payload, context) -> RadarLockPayload.handle(payload, context));
        registrar.playToServer(AircraftRadarControlPayload.TYPE, AircraftRadarControlPayload.STREAM_CODEC, (payload, context) -> AircraftRadarControlPayload.handle(payload, context));
        registrar.playToClient(TelevisionGuidanceStatePayload.TYPE, TelevisionGuidanceStatePayload.STREAM_CODEC, (payload, context) -> TelevisionGuidanceStatePayload.handle(payload, context));
        registrar.playToServer(TelevisionGuidanceInputPayload.TYPE, TelevisionGuidanceInputPayload.STREAM_CODEC, (payload, context) -> TelevisionGuidanceInputPayload.handle(payload, context));
        registrar.playToServer(SetYuushyaCannonTypePayload.TYPE, SetYuushyaCannonTypePayload.STREAM_CODEC, (payload, context) -> SetYuushyaCannonTypePayload.handle(payload, context));
        // Binding session and inspection are both client-bound, so binding progress is reported by
        // the server rather than driven from these packets.
        registrar.playToClient(BindingSessionPayload.TYPE, BindingSessionPayload.STREAM_CODEC, (payload, context) -> BindingSessionPayload.handle(payload, context));
        registrar.playToClient(BindingInspectionPayload.TYPE, BindingInspectionPayload.STREAM_CODEC, (payload, context) -> BindingInspectionPayload.handle(payload, context));
        // The auto-defense display pairs a client-bound open packet with a server-bound settings
        // packet, the same shape used by the engine and turbine screens below.
        registrar.playToClient(OpenAutoDefenseDisplayPayload.TYPE, OpenAutoDefenseDisplayPayload.STREAM_CODEC, (payload, context) -> OpenAutoDefenseDisplayPayload.handle(payload, context));
        registrar.playToServer(AutoDefenseSettingsPayload.TYPE, AutoDefenseSettingsPayload.STREAM_CODEC, (payload, context) -> AutoDefenseSettingsPayload.handle(payload, context));
        registrar.playToServer(ConnectedDisplayPitchOffsetPayload.TYPE, ConnectedDisplayPitchOffsetPayload.STREAM_CODEC, (payload, context) -> ConnectedDisplayPitchOffsetPayload.handle(payload, context));
        registrar.playToClient(OpenConnectedDisplayConsolePayload.TYPE, OpenConnectedDisplayConsolePayload.STREAM_CODEC, (payload, context) -> OpenConnectedDisplayConsolePayload.handle(payload, context));
        registrar.playToServer(RequestConnectedDisplayConsoleStatePayload.TYPE, RequestConnectedDisplayConsoleStatePayload.STREAM_CODEC, (payload, context) -> RequestConnectedDisplayConsoleStatePayload.handle(payload, context));
        registrar.playToServer(ConnectedDisplayConsoleActionPayload.TYPE, ConnectedDisplayConsoleActionPayload.STREAM_CODEC, (payload, context) -> ConnectedDisplayConsoleActionPayload.handle(payload, context));
        // Each engine type has its own open and settings payload pair, so adding another engine
        // screen means registering both directions rather than reusing these types.
        registrar.playToClient(OpenTigerIEnginePayload.TYPE, OpenTigerIEnginePayload.STREAM_CODEC, (payload, context) -> OpenTigerIEnginePayload.handle(payload, context));
        registrar.playToServer(SetTigerIEngineSettingsPayload.TYPE, SetTigerIEngineSettingsPayload.STREAM_CODEC, (payload, context) -> SetTigerIEngineSettingsPayload.handle(payload, context));
        registrar.playToClient(OpenZtz99aDieselEnginePayload.TYPE, OpenZtz99aDieselEnginePayload.STREAM_CODEC, (payload, context) -> OpenZtz99aDieselEnginePayload.handle(payload, context));
        registrar.playToServer(SetZtz99aDieselEngineSettingsPayload.TYPE, SetZtz99aDieselEngineSettingsPayload.STREAM_CODEC, (payload, context) -> SetZtz99aDieselEngineSettingsPayload.handle(payload, context));
        registrar.playToClient(OpenGasTurbinePayload.TYPE, OpenGasTurbinePayload.STREAM_CODEC, (payload, context) -> OpenGasTurbinePayload.handle(payload, context));
        registrar.playToServer(SetGasTurbineSettingsPayload.TYPE, SetGasTurbineSettingsPayload.STREAM_CODEC, (payload, context) -> SetGasTurbineSettingsPayload.handle(payload, context));
        // The IFF transponder opens through this client-bound packet, and its channel is set
        // through SetIffChannelPayload registered at the end of the method.
        registrar.playToClient(OpenIffTransponderPayload.TYPE, OpenIffTransponderPayload.STREAM_CODEC, (payload, context) -> OpenIffTransponderPayload.handle(payload, context));
        registrar.playToClient(MountedHeavyMachineGunSyncPayload.TYPE, MountedHeavyMachineGunSyncPayload.STREAM_CODEC, (payload, context) -> MountedHeavyMachineGunSyncPayload.handle(payload, context));
        // Ordering among these lines does not change which payloads exist, but every type that
        // either side sends must be registered before the event finishes, or sending it will fail.
        registrar.playToServer(SetIffChannelPayload.TYPE, SetIffChannelPayload.STREAM_CODEC, (payload, context) -> SetIffChannelPayload.handle(payload, context));
    }

    /**
     * The private constructor blocks instantiation, so the class is only used through the static
     * register method.
     */
    private ModNetworking() {
    }
}
