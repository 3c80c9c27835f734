/*
 * Holds two points as one value, the edge key used by edges.
 */
package com.ralnevan.stabilizedturret.copypoly.geometry;

record Pair(Polyhedron.Point a, Polyhedron.Point b) {}
