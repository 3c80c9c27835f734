/*
 * Spawns client-only textured particles for rocket trails, explosions and countermeasure flares,
 * taking sprite sets by id from the particle engine's map through a mixin accessor. Each spawn
 * needs a ticket from the shared RocketParticleBudget, and a particle closes its ticket when it is
 * removed. Spawned particles are also kept in PARTICLES so that tick() can remove any that outlive
 * their lifetime by two game ticks. All tracked state, including the budget, resets when the
 * client level object changes.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.mixin.client.ParticleEngineSpriteAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class VirtualRocketParticles {
    private static final ResourceLocation FLAME=id("rocketmissiletrail_3"), SMOKE=id("newsmoke_2"), EXPLOSION=id("explosionlarge");
    private static final ResourceLocation SMALL_EXPLOSION=id("explosionsmall");
    private static final ResourceLocation FLARE_GLOW=id("countermeasure_trail");
    private static final ResourceLocation FLARE_SPARK=id("countermeasuretrail_1");
    private static final ResourceLocation FLARE_SMOKE=id("newsmoke_5");
    /**
     * Shared across every kind; acquire returns null when no spawn is allowed.
     */
    private static final RocketParticleBudget BUDGET = new RocketParticleBudget();
    private static final List<VisualParticle> PARTICLES = new ArrayList<>();
    private static ClientLevel trackedLevel;
    private VirtualRocketParticles() {}

    /**
     * Removes every tracked particle first, so their tickets are closed before the budget itself
     * is cleared.
     */
    public static void clear() { PARTICLES.forEach(VisualParticle::remove); PARTICLES.clear(); trackedLevel=null; BUDGET.clear(); }
    public static void tick(ClientLevel level) { ensureLevel(level); PARTICLES.removeIf(particle -> {
        // Lifetime 20 with createdAt 100 forces removal at game time 122, even if the particle's
        // own tick never removed it.
        if (level.getGameTime()-particle.createdAt>=particle.getLifetime()+2L) particle.remove();
        return !particle.isAlive();
    }); }
    private static void ensureLevel(ClientLevel level) {
        if (trackedLevel==level) return; clear(); trackedLevel=level;
    }

    public static void trail(ClientLevel level, Vec3 position, Vec3 velocity, Vec3 camera) {
        // Squared distances are used: no trail beyond 4096 blocks, and smoke only within 96.
        double distance=position.distanceToSqr(camera); if (distance>4096.0D*4096.0D) return;
        // The exhaust point sits a quarter of the velocity vector behind the rocket.
        Vec3 exhaust=position.subtract(velocity.scale(.25));
        spawn(level,RocketParticleBudget.Kind.FLAME,exhaust.x,exhaust.y,exhaust.z,0,0,0);
        if (distance<=96.0D*96.0D) {
            spawn(level,RocketParticleBudget.Kind.SMOKE,exhaust.x,exhaust.y,exhaust.z,(level.random.nextDouble()-.5)*.012,(level.random.nextDouble()-.5)*.012,(level.random.nextDouble()-.5)*.012);
        }
    }
    public static boolean explosion(ClientLevel level,double x,double y,double z,double dx,double dy,double dz) {
        return spawn(level,RocketParticleBudget.Kind.EXPLOSION,x,y,z,dx,dy,dz);
    }

    public static void countermeasure(ClientLevel level, Vec3 position, Vec3 camera) {
        // The flare glow shows up to 20,000 blocks away, sparks within 256 and smoke within 96.
        double distance=position.distanceToSqr(camera); if(distance>20_000.0D*20_000.0D) return;
        spawn(level,RocketParticleBudget.Kind.FLARE_GLOW,position.x,position.y,position.z,0,0,0);
        if(distance<=256.0D*256.0D) spawn(level,RocketParticleBudget.Kind.FLARE_SPARK,position.x,position.y,position.z,0,0,0);
        if(distance<=96.0D*96.0D) spawn(level,RocketParticleBudget.Kind.FLARE_SMOKE,position.x,position.y,position.z,(level.random.nextDouble()-.5)*.03,(level.random.nextDouble()-.5)*.03,(level.random.nextDouble()-.5)*.03);
    }

    private static boolean spawn(ClientLevel level,RocketParticleBudget.Kind kind,double x,double y,double z,double dx,double dy,double dz) {
        ensureLevel(level);
        ParticleEngine engine=Minecraft.getInstance().particleEngine;
        Map<ResourceLocation,? extends SpriteSet> sprites=((ParticleEngineSpriteAccessor)engine).createFireControl$getSpriteSets();
        ResourceLocation type=switch(kind){case FLAME -> FLAME;case SMOKE -> SMOKE;case EXPLOSION -> EXPLOSION;case FLARE_GLOW -> FLARE_GLOW;case FLARE_SPARK -> FLARE_SPARK;case FLARE_SMOKE -> FLARE_SMOKE;};
        SpriteSet sprite=sprites.get(type);
        // Only explosions fall back to the small explosion sprite; any other kind whose sprite is
        // missing spawns nothing.
        if(sprite==null&&kind==RocketParticleBudget.Kind.EXPLOSION) sprite=sprites.get(SMALL_EXPLOSION);
        if(sprite==null) return false;
        // The sprite is checked before the budget, so a missing sprite never takes a ticket;
        // either failure returns false.
        RocketParticleBudget.Ticket ticket=BUDGET.acquire(kind,level.getGameTime()); if(ticket==null) return false;
        VisualParticle particle=new VisualParticle(level,x,y,z,dx,dy,dz,kind,sprite,ticket); PARTICLES.add(particle); engine.add(particle); return true;
    }

    /**
     * Sprite ids are looked up under the mianbaos_modernwarfare namespace.
     */
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare",path);}

    private static final class VisualParticle extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final RocketParticleBudget.Ticket ticket;
        private final float acceleration;
        private final long createdAt;
        private final float spin;
        private VisualParticle(ClientLevel level,double x,double y,double z,double dx,double dy,double dz,RocketParticleBudget.Kind kind,SpriteSet sprites,RocketParticleBudget.Ticket ticket){
            super(level,x,y,z); this.sprites=sprites; this.ticket=ticket; this.createdAt=level.getGameTime(); this.hasPhysics=false;
            // Only SMOKE takes its lifetime from the client config; FLARE_SMOKE keeps the kind's
            // default.
            this.lifetime=kind==RocketParticleBudget.Kind.SMOKE?ClientVisualConfig.smokeLifetime(kind.lifetime):kind.lifetime;
            this.quadSize*=switch(kind){case FLAME->7.0f;case SMOKE->13.0f;case EXPLOSION->22.0f;case FLARE_GLOW,FLARE_SPARK->12.0f;case FLARE_SMOKE->10.0f;};
            // Applied to yd every tick, so smoke slowly sinks and explosions slowly rise.
            this.acceleration=switch(kind){case SMOKE,FLARE_SMOKE->-0.0002f;case EXPLOSION->0.0004f;default->0.0f;};
            this.spin=kind==RocketParticleBudget.Kind.FLARE_GLOW?0.1F:kind==RocketParticleBudget.Kind.FLARE_SPARK?0.5F:0.0F;
            this.xd=dx; this.yd=dy; this.zd=dz; this.setSpriteFromAge(sprites);
        }
        @Override public void tick(){
            xo=x; yo=y; zo=z;
            // Age is incremented before the check, so a particle is seen for lifetime minus one
            // ticks.
            if(++age>=lifetime){remove();return;}
            yd+=acceleration;
            // Drag of 0.96 per tick: a speed of 0.01 falls to about 0.0066 after 10 ticks.
            move(xd,yd,zd); xd*=.96; yd*=.96; zd*=.96;
            oRoll=roll;
            roll+=spin;
            setSpriteFromAge(sprites);
            // Fades only over the last quarter of life: with lifetime 20, age 18 gives 2/5 = 0.4,
            // and any age up to 15 gives 1.
            alpha=Math.min(1.0F,(lifetime-age)/(lifetime*.25F));
        }
        /**
         * Moves without collision checks by setting the position directly.
         */
        @Override public void move(double dx,double dy,double dz){setPos(x+dx,y+dy,z+dz);}
        /**
         * Whichever path removes the particle, its own tick or the forced removal in tick(), the
         * ticket is closed here.
         */
        @Override public void remove(){super.remove(); ticket.close();}
        @Override protected int getLightColor(float partialTick){return 0xF000F0;}
        @Override public ParticleRenderType getRenderType(){return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;}
    }
}
