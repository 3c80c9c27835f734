// Stand-in for Sable's SubLevelTicketInfo (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel.ticket;

import java.util.Set;
import java.util.UUID;

/** The tickets held on one sub-level; the set is live. */
public record SubLevelTicketInfo(UUID subLevel, Set<SubLevelLoadingTicket<?>> tickets) {
}
