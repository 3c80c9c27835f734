// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions (not served by any registry): this mod only names the type.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientMobEffectExtensions {
}
