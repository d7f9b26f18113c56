/*
 * Holds a 15x15 on/off pattern as a setting and converts it to and from a JSON array of 15
 * integers. The cell at column x, row y is bit x of rows[y]. The setting starts from plus().
 * getValue, getDefaultValue and validate each hand back or keep a copy, so a grid a caller edits
 * with set or clear never shares its rows array with the one the setting holds. serialize and
 * deserialize are static, and the caller supplies the fallback used when stored JSON is missing or
 * malformed.
 */
package com.vallalor.module.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A 15x15 on/off pixel pattern; stored as 15 row bitmasks. Values handed out are copies. */
@Environment(EnvType.CLIENT)
public final class CrosshairGridSetting extends AbstractSetting<CrosshairGridSetting.GridValue> {
    public static final int SIZE = 15;

    public CrosshairGridSetting(String name) {
        super(name, SettingType.CROSSHAIR_GRID, GridValue.plus());
    }

    @Override
    public GridValue getValue() {
        // Because every read is a copy, an edited grid only reaches the setting when it is passed
        // back through setValue.
        return super.getValue().copy();
    }

    @Override
    public GridValue getDefaultValue() {
        return super.getDefaultValue().copy();
    }

    @Override
    protected GridValue validate(GridValue value) {
        if (value == null) {
            throw new IllegalArgumentException("pattern must not be null");
        }
        // Copying the incoming grid means later edits to the caller's object do not change what
        // the setting keeps.
        return value.copy();
    }

    public static JsonElement serialize(GridValue value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        JsonArray rows = new JsonArray();
        // Writes one number per row, row 0 first; the plus default writes 128 for rows 5, 6, 8 and
        // 9, 992 (bits 5 to 9) for row 7, and 0 for all other rows.
        for (int row : value.rows) {
            rows.add(row);
        }
        return rows;
    }

    public static GridValue deserialize(JsonElement element, GridValue fallback) {
        // JsonNull from serialize(null), a non-array and an array of any length other than 15 all
        // yield fallback without reading anything.
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != SIZE) {
            return fallback;
        }
        try {
            GridValue value = new GridValue();
            for (int y = 0; y < SIZE; y++) {
                // The mask (32767) keeps the low 15 bits, so extra high bits or a negative number
                // cannot set cells outside the grid; an element Gson cannot read as an int throws
                // into the catch, which returns fallback rather than a partly filled grid.
                value.rows[y] = element.getAsJsonArray().get(y).getAsInt() & ((1 << SIZE) - 1);
            }
            return value;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class GridValue {
        private final int[] rows = new int[SIZE];

        /** A small plus in the centre. */
        static GridValue plus() {
            GridValue value = new GridValue();
            // Sets columns 5 to 9 on row 7 and rows 5 to 9 on column 7; cell (7,7) is set twice,
            // giving nine cells.
            for (int i = 5; i <= 9; i++) {
                value.set(i, 7, true);
                value.set(7, i, true);
            }
            return value;
        }

        public boolean isSet(int x, int y) {
            // Coordinates outside 0..14 read as off instead of throwing.
            return x >= 0 && x < SIZE && y >= 0 && y < SIZE && (rows[y] >> x & 1) != 0;
        }

        public void set(int x, int y, boolean on) {
            // Out-of-range writes are ignored, so callers can pass raw cursor cells without
            // checking them first.
            if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
                return;
            }
            rows[y] = on ? rows[y] | 1 << x : rows[y] & ~(1 << x);
        }

        public void clear() {
            Arrays.fill(rows, 0);
        }

        public boolean isEmpty() {
            return Arrays.stream(rows).allMatch(row -> row == 0);
        }

        public GridValue copy() {
            GridValue copy = new GridValue();
            System.arraycopy(rows, 0, copy.rows, 0, SIZE);
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof GridValue grid && Arrays.equals(rows, grid.rows);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(rows);
        }
    }
}
