// Stand-in for dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment (host/library code not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.backend.engine.embed;

public class EmbeddedEnvironment {
}
