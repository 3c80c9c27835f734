// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks (not served by any registry): only the hooks this mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    private ClientHooks() {
    }

    /** Posts the turn event on the game bus and returns it with the listeners' values. */
    public static CalculatePlayerTurnEvent getTurnPlayerValues(double mouseSensitivity, boolean cinematicCameraEnabled) {
        return NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(mouseSensitivity, cinematicCameraEnabled));
    }

    public static class ClientEvents {
        private static ShaderInstance entityTranslucentUnlitShader;

        private ClientEvents() {
        }

        /** The stand-in loads no shaders; null until one is set. */
        public static ShaderInstance getEntityTranslucentUnlitShader() {
            return entityTranslucentUnlitShader;
        }
    }
}
