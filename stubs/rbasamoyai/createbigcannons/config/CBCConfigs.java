// Stand-in for rbasamoyai.createbigcannons.config.CBCConfigs (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.config;

public final class CBCConfigs {
    private static final Server SERVER = new Server();

    public static Server server() {
        return SERVER;
    }

    private CBCConfigs() {
    }

    public static final class Server {
        public final CBCCfgMunitions munitions = new CBCCfgMunitions();
        public final Cannons cannons = new Cannons();
    }

    public static final class Cannons {
        public final ConfigFloat autocannonRecoilScale = new ConfigFloat(1.0F);
    }

    /**
     * Holds a plain value set at construction, unlike the mod's config entries, which are loaded
     * from its config.
     */
    public static final class ConfigFloat {
        private float value;

        public ConfigFloat(float value) {
            this.value = value;
        }

        public float getF() {
            return this.value;
        }

        public void set(float value) {
            this.value = value;
        }
    }

    public static final class ConfigBool {
        private boolean value;

        public ConfigBool(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return this.value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
