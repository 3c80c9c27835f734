/*
 * Links the client's connection lifecycle to FireControlSettings. Logging in to a server calls
 * beginConnection and logging out calls clearRemoteView, so each connection is bracketed by those
 * two calls.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class FireControlConfigClientEvents {
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        FireControlSettings.beginConnection();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FireControlSettings.clearRemoteView();
    }

    private FireControlConfigClientEvents() {
    }
}
