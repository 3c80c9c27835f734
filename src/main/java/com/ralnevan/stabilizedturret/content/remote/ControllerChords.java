package com.ralnevan.stabilizedturret.content.remote;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resolves single-key and two-key chord bindings against the held inputs. */
public final class ControllerChords {
    /** Inputs used by all outputs and their chord partners, skipping any binding that involves the exit key. */
    public static Set<String> physicalUses(Collection<String> outputs, Map<String, String> chords, String exit) {
        // Example: outputs a and b with chord a to c and exit b gives {a, c}.
        Set<String> result = new HashSet<>();
        for (String output : outputs) {
            String second = chords.getOrDefault(output, "");
            if (output.equals(exit) || second.equals(exit)) continue;
            result.add(output);
            if (!second.isEmpty()) result.add(second);
        }
        return Set.copyOf(result);
    }

    /** Returns outputs ready to emit. Keys of a complete chord do not also fire their single bindings. */
    public static Set<String> outputs(Set<String> held, Collection<String> outputs, Map<String, String> chords, String exit) {
        return outputs(held, outputs, chords, exit, new HashSet<>());
    }

    /** The mutable chord-key set keeps single bindings of chord keys suppressed while those keys stay held. */
    static Set<String> outputs(Set<String> held, Collection<String> outputs, Map<String, String> chords, String exit, Set<String> chordKeys) {
        // Chord keys no longer held stop suppressing their single bindings.
        chordKeys.retainAll(held);
        Set<String> result = new HashSet<>();
        Set<String> singles = new HashSet<>();
        for (String output : outputs) {
            String second = chords.getOrDefault(output, "");
            if (output.equals(exit) || second.equals(exit) || !held.contains(output)) continue;
            if (second.isEmpty()) singles.add(output);
            else if (held.contains(second)) { result.add(output); chordKeys.add(output); chordKeys.add(second); }
        }
        // Singles are filtered only after every chord is scanned. Example: held {a, c}, chord a+c
        // and single c gives only a.
        singles.removeAll(chordKeys); result.addAll(singles);
        return Set.copyOf(result);
    }

    /** Marks bindings whose inputs became fully pressed, skipping single keys that belong to a held chord. */
    public static void queueBindingPresses(String[] bindings, Set<String> before, Set<String> pressed,
            Set<String> chordKeys, BitSet presses) {
        // A chord key keeps suppressing its single binding for as long as it stays pressed, even
        // after the chord partner is released.
        chordKeys.retainAll(pressed);
        for (String binding : bindings) {
            var inputs = ControllerInput.chordInputs(binding);
            if (inputs.size() == 2 && pressed.containsAll(inputs)) chordKeys.addAll(inputs);
        }
        for (int action = 0; action < bindings.length; action++) {
            String binding = bindings[action];
            // Only single-key bindings can match here. Chord bindings contain "+" and never equal
            // a channel.
            if (chordKeys.contains(binding)) continue;
            var inputs = ControllerInput.chordInputs(binding);
            // Fires on the rising edge only, when not every input was already held before. A
            // malformed binding parses empty and never fires.
            if (!inputs.isEmpty() && pressed.containsAll(inputs) && !before.containsAll(inputs)) presses.set(action);
        }
    }

    private ControllerChords() {}
}
