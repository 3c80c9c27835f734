// Stand-in for net.minecraft.client.renderer.ShaderInstance (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

/** A shader program with no compiled source: it declares no uniforms, so lookups find none. */
public class ShaderInstance implements AutoCloseable {
    public final Uniform COLOR_MODULATOR = null;
    private final Uniform dummyUniform = new Uniform();

    public ShaderInstance(ResourceProvider resources, ResourceLocation location, VertexFormat format) throws IOException {
    }

    public Uniform getUniform(String name) {
        return null;
    }

    public Uniform safeGetUniform(String name) {
        return dummyUniform;
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
    }

    public void setSampler(String name, Object texture) {
    }

    @Override
    public void close() {
    }
}
