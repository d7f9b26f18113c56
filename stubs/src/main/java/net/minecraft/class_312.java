// Part of the stand-in host: stands in for Minecraft Mouse: the cursor lock, buttons, wheel, cursor and file drops.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final class_310 client;
    private boolean field_1783;
    private double field_1795;
    private double field_1794;
    private double field_1789;
    private double field_1787;

    public class_312(class_310 client) { this.client = client; }

    public boolean method_1613() { return field_1783; }
    public double method_1603() { return field_1795; }
    public double method_1604() { return field_1794; }

    private double scaled(double windowCoordinate, boolean horizontal) {
        class_1041 window = client.method_22683();
        if (window == null || window.method_4480() == 0 || window.method_4507() == 0) return windowCoordinate;
        return horizontal
                ? windowCoordinate * window.method_4486() / window.method_4480()
                : windowCoordinate * window.method_4502() / window.method_4507();
    }

    /** A mouse button: a press reaches the open screen at the scaled cursor position. */
    public void method_1601(long window, class_11910 input, int action) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            class_3675.class_306 button = class_3675.class_307.field_1672.method_1447(input.comp_4800());
            class_304.method_1416(button, action == GLFW.GLFW_PRESS);
            if (action == GLFW.GLFW_PRESS) class_304.method_1420(button);
            if (action == GLFW.GLFW_PRESS && client.field_1687 != null) method_1612();
            return;
        }
        class_11909 click = new class_11909(scaled(field_1795, true), scaled(field_1794, false), input);
        draggingButton = action == GLFW.GLFW_PRESS ? input : null;
        if (action == GLFW.GLFW_PRESS) screen.method_25402(click, false);
        else if (action == GLFW.GLFW_RELEASE) screen.method_25406(click);
    }

    public void method_1598(long window, double horizontal, double vertical) {
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25401(scaled(field_1795, true), scaled(field_1794, false), horizontal, vertical);
    }

    /** The button held down over a screen, whose cursor moves are drags. */
    private class_11910 draggingButton;

    public void method_1600(long window, double x, double y) {
        if (field_1783) {
            field_1789 += x - field_1795;
            field_1787 += y - field_1794;
        }
        class_437 screen = client.field_1755;
        if (screen != null && draggingButton != null) {
            screen.method_25403(new class_11909(scaled(x, true), scaled(y, false), draggingButton),
                    scaled(x - field_1795, true), scaled(y - field_1794, false));
        }
        field_1795 = x;
        field_1794 = y;
    }

    /** Files dropped on the window, with how many dropped names were no valid path; the stand-in screens take no files. */
    public void method_29616(long window, List<Path> paths, int invalidFilesCount) {
    }

    /** Once a frame: the cursor movement since the last frame turns the player while the cursor is locked. */
    public void method_55793() {
        double dx = field_1789;
        double dy = field_1787;
        field_1789 = 0.0;
        field_1787 = 0.0;
        if (field_1783 && client.field_1724 != null && (dx != 0.0 || dy != 0.0)) {
            client.field_1724.method_36456(client.field_1724.method_36454() + (float) dx * 0.15F);
            client.field_1724.method_36457(Math.max(-90.0F, Math.min(90.0F, client.field_1724.method_36455() + (float) dy * 0.15F)));
        }
    }

    public void method_1612() {
        if (field_1783) return;
        field_1783 = true;
        if (client.method_22683() != null) {
            GLFW.glfwSetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        }
    }

    public void method_1610() {
        if (!field_1783) return;
        field_1783 = false;
        if (client.method_22683() != null) {
            GLFW.glfwSetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        }
    }
}
