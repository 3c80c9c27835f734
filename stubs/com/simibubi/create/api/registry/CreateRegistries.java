// Stand-in for com.simibubi.create.api.registry.CreateRegistries (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.api.registry;

public class CreateRegistries {
}
