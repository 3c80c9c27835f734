// Stand-in for Create's AllConfigs (not served by any registry): only the members this mod calls.
package com.simibubi.create.infrastructure.config;

/** Create's configs, at their default values. */
public class AllConfigs {
    private static final CServer SERVER = new CServer();

    public static CServer server() {
        return SERVER;
    }
}
