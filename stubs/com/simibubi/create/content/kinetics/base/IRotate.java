// Stand-in for com.simibubi.create.content.kinetics.base.IRotate (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

public class IRotate {
}
