/*
 * Enters an optional external preview scope, found by class name on first construction, for one
 * instance's lifetime and exits it in close(). When the class is absent both steps do nothing; a
 * failing call raises IllegalStateException.
 */
package com.ralnevan.stabilizedturret.client.preview;

import java.lang.reflect.Method;

final class PreviewExternalModels implements AutoCloseable {
    private static Method enter, exit;
    private static boolean checked;
    /**
     * True only when enter succeeded, so close() exits only a scope this instance entered.
     */
    private final boolean entered;
    PreviewExternalModels() {
        if (!checked) { checked = true; try {
            Class<?> scope = Class.forName("qwxon.qmodeling.client.render.WorkspaceBlueprintPreviewScope");
            enter = scope.getMethod("enter"); exit = scope.getMethod("exit");
        } catch (ReflectiveOperationException ignored) {} }
        boolean active = false;
        if (enter != null) try { enter.invoke(null); active = true; } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot enter qModeling preview scope", error);
        }
        entered = active;
    }
    @Override public void close() {
        if (entered) try { exit.invoke(null); } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot exit qModeling preview scope", error);
        }
    }
}
