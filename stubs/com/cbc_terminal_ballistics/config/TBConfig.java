// Stand-in for com.cbc_terminal_ballistics.config.TBConfig (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Terminal Ballistics' settings. The stand-in has no file for them: they are loaded with their defaults. */
public final class TBConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** How much of a round's impact an autocannon round wears into armor. */
    public static final ModConfigSpec.DoubleValue AUTOCANNON_ARMOR_DAMAGE_MULTIPLIER =
            BUILDER.defineInRange("autocannonArmorDamageMultiplier", 0.5, 0.0, 10.0);

    public static final ModConfigSpec SPEC = BUILDER.build();

    static {
        CommentedConfig values = CommentedConfig.inMemory();
        SPEC.correct(values);
        SPEC.acceptConfig(new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return values;
            }

            @Override
            public void save() {
            }
        });
    }

    private TBConfig() {
    }
}
