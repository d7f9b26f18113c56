/*
 * Tests for the paint modules. Each test gets a fresh windowless client from joinWorld, which also
 * runs one tick. A test switches modules on through on, changes settings by display name through
 * set, then renders frames or runs ticks. Checks read the layers recorded by
 * method_22940().method_23000().drawnLayers(), the fog colour, projection and block outline kept
 * by field_1773, and the render device's passes and clears. After every test, each touched module
 * is switched off and all its settings are reset, since Modules.get hands out the same instances
 * to later tests.
 */
package com.vallalor.module.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Module;
import com.vallalor.module.Modules;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.Setting;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1163;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2663;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each paint module switched on in a stand-in world, and the frame, tick or game call it reacts to. */
class PaintModulesTest {
    /**
     * Every module a test switched on, including one built directly, so switchOff can disable it
     * and reset its settings.
     */
    private final List<Module> touched = new ArrayList<>();
    private class_310 client;
    private class_746 player;

    @BeforeEach
    void joinWorld() {
        client = new class_310(null, class_310.standInSession("Painter"));
        client.joinStandInWorld();
        player = client.field_1724;
        client.method_1574();
    }

    @AfterEach
    void switchOff() {
        for (Module module : touched) {
            module.setEnabled(false);
            // Settings changed through set would otherwise carry over to later tests that fetch
            // the same module instance.
            module.getSettings().forEach(Setting::reset);
        }
    }

    @Test
    void ambienceReplacesTheBiomeTintsAndTheFogColours() {
        Module ambience = on(AmbienceModule.class);
        set(ambience, "Custom Water Color", true);
        set(ambience, "Water Color", ColorSetting.ColorValue.fromRgba(0xFF0000FF));
        set(ambience, "Custom Fog Color", true);
        set(ambience, "Fog Color", ColorSetting.ColorValue.fromRgba(0xFFFF0000));
        set(ambience, "Custom Water Fog Color", true);
        set(ambience, "Water Fog Color", ColorSetting.ColorValue.fromRgba(0xFF00FF00));

        // The water colour set as 0xFF0000FF must come back from the water tint as 0x0000FF,
        // without the alpha byte.
        assertEquals(0x0000FF, class_1163.method_4961(client.field_1687, new class_2338(0, 63, 0)));
        assertEquals(0x91BD59, class_1163.method_4962(client.field_1687, new class_2338(0, 63, 0)), "grass left to vanilla");
        client.method_1523(true);
        // The fog colour 0xFFFF0000 becomes (1, 0, 0, 1), each byte divided by 255.
        assertEquals(new Vector4f(1, 0, 0, 1), client.field_1773.lastFogColor());
        player.setSubmergedInWater(true);
        client.method_1523(true);
        assertEquals(new Vector4f(0, 1, 0, 1), client.field_1773.lastFogColor(), "the water fog colour wins under water");
    }

    @Test
    void noRenderClearsTheFogAndTheUnderwaterOverlay() {
        player.setSubmergedInWater(true);
        client.method_1523(true);
        // drawnLayers keeps recordings from earlier frames, so a count still at 1 after the second
        // frame means that frame drew no overlay.
        assertEquals(96.0F, client.field_1773.fogRenderer().lastFogData().field_60584);
        assertEquals(1, count("underwater_overlay"));

        on(NoRenderModule.class);
        client.method_1523(true);
        assertEquals(Float.MAX_VALUE, client.field_1773.fogRenderer().lastFogData().field_60584);
        assertEquals(1, count("underwater_overlay"), "no second overlay");
    }

    @Test
    void skyTweaksDrawsTheShaderSkyInsteadOfVanillas() {
        SkyTweaksModule sky = on(SkyTweaksModule.class);
        // The pass count before the frame is the index of the frame's first pass, which
        // get(passesBefore) reads back.
        int passesBefore = RenderSystem.getDevice().passes().size();
        client.method_1523(true);

        assertEquals(List.of("anomatweaks_sky_shader"), client.field_1769.lastFramePasses());
        RenderPass.Recorded pass = RenderSystem.getDevice().passes().get(passesBefore);
        assertEquals("anomatweaks:pipeline/sky/sky", pass.pipeline().getLocation().toString());
        // A single draw of 72 * 36 * 6 = 15552 vertices.
        assertEquals(List.of(72 * 36 * 6), pass.draws());
        assertEquals(sky.getSkyShaderClearColorRgba(), RenderSystem.getDevice().clears().getLast());
        // The fog colour's red component must equal the module's clear colour red divided by 255,
        // within 1.0E-6.
        assertEquals(sky.getSkyShaderClearColor().getRed() / 255.0F, client.field_1773.lastFogColor().x, 1.0E-6F, "fog takes the sky colour");

        set(sky, "Sky Shader", "Aurora");
        client.method_1523(true);
        assertEquals("anomatweaks:pipeline/sky/aurora", RenderSystem.getDevice().passes().getLast().pipeline().getLocation().toString());
    }

