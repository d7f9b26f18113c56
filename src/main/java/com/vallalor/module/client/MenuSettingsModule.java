/*
 * Holds the client-wide menu and HUD appearance settings in one module that starts enabled and is
 * hidden from the module list and click GUI. Other code reaches it through the static instance.
 * The constructor registers each setting and wires visibility so the shadow tuning controls appear
 * only while the HUD Shadow switch is on, while HUD Style and the background path are always
 * hidden. Getters turn raw setting values into booleans, colors and floats with null fallbacks.
 * getMenuScaleValue combines the chosen scale option with a scale derived from the running
 * client's resolution.
 */
package com.vallalor.module.client;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;
import com.vallalor.util.LocalizedUiText;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class MenuSettingsModule extends com.vallalor.module.Module {
    private static final String MODULE_NAME = "Menu";

    /**
     * Set once by ensureSingleton during construction and not cleared afterwards; volatile so a
     * reader on another thread sees the reference once it is written.
     */
    private static volatile MenuSettingsModule instance;

    private final ComboSetting menuScale;
    private final ComboSetting language;
    private final ColorSetting clientColor;
    private final ComboSetting clickGuiStyle;
    private final SwitchSetting enableHudBlur;
    private final SwitchSetting hudShadow;
    private final ColorSetting hudShadowColor;
    private final SliderSetting hudShadowSize;
    private final SliderSetting hudShadowSpread;
    private final SliderSetting hudShadowOpacity;
    private final ComboSetting hudGroupStyle;
    private final ComboSetting hudStyle;
    private final SwitchSetting customMainMenu;
    private final InputSetting mainMenuBackgroundPath;

    public MenuSettingsModule() {
        super(
            MODULE_NAME,
            "anomatweaks:icons/module/menu_animations",
            "Controls the client menu scale, language, color and blur.",
            ModuleCategory.CLIENT,
            new KeyBinding(GLFW.GLFW_KEY_RIGHT_SHIFT)
        );

        // Runs before any setting is created, so building a second module throws
        // IllegalStateException before it registers anything.
        ensureSingleton();

        // Option strings are parsed in getMenuScaleValue, so every entry other than Auto must be a
        // number followed by %.
        this.menuScale = addSetting(new ComboSetting("Scale", List.of("80%", "Auto", "120%"), "120%"));
        this.language = addSetting(new ComboSetting("Language", List.of(LocalizedUiText.defaultLanguage(), LocalizedUiText.russianLanguage()), LocalizedUiText.defaultLanguage()));
        this.clientColor = addSetting(new ColorSetting("Client Color", ColorSetting.ColorValue.fromRgba(Colors.getDefaultClientPrimary())));
        this.clickGuiStyle = addSetting(new ComboSetting("ClickGUI Style", List.of("Blur", "Solid"), "Blur"));
        this.enableHudBlur = addSetting(new SwitchSetting("HUD Blur", true));
        this.hudShadow = addSetting(new SwitchSetting("HUD Shadow", true));
        this.hudShadowColor = addSetting(new ColorSetting("HUD Shadow Color", ColorSetting.ColorValue.fromRgba(Color.getRGB(0x000000, 1.0))));
        // Shows the multiplier as a whole percentage, e.g. 1.25 becomes "125%"; Locale.US keeps
        // the output the same whatever the user's locale.
        this.hudShadowSize = addSetting(new SliderSetting("HUD Shadow Size", 0.25D, 3.0D, 1.0D, 0.05D, value -> String.format(Locale.US, "%.0f%%", value * 100.0D)));
        // Keeps two decimals with a px suffix, e.g. 1.5 becomes "1.50px".
        this.hudShadowSpread = addSetting(new SliderSetting("HUD Shadow Spread", 0.0D, 8.0D, 0.0D, 0.25D, value -> String.format(Locale.US, "%.2fpx", value)));
        // Same percentage label as the size slider, so 0.35 reads "35%".
        this.hudShadowOpacity = addSetting(new SliderSetting("HUD Shadow Opacity", 0.0D, 2.0D, 1.0D, 0.05D, value -> String.format(Locale.US, "%.0f%%", value * 100.0D)));
        this.hudGroupStyle = addSetting(new ComboSetting("HUD Group Style", List.of("Split", "Unified"), "Split"));
        this.hudStyle = addSetting(new ComboSetting("HUD Style", List.of("Default", "Shadow"), "Default"));
        // Always hidden; isShadowHudStyle reads the HUD Shadow switch, not this combo.
        this.hudStyle.setVisibilitySupplier(() -> false);
        this.customMainMenu = addSetting(new SwitchSetting("Custom Main Menu", true));
        // The main menu's background picker fills this; blank means the bundled background.
        this.mainMenuBackgroundPath = addSetting(new InputSetting("Main Menu Background", "", false, null));
        this.mainMenuBackgroundPath.setVisibilitySupplier(() -> false);
        // Each supplier reads the switch whenever visibility is checked, so toggling HUD Shadow
        // hides or shows these four controls without re-registering them.
        this.hudShadowColor.setVisibilitySupplier(this.hudShadow::getValue);
        this.hudShadowSize.setVisibilitySupplier(this.hudShadow::getValue);
        this.hudShadowSpread.setVisibilitySupplier(this.hudShadow::getValue);
        this.hudShadowOpacity.setVisibilitySupplier(this.hudShadow::getValue);

        setEnabled(true);
    }

    private void ensureSingleton() {
        if (instance != null) {
            throw new IllegalStateException("MenuSettingsModule is already initialized");
        }
        instance = this;
    }

    /**
     * Reads the volatile field once into a local so the null check and the return see the same
     * value; throws IllegalStateException if no module has been built yet.
     */
    public static MenuSettingsModule getInstance() {
        MenuSettingsModule ref = instance;
        if (ref == null) {
            throw new IllegalStateException("MenuSettingsModule has not been initialized yet");
        }
        return ref;
    }

    /**
     * Null-returning variant for callers that may run before construction, such as
     * PingHUDModule.shouldRenderBlur, which then treats blur as on.
     */
    public static MenuSettingsModule getInstanceIfAvailable() {
        return instance;
    }

    @Override
    public boolean isVisibleInModuleList() {
        return false;
    }

    @Override
    public boolean isVisibleInClickGui() {
        return false;
    }

    /**
     * Does not depend on any setting: FADE, SCALE and SLIDE give true, CASCADE gives false, and a
     * null track throws NullPointerException.
     */
    public boolean isOpeningAnimationEnabled(AnimationTrack track) {
        Objects.requireNonNull(track, "track");
        return track == AnimationTrack.FADE || track == AnimationTrack.SCALE || track == AnimationTrack.SLIDE;
    }

    public ComboSetting getMenuScaleSetting() {
        return menuScale;
    }

    public ComboSetting getLanguageSetting() {
        return language;
    }

    public String getLanguageValue() {
        return language.getValue();
    }

    public ColorSetting getClientColorSetting() {
        return clientColor;
    }

    public ComboSetting getClickGuiStyleSetting() {
        return clickGuiStyle;
    }

    public SwitchSetting getEnableHudBlurSetting() {
        return enableHudBlur;
    }

    public SwitchSetting getHudShadowSetting() {
        return hudShadow;
    }

    public ColorSetting getHudShadowColorSetting() {
        return hudShadowColor;
    }

    public SliderSetting getHudShadowSizeSetting() {
        return hudShadowSize;
    }

    public SliderSetting getHudShadowSpreadSetting() {
        return hudShadowSpread;
    }

    public SliderSetting getHudShadowOpacitySetting() {
        return hudShadowOpacity;
    }

    public ComboSetting getHudGroupStyleSetting() {
        return hudGroupStyle;
    }

    public ComboSetting getHudStyleSetting() {
        return hudStyle;
    }

    /**
     * Case-insensitive inverse of isSolidClickGuiStyle; a null or unrecognised style counts as
     * blur, so "solid" gives false and "Blur" gives true.
     */
    public boolean isMenuBlurEnabled() {
        return !"Solid".equalsIgnoreCase(clickGuiStyle.getValue());
    }

    public boolean isSolidClickGuiStyle() {
        return "Solid".equalsIgnoreCase(clickGuiStyle.getValue());
    }

    public boolean isHudBlurEnabled() {
        return Boolean.TRUE.equals(enableHudBlur.getValue());
    }

    public boolean isHudShadowEnabled() {
        return Boolean.TRUE.equals(hudShadow.getValue());
    }

    /**
     * Falls back to the setting's default when no value is stored; if that is also null,
     * requireNonNull throws NullPointerException with the message "hud shadow color".
     */
    public int getHudShadowColor() {
        ColorSetting.ColorValue value = hudShadowColor.getValue();
        if (value == null) {
            value = hudShadowColor.getDefaultValue();
        }
        return Objects.requireNonNull(value, "hud shadow color").toRgba();
    }

    public float getHudShadowSizeMultiplier() {
        return hudShadowSize.getValue().floatValue();
    }

    public float getHudShadowSpread() {
        return hudShadowSpread.getValue().floatValue();
    }

    public float getHudShadowOpacityMultiplier() {
        return hudShadowOpacity.getValue().floatValue();
    }

    public boolean isCustomMainMenuEnabled() {
        return Boolean.TRUE.equals(customMainMenu.getValue());
    }

    public void setCustomMainMenuEnabled(boolean enabled) {
        customMainMenu.setValue(enabled);
    }

    /**
     * Null becomes an empty string, so callers can test isEmpty without a null check; the setter
     * stores the same empty string for null.
     */
    public String getMainMenuBackgroundPath() {
        String value = mainMenuBackgroundPath.getValue();
        return value == null ? "" : value;
    }

    public void setMainMenuBackgroundPath(String path) {
        mainMenuBackgroundPath.setValue(path == null ? "" : path);
    }

    public boolean isUnifiedHudGroupStyle() {
        return "Unified".equalsIgnoreCase(hudGroupStyle.getValue());
    }

    /**
     * Delegates to the HUD Shadow switch, so it always matches isHudShadowEnabled and ignores the
     * HUD Style combo.
     */
    public boolean isShadowHudStyle() {
        return isHudShadowEnabled();
    }

    public int getClientPrimaryColor() {
        ColorSetting.ColorValue value = clientColor.getValue();
        if (value == null) {
            value = clientColor.getDefaultValue();
        }
        return Objects.requireNonNull(value, "client color").toRgba();
    }

    /**
     * Returns the scale value for menu rendering.
     * "Auto" = the resolution-based scale; percentage options multiply it ("120%" uses 1.12).
     */
    public double getMenuScaleValue() {
        String value = menuScale.getValue();
        // The resolution scale is computed for every option, so percentages are relative to it
        // rather than absolute.
        double autoScale = calculateAutoScale();
        
        if ("Auto".equals(value)) {
            return autoScale;
        }
        
        // Any value other than Auto that is not a number followed by % makes Double.parseDouble
        // throw NumberFormatException. At 1920x1080 the auto scale is 0.75, so "80%" gives 0.6 and
        // "120%" gives 0.75 times 1.12, which is 0.84.
        double percentage = Double.parseDouble(value.replace("%", "")) / 100.0;
        if ("120%".equals(value)) {
            percentage = 1.12;
        }

        return autoScale * percentage;
    }
    
    /**
     * Calculates adaptive scale based on the framebuffer size relative to 2560x1440,
     * clamped to 0.5-1.2.
     */
    private double calculateAutoScale() {
        class_310 client = class_310.method_1551();
        // Returns the fixed fallback when the client or the object from method_22683 is missing.
        if (client == null || client.method_22683() == null) {
            return 0.8; // fallback
        }
        
        // Width and height are later multiplied as ints and only then widened to double.
        int screenWidth = client.method_22683().method_4489();
        int screenHeight = client.method_22683().method_4506();
        
        // Reference resolution
        double baseWidth = 2560.0;
        double baseHeight = 1440.0;
        
        // Calculate scale based on screen area 
        double screenArea = screenWidth * screenHeight;
        // The square root of the area ratio follows linear size. 1920x1080 gives 2073600 / 3686400
        // = 0.5625, so the scale is 0.75. 3840x2160 gives 1.5, which is clamped to 1.2, and
        // 1280x720 gives exactly 0.5. The final rounding snaps to the nearest 0.05, so 0.764
        // becomes 15.28, then 15, then 0.75.
        double baseArea = baseWidth * baseHeight;
        
        // Square root for balanced scaling
        double scale = Math.sqrt(screenArea / baseArea);
        
        // Clamp between 0.5 and 1.2
        scale = Math.max(0.5, Math.min(1.2, scale));
        
        // Round to 0.05 precision for smoother transitions
        return Math.round(scale * 20.0) / 20.0;
    }

    /**
     * Values checked by isOpeningAnimationEnabled; optionLabel holds capitalised display text
     * while toString gives the lowercase constant name.
     */
    @Environment(EnvType.CLIENT)
    public enum AnimationTrack {
        FADE("Fade"),
        SCALE("Scale"),
        SLIDE("Slide"),
        CASCADE("Cascade");

        private final String optionLabel;

        AnimationTrack(String optionLabel) {
            this.optionLabel = optionLabel;
        }

        public String optionLabel() {
            return optionLabel;
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps lowercasing independent of the default locale, so CASCADE always
            // becomes "cascade".
            return name().toLowerCase(Locale.ROOT);
        }
    }

}
