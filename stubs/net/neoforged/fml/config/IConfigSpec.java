// Stand-in for FML's net.neoforged.fml.config.IConfigSpec (not served by any registry): what the stand-in config tracker needs of a spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    boolean isEmpty();

    /** Puts every missing or invalid entry of the config back to its default and returns how many it changed. */
    int correct(CommentedConfig config);

    /** Hands the spec its loaded config, or null when it is unloaded. */
    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
