package com.vallalor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anoma.backend.StandInBackend;

import com.mojang.authlib.GameProfile;
import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.client.CosmeticsModule;
import com.vallalor.module.setting.Setting;
import com.vallalor.presence.BackendPeer;
import com.vallalor.presence.PresenceClient;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_745;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Cosmetics module on, the player seen in third person: what the player renderer's features give the vertex consumers. */
class CosmeticsOnPlayerTest {
    /**
     * Matched as a substring of layer names. A player wearing the shared cape adds 24 vertices
     * under it.
     */
    private static final String CAPE = "anomatweaks:cosmetics/cape.png";
    private CosmeticsModule cosmetics;
    private class_310 client;

    @BeforeEach
    void join() throws Exception {
        // The assertion guards every test here, since a disabled module would pass the zero-count
        // checks for the wrong reason.
        cosmetics = Modules.get(CosmeticsModule.class);
        assertTrue(cosmetics.isEnabled());
        join(null);
        // The manifest is written and reloaded at once, so an accessory list from an earlier run
        // cannot add layers to these counts.
        Files.createDirectories(LocalCosmeticsManager.getInstance().getManifestPath().getParent());
        Files.writeString(LocalCosmeticsManager.getInstance().getManifestPath(), "{\"accessories\": []}");
        LocalCosmeticsManager.getInstance().reloadNow();
    }

    private void join(String server) {
        // Each call replaces the client. The presence test calls it again with a server name after
        // the backend is set up, and the other tests pass null.
        client = new class_310(null, class_310.standInSession("Tester"));
        client.joinStandInServer(server);
        // Sets the perspective for the cape, hat and wing tests; the pet test switches to
        // class_5498.field_26664 on its own.
        client.field_1690.method_31043(class_5498.field_26665);
    }

    @AfterEach
    void resetSettings() {
        // Runs after each test, so settings chosen inside a test, such as Wings in a loop, stay
        // chosen until the test ends.
        cosmetics.getSettings().forEach(Setting::reset);
    }

    /**
     * The cast lets any value through, so the caller must pass what the named setting holds: a
     * String label for Wings or Hat, a Boolean for Replace Elytra.
     */
    @SuppressWarnings("unchecked")
    private void set(String setting, Object value) {
        ((Setting<Object>) cosmetics.getSetting(setting)).setValue(value);
    }

    private List<class_4597.Recording> frame() {
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        // The recorded layers are cleared first, so a count covers only the frame drawn next and
        // not earlier ones.
        consumers.drawnLayers().clear();
        client.method_1523(true);
        // The copy is kept, so a later frame() that clears the shared list does not empty a result
        // the test still holds.
        return List.copyOf(consumers.drawnLayers());
    }

    private static Stream<float[]> vertices(List<class_4597.Recording> drawn, String texture) {
        // Every layer whose name contains the text adds its vertices. That lets a namespaced
        // texture id or a bare word like end_gateway match.
        return drawn.stream().filter(r -> r.layer().name().contains(texture)).flatMap(r -> r.vertices().stream());
    }

    private static long count(List<class_4597.Recording> drawn, String texture) {
        return vertices(drawn, texture).count();
    }

    @Test
    void capeIsDrawnOnThePlayerUnlessWingsAreChosen() {
        // With default settings the cape is drawn once: 24 vertices. Choosing any wing family
        // hides it on the next frame.
        assertEquals(24, count(frame(), CAPE));
        set("Wings", "Leather");
        assertEquals(0, count(frame(), CAPE));
    }

    @Test
    void eachHatIsDrawnOnTheHeadFromItsMesh() {
        // The first option label is skipped, so only the labels after it are tried as hats.
        for (String label : EmbeddedHatRegistry.optionLabels().subList(1, EmbeddedHatRegistry.optionLabels().size())) {
            set("Hat", label);
            EmbeddedHatRegistry.HatMaterial material = EmbeddedHatRegistry.resolve(EmbeddedHatRegistry.idFromLabel(label)).material();
            // A hat with the end-gateway material has no texture id to look for, so the layer name
            // is searched for end_gateway instead.
            List<float[]> hat = vertices(frame(), material.endGateway() ? "end_gateway" : material.textureId().toString()).toList();
            // A non-empty count divisible by 4 means the mesh reached the buffer as whole quads.
            assertTrue(!hat.isEmpty() && hat.size() % 4 == 0, label);
            assertTrue(hat.stream().allMatch(v -> v[1] > 0.3F), label + " sits above the eyes, on the head");
        }
    }

