/*
 * Tests config profiles across a game start and stop, and through the clipboard. playAndQuit runs
 * the game in a child JVM on its own temporary game folder. The child gets this JVM's -javaagent
 * and classpath, and the test then inspects files and the log. One run checks that a profile saved
 * under old module and setting names is rewritten under current names, and that a damaged file is
 * kept and logged. Another checks that an unreadable legacy anoma_db does not stop start-up and
 * that readable entries become files. An in-process test exports a profile, imports it as a new
 * active one, and rejects a corrupted code.
 */
package com.vallalor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallalor.Anoma;
import com.vallalor.mixin.ChatHudAccessor;
import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.client.CpsHUDModule;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.Setting;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.class_11905;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Config profiles: read when the game starts, written when it stops, shared by code through the clipboard. */
class ConfigProfilesTest {
    /**
     * Exactly 32 characters long. The import below cuts it to 28 characters plus " (1)", again 32
     * in all.
     */
    private static final String LONGEST_NAME = "MineWithAThirtyTwoCharacterName1";
    @TempDir
    static Path folder;

    /** The game folder of this test JVM, set before ConfigManager fixes its paths (each test class has a JVM of its own). */
    @BeforeAll
    static void gameFolder() {
        // Affects only this JVM, used by the in-process test. Each child JVM gets its own
        // -Dfabric.gameDir.
        System.setProperty("fabric.gameDir", folder.resolve("here").toString());
    }

