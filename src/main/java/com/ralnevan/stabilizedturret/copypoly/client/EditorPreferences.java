/*
 * Holds static getter and setter pairs for the x-ray and group-texture toggles; a screen installs
 * them with bind and bindGroupTextures, and package code reads and writes through them.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Editor display preferences, read and written through accessors bound by the owning screen. */
public final class EditorPreferences {
    /**
     * Until bound, both toggles read as true and writes are discarded.
     */
    private static BooleanSupplier read = () -> true;
    private static Consumer<Boolean> write = value -> {
    };
    private static BooleanSupplier readGroupTextures = () -> true;
    private static Consumer<Boolean> writeGroupTextures = value -> {
    };

    public static void bind(BooleanSupplier getter, Consumer<Boolean> setter) {
        read = getter;
        write = setter;
    }

    /**
     * Each call goes to whichever getter was bound last; nothing is cached here.
     */
    static boolean xray() {
        return read.getAsBoolean();
    }

    static void xray(boolean value) {
        write.accept(value);
    }

    public static void bindGroupTextures(BooleanSupplier getter, Consumer<Boolean> setter) {
        readGroupTextures = getter;
        writeGroupTextures = setter;
    }

    static boolean groupTextures() {
        return readGroupTextures.getAsBoolean();
    }

    static void groupTextures(boolean value) {
        writeGroupTextures.accept(value);
    }

    private EditorPreferences() {
    }
}