    @Test
    void duckAndSilverfishFollowThePlayer() {
        // The perspective switches before the pet appears, so petDistance measures from the camera
        // at the player's eyes.
        client.field_1690.method_31043(class_5498.field_26664);
        set("Pet", "Duck");
        StandInPlay.ticks(client, 5);
        assertTrue(petDistance("pets/duck/mallard_male.png") < 1.5);
        // Moving the player 6 blocks along x leaves the pet behind at once (more than 4 away). The
        // 100 ticks that follow must bring it back within 1.5.
        client.field_1724.method_5814(6.5, 64.0, 0.5);
        assertTrue(petDistance("pets/duck/mallard_male.png") > 4.0);
        StandInPlay.ticks(client, 100);
        assertTrue(petDistance("pets/duck/mallard_male.png") < 1.5);

        set("Pet", "Silverfish");
        StandInPlay.ticks(client, 5);
        assertTrue(petDistance("minecraft:textures/entity/silverfish.png") < 1.5);
    }

    // Horizontal distance of the pet's middle from the camera, at the player's eyes in first person.
    private double petDistance(String texture) {
        List<float[]> pet = vertices(frame(), texture).toList();
        assertTrue(!pet.isEmpty(), texture);
        // Averaging x and z over every pet vertex gives its middle. The camera is at the origin,
        // so hypot is the horizontal distance: a middle at (3, y, 4) gives 5.0.
        double x = pet.stream().mapToDouble(v -> v[0]).average().orElseThrow();
        double z = pet.stream().mapToDouble(v -> v[2]).average().orElseThrow();
        return Math.hypot(x, z);
    }

    @Test
    void eachWingFamilyAndColourAndReplaceElytra() {
        for (String family : List.of("Feathered", "Leather", "Light")) {
            for (String color : EmbeddedWingRegistry.colorOptionLabels()) {
                set("Wings", family);
                set("Wing Color", color);
                // Labels are lowercased into the texture path, so family Leather with colour label
                // Red is searched as cosmetics/wings/leather/red.
                String path = "cosmetics/wings/" + family.toLowerCase() + "/" + color.toLowerCase();
                List<class_4597.Recording> drawn = frame();
                assertTrue(count(drawn, path + "_primary.png") > 0, path);
                // Each wing is drawn as a primary and a secondary layer with equal vertex counts.
                assertEquals(count(drawn, path + "_primary.png"), count(drawn, path + "_secondary.png"), path);
            }
        }
        // Putting class_1802.field_8833 in slot 38 makes elytra.png appear. The wings from the
        // loop and the cape are then both left off.
        client.field_1724.method_31548().method_5447(38, new class_1799(class_1802.field_8833));
        List<class_4597.Recording> elytraKept = frame();
        assertEquals(0, count(elytraKept, "cosmetics/wings/") + count(elytraKept, CAPE));
        assertTrue(count(elytraKept, "elytra.png") > 0);
        set("Replace Elytra", true);
        List<class_4597.Recording> replaced = frame();
        // The Light family chosen in the loop's last round is still set, so Replace Elytra draws
        // its wings in place of elytra.png.
        assertTrue(count(replaced, "cosmetics/wings/light/red_primary.png") > 0);
        assertEquals(0, count(replaced, "elytra.png"));
    }

    @Test
    void otherPlayersWearTheCapeHatAndPetOfTheirPresencePreset() throws Exception {
        try (StandInBackend backend = StandInBackend.start(0)) {
            // Points the presence code at the local backend. The finally block clears the
            // property, so later tests do not reach a closed server.
            System.setProperty(BackendPeer.BASE_URL_PROPERTY, backend.baseUrl());
            PresenceClient.getInstance().initialize();
            // The runtime state is reset after initialising, so nothing from an earlier test is
            // already known about players.
            PresenceClient.getInstance().resetRuntimeState();
            // Rejoins with a server name. The peer's heartbeat below names the same server.
            join("play.example.net");
            class_745 bob = new class_745(client.field_1687, new GameProfile(UUID.randomUUID(), "Bob"));
            bob.method_5814(0.5, 64.0, 3.0);
            client.field_1687.method_53875(bob);
            // Bob announces a preset with a hat and the duck pet. A frame drawn before the badge
            // check passes may not show them yet.
            new BackendPeer(backend.baseUrl(), bob, "server:play.example.net").heartbeat(EmbeddedHatRegistry.SATURN_HALO_WHITE, EmbeddedPetRegistry.DUCK_ID);
            BackendPeer.awaitTicks(client, () -> PresenceClient.getInstance().shouldShowBadgeForPlayerUuid(bob.method_5667()));
            StandInPlay.ticks(client, 2);

            List<class_4597.Recording> drawn = frame();
            // Both the local player and Bob use the mod, so the cape count doubles to 48.
            assertEquals(2 * 24, count(drawn, CAPE), "the shared cape on both mod users");
            assertTrue(count(drawn, "cosmetics/hats/materials/white.png") > 0);
            assertTrue(count(drawn, "pets/duck/mallard_male.png") > 0);
        } finally {
            System.clearProperty(BackendPeer.BASE_URL_PROPERTY);
        }
    }
}