    @Test
    void gameStartAppliesTheActiveConfigUnderCurrentNamesAndStopWritesItBackKeepingADamagedFile() throws Exception {
        Path gameDir = folder.resolve("started");
        Path configs = Files.createDirectories(gameDir.resolve("config/anoma/configs"));
        // The state file marks "Old" as active, so start-up applies Old.json.
        Files.writeString(configs.resolve("__anoma_state.json"), "{\"activeConfig\": \"Old\"}");
        // Written with the module name "CPS HUD" and setting "Color". After the run these must
        // appear as "Metrics HUD" and "Icon Color", with key 75, HOLD, size 1.2 and setting bind
        // key 66 unchanged.
        Files.writeString(configs.resolve("Old.json"), """
                {"name": "Old", "data": {"modules": {"CPS HUD": {"enabled": true, "key": 75, "mode": "HOLD",
                  "settings": {"Color": {"type": "COLOR", "value": -65536}, "Size": {"type": "SLIDER", "value": 1.2}},
                  "settingBinds": [{"name": "Background", "type": "SWITCH", "key": 66, "value": false}]}}}}""");
        // JSON cut off inside an object, so it cannot be parsed.
        String damaged = "{\"name\": \"Broken\", \"data\": {\"modules\": {";
        Files.writeString(configs.resolve("Broken.json"), damaged);

        String log = playAndQuit(gameDir);

        JsonObject modules = JsonParser.parseString(Files.readString(configs.resolve("Old.json"))).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("modules");
        // The old module name is gone from the rewritten file.
        assertFalse(modules.has("CPS HUD"));
        JsonObject metrics = modules.getAsJsonObject("Metrics HUD");
        assertTrue(metrics.get("enabled").getAsBoolean());
        assertEquals(75, metrics.get("key").getAsInt());
        assertEquals("HOLD", metrics.get("mode").getAsString());
        JsonObject settings = metrics.getAsJsonObject("settings");
        // -65536 as written is 0xFFFF0000, so the colour must deserialise to that RGBA value.
        assertEquals(ColorSetting.ColorValue.fromRgba(0xFFFF0000),
                ColorSetting.deserialize(settings.getAsJsonObject("Icon Color").get("value"), null));
        assertEquals(1.2, settings.getAsJsonObject("Size").get("value").getAsDouble(), 1e-9);
        assertEquals(66, metrics.getAsJsonArray("settingBinds").get(0).getAsJsonObject().get("key").getAsInt());

        // The kept file's name only has to start with "Broken.json", but its content must equal
        // the damaged text exactly.
        try (Stream<Path> files = Files.list(configs)) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("Broken.json") && read(file).equals(damaged)),
                    "the damaged file is kept");
        }
        assertTrue(log.lines().anyMatch(line -> line.contains("Failed to load config file") && line.contains("Broken.json")), log);
    }

    @Test
    void aLegacyDatabaseWithAnUnreadableFileOrEntryLetsTheGameStartAndMovesTheReadableEntries() throws Exception {
        Path malformed = Files.createDirectories(folder.resolve("malformed/config"));
        // An anoma_db cut off inside its array. Start-up must still create Default.json.
        Files.writeString(malformed.resolve("anoma_db"), "{\"configs\": [");
        playAndQuit(malformed.getParent());
        assertTrue(Files.exists(malformed.resolve("anoma/configs/Default.json")), "the config system started");

        Path mixed = Files.createDirectories(folder.resolve("mixed/config"));
        // "Old" holds Base64 of an empty modules object and becomes Old.json. "Odd" holds an
        // object where the string is expected and must not stop the start.
        String data = Base64.getEncoder().encodeToString("{\"modules\": {}}".getBytes(StandardCharsets.UTF_8));
        Files.writeString(mixed.resolve("anoma_db"),
                "{\"configs\": [{\"name\": \"Odd\", \"data\": {}}, {\"name\": \"Old\", \"data\": \"" + data + "\"}]}");
        playAndQuit(mixed.getParent());
        assertTrue(Files.exists(mixed.resolve("anoma/configs/Old.json")));
    }

    /** Starts the stand-in game in its own JVM on gameDir, straight into a world, and lets it stop after a few frames. */
    private static String playAndQuit(Path gameDir) throws Exception {
        // The child must run with the same agent as this JVM. orElseThrow fails the test when this
        // JVM has none.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).findFirst().orElseThrow();
        Path log = gameDir.resolve("game.log");
        // The child uses java from java.home, and surefire's test class path when set, else
        // java.class.path. It quick-plays "World" for 20 frames, with stdout and stderr merged
        // into game.log.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", agent, "-Dfabric.gameDir=" + gameDir,
                "-Dorg.apache.logging.log4j.simplelog.level=WARN",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "net.fabricmc.loader.impl.launch.StandInLauncher", "--quickPlaySingleplayer", "World", "--frames", "20")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // A child still running after 90 s fails the test. destroyForcibly in finally ends it
            // in every case.
            assertTrue(game.waitFor(90, TimeUnit.SECONDS), "the game stops after its frames");
        } finally {
            game.destroyForcibly();
        }
        // A non-zero exit fails with the whole log as the message.
        assertEquals(0, game.exitValue(), read(log));
        return read(log);
    }

    @Test
    void exportCopiesAShareCodeThatImportsAsANewActiveProfile() throws Exception {
        class_310 client = StandInPlay.joinWorld(StandInPlay.window());
        // The mod is started here only when it has not yet been started in this JVM.
        if (!ConfigManager.getInstance().isInitialized()) {
            new Anoma().onInitializeClient();
        }
        ConfigManager configs = ConfigManager.getInstance();
        @SuppressWarnings("unchecked")
        Setting<Boolean> background = (Setting<Boolean>) Modules.get(CpsHUDModule.class).getSetting("Background");
        try {
            say(client, ".cfg create " + LONGEST_NAME);
            background.setValue(false);
            say(client, ".cfg save");
            // Export puts the share code on the clipboard, read back through method_1460.
            say(client, ".cfg export");
            String code = client.field_1774.method_1460();
            assertTrue(code.startsWith("BLTK-2-"), code);

            // Setting Background true first shows that the import applies the saved false.
            background.setValue(true);
            say(client, ".cfg import");
            assertEquals("MineWithAThirtyTwoCharacterN (1)", configs.getActiveConfigName(), "cut to fit the name limit");
            assertFalse(background.getValue());
            // Sorted, the list holds Default, the imported copy and the original: three profiles.
            assertEquals(List.of("Default", "MineWithAThirtyTwoCharacterN (1)", LONGEST_NAME), configs.getConfigNames().stream().sorted().toList(),
                    "the imported profile stays listed");

            // Keeps the 7-character prefix but drops the 13 characters after it, positions 7 to 19
            // of the code, so decoding fails.
            client.field_1774.method_1455("BLTK-2-" + code.substring(20));
            say(client, ".cfg import");
            assertEquals("Failed to decode config", lastChat(client));
            // The failed import adds no profile, so the count stays 3.
            assertEquals(3, configs.getConfigNames().size());
        } finally {
            // Background is restored even when an assertion fails.
            background.reset();
        }
    }

    private static void say(class_310 client, String line) {
        // Unlike ChatPlayer.say, characters are typed with window handle 0 and no modifiers.
        StandInPlay.key(client, GLFW.GLFW_KEY_T, GLFW.GLFW_PRESS);
        StandInPlay.key(client, GLFW.GLFW_KEY_T, GLFW.GLFW_RELEASE);
        line.codePoints().forEach(c -> client.field_1774.method_1457(0L, new class_11905(c, 0)));
        StandInPlay.key(client, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_PRESS);
        StandInPlay.key(client, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_RELEASE);
    }

    /**
     * Only the newest visible chat line is returned.
     */
    private static String lastChat(class_310 client) {
        StringBuilder text = new StringBuilder();
        ((ChatHudAccessor) client.field_1705.method_1743()).anoma$getVisibleMessages().getFirst().comp_896()
                .accept((index, style, codePoint) -> {
                    text.appendCodePoint(codePoint);
                    return true;
                });
        return text.toString();
    }

    /**
     * Wraps IOException unchecked so read can be called inside the lambda in the damaged-file
     * check.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
