/*
 * Checks RadarContactMemory with a toy contact that moves one unit of x per tick. A lost contact
 * is carried forward until its hold runs out. When memory is full, undetected entries are dropped
 * first, and a clock that runs backwards empties the memory.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RadarContactMemoryTest {
    record Contact(String id, double x) {
    }

    private static List<Contact> update(RadarContactMemory<String, Contact> memory, long now, List<Contact> seen) {
        // Every call passes a hold of 60 ticks, and the extrapolator adds the ticks since the last
        // sighting to x.
        return memory.update(now, 60, seen, Contact::id, (c, ticks) -> new Contact(c.id(), c.x() + ticks));
    }

    @Test
    void lostContactIsExtrapolatedUntilTheHoldRunsOut() {
        RadarContactMemory<String, Contact> memory = new RadarContactMemory<>(4);
        update(memory, 100, List.of(new Contact("a", 0), new Contact("b", 5)));

        List<Contact> later = update(memory, 110, List.of(new Contact("b", 6)));
        // a was last seen at x=0 on tick 100, so ten ticks later it comes back at x=10, listed
        // after the detected b.
        assertEquals(List.of(new Contact("b", 6), new Contact("a", 10)), later);
        assertTrue(memory.isRemembered("a"));
        assertFalse(memory.isRemembered("b"));

        // At tick 160, a is 60 ticks past its last sighting, the full hold, so it is no longer
        // returned.
        assertEquals(List.of(), update(memory, 160, List.of()).stream().filter(c -> c.id().equals("a")).toList());
    }

    @Test
    void capacityEvictsUndetectedBeforeDetectedAndTimeGoingBackClears() {
        RadarContactMemory<String, Contact> memory = new RadarContactMemory<>(2);
        update(memory, 1, List.of(new Contact("a", 0)));
        update(memory, 2, List.of(new Contact("b", 0), new Contact("c", 0)));
        // With room for two, the undetected a is the one evicted to make room for the freshly seen
        // b and c.
        assertFalse(memory.isRemembered("a"));
        assertEquals(2, memory.size());

        update(memory, 0, List.of());
        assertEquals(0, memory.size());
    }
}
