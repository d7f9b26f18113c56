/*
 * Shows floating numbers for health lost by entities near the player. Outside code calls
 * trackEntityTick for each entity tick. The module keeps a health baseline per entity, and when
 * health falls it spawns a particle with the formatted amount and a colour blended from three
 * settings. The client tick subscription moves and expires particles and drops stale baselines,
 * and the world render subscription draws each live particle as text. Both subscriptions exist
 * only between onEnable and onDisable, and disabling clears all stored state.
 */
package com.vallalor.module.client;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4066;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class DamageIndicatorModule extends com.vallalor.module.Module {
    /**
     * Motion constants shared by resolveInitialVelocity and DamageNumberParticle.tick. Each tick,
     * velocity is multiplied by DRAG and then lowered by GRAVITY, so an upward 0.018 becomes about
     * 0.0165 after one tick.
     */
    private static final double DRAG = 0.982;
    private static final double GRAVITY = 0.0012;
    private static final double UPWARD_VELOCITY = 0.018;
    private static final double HORIZONTAL_PUSH = 0.028;
    private static final double RANDOM_SPREAD = 0.006;
    private static final float BASE_SCALE = 0.025F;
    /**
     * Defaults for the three colour settings, which resolveDamageColor blends between by damage
     * amount.
     */
    private static final int SMALL_DAMAGE_COLOR = 0xFFFFAA00;
    private static final int MEDIUM_DAMAGE_COLOR = 0xFFFF0000;
    private static final int LARGE_DAMAGE_COLOR = 0xFFAA0000;
    private static final int DEFAULT_BACKGROUND_COLOR = 0x90000000;

    private final ColorSetting smallDamageColor = addSetting(new ColorSetting(
            "Small Damage Color",
            ColorSetting.ColorValue.fromRgba(SMALL_DAMAGE_COLOR)
    ));

    private final ColorSetting mediumDamageColor = addSetting(new ColorSetting(
            "Medium Damage Color",
            ColorSetting.ColorValue.fromRgba(MEDIUM_DAMAGE_COLOR)
    ));

    private final ColorSetting largeDamageColor = addSetting(new ColorSetting(
            "Large Damage Color",
            ColorSetting.ColorValue.fromRgba(LARGE_DAMAGE_COLOR)
    ));

    private final SwitchSetting background = addSetting(new SwitchSetting("Background", false));

    private final ColorSetting backgroundColor = addSetting(new ColorSetting(
            "Background Color",
            ColorSetting.ColorValue.fromRgba(DEFAULT_BACKGROUND_COLOR)
    ));

    private final SliderSetting textScale = addSetting(new SliderSetting(
            "Text Scale",
            0.01,
            0.10,
            BASE_SCALE,
            0.001,
            value -> String.format(Locale.US, "%.3f", value)
    ));

    /**
     * Given in seconds; resolveLifetimeTicks converts it at 20 ticks per second.
     */
    private final SliderSetting lifetime = addSetting(new SliderSetting(
            "Lifetime",
            0.40,
            3.0,
            1.6,
            0.05,
            value -> String.format(Locale.US, "%.2fs", value)
    ));

    /**
     * Used both when spawning and when drawing. The value is squared before comparing, so the
     * default 48 becomes 2304.
     */
    private final SliderSetting maxDistance = addSetting(new SliderSetting(
            "Max Distance",
            8.0,
            128.0,
            48.0,
            1.0,
            value -> String.format(Locale.US, "%.0f blocks", value)
    ));

    /**
     * Kept in spawn order, so limitParticles drops the oldest entry by removing index 0.
     */
    private final List<DamageNumberParticle> particles = new ArrayList<>();
    /**
     * Keyed by each entity's method_5628 value. Entries go after 100 ticks without an update, or
     * when the world is gone.
     */
    private final Map<Integer, TrackedEntityState> trackedEntityStates = new HashMap<>();

    private EventBus.EventSubscription tickSubscription;
    private EventBus.EventSubscription worldRenderSubscription;

    public DamageIndicatorModule() {
        super("Damage Indicator",
                "anomatweaks:icons/module/effects",
                "Shows floating damage number particles above damaged entities.",
                ModuleCategory.CLIENT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    @Override
    protected void onEnable() {
        // Dropping any earlier subscriptions first stops a repeated enable from registering the
        // handlers twice.
        unsubscribe();
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleTick, 0);
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::handleWorldRender, 0);
    }

    @Override
    protected void onDisable() {
        unsubscribe();
        particles.clear();
        // With the baselines cleared, a later enable starts fresh, so health lost while disabled
        // never shows up as one large number.
        trackedEntityStates.clear();
    }

    /**
     * Static entry point for code outside the module. It does nothing unless the module is
     * registered and enabled.
     */
    public static void trackEntityTick(net.minecraft.class_1309 target) {
        var module = Modules.get(DamageIndicatorModule.class);
        if (module == null || !module.isEnabled()) {
            return;
        }

        module.handleTrackedEntityTick(target);
    }

    private void handleTrackedEntityTick(net.minecraft.class_1309 target) {
        var client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        // Only entities whose method_73183 is the client's current field_1687 are tracked, and
        // class_1531 instances are skipped.
        if (target.method_73183() != client.field_1687 || target instanceof class_1531) {
            return;
        }

        int entityId = target.method_5628();
        int currentTick = client.field_1724.field_6012;
        float currentHealth = target.method_6032();
        float currentMaxHealth = target.method_6063();

        TrackedEntityState previousState = trackedEntityStates.get(entityId);
        // The first sighting only records a baseline, so no number appears on the tick an entity
        // is first seen.
        if (previousState == null) {
            trackedEntityStates.put(entityId, new TrackedEntityState(currentHealth, currentMaxHealth, currentTick));
            return;
        }

        previousState.lastSeenTick = currentTick;
        // A raised max health would otherwise read as a health change; just resync.
        if (currentMaxHealth > previousState.lastMaxHealth) {
            previousState.lastHealth = currentHealth;
            previousState.lastMaxHealth = currentMaxHealth;
            return;
        }
        // When method_5805 is false and health has not dropped, the baseline is resynced and
        // nothing is spawned.
        if (!target.method_5805() && currentHealth >= previousState.lastHealth) {
            previousState.lastHealth = currentHealth;
            previousState.lastMaxHealth = currentMaxHealth;
            return;
        }

        double maxDistanceSq = maxDistance.getValue() * maxDistance.getValue();
        // Entities out of range still update their baseline, so damage taken far away is not shown
        // in one lump when they come back in range.
        if (target.method_5858(client.field_1724) > maxDistanceSq) {
            previousState.lastHealth = currentHealth;
            previousState.lastMaxHealth = currentMaxHealth;
            return;
        }

        // Healing gives a negative value and is ignored. Going from 20 to 14.5 gives 5.5, shown as
        // "5.5".
        float damage = previousState.lastHealth - currentHealth;
        if (damage > 0.0F && !Float.isNaN(damage) && !Float.isInfinite(damage)) {
            spawnParticle(client, target, damage);
        }

        // The baseline moves after every comparison, so each loss is reported once.
        previousState.lastHealth = currentHealth;
        previousState.lastMaxHealth = currentMaxHealth;
    }

    private void spawnParticle(net.minecraft.class_310 client, net.minecraft.class_1309 target, float damage) {
        // Trimming happens before the add, so the list can reach the limit but never exceed it.
        limitParticles(client);

        class_243 startPos = resolveSpawnPosition(target);
        class_243 velocity = resolveInitialVelocity(client, target);
        particles.add(new DamageNumberParticle(
                startPos,
                velocity,
                resolveLifetimeTicks(),
                formatDamage(damage),
                resolveDamageColor(damage)
        ));
    }

    private void handleTick(ClientTickEvent event) {
        var client = event.client();
        // With no world or player, all particles and baselines are cleared, so nothing carries
        // over into the next world.
        if (client.field_1687 == null || client.field_1724 == null) {
            particles.clear();
            trackedEntityStates.clear();
            return;
        }

        // The player's field_6012 counter is the clock for lastSeenTick, the same one
        // handleTrackedEntityTick writes.
        int currentTick = client.field_1724.field_6012;
        // Forget entities that have not been seen for 100 ticks.
        trackedEntityStates.entrySet().removeIf(entry -> currentTick - entry.getValue().lastSeenTick > 100);

        // An explicit iterator lets expired particles be removed during the loop without a
        // ConcurrentModificationException.
        java.util.Iterator<DamageNumberParticle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            DamageNumberParticle particle = iterator.next();
            // The particle moves before the expiry check, so one with a lifetime of 32 is removed
            // on its 32nd tick.
            particle.tick();
            if (particle.isExpired()) {
                iterator.remove();
            }
        }
    }

    private void handleWorldRender(WorldRenderEvent event) {
        var client = event.client();
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        // Nothing is drawn while field_1690.field_1842 is set.
        if (client.field_1690.field_1842) {
            return;
        }
        if (particles.isEmpty()) {
            return;
        }

        class_4587 matrices = event.matrices();
        class_4597.class_4598 consumers = event.consumers();
        boolean drewAnything = false;
        float scale = (float) textScale.getValue().doubleValue();
        // Distance is checked again at draw time because particles drift and the player moves
        // after spawning.
        double maxDistanceSq = maxDistance.getValue() * maxDistance.getValue();

        for (DamageNumberParticle particle : particles) {
            if (particle.position().method_1025(client.field_1724.method_73189()) > maxDistanceSq) {
                continue;
            }

            float alpha = particle.alpha();
            if (alpha <= 0.0F) {
                continue;
            }

            // The finally block makes sure method_22909 still runs if drawing one particle throws,
            // matching this call before the next iteration.
            matrices.method_22903();
            try {
                // Each position is blended between the last two ticks by tickDelta and made
                // relative to the camera position.
                matrices.method_22904(
                        particle.renderX(event.tickDelta()) - event.cameraPos().field_1352,
                        particle.renderY(event.tickDelta()) - event.cameraPos().field_1351,
                        particle.renderZ(event.tickDelta()) - event.cameraPos().field_1350
                );
                // Billboard the text towards the camera.
                matrices.method_22907(client.field_1773.method_19418().method_23767());
                matrices.method_22905(scale, -scale, scale);

                String text = particle.text();
                // Shifting left by half of method_1727(text) centres the string on the particle.
                float textX = -0.5F * client.field_1772.method_1727(text);
                int color = applyAlpha(particle.color(), alpha);
                // With Background off the background value is 0. Otherwise the configured colour
                // fades by the same alpha as the text.
                int backgroundColorValue = background.getValue()
                        ? applyAlpha(backgroundColor.getValue().toRgba(), alpha)
                        : 0;

                Matrix4f matrix = matrices.method_23760().method_23761();
                client.field_1772.method_27521(
                        text,
                        textX,
                        0.0F,
                        color,
                        true,
                        matrix,
                        consumers,
                        net.minecraft.class_327.class_6415.field_33993,
                        backgroundColorValue,
                        0xF000F0
                );

                drewAnything = true;
            } finally {
                matrices.method_22909();
            }
        }

        // method_22993 runs only if at least one particle got past the distance and alpha checks.
        if (drewAnything) {
            consumers.method_22993();
        }
    }

    private class_243 resolveInitialVelocity(net.minecraft.class_310 client,
                                             net.minecraft.class_1309 target) {
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        class_243 awayFromCamera = target.method_73189().method_1020(cameraPos);
        // The camera-to-target vector is normalised only when its method_1027 value is above 1e-6.
        // This avoids normalising a near-zero vector when the camera sits on the entity.
        if (awayFromCamera.method_1027() > 1.0E-6) {
            awayFromCamera = awayFromCamera.method_1029();
        } else {
            awayFromCamera = new class_243(0.0, 0.0, 0.0);
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The particle keeps 35% of the entity's method_18798 vector. X and Z are pushed against
        // awayFromCamera by 0.028 with up to ±0.006 of noise, and Y gets 0.018 plus 0 to 0.006.
        class_243 entityVelocity = target.method_18798().method_1021(0.35);
        return entityVelocity.method_1031(
                (-awayFromCamera.field_1352 * HORIZONTAL_PUSH) + random.nextDouble(-RANDOM_SPREAD, RANDOM_SPREAD),
                UPWARD_VELOCITY + random.nextDouble(0.0, RANDOM_SPREAD),
                (-awayFromCamera.field_1350 * HORIZONTAL_PUSH) + random.nextDouble(-RANDOM_SPREAD, RANDOM_SPREAD)
        );
    }

    private class_243 resolveSpawnPosition(net.minecraft.class_1309 target) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double startX = target.method_23317();
        // The centre sits above method_23318 by 0.62 of method_17682.
        double startY = target.method_23318() + target.method_17682() * 0.62;
        double startZ = target.method_23321();
        // Random point on a sphere, flattened into an ellipsoid around the upper body.
        double radius = 0.2 + random.nextDouble() * 0.3;
        double u = random.nextDouble();
        double v = random.nextDouble();
        double theta = 2.0 * Math.PI * u;
        double phi = Math.acos(2.0 * v - 1.0);

        return new class_243(
                startX + radius * Math.sin(phi) * Math.cos(theta) * 0.45,
                startY + radius * Math.sin(phi) * Math.sin(theta) * 0.3,
                startZ + radius * Math.cos(phi) * 0.45
        );
    }

    private void limitParticles(net.minecraft.class_310 client) {
        // The cap comes from one of three enum cases: 256, 64 or 16.
        int limit = switch (client.field_1690.method_42475().method_41753()) {
            case field_18197 -> 256;
            case field_18198 -> 64;
            case field_18199 -> 16;
        };

        // The >= frees one slot for the particle about to be added: with a limit of 16 and 16 live
        // particles, one is removed.
        while (particles.size() >= limit && !particles.isEmpty()) {
            particles.remove(0);
        }
    }

    private int resolveLifetimeTicks() {
        // The result is seconds times 20, rounded. The default 1.6 gives 32 ticks, and it never
        // drops below 8, which is the 0.40 minimum times 20.
        return Math.max(8, (int) Math.round(lifetime.getValue() * 20.0));
    }

    private int resolveDamageColor(float damage) {
        int small = smallDamageColor.getValue().toRgba();
        int medium = mediumDamageColor.getValue().toRgba();
        int large = largeDamageColor.getValue().toRgba();

        // Below 2 the small colour is used and from 16 up the large one. Between 2 and 8, small
        // blends into medium over six points; between 8 and 16, medium blends into large over
        // eight. Damage 5 gives delta 0.5 toward medium, and 12 gives 0.5 toward large.
        if (damage >= 16.0F) {
            return large;
        }
        if (damage >= 8.0F) {
            return lerpColor(medium, large, (damage - 8.0F) / 8.0F);
        }
        if (damage >= 2.0F) {
            return lerpColor(small, medium, (damage - 2.0F) / 6.0F);
        }
        return small;
    }

    private static String formatDamage(float damage) {
        // The value is rounded to one decimal, and the decimal is dropped when it is zero: 3.04
        // becomes "3" and 2.46 becomes "2.5". Locale.US keeps a dot as the separator.
        float rounded = Math.round(damage * 10.0F) / 10.0F;
        if (Math.abs(rounded - Math.round(rounded)) <= 0.0001F) {
            return Integer.toString(Math.round(rounded));
        }
        return String.format(Locale.US, "%.1f", rounded);
    }

    private static int applyAlpha(int rgba, float alphaMultiplier) {
        // Only the top byte is scaled and the other 24 bits pass through unchanged. The default
        // background alpha 0x90 (144) at 0.5 becomes 72.
        int alpha = (rgba >>> 24) & 0xFF;
        int rgb = rgba & 0x00FFFFFF;
        int outAlpha = Math.round(net.minecraft.class_3532.method_15363(alphaMultiplier, 0.0F, 1.0F) * alpha);
        return (outAlpha << 24) | rgb;
    }

    private static int lerpColor(int from, int to, float delta) {
        float t = net.minecraft.class_3532.method_15363(delta, 0.0F, 1.0F);
        // Each of the four bytes is split out and passed with t to method_48781 on its own. The
        // results are rounded and packed back, with the first byte at the top.
        int fromA = (from >>> 24) & 0xFF;
        int fromR = (from >>> 16) & 0xFF;
        int fromG = (from >>> 8) & 0xFF;
        int fromB = from & 0xFF;
        int toA = (to >>> 24) & 0xFF;
        int toR = (to >>> 16) & 0xFF;
        int toG = (to >>> 8) & 0xFF;
        int toB = to & 0xFF;

        int a = Math.round(net.minecraft.class_3532.method_48781(t, fromA, toA));
        int r = Math.round(net.minecraft.class_3532.method_48781(t, fromR, toR));
        int g = Math.round(net.minecraft.class_3532.method_48781(t, fromG, toG));
        int b = Math.round(net.minecraft.class_3532.method_48781(t, fromB, toB));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private void unsubscribe() {
        // Each handle is set to null after unsubscribing, so a second call does nothing.
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        if (worldRenderSubscription != null) {
            worldRenderSubscription.unsubscribe();
            worldRenderSubscription = null;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TrackedEntityState {
        private float lastHealth;
        private float lastMaxHealth;
        private int lastSeenTick;

        private TrackedEntityState(float lastHealth, float lastMaxHealth, int lastSeenTick) {
            this.lastHealth = lastHealth;
            this.lastMaxHealth = lastMaxHealth;
            this.lastSeenTick = lastSeenTick;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DamageNumberParticle {
        private final int lifetimeTicks;
        private final String text;
        private final int color;

        private class_243 previousPosition;
        private class_243 position;
        private class_243 velocity;
        private int ageTicks;

        private DamageNumberParticle(
                class_243 position,
                class_243 velocity,
                int lifetimeTicks,
                String text,
                int color
        ) {
            // Both positions start equal, so the first frame blends only within the spawn point.
            this.previousPosition = position;
            this.position = position;
            this.velocity = velocity;
            // A lifetime of at least 1 keeps the division in alpha from dividing by zero.
            this.lifetimeTicks = Math.max(1, lifetimeTicks);
            this.text = Objects.requireNonNull(text, "text");
            this.color = color;
        }

        private void tick() {
            // Position moves by the old velocity before drag and gravity change it for the next
            // tick.
            previousPosition = position;
            position = position.method_1019(velocity);
            velocity = velocity.method_1021(DRAG).method_1031(0.0, -GRAVITY, 0.0);
            ageTicks++;
        }

        private boolean isExpired() {
            return ageTicks >= lifetimeTicks;
        }

        private float alpha() {
            // Fade goes from 1 at spawn to 0.35 at full age, limited to that range. Halfway
            // through it is 1 - 0.5 * 0.65 = 0.675.
            float progress = (float) ageTicks / (float) lifetimeTicks;
            float fade = 1.0F - progress * 0.65F;
            return net.minecraft.class_3532.method_15363(fade, 0.35F, 1.0F);
        }

        private double renderX(float tickDelta) {
            // renderX, renderY and renderZ each pass tickDelta, the previous coordinate and the
            // current coordinate to method_16436.
            return net.minecraft.class_3532.method_16436(tickDelta, previousPosition.field_1352, position.field_1352);
        }

        private double renderY(float tickDelta) {
            return net.minecraft.class_3532.method_16436(tickDelta, previousPosition.field_1351, position.field_1351);
        }

        private double renderZ(float tickDelta) {
            return net.minecraft.class_3532.method_16436(tickDelta, previousPosition.field_1350, position.field_1350);
        }

        private class_243 position() {
            return position;
        }

        private String text() {
            return text;
        }

        private int color() {
            return color;
        }
    }
}
