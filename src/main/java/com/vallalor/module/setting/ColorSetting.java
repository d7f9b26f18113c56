/*
 * A setting whose value is a ColorValue of hue, saturation, brightness and alpha. serialize writes
 * these four as a JSON object, and deserialize reads that object back or takes a bare number as
 * packed ARGB, returning the fallback for anything else. Every ColorValue passes through the
 * compact constructor, which wraps hue and clamps the rest. red, green, blue and toRgba convert
 * back to RGB on demand.
 */
package com.vallalor.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A colour held as hue, saturation, brightness and alpha (each 0..1), so a grey keeps its hue. */
@Environment(EnvType.CLIENT)
public final class ColorSetting extends AbstractSetting<ColorSetting.ColorValue> {
    public ColorSetting(String name, ColorValue defaultValue) {
        super(name, SettingType.COLOR, defaultValue);
    }

    public static JsonElement serialize(ColorValue value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("hue", value.hue());
        json.addProperty("saturation", value.saturation());
        json.addProperty("brightness", value.brightness());
        json.addProperty("alpha", value.alpha());
        return json;
    }

    /** Reads the HSBA object written by serialize, or a bare number as packed ARGB; anything else gives the fallback. */
    public static ColorValue deserialize(JsonElement element, ColorValue fallback) {
        try {
            if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                // The long is cut to its low 32 bits, so 4294967295 becomes −1, which is opaque
                // white.
                return ColorValue.fromRgba((int) element.getAsLong());
            }
            if (element != null && element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                // A missing key makes get return null and the call throw, and the catch below
                // turns that into the fallback.
                return ColorValue.ofHsba(json.get("hue").getAsFloat(), json.get("saturation").getAsFloat(),
                        json.get("brightness").getAsFloat(), json.get("alpha").getAsFloat());
            }
        } catch (RuntimeException ignored) {
            // An unreadable colour keeps the fallback.
        }
        return fallback;
    }

    @Environment(EnvType.CLIENT)
    public record ColorValue(float hue, float saturation, float brightness, float alpha) {
        public ColorValue {
            // Keeps only the fraction: 1.25 becomes 0.25 and −0.25 becomes 0.75.
            hue = hue - (float) Math.floor(hue);
            saturation = clamp(saturation);
            brightness = clamp(brightness);
            alpha = clamp(alpha);
        }

        public static ColorValue ofHsba(float hue, float saturation, float brightness, float alpha) {
            return new ColorValue(hue, saturation, brightness, alpha);
        }

        /** From a packed 0xAARRGGBB colour. */
        public static ColorValue fromRgba(int argb) {
            float red = (argb >> 16 & 0xFF) / 255.0F;
            float green = (argb >> 8 & 0xFF) / 255.0F;
            float blue = (argb & 0xFF) / 255.0F;
            float max = Math.max(red, Math.max(green, blue));
            float min = Math.min(red, Math.min(green, blue));
            float delta = max - min;
            float hue = 0.0F;
            if (delta > 0.0F) {
                if (max == red) {
                    // Can come out negative: red 1, green 0 and blue 0.5 give −0.5 / 6 ≈ −0.083,
                    // which the constructor wraps to about 0.917.
                    hue = ((green - blue) / delta) / 6.0F;
                } else if (max == green) {
                    hue = ((blue - red) / delta + 2.0F) / 6.0F;
                } else {
                    hue = ((red - green) / delta + 4.0F) / 6.0F;
                }
            }
            // Black has max 0, so saturation is set to 0 instead of dividing by zero. The unsigned
            // shift reads the alpha byte as 0..255.
            return new ColorValue(hue, max == 0.0F ? 0.0F : delta / max, max, (argb >>> 24) / 255.0F);
        }

        /** The value with hue wrapped into 0..1 and the other components clamped; the constructor already keeps them so. */
        public ColorValue normalised() {
            return this;
        }

        public float red() {
            return channel(5);
        }

        public float green() {
            return channel(3);
        }

        public float blue() {
            return channel(1);
        }

        /** Packed 0xAARRGGBB. */
        public int toRgba() {
            return Math.round(alpha * 255.0F) << 24 | Math.round(red() * 255.0F) << 16
                    | Math.round(green() * 255.0F) << 8 | Math.round(blue() * 255.0F);
        }

        private float channel(int offset) {
            float k = (offset + hue * 6.0F) % 6.0F;
            // HSV-to-RGB for one channel. For hue 0, saturation 1 and brightness 1, red has k = 5,
            // so min(5, −1) clamps to 0 and red is 1. Green has k = 3 and blue has k = 1; both
            // clamp to 1, so both are 0.
            return brightness - brightness * saturation * Math.max(0.0F, Math.min(Math.min(k, 4.0F - k), 1.0F));
        }

        private static float clamp(float value) {
            return Math.max(0.0F, Math.min(1.0F, value));
        }
    }
}
