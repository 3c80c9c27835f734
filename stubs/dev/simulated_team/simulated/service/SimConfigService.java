// Stand-in for Simulated's SimConfigService (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.service;

import dev.simulated_team.simulated.config.server.SimServerConfig;

/** Access to Simulated's settings. */
public class SimConfigService {
    public static final SimConfigService INSTANCE = new SimConfigService();

    private final SimServerConfig server = new SimServerConfig();
    private boolean serverLoaded = true;

    public SimServerConfig server() {
        return server;
    }

    /** Whether the server settings have been loaded. */
    public boolean serverLoaded() {
        return serverLoaded;
    }

    public void setServerLoaded(boolean loaded) {
        this.serverLoaded = loaded;
    }
}
