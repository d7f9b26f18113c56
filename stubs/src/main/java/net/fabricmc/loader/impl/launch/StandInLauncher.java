// Part of the stand-in host: stands in for the Fabric launcher and the game's main loop. It creates the mod's
// client entrypoints, then runs the stand-in client in a real GLFW window: the title screen, or with
// --quickPlaySingleplayer a stand-in world with a player; a frame per loop, 20 ticks a second, GLFW keyboard
// and mouse input and file drops passed to the stand-in Keyboard and Mouse; closing the window stops the client.
package net.fabricmc.loader.impl.launch;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;

public final class StandInLauncher {
    private static final long TICK_NANOS = 50_000_000L;

    private StandInLauncher() {
    }

    public static void main(String[] args) throws Exception {
        String username = "Player";
        boolean quickPlay = false;
        long maxFrames = -1;
        int width = 1280;
        int height = 720;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--username" -> username = args[++i];
                case "--quickPlaySingleplayer" -> { quickPlay = true; i++; }
                case "--width" -> width = Integer.parseInt(args[++i]);
                case "--height" -> height = Integer.parseInt(args[++i]);
                case "--frames" -> maxFrames = Long.parseLong(args[++i]);
                default -> System.err.println("Unknown argument: " + args[i]);
            }
        }

        class_1041 window = new class_1041(width, height, "Minecraft* (Anoma stand-in)", true);
        class_310 client = new class_310(window, class_310.standInSession(username));
        installInput(client, window.method_4490());

        List<ClientModInitializer> initializers = createClientEntrypoints();
        for (ClientModInitializer initializer : initializers) {
            initializer.onInitializeClient();
        }
        MixinAgent.printSummary();

        if (quickPlay) {
            client.joinStandInWorld();
        } else {
            client.method_1507(null);
        }
        // The game's resources load behind the splash overlay; the stand-in's "reload" finishes in about a second.
        class_4011 reload = new class_4011();
        client.method_18502(new class_425(client, reload, error -> { }, false));
        client.onTick(() -> reload.setProgress(reload.method_18229() + 0.05F));
        run(client, window, maxFrames);
    }

    /** Creates each client entrypoint named by the mods' fabric.mod.json; one that is not in the build is reported and skipped. */
    public static List<ClientModInitializer> createClientEntrypoints() throws ReflectiveOperationException {
        List<ClientModInitializer> initializers = new ArrayList<>();
        for (String className : FabricLoader.getInstance().getEntrypointClassNames("client")) {
            Class<?> type;
            try {
                type = Class.forName(className);
            } catch (ClassNotFoundException e) {
                System.out.println("Client entrypoint " + className + " is not in the build; skipped.");
                continue;
            }
            initializers.add((ClientModInitializer) type.getDeclaredConstructor().newInstance());
        }
        return initializers;
    }

    private static void installInput(class_310 client, long handle) {
        GLFW.glfwSetKeyCallback(handle, (win, key, scancode, action, mods) ->
                client.field_1774.method_1466(win, action, new class_11908(key, scancode, mods)));
        GLFW.glfwSetCharModsCallback(handle, (win, codePoint, mods) ->
                client.field_1774.method_1457(win, new class_11905(codePoint, mods)));
        GLFW.glfwSetMouseButtonCallback(handle, (win, button, action, mods) ->
                client.field_1729.method_1601(win, new class_11910(button, mods), action));
        GLFW.glfwSetScrollCallback(handle, (win, horizontal, vertical) ->
                client.field_1729.method_1598(win, horizontal, vertical));
        GLFW.glfwSetCursorPosCallback(handle, (win, x, y) ->
                client.field_1729.method_1600(win, x, y));
        GLFW.glfwSetDropCallback(handle, (win, count, names) -> {
            List<Path> paths = new ArrayList<>();
            int invalid = 0;
            for (int i = 0; i < count; i++) {
                try {
                    paths.add(Path.of(GLFWDropCallback.getName(names, i)));
                } catch (InvalidPathException e) {
                    invalid++;
                }
            }
            client.field_1729.method_29616(win, paths, invalid);
        });
    }

    /** The main loop: ticks at 20 a second, frames as fast as the frame limit allows, until the window closes. */
    private static void run(class_310 client, class_1041 window, long maxFrames) throws InterruptedException {
        long nextTick = System.nanoTime();
        long frames = 0;
        while (client.isRunning() && !window.shouldClose() && (maxFrames < 0 || frames < maxFrames)) {
            long frameStart = System.nanoTime();
            GLFW.glfwPollEvents();
            while (frameStart >= nextTick) {
                client.method_1574();
                nextTick += TICK_NANOS;
            }
            client.method_61966().setTickDelta(1.0F - (nextTick - frameStart) / (float) TICK_NANOS);
            client.method_1523(true);
            window.method_15998();
            frames++;
            long frameNanos = 1_000_000_000L / Math.max(1, client.inactivityFpsLimiter().method_61937());
            long sleep = frameStart + frameNanos - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
        client.method_1490();
        window.close();
        GLFW.glfwTerminate();
        System.out.println("Stopped after " + frames + " frames and " + client.ticks() + " ticks.");
    }
}