    @Test
    void swingAnimationPosesTheSwingingHandAndStretchesTheSwing() {
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_22022));
        player.method_6104(class_1268.field_5808);
        client.method_1574();
        client.method_1523(true);
        // The held item's last vertex in a vanilla frame mid-swing, kept for comparison once the
        // module is on.
        Vector3f vanilla = last("first_person_item");

        Module swing = on(SwingAnimationModule.class);
        set(swing, "Swing Duration", 2.0D);
        client.method_1523(true);

        assertNotEquals(vanilla, last("first_person_item"));
        // With "Swing Duration" at 2.0, method_6028 must return 12.
        assertEquals(12, player.method_6028());
    }

    @Test
    void noFireOverlayShrinksOrHidesTheFireOverlay() {
        player.setOnFire(true);
        client.method_1523(true);
        // The highest vertex y of the last matching layer, drawn while the player burns with the
        // module off.
        float vanillaTop = top("item_entity_translucent_cull");

        Module noFire = on(NoFireOverlayModule.class);
        // The count is taken before the shrinking frame. That frame adds one recording (N to N +
        // 1), and the later hidden frame must add none, so N + 1 is expected.
        int before = count("item_entity_translucent_cull");
        client.method_1523(true);
        assertTrue(top("item_entity_translucent_cull") < vanillaTop);

        set(noFire, "Mode", "Hide");
        client.method_1523(true);
        assertEquals(before + 1, count("item_entity_translucent_cull"), "hidden: no new fire overlay");
    }

    @Test
    void noHurtCamRemovesTheHurtTilt() {
        player.method_64397(null, null, 4.0F);
        client.method_1523(true);
        // The matrix is copied so the saved value keeps the first frame's numbers even if the
        // renderer reuses the matrix object.
        org.joml.Matrix4f tilted = new org.joml.Matrix4f(client.field_1773.lastProjection());

        on(NoHurtCamModule.class);
        client.method_1523(true);
        assertNotEquals(tilted, client.field_1773.lastProjection());
        // The expected matrix is built with method_22973 from method_3196 of the current camera at
        // 1.0F, the projection with no hurt tilt applied.
        assertEquals(client.field_1773.method_22973(client.field_1773.method_3196(client.field_1773.method_19418(), 1.0F, true)),
                client.field_1773.lastProjection(), "strength 0: no tilt at all");
    }

    @Test
    void blockOverlayReplacesTheVanillaBlockOutline() {
        lookAtBlock();
        client.method_1523(true);
        assertTrue(client.field_1773.lastBlockOutline());

        on(BlockOverlayModule.class);
        lookAtBlock();
        client.method_1523(true);
        assertFalse(client.field_1773.lastBlockOutline());
        // The layer's name ends in the line width, 2.0; 24 vertices are two per edge.
        assertEquals(24, vertices("anomatweaks_world_lines_2.0").size(), "its own outline: twelve edges");
    }

    @Test
    void itemPhysicLaysRestingItemsFlat() {
        class_1542 item = drop(class_1802.field_8695, true);
        client.method_1523(true);
        // up() returns the item's pose-up vector, so its y is 1 when upright and 0 when lying
        // flat.
        assertEquals(1.0F, up("item_entity:minecraft:gold_ingot").y, 1.0E-4F, "vanilla: upright");

        on(ItemPhysicModule.class);
        client.method_1523(true);
        assertEquals(0.0F, up("item_entity:minecraft:gold_ingot").y, 1.0E-4F, "resting: flat");

        // Clearing the ground flag makes the item count as airborne, and it must be drawn upright
        // again.
        item.method_24830(false);
        client.method_1523(true);
        assertEquals(1.0F, up("item_entity:minecraft:gold_ingot").y, 1.0E-4F, "in the air: vanilla");
    }

    @Test
    void uhcOverlayEnlargesGoldenApplesOnly() {
        drop(class_1802.field_8463, false);
        drop(class_1802.field_8071, false);
        on(UhcOverlayModule.class);
        client.method_1523(true);

        // The first stack's pose-up vector must be 1.5 long, scaled up by 1.5; the other must keep
        // length 1.
        assertEquals(1.5F, up("item_entity:minecraft:golden_apple").length(), 1.0E-4F);
        assertEquals(1.0F, up("item_entity:minecraft:item_8071").length(), 1.0E-4F);
    }

    @Test
    void twoDItemsTurnDroppedItemsToTheCamera() {
        // Built with its constructor instead of Modules.get, but still added to touched so
        // switchOff disables it.
        TwoDItemsModule twoD = new TwoDItemsModule();
        touched.add(twoD);
        twoD.setEnabled(true);
        player.method_36456(90.0F);
        drop(class_1802.field_8695, false);
        client.method_1523(true);

        // The camera rotation applied to (0, 1, 0); the dropped item's up vector must match it in
        // x and z once yaw is 90.
        Vector3f facingUp = client.field_1773.method_19418().method_23767().transform(new Vector3f(0, 1, 0));
        assertEquals(facingUp.x, up("item_entity:minecraft:gold_ingot").x, 1.0E-4F);
        assertEquals(facingUp.z, up("item_entity:minecraft:gold_ingot").z, 1.0E-4F);
    }

    @Test
    void armorDurabilityShowsABarPerDamagedPiece() {
        class_742 other = new class_742(client.field_1687, new GameProfile(UUID.randomUUID(), "Other"));
        other.method_5814(2.0, 64.0, 2.0);
        client.field_1687.method_53875(other);
        class_1799 helmet = new class_1799(class_1802.field_22027);
        // A maximum damage of 400 with 100 taken leaves 300 of 400, which is the 0.75 ratio
        // checked below.
        helmet.setMaxDamage(400);
        helmet.method_7974(100);
        other.method_5673(class_1304.field_6169, helmet);
        client.method_1574();

        on(ArmorDurabilityModule.class);
        client.method_1523(true);
        List<float[]> quads = vertices("anomatweaks_world_quads");
        assertEquals(8, quads.size(), "background and bar");
        // Vertices 0 to 3 form the background quad and 4 to 7 the bar. The length of the bar's
        // first edge over the background's first edge gives the remaining fraction.
        assertEquals(0.75F, distance(quads.get(4), quads.get(5)) / distance(quads.get(0), quads.get(1)), 1.0E-4F);
    }

    @Test
    void fireFliesDriftAroundThePlayer() {
        on(FireFlyModule.class);
        client.method_1574();
        client.method_1523(true);
        // 16 quads of four vertices each, in the additive layer with that texture.
        assertEquals(16 * 4, vertices("anomatweaks_additive_anomatweaks_textures_world_bubble.png").size());
    }

    @Test
    void hitboxOverlayOutlinesNearbyLivingEntities() {
        class_1309 mob = new class_1309(client.field_1687);
        mob.method_5814(3.0, 64.0, 0.0);
        client.field_1687.method_53875(mob);
        on(HitboxOverlayModule.class);
        client.method_1523(true);
        // The line layer for width 1.5 must hold 24 vertices for the mob three blocks away.
        assertEquals(24, vertices("anomatweaks_world_lines_1.5").size());
    }

    @Test
    void crosshairDrawsItsPatternInsteadOfVanillas() {
        // The vanilla frame is recorded before the module is switched on, to compare against.
        List<class_332.Drawn> vanilla = client.method_1523(true).drawn();
        Module crosshair = on(CrosshairModule.class);
        CrosshairGridSetting.GridValue dot = new CrosshairGridSetting.GridValue();
        dot.set(7, 7, true);
        set(crosshair, "Pattern", dot);
        set(crosshair, "Color", ColorSetting.ColorValue.fromRgba(0xFF00FF00));

        List<class_332.Drawn> custom = client.method_1523(true).drawn();
        assertFalse(vanilla.stream().allMatch(custom::contains), "the vanilla crosshair is gone");
        // Exactly one drawn entry must be missing from the vanilla frame, the single grid cell (7,
        // 7), and it must use the chosen colour.
        assertEquals(List.of(0xFF00FF00), custom.stream().filter(d -> !vanilla.contains(d)).map(class_332.Drawn::color).toList());
    }

    @Test
    void handViewModelMovesAndHidesTheHands() {
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_22022));
        client.method_1523(true);
        Vector3f vanilla = last("first_person_item");

        Module viewModel = on(HandViewModelModule.class);
        set(viewModel, "Main Pos X", 0.5D);
        client.method_1523(true);
        // A "Main Pos X" of 0.5 must shift the held item's last vertex by exactly 0.5 along x.
        assertEquals(vanilla.x + 0.5F, last("first_person_item").x, 1.0E-4F);

        set(viewModel, "Hide Hands", true);
        // The main hand is emptied so an arm would be drawn with nothing in it; with "Hide Hands"
        // on, the arm count must stay the same.
        player.method_5673(class_1304.field_6173, class_1799.field_8037);
        int arms = count("first_person_arm");
        client.method_1523(true);
        assertEquals(arms, count("first_person_arm"), "no bare arm drawn");
    }

    @Test
    void targetEspDrawsGhostsAndTheImageAroundTheHitTarget() throws InterruptedException {
        class_1309 target = new class_1309(client.field_1687);
        target.method_5814(0.5, 64.0, 2.5);
        client.field_1687.method_53875(target);
        Module esp = on(TargetESPModule.class);
        set(esp, "Mode", "Ghosts");
        // Binding field_1886 is set down and one tick runs before the frames are rendered.
        client.field_1690.field_1886.method_23481(true);
        client.method_1574();
        for (int frame = 0; frame < 3; frame++) {
            // Each sleep lets 40 ms of wall time pass before the next frame.
            Thread.sleep(40);
            client.method_1523(true);
        }
        // 18 quads of four vertices each, 72 vertices in the bubble-texture layer.
        assertEquals(18 * 4, vertices("anomatweaks_additive_anomatweaks_textures_world_bubble.png").size(), "Ghost Count ghosts");

        set(esp, "Mode", "Image");
        client.method_1523(true);
        // In "Image" mode a single quad of four vertices is drawn with the target texture.
        assertEquals(4, vertices("anomatweaks_additive_anomatweaks_textures_world_target_esp.png").size());
    }

    @Test
    void totemPopShowsAGhostWhenAnotherPlayersTotemPops() {
        class_742 other = new class_742(client.field_1687, new GameProfile(UUID.randomUUID(), "Other"));
        other.method_5814(2.0, 64.0, 2.0);
        client.field_1687.method_53875(other);
        client.method_1574();
        on(TotemAngelModule.class);

        // Status 35 about the other player, sent through the network handler, must lead to quads
        // being drawn in the next frame.
        client.method_1562().method_11148(new class_2663(other, (byte) 35));
        client.method_1523(true);
        assertFalse(vertices("anomatweaks_world_quads").isEmpty(), "the rising ghost");
    }

    private <T extends Module> T on(Class<T> type) {
        T module = Modules.get(type);
        // The module is recorded before it is enabled, so switchOff covers it even if setEnabled
        // throws.
        touched.add(module);
        module.setEnabled(true);
        return module;
    }

    @SuppressWarnings("unchecked")
    private static void set(Module module, String setting, Object value) {
        ((Setting<Object>) module.getSetting(setting)).setValue(value);
    }

    private void lookAtBlock() {
        // The hit result points at block (0, 62, 3), with its hit point on that block's top face
        // at (0.5, 63, 3).
        client.field_1765 = new class_3965(new class_243(0.5, 63.0, 3.0), new class_2338(0, 62, 3), false);
    }

    private class_1542 drop(net.minecraft.class_1792 item, boolean onGround) {
        // Spawns the stack at (0.5, 64, 2.5), sets the ground flag, adds the entity to the world
        // and runs one tick so it exists before the next frame.
        class_1542 entity = new class_1542(client.field_1687, 0.5, 64.0, 2.5, new class_1799(item));
        entity.method_24830(onGround);
        client.field_1687.method_53875(entity);
        client.method_1574();
        return entity;
    }

    /** The drawn layers with this name, or this name and a colon-separated suffix (a texture). */
    private List<class_4597.Recording> layers(String prefix) {
        // A prefix such as "item_entity" matches "item_entity" and
        // "item_entity:minecraft:gold_ingot", but not "item_entity_translucent_cull".
        return client.method_22940().method_23000().drawnLayers().stream().filter(r -> r.layer().name().equals(prefix) || r.layer().name().startsWith(prefix + ":")).toList();
    }

    private int count(String prefix) {
        return layers(prefix).size();
    }

    /** The vertices of the last frame's layer with this name. */
    private List<float[]> vertices(String prefix) {
        List<class_4597.Recording> found = layers(prefix);
        // Returns an empty list when nothing matched; last and up would then fail on getLast or
        // get(0).
        return found.isEmpty() ? List.of() : found.getLast().vertices();
    }

    private Vector3f last(String prefix) {
        // The x, y and z of the final vertex in the last matching layer.
        float[] v = vertices(prefix).getLast();
        return new Vector3f(v[0], v[1], v[2]);
    }

    /** From a drawn item's origin to the point one unit up its pose. */
    private Vector3f up(String prefix) {
        List<float[]> v = vertices(prefix);
        // Vertex 1 minus vertex 0 of the last matching layer.
        return new Vector3f(v.get(1)[0] - v.get(0)[0], v.get(1)[1] - v.get(0)[1], v.get(1)[2] - v.get(0)[2]);
    }

    private float top(String prefix) {
        // The search starts at -Float.MAX_VALUE so any vertex raises it; with no vertices, that
        // value is returned.
        float top = -Float.MAX_VALUE;
        for (float[] v : vertices(prefix)) {
            top = Math.max(top, v[1]);
        }
        return top;
    }

    private static float distance(float[] a, float[] b) {
        // Euclidean distance over the first three components of each vertex.
        return (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }
}
