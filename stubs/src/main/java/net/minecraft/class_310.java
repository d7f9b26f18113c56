// Part of the stand-in host: stands in for Minecraft MinecraftClient: the client's state, its tick and its frame.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.lwjgl.opengl.GL11;

public class class_310 {
    private static class_310 instance;

    private final class_1041 window;
    private final class_320 session;
    private final class_1076 languageManager = new class_1076("en_us");
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774;
    public final class_312 field_1729;
    public final class_329 field_1705;
    public final class_757 field_1773;
    public final class_761 field_1769;
    private final class_4599 bufferBuilders = new class_4599();
    private final class_9779 renderTickCounter = new class_9779();
    private final class_9919 inactivityFpsLimiter;
    private final class_1060 textureManager = new class_1060();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private final class_1144 soundManager = new class_1144();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_636 field_1761;
    private class_642 currentServerEntry;
    private class_634 networkHandler;
    private class_425 overlay;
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
        this.field_1769 = new class_761(this);
        this.inactivityFpsLimiter = new class_9919(field_1690, this);
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }
    public class_320 method_1548() { return session; }
    public class_1076 method_1526() { return languageManager; }
    public class_642 method_1558() { return currentServerEntry; }
    public class_634 method_1562() { return networkHandler; }
    /** Singleplayer: a world without a server entry. */
    public boolean method_1496() { return field_1687 != null && currentServerEntry == null; }
    public boolean method_47392() { return false; }
    /** Singleplayer (isInSingleplayer), as method_1496. */
    public boolean method_1542() { return method_1496(); }
    private final class_340 debugHud = new class_340();
    public class_340 method_53526() { return debugHud; }
    private int currentFps;
    private int framesThisSecond;
    private long fpsSecondStart = System.currentTimeMillis();
    /** The frames drawn in the last whole second (getCurrentFps). */
    public int method_47599() { return currentFps; }
    public boolean method_18854() { return Thread.currentThread() == thread; }
    public class_1144 method_1483() { return soundManager; }

    /** Joins the stand-in world as if on the server at this address (a null address means singleplayer). */
    public void joinStandInServer(String address) {
        joinStandInWorld();
        currentServerEntry = address == null ? null : new class_642(address, address);
    }

    public class_425 method_18506() { return overlay; }
    public void method_18502(class_425 overlay) { this.overlay = overlay; }

    public class_4599 method_22940() { return bufferBuilders; }
    public class_9779 method_61966() { return renderTickCounter; }
    public class_1060 method_1531() { return textureManager; }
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
        this.networkHandler = new class_634();
        player.field_3944 = networkHandler;
        this.field_1761 = new class_636(this);
        method_1507(null);
    }

    /** Handles the game keys pressed since the last tick (handleInputEvents): each attack press attacks. */
    public void method_1508() {
        while (field_1690.field_1886.method_1436()) method_1536();
    }

    /** A left click (doAttack): attacks the entity under the crosshair. */
    private boolean method_1536() {
        if (field_1724 == null || field_1761 == null || !(field_1765 instanceof class_3966 hit)) return false;
        field_1761.method_2918(field_1724, hit.method_17782());
        return true;
    }

    /** Leaves the world (saving it, in singleplayer) and returns to the title screen. */
    public void method_72099() {
        method_76795(new class_442(), false);
    }

    /** Disconnects from the world or server and opens the screen. */
    public void method_76795(class_437 screen, boolean showTitleScreen) {
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
        networkHandler = null;
        currentServerEntry = null;
        method_1507(screen);
    }

    /** One game tick (20 a second). */
    public void method_1574() {
        ticks++;
        tickListeners.forEach(Runnable::run);
        if (field_1687 != null && !method_1493()) field_1773.method_3190(1.0F);
        method_1508();
        if (field_1755 != null) field_1755.method_25393();
        if (field_1687 != null && !method_1493()) field_1687.method_8441(() -> true);
    }

    /** Runs the task on the client's thread: queued for the next frame. */
    public void execute(Runnable task) { tasks.add(task); }

    private final java.util.List<Runnable> tickListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Runs the action at the start of every tick (the launcher's stand-in resource reload uses it). */
    public void onTick(Runnable action) { tickListeners.add(action); }

    /** One frame: the queued tasks, the world's lightmap, then the screen; the world itself is not drawn (the frame is cleared). */
    public class_332 method_1523(boolean tick) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (window != null) {
            window.refreshSize();
            GL11.glViewport(0, 0, window.method_4489(), window.method_4506());
            GL11.glClearColor(0.12F, 0.14F, 0.18F, 1.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        field_1729.method_55793();
        field_1773.method_3192(renderTickCounter, tick);
        framesThisSecond++;
        if (System.currentTimeMillis() - fpsSecondStart >= 1000L) {
            currentFps = framesThisSecond;
            framesThisSecond = 0;
            fpsSecondStart = System.currentTimeMillis();
        }
        if (overlay != null && overlay.isFinished()) overlay = null;
        return field_1773.lastFrame();
    }

    public void method_1490() { running = false; }

    /** A default session for the stand-in player. */
    public static class_320 standInSession(String name) {
        return new class_320(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }
    /** What the crosshair points at (crosshairTarget), and the entity it points at (targetedEntity). */
    public class_239 field_1765;
    public class_1297 field_1692;
    private final class_276 framebuffer = new class_276("main", 854, 480);
    private final class_10151 shaderLoader = new class_10151();
    private final class_1059 atlases = new class_1059();

    public class_276 method_1522() { return framebuffer; }
    public class_1297 method_1560() { return field_1724; }
    public class_10151 method_62887() { return shaderLoader; }
    /** The sprite atlases. */
    public class_1059 method_72703() { return atlases; }
}
