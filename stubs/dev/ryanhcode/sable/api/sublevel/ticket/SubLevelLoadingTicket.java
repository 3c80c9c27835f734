// Stand-in for Sable's SubLevelLoadingTicket (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel.ticket;

/** One ticket keeping a sub-level loaded. */
public record SubLevelLoadingTicket<T>(SubLevelLoadingTicketType<T> type, T key) {
}
