// Stand-in for com.simibubi.create.content.contraptions.actors.seat.SeatBlock (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatBlock {
}
