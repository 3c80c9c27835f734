// Stand-in for FML's net.neoforged.fml.IExtensionPoint (not served by any registry): marker of what a mod container can carry.
package net.neoforged.fml;

public interface IExtensionPoint {
}
