// Stand-in for dev.ftb.mods.ftbultimine.api.shape.ShapeContext (host/library code not served by any registry): only the members this mod calls.
package dev.ftb.mods.ftbultimine.api.shape;

public class ShapeContext {
}
