/*
 * Keeps the one CosmeticsModule instance in a static field and exposes static queries that other
 * code calls to decide which cosmetics to draw. The constructor registers that instance and turns
 * the module on. Enabling reloads LocalCosmeticsManager and subscribes the tick and world-render
 * handlers, and disabling removes them. Each query first checks that an instance exists and is
 * enabled, returning false, empty, null or the white wing colour otherwise. Combo settings store
 * display labels, which the registries turn into ids.
 */
package com.vallalor.module.client;

import com.vallalor.cosmetics.EmbeddedHatRegistry;
import com.vallalor.cosmetics.EmbeddedPetRegistry;
import com.vallalor.cosmetics.EmbeddedPetWorldRenderer;
import com.vallalor.cosmetics.EmbeddedWingRegistry;
import com.vallalor.cosmetics.LocalCosmeticsManager;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.presence.EmbeddedCosmeticPresetRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client module controlling the local player's capes, wings, hats and pets.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticsModule extends com.vallalor.module.Module {
    /**
     * Volatile so the reference written in the constructor is visible to whichever thread calls
     * the static queries.
     */
    private static volatile CosmeticsModule instance;

    private final SwitchSetting showCape = addSetting(new SwitchSetting("Show Cape", true));
    private final SwitchSetting showAccessories = addSetting(new SwitchSetting("Show Accessories", true));
    private final SwitchSetting showPet = addSetting(new SwitchSetting("Show Pet", true));
    /**
     * Stores the chosen label, not an id; the getters convert it through EmbeddedWingRegistry, and
     * "Off" is the default.
     */
    private final ComboSetting builtInWingFamily = addSetting(new ComboSetting(
            "Wings",
            EmbeddedWingRegistry.familyOptionLabels(),
            "Off"
    ));
    private final ComboSetting builtInWingColor = addSetting(new ComboSetting(
            "Wing Color",
            EmbeddedWingRegistry.colorOptionLabels(),
            "White"
    ));
    private final SwitchSetting replaceElytraWithWings = addSetting(new SwitchSetting("Replace Elytra", false));
    private final ComboSetting builtInHat = addSetting(new ComboSetting(
            "Hat",
            EmbeddedHatRegistry.optionLabels(),
            "Off"
    ));
    private final ComboSetting builtInPet = addSetting(new ComboSetting(
            "Pet",
            EmbeddedPetRegistry.optionLabels(),
            "Off"
    ));

    private EventBus.EventSubscription tickSubscription;
    private EventBus.EventSubscription worldRenderSubscription;

    /**
     * Creates the cosmetics module definition.
     */
    public CosmeticsModule() {
        super(
                "Cosmetics",
                "anomatweaks:icons/module/effects",
                "Renders shared Anoma capes and Saturn-inspired hats plus local accessories for your own player.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
        // ensureSingleton throws on a second construction, and instance is never cleared in this
        // class, so only one construction per run succeeds.
        ensureSingleton();
        // The module is switched on as soon as it is built, without waiting for a key or menu
        // action.
        setEnabled(true);
    }

    @Override
    protected void onEnable() {
        // Local cosmetics are reloaded before the handlers are subscribed, so the first tick
        // already sees fresh data.
        LocalCosmeticsManager.getInstance().reloadNow();
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(EmbeddedPetWorldRenderer::handleWorldRender);
    }

    @Override
    protected void onDisable() {
        // Null checks let disable run without a prior enable, and clearing the fields lets a later
        // enable subscribe anew.
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        if (worldRenderSubscription != null) {
            worldRenderSubscription.unsubscribe();
            worldRenderSubscription = null;
        }
    }

    /**
     * On each tick the auto-reload check runs before the pet renderer's tick handling.
     */
    private void handleClientTick(ClientTickEvent event) {
        LocalCosmeticsManager.getInstance().tickAutoReload();
        EmbeddedPetWorldRenderer.handleClientTick(event);
    }

    private void ensureSingleton() {
        if (instance != null) {
            throw new IllegalStateException("CosmeticsModule is already initialized");
        }
        instance = this;
    }

    /**
     * Returns whether the cosmetics feature is currently enabled.
     */
    public static boolean isFeatureEnabled() {
        CosmeticsModule module = instance;
        return module != null && module.isEnabled();
    }

    /**
     * Returns whether the shared cape should render on the local player.
     */
    public static boolean shouldRenderCape() {
        CosmeticsModule module = instance;
        // Boolean.TRUE.equals treats a null setting value as false.
        return module != null
                && module.isEnabled()
                && Boolean.TRUE.equals(module.showCape.getValue());
    }

    /**
     * Returns whether accessories should render on the local player.
     */
    public static boolean shouldRenderAccessories() {
        CosmeticsModule module = instance;
        return module != null
                && module.isEnabled()
                && Boolean.TRUE.equals(module.showAccessories.getValue());
    }

    /**
     * Returns the selected built-in hat identifier.
     */
    public static String getSelectedHatId() {
        CosmeticsModule module = instance;
        if (module == null || !module.isEnabled()) {
            // An empty string signals that no hat applies while the module is missing or disabled.
            return "";
        }
        return EmbeddedHatRegistry.idFromLabel(module.builtInHat.getValue());
    }

    /**
     * Returns the selected built-in wing family identifier.
     */
    public static String getSelectedWingFamilyId() {
        CosmeticsModule module = instance;
        if (module == null || !module.isEnabled()) {
            return "";
        }
        return EmbeddedWingRegistry.familyIdFromLabel(module.builtInWingFamily.getValue());
    }

    /**
     * Returns the selected wing palette identifier.
     */
    public static String getSelectedWingColorId() {
        CosmeticsModule module = instance;
        if (module == null || !module.isEnabled()) {
            // Unlike the other getters, this one falls back to the id for "White", the same label
            // the setting uses as its default.
            return EmbeddedWingRegistry.colorIdFromLabel("White");
        }
        return EmbeddedWingRegistry.colorIdFromLabel(module.builtInWingColor.getValue());
    }

    /**
     * Returns whether selected Anoma wings should replace the vanilla elytra.
     */
    public static boolean shouldReplaceElytraWithWings() {
        CosmeticsModule module = instance;
        return module != null
                && module.isEnabled()
                && Boolean.TRUE.equals(module.replaceElytraWithWings.getValue());
    }

    /**
     * Returns the compact shared preset identifier for the current local cosmetic selection.
     */
    public static String getSharedCosmeticPresetId() {
        // The hat counts only when accessories are shown, and the wing family and colour only when
        // the cape is shown. Blank ids become null before encoding, so with accessories off the
        // hat is null whatever hat is selected.
        String hatId = shouldRenderAccessories() ? blankToNull(getSelectedHatId()) : null;
        String wingFamilyId = shouldRenderCape() ? blankToNull(getSelectedWingFamilyId()) : null;
        String wingColorId = shouldRenderCape() ? blankToNull(getSelectedWingColorId()) : null;
        return EmbeddedCosmeticPresetRegistry.encode(hatId, wingFamilyId, wingColorId);
    }

    /**
     * Returns whether the shared pet should currently render on the local player.
     */
    public static boolean shouldRenderPet() {
        CosmeticsModule module = instance;
        return module != null
                && module.isEnabled()
                && Boolean.TRUE.equals(module.showPet.getValue());
    }

    /**
     * Returns the selected pet identifier.
     */
    public static String getSelectedPetId() {
        CosmeticsModule module = instance;
        if (module == null || !module.isEnabled()) {
            return "";
        }
        return EmbeddedPetRegistry.idFromLabel(module.builtInPet.getValue());
    }

    /**
     * Returns the currently active pet preset identifier, or {@code null} when no pet should render.
     */
    public static String getSharedPetPresetId() {
        // Returns null when the pet is hidden or the module is unavailable, so callers need only a
        // null check.
        if (!shouldRenderPet()) {
            return null;
        }

        String petId = getSelectedPetId();
        // A blank pet id is reported as null, the same as "no pet".
        return petId == null || petId.isBlank() ? null : petId;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
