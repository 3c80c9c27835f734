// Stand-in for com.simibubi.create.foundation.advancement.CreateAdvancement (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.advancement;

public class CreateAdvancement {
}
