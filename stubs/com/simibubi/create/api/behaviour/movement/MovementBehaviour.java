// Stand-in for com.simibubi.create.api.behaviour.movement.MovementBehaviour (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.api.behaviour.movement;

public interface MovementBehaviour {
}
