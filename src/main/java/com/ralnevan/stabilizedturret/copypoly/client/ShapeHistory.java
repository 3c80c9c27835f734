package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

/** Canvas undo stack holding snapshots of the undoable polyhedron state. */
final class ShapeHistory {
    record State(PolyShape shape, List<Integer> selection, List<Integer> faces, boolean axes, boolean faceMode,
                 PolyShape.Connection connection, int mode, List<PolyShape.Connection> connections) {
        /**
         * Copies the lists so later changes to the caller's lists cannot alter a stored snapshot.
         * List.copyOf also rejects null elements.
         */
        State {
            selection = List.copyOf(selection);
            faces = List.copyOf(faces);
            connections = List.copyOf(connections);
        }
    }

    private final ArrayDeque<State> past = new ArrayDeque<>();

    /** Remember the polyhedron and selection. */
    void remember(PolyShape shape, List<Integer> selection) {
        // Records no faces, with axes on and face mode off.
        remember(shape, selection, List.of(), true, false);
    }

    /** Remember the canvas state including faces, axes and face mode. */
    void remember(PolyShape shape, List<Integer> selection, Collection<Integer> faces, boolean axes, boolean faceMode) {
        remember(shape, selection, faces, axes, faceMode, null);
    }

    void remember(PolyShape shape, List<Integer> selection, Collection<Integer> faces, boolean axes, boolean faceMode,
                  PolyShape.Connection connection) {
        // Face mode takes priority as mode 2. Otherwise mode is 1 when a connection is given, else
        // 0. The connection list holds just that connection, or is empty.
        remember(shape, selection, faces, axes, faceMode, connection, faceMode ? 2 : connection == null ? 0 : 1,
                connection == null ? List.of() : List.of(connection));
    }

    void remember(PolyShape shape, List<Integer> selection, Collection<Integer> faces, boolean axes, boolean faceMode,
                  PolyShape.Connection connection, int mode, Collection<PolyShape.Connection> connections) {
        // States are appended at the tail, and undo takes from the tail, so the newest snapshot
        // comes back first.
        past.addLast(new State(shape, selection, List.copyOf(faces), axes, faceMode, connection, mode,
                List.copyOf(connections)));
        // Keep at most the 100 most recent states.
        if (past.size() > 100) past.removeFirst();
    }

    /** Remove and return the latest undo state, or null when the canvas has no history. */
    State undo() {
        return past.pollLast();
    }
}
