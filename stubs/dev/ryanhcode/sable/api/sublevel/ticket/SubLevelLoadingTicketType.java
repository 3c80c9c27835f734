// Stand-in for dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel.ticket;

public class SubLevelLoadingTicketType<T> {
}
