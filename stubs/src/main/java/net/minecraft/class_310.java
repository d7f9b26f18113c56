// Part of the stand-in host: stands in for Minecraft MinecraftClient: the client's state, its tick and its frame.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import org.lwjgl.opengl.GL11;

public class class_310 {
    private static class_310 instance;

    private final class_1041 window;
    private final class_320 session;
    private final class_1076 languageManager = new class_1076("en_us");
    public final class_315 field_1690 = new class_315();
    public final class_309 field_1774;
    public final class_312 field_1729;
    public final class_329 field_1705;
    public final class_757 field_1773;
    private final class_9919 inactivityFpsLimiter;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    private volatile boolean running = true;
    private int ticks;

    /** The window may be null for a client without a display (tests). */
    public class_310(class_1041 window, class_320 session) {
        instance = this;
        this.window = window;
        this.session = session;
        this.field_1774 = new class_309(this);
        this.field_1729 = new class_312(this);
        this.field_1705 = new class_329(this);
        this.field_1773 = new class_757(this);
        this.inactivityFpsLimiter = new class_9919(field_1690, this);
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }
    public class_320 method_1548() { return session; }
    public class_1076 method_1526() { return languageManager; }
    public class_9919 inactivityFpsLimiter() { return inactivityFpsLimiter; }
    public boolean isRunning() { return running; }
    public boolean method_1569() { return window == null || org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(window.method_4490(), org.lwjgl.glfw.GLFW.GLFW_FOCUSED) == org.lwjgl.glfw.GLFW.GLFW_TRUE; }
    public int ticks() { return ticks; }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) {
            field_1729.method_1610();
            int width = window == null ? 427 : window.method_4486();
            int height = window == null ? 240 : window.method_4502();
            screen.method_25423(this, width, height);
        } else {
            field_1729.method_1612();
        }
    }

    /** Paused while a pausing screen is open in a world (the stand-in world is always singleplayer). */
    public boolean method_1493() {
        return field_1687 != null && field_1755 != null && field_1755.method_25421();
    }

    /** Opens a stand-in world (quick play) with the local player in it. */
    public void joinStandInWorld() {
        class_638 world = new class_638(class_1937.field_25179);
        class_746 player = new class_746(world, new GameProfile(session.method_44717(), session.method_1676()));
        player.method_5814(0.5, 64.0, 0.5);
        world.method_53875(player);
        this.field_1687 = world;
        this.field_1724 = player;
        method_1507(null);
    }

    public void method_1508() { }

    /** One game tick (20 a second). */
    public void method_1574() {
        ticks++;
        method_1508();
        if (field_1755 != null) field_1755.method_25393();
        if (field_1687 != null && !method_1493()) field_1687.method_8441(() -> true);
    }

    /** One frame: the world's lightmap, then the screen; the world itself is not drawn (the frame is cleared). */
    public class_332 method_1523(boolean tick) {
        if (window != null) {
            window.refreshSize();
            GL11.glViewport(0, 0, window.method_4489(), window.method_4506());
            GL11.glClearColor(0.12F, 0.14F, 0.18F, 1.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        field_1729.method_55793();
        class_332 context = new class_332(this);
        if (field_1687 != null) field_1773.method_3192(1.0F);
        if (field_1755 != null) field_1755.method_25394(context, 0, 0, 1.0F);
        return context;
    }

    public void method_1490() { running = false; }

    /** A default session for the stand-in player. */
    public static class_320 standInSession(String name) {
        return new class_320(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }
}
