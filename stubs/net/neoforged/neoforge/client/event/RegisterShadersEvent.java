// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterShadersEvent (not served by any registry): posted on the mod bus to load shaders.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceManager resourceProvider;

    public RegisterShadersEvent(ResourceManager resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    /** Hands the shader to the callback, which keeps it. */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shaderInstance);
    }
}
