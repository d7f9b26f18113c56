package com.vallalor.render.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Drawing queued by HUD modules for the game's own HUD pass: each task runs once, with the HUD's DrawContext,
 * when the HUD has rendered; modules queue again every frame. Render thread only.
 */
@Environment(EnvType.CLIENT)
public final class OverlayRenderer {
    private static final List<Consumer<class_332>> TASKS = new ArrayList<>();

    private OverlayRenderer() {
    }

    public static void addRenderTask(Consumer<class_332> task) {
        if (task != null) {
            TASKS.add(task);
        }
    }

    /** Runs and empties the queue; a task queued while it runs waits for the next frame. */
    public static void renderAll(class_332 drawContext) {
        if (TASKS.isEmpty()) {
            return;
        }
        List<Consumer<class_332>> tasks = new ArrayList<>(TASKS);
        TASKS.clear();
        for (Consumer<class_332> task : tasks) {
            task.accept(drawContext);
        }
    }
}
