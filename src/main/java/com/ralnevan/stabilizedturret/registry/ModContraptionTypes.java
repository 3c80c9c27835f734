/*
 * Adds one contraption type to Create's contraption type registry under create_fire_control. Its
 * factory builds a new MianbaoMountedAutocannonContraption.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoMountedAutocannonContraption;
import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.api.registry.CreateRegistries;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModContraptionTypes {
    /**
     * REGISTER is public and has to be attached to the mod event bus before MIANBAO_AUTOCANNON can
     * resolve.
     */
    public static final DeferredRegister<ContraptionType> REGISTER = DeferredRegister.create(CreateRegistries.CONTRAPTION_TYPE, "create_fire_control");

    public static final DeferredHolder<ContraptionType, ContraptionType> MIANBAO_AUTOCANNON = REGISTER.register(
        "mianbao_autocannon",
        () -> new ContraptionType(MianbaoMountedAutocannonContraption::new)
    );

    private ModContraptionTypes() {}
}
