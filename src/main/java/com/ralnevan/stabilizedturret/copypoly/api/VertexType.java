/*
 * Two vertex kinds, NORMAL and CUSTOM, with no behaviour attached.
 */
package com.ralnevan.stabilizedturret.copypoly.api;

public enum VertexType { NORMAL, CUSTOM }
