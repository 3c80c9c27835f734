/*
 * Holds one globally bound factory that opens a blueprint screen for a draft shape, passing the
 * editor and a callback that receives the accepted shape.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class EditorBlueprints {
    @FunctionalInterface public interface Factory { Screen create(PolyScreen editor, PolyShape draft, Consumer<PolyShape> accept); }
    private static Factory factory;
    public static void bind(Factory value) { factory = value; }
    static boolean available() { return factory != null; }
    /**
     * Requires a prior bind, so callers check available first.
     */
    static Screen create(PolyScreen editor, PolyShape draft, Consumer<PolyShape> accept) { return factory.create(editor, draft, accept); }
    private EditorBlueprints() {}
}
