/*
 * Records which thread is capturing preview geometry, so active() is true only on that thread;
 * enter() returns the previous holder for exit() to restore.
 */
package com.ralnevan.stabilizedturret.client.preview;

public final class PreviewCaptureScope {
    private static volatile Thread thread;
    public static boolean active() { var current = thread; return current != null && current == Thread.currentThread(); }
    static Thread enter() { var previous = thread; thread = Thread.currentThread(); return previous; }
    static void exit(Thread previous) { thread = previous; }
    private PreviewCaptureScope() {}
}
