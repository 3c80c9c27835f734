// Stand-in for Minecraft's DamageType (not served by any registry): the message id and exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
