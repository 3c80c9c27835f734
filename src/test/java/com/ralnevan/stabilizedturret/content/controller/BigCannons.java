/*
 * Registers test copies of Create Big Cannons content in the vanilla block and entity registries
 * under the "createbigcannons" namespace, so code that looks that content up by id finds it.
 * Registration runs in static field order when the class first loads, so touching any member
 * registers all four entries. The powder block carries CHARGE as its speed. The shot block makes a
 * Shell of the SHELL type whenever it is asked for its projectile. Each Shell reports one fixed
 * set of ballistic properties.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/** Create Big Cannons' content the tests use, registered under its ids as that mod would. */
public final class BigCannons {
    /** Speed a powder charge gives the shot. */
    public static final float CHARGE = 2.0F;
    /**
     * The entity type and the shot block both use the path "shot"; they sit in separate
     * registries, so the ids do not collide.
     */
    public static final EntityType<Shell> SHELL = BuiltInRegistries.ENTITY_TYPE.register(id("shot"),
            EntityType.Builder.<Shell>of(Shell::new, MobCategory.MISC).sized(0.8F, 0.8F).build("shot"));
    public static final Block BARREL = BuiltInRegistries.BLOCK.register(id("cannon_barrel"), new BigCannonBlock(BlockBehaviour.Properties.of()));
    public static final Block POWDER = BuiltInRegistries.BLOCK.register(id("powder_charge"),
            new BigCannonPropellantBlock(BlockBehaviour.Properties.of(), CHARGE));
    /**
     * Registered after SHELL, and getProjectile reads SHELL only when called, so the entity type
     * already exists by the time a Shell is built.
     */
    public static final Block SHOT = BuiltInRegistries.BLOCK.register(id("shot"), new ShotBlock());

    private BigCannons() {
    }

    /**
     * Every id built here shares the one namespace, whatever path is passed.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", path);
    }

    /** A solid shot: penetration 8 against armour toughness, deflection 0.5. */
    public static final class Shell extends AbstractBigCannonProjectile {
        /**
         * A single instance is built once and returned by every Shell, so all shells fly and hit
         * with identical values.
         */
        private static final BallisticPropertiesComponent BALLISTICS =
                new BallisticPropertiesComponent(-0.05, 0.01, false, 10.0F, 8.0F, 1.0F, 0.5F);

        public Shell(EntityType<? extends Shell> type, Level level) {
            super(type, level);
        }

        @Override
        protected BallisticPropertiesComponent getBallisticProperties() {
            return BALLISTICS;
        }
    }

    /**
     * Ignores the level and the list of projectile blocks it is given: every call builds a fresh
     * Shell of the SHELL type.
     */
    private static final class ShotBlock extends ProjectileBlock {
        ShotBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public AbstractBigCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> projectileBlocks) {
            return new Shell(SHELL, level);
        }
    }
}
