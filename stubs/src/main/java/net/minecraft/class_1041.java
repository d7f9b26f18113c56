// Part of the stand-in host: stands in for Minecraft Window: a real GLFW window with an OpenGL 3.3 core context.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public class class_1041 {
    private final long handle;
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    /**
     * The GUI scale is fixed at 2 in this stub, whereas the game computes it from its options and
     * the framebuffer size; a 1280 by 720 framebuffer scales to 640 by 360.
     */
    private double scaleFactor = 2.0;

    /** Opens the window (hidden unless visible) and makes its GL context current on this thread. */
    public class_1041(int width, int height, String title, boolean visible) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (is there a display? try xvfb-run)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, visible ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        this.handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not create an OpenGL 3.3 core window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        // Vsync is always off here, whereas the game sets the swap interval from its vsync option.
        GLFW.glfwSwapInterval(0);
        refreshSize();
    }

    /** Reads the window and framebuffer sizes again (after a resize). */
    public void refreshSize() {
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetWindowSize(handle, w, h);
        width = w[0];
        height = h[0];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        framebufferWidth = w[0];
        framebufferHeight = h[0];
    }

    public long method_4490() { return handle; }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    public int method_4489() { return framebufferWidth; }
    public int method_4506() { return framebufferHeight; }
    public double method_4495() { return scaleFactor; }
    public int method_4486() { return (int) Math.ceil(framebufferWidth / scaleFactor); }
    public int method_4502() { return (int) Math.ceil(framebufferHeight / scaleFactor); }

    public boolean isMinimized() { return GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE; }
    public boolean shouldClose() { return GLFW.glfwWindowShouldClose(handle); }
    public void method_15998() { GLFW.glfwSwapBuffers(handle); }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
    }
}
