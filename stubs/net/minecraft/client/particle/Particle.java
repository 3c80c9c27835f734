// Stand-in for net.minecraft.client.particle.Particle (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A particle's state: position (current and previous), velocity, age and lifetime, colour and
 * alpha, and a 0.2 wide box. tick() ages it and moves it by its velocity without collisions.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected boolean removed;
    private AABB bb;
    private float bbWidth = 0.2F;
    private float bbHeight = 0.2F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // Velocity is kept exactly as given; the real constructor adds random spread and rescales
        // it.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04D * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void move(double dx, double dy, double dz) {
        // Ignores hasPhysics and never collides, unlike the real particle, which stops against
        // blocks when physics is on.
        setPos(x + dx, y + dy, z + dz);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2.0F;
        bb = new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public Vec3 getPos() {
        return new Vec3(x, y, z);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public int getLifetime() {
        return lifetime;
    }

    public Particle scale(float scale) {
        bbWidth *= scale;
        bbHeight *= scale;
        setPos(x, y, z);
        return this;
    }

    protected int getLightColor(float partialTick) {
        // Always 0 here; the real particle reads the level's light at its position.
        return 0;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
