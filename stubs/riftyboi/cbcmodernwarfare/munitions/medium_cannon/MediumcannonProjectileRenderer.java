// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonProjectileRenderer (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class MediumcannonProjectileRenderer<T extends AbstractMediumcannonProjectile> extends EntityRenderer<T> {
    public MediumcannonProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public ResourceLocation getTextureLocation(T entity) {
        return null;
    }
}
