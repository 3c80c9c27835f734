// Stand-in for com.simibubi.create.infrastructure.config.AllConfigs (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
}
