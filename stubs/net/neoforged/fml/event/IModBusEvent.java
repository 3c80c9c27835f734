// Stand-in for FML's net.neoforged.fml.event.IModBusEvent (not served by any registry): marker of events posted on a mod's bus.
package net.neoforged.fml.event;

/** The stand-in launcher builds the mod bus with this as marker type, so only these events can be posted or listened to there. */
public interface IModBusEvent {
}
