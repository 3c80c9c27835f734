// Stand-in for com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

public class ScrollOptionBehaviour<T> {
}
