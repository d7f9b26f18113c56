/*
 * Numeric setting bounded by a minimum and a maximum and quantized to a step counted from the
 * minimum. The constructor validates the range, snaps the default statically and then sets the
 * current value. Later values go through validate, which repeats the same clamp, snap and clamp
 * steps. formatValue shows a value through an optional caller formatter and falls back to fixed
 * decimals derived from the step.
 */
package com.vallalor.module.setting;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.DoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SliderSetting extends AbstractSetting<Double> {
    private final double minValue;
    private final double maxValue;
    private final double step;
    private final DoubleFunction<String> valueFormatter;
    /**
     * Decimal places implied by step, used when no formatter result is usable.
     */
    private final int defaultPrecision;

    public SliderSetting(String name, double minValue, double maxValue, double defaultValue, double step) {
        this(name, minValue, maxValue, defaultValue, step, null);
    }

    public SliderSetting(String name, double minValue, double maxValue, double defaultValue, double step,
            DoubleFunction<String> valueFormatter) {
        super(name, SettingType.SLIDER, sanitizeDefault(minValue, maxValue, defaultValue, step));
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.valueFormatter = valueFormatter;
        this.defaultPrecision = computePrecision(step);
        this.setValue(this.getDefaultValue());
    }

    public double getMinValue() {
        return this.minValue;
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    public double getStep() {
        return this.step;
    }

    public String formatValue(double value) {
        String formatted = applyFormatter(this.valueFormatter, value);
        if (formatted != null) {
            String trimmed = formatted.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return this.formatDefault(value);
    }

    @Override
    protected Double validate(Double value) {
        // Unlike the constructor default, an infinite value is rejected here rather than clamped.
        if (value == null || Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue())) {
            throw new IllegalArgumentException("value must be a finite number");
        }
        // Clamp, snap to the nearest whole number of steps from the minimum, then clamp again,
        // because snapping can pass the maximum when the range is not a multiple of step. With min
        // 0, max 1, step 0.4 and value 1, round(2.5) is 3, giving 1.2, which becomes 1.0.
        double clamped = Math.min(Math.max(value.doubleValue(), this.minValue), this.maxValue);
        double steps = Math.round((clamped - this.minValue) / this.step);
        double snapped = this.minValue + steps * this.step;
        if (snapped < this.minValue) {
            snapped = this.minValue;
        } else if (snapped > this.maxValue) {
            snapped = this.maxValue;
        }
        return snapped;
    }

    private static double sanitizeDefault(double minValue, double maxValue, double defaultValue, double step) {
        if (step <= 0.0 || Double.isNaN(step) || Double.isInfinite(step)) {
            throw new IllegalArgumentException("step must be a positive finite number");
        }
        if (Double.isNaN(minValue) || Double.isInfinite(minValue)) {
            throw new IllegalArgumentException("minValue must be finite");
        }
        if (Double.isNaN(maxValue) || Double.isInfinite(maxValue)) {
            throw new IllegalArgumentException("maxValue must be finite");
        }
        if (minValue > maxValue) {
            throw new IllegalArgumentException("minValue cannot exceed maxValue");
        }
        // NaN survives Math.max and Math.min and is rejected next, while an infinite default is
        // clamped to the nearer bound.
        double clamped = Math.min(Math.max(defaultValue, minValue), maxValue);
        if (Double.isNaN(clamped) || Double.isInfinite(clamped)) {
            throw new IllegalArgumentException("defaultValue must be finite");
        }
        double steps = Math.round((clamped - minValue) / step);
        double snapped = minValue + steps * step;
        if (snapped < minValue) {
            snapped = minValue;
        } else if (snapped > maxValue) {
            snapped = maxValue;
        }
        return snapped;
    }

    /**
     * BigDecimal.valueOf goes through the double's string form, so 0.05 gives scale 2, while 1.0
     * gives scale 1, which stripTrailingZeros reduces to 0. A step written in exponent form, such
     * as 1.0E10, gives a negative scale and so 0 places.
     */
    private static int computePrecision(double step) {
        BigDecimal decimal = BigDecimal.valueOf(step);
        int scale = decimal.scale();
        if (scale <= 0) {
            return 0;
        }
        BigDecimal normalized = decimal.stripTrailingZeros();
        return Math.max(0, normalized.scale());
    }

    private String formatDefault(double value) {
        if (this.defaultPrecision <= 0) {
            return String.format(Locale.US, "%.0f", value);
        }
        // Locale.US fixes the dot as the decimal separator. With step 0.05, a snapped value of
        // 0.30000000000000004 prints as 0.30.
        return String.format(Locale.US, "%1$." + this.defaultPrecision + "f", value);
    }

    /**
     * A missing or throwing formatter yields null, and formatValue also treats a blank result as
     * unusable.
     */
    private static String applyFormatter(DoubleFunction<String> formatter, double value) {
        if (formatter == null) {
            return null;
        }
        try {
            return formatter.apply(value);
        }
        catch (RuntimeException exception) {
            return null;
        }
    }
}
