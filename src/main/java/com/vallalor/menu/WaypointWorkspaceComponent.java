/*
 * Draws and drives a Waypoints tab: a filtered, scrollable list of waypoints from WaypointManager
 * on the left and an editor for one draft on the right, plus WorkspaceSupport's shared drawing
 * helpers. Each render call rebuilds a Layout from the frame, refilters the list and clamps the
 * scroll. The click, scroll and key handlers then hit-test against that cached Layout and list, so
 * nothing reacts to input until render has run once. The editor state (editingId, the text fields,
 * dimension) is a draft that load, beginNewDraft and fillFromPlayer fill and saveDraft writes back
 * through the manager. WorkspaceSupport supplies the shell, panes, fields, buttons, text
 * truncation, a fading status line and Rect geometry.
 */
package com.vallalor.menu;

import com.vallalor.menu.WorkspaceSupport.Rect;
import com.vallalor.menu.settings.InputWidget.TextField;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.waypoint.WaypointDefinition;
import com.vallalor.waypoint.WaypointDimension;
import com.vallalor.waypoint.WaypointManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * The Waypoints tab: the saved and temporary waypoints with search, enable toggle and delete, and an editor for name,
 * coordinates and dimension.
 */
@Environment(EnvType.CLIENT)
final class WaypointWorkspaceComponent {
    /**
     * Row pitch is ROW_HEIGHT plus ROW_SPACING, 84 px, and is used for row placement, maximum
     * scroll and the step of one wheel notch.
     */
    private static final float ROW_HEIGHT = 74.0F;
    private static final float ROW_SPACING = 10.0F;
    private static final float FIELD_HEIGHT = 50.0F;

    /**
     * The editor reads the list from this manager every frame and sends saves, toggles and deletes
     * to it.
     */
    private final WaypointManager waypointManager = WaypointManager.getInstance();
    private final TextField searchField = new TextField("Search by name or coordinates", 64);
    private final TextField nameField = new TextField("Base", 48);
    private final TextField xField = new TextField("0", 16);
    private final TextField yField = new TextField("64", 16);
    private final TextField zField = new TextField("0", 16);
    /**
     * The order here is the Tab cycle order and the order focusedField searches in, so search
     * comes first and Z last.
     */
    private final List<TextField> fields = List.of(searchField, nameField, xField, yField, zField);
    private final WorkspaceSupport.Status status = new WorkspaceSupport.Status();
    /**
     * Null while the editor is creating a new waypoint, otherwise the id that saveDraft will
     * overwrite.
     */
    private UUID editingId;
    /**
     * Carried from the loaded waypoint so that saving an edit keeps its original creation time.
     */
    private long editingCreatedAt;
    /**
     * Kept with the draft so that saving an edit does not change whether the waypoint is on.
     */
    private boolean editingEnabled = true;
    private WaypointDimension dimension = WaypointDimension.OVERWORLD;
    /**
     * Set once fillFromPlayer succeeds for the first new draft, so a draft shown before a player
     * exists is filled later without overwriting typed coordinates on every frame.
     */
    private boolean draftPositioned;
    /**
     * Scroll offset of the list in pixels, between 0 and maxScroll.
     */
    private float listScroll;
    /**
     * The filtered list as last drawn; clickRow indexes into this same list so a click hits the
     * row that was shown.
     */
    private List<WaypointDefinition> visibleWaypoints = List.of();
    /**
     * Layout from the most recent render, null before the first one; the input handlers use it for
     * hit-testing.
     */
    private Layout layout;

    void render(Renderer2D renderer, FontObject font, MacroWorkspaceComponent.BoundingFrame frame, float blurFactor, double mouseX, double mouseY) {
        Objects.requireNonNull(renderer, "renderer");
        Objects.requireNonNull(font, "font");
        // The edited waypoint can be removed by other code between frames; falling back to a new
        // draft keeps Save from re-creating it under the old id.
        if (editingId != null && waypointManager.getWaypoint(editingId) == null) {
            beginNewDraft();
        }
        // Only while creating: a loaded waypoint's coordinates must not be replaced by the
        // player's position.
        if (!draftPositioned && editingId == null) {
            draftPositioned = fillFromPlayer();
        }
        Layout current = buildLayout(WorkspaceSupport.frame(frame));
        layout = current;
        visibleWaypoints = filterWaypoints();
        // Clamped each frame because the filter or the waypoint count may have shrunk since the
        // last scroll, which would otherwise leave the list scrolled past its end.
        listScroll = Math.max(0.0F, Math.min(listScroll, maxScroll(current)));

        WorkspaceSupport.renderShell(renderer, current.outer, blurFactor, "Waypoints", "Mark places and see them in the world");
        WorkspaceSupport.renderPane(renderer, current.listPane, "Waypoint List");
        WorkspaceSupport.renderTextField(renderer, font, searchField, current.search, null, current.search.contains(mouseX, mouseY));
        WorkspaceSupport.renderButton(renderer, current.newButton, "New Waypoint", false, current.newButton.contains(mouseX, mouseY));
        // Clips rows to the rounded list area so partly scrolled rows are cut off; the finally
        // block keeps the clip stack balanced even if drawing throws.
        renderer.pushRoundedClipRect(current.list.x(), current.list.y(), current.list.width(), current.list.height(), 16.0F, 16.0F, 16.0F, 16.0F);
        try {
            if (visibleWaypoints.isEmpty()) {
                WorkspaceSupport.renderEmptyList(renderer, font, current.list, "No waypoints yet", "Create one on the right or clear the search.");
            }
            for (int i = 0; i < visibleWaypoints.size(); i++) {
                Row row = row(current, i);
                // Culls rows wholly above or below the list; a row overlapping an edge is still
                // drawn and clipped.
                if (row.bounds.bottom() >= current.list.y() && row.bounds.y() <= current.list.bottom()) {
                    renderRow(renderer, font, row, visibleWaypoints.get(i), mouseX, mouseY);
                }
            }
        } finally {
            renderer.popClipRect();
        }

        WorkspaceSupport.renderPane(renderer, current.editorPane, editingId == null ? "Create Waypoint" : "Edit Waypoint");
        WorkspaceSupport.renderTextField(renderer, font, nameField, current.name, "Name", current.name.contains(mouseX, mouseY));
        WorkspaceSupport.renderTextField(renderer, font, xField, current.x, "X", current.x.contains(mouseX, mouseY));
        WorkspaceSupport.renderTextField(renderer, font, yField, current.y, "Y", current.y.contains(mouseX, mouseY));
        WorkspaceSupport.renderTextField(renderer, font, zField, current.z, "Z", current.z.contains(mouseX, mouseY));
        renderer.text(FontRegistry.INTER_SEMIBOLD, current.dimensionButton.x(), current.dimensionButton.y() - 8.0F, 16.0F, "Dimension", WorkspaceSupport.TEXT_MUTED, "l");
        WorkspaceSupport.renderButton(renderer, current.dimensionButton, dimension.displayName(), false, current.dimensionButton.contains(mouseX, mouseY));
        WorkspaceSupport.renderButton(renderer, current.hereButton, "Use My Position", false, current.hereButton.contains(mouseX, mouseY));
        status.render(renderer, font, current.editorPane.x() + 24.0F, current.statusY);
        WorkspaceSupport.renderButton(renderer, current.saveButton, editingId == null ? "Create" : "Save", true, current.saveButton.contains(mouseX, mouseY));
        WorkspaceSupport.renderButton(renderer, current.resetButton, editingId == null ? "Clear" : "Reset", false, current.resetButton.contains(mouseX, mouseY));
    }

    /**
     * Returns whether the click fell inside the tab's outer frame, so the caller can consume it;
     * clicks with any button other than 0 only report that and change nothing.
     */
    boolean handleMouseClick(double mouseX, double mouseY, int button) {
        Layout current = layout;
        if (current == null || button != 0) {
            return current != null && current.outer.contains(mouseX, mouseY);
        }
        // At most one field is the click target; the chain checks them in a fixed order.
        TextField clicked = current.search.contains(mouseX, mouseY) ? searchField
                : current.name.contains(mouseX, mouseY) ? nameField
                : current.x.contains(mouseX, mouseY) ? xField
                : current.y.contains(mouseX, mouseY) ? yField
                : current.z.contains(mouseX, mouseY) ? zField : null;
        // Any left click moves focus: onto the clicked field, or off every field when the click
        // missed them all.
        fields.forEach(field -> field.setFocused(field == clicked));
        if (clicked != null) {
            return true;
        }
        if (current.newButton.contains(mouseX, mouseY)) {
            beginNewDraft();
            status.set("New waypoint draft", false);
        } else if (current.list.contains(mouseX, mouseY)) {
            clickRow(current, mouseX, mouseY);
        } else if (current.dimensionButton.contains(mouseX, mouseY)) {
            List<WaypointDimension> dimensions = WaypointDimension.valuesList();
            // Cycles to the next dimension and wraps to the first after the last; if the current
            // one were not in the list, indexOf's -1 also leads to index 0.
            dimension = dimensions.get((dimensions.indexOf(dimension) + 1) % dimensions.size());
        } else if (current.hereButton.contains(mouseX, mouseY)) {
            fillFromPlayer();
        } else if (current.saveButton.contains(mouseX, mouseY)) {
            saveDraft();
        } else if (current.resetButton.contains(mouseX, mouseY)) {
            if (editingId != null) {
                // Reloads the stored values, dropping unsaved edits; if the waypoint has gone,
                // load starts a new draft instead.
                load(waypointManager.getWaypoint(editingId));
            } else {
                beginNewDraft();
            }
            status.set("Draft cleared", false);
        }
        return current.outer.contains(mouseX, mouseY);
    }

    /**
     * Consumes the event only when the pointer is over the list and the vertical amount is not
     * near zero; one notch of 1.0 moves 84 px, with positive values scrolling up.
     */
    boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        Layout current = layout;
        if (current == null || !current.list.contains(mouseX, mouseY) || Math.abs(vertical) <= 1.0E-4D) {
            return false;
        }
        listScroll = Math.max(0.0F, Math.min(maxScroll(current), listScroll - (float) vertical * (ROW_HEIGHT + ROW_SPACING)));
        return true;
    }

    boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
        // Key releases are swallowed while a field has focus, so they do not reach other handlers,
        // and passed on otherwise.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return isKeyboardCaptured();
        }
        TextField focused = focusedField();
        if (key == GLFW.GLFW_KEY_TAB) {
            // With no focused field, Tab selects the search field (index -1 + 1) and Shift+Tab
            // selects zField ((0 + 4) % 5); otherwise it steps from the focused field's position.
            int index = focused == null ? ((modifiers & GLFW.GLFW_MOD_SHIFT) == 0 ? -1 : 0) : fields.indexOf(focused);
            // Adding size - 1 steps back one place without a negative remainder, e.g. from index 0
            // of 5 it gives (0 + 4) % 5 = 4.
            int next = (index + ((modifiers & GLFW.GLFW_MOD_SHIFT) == 0 ? 1 : fields.size() - 1)) % fields.size();
            fields.forEach(field -> field.setFocused(field == fields.get(Math.max(0, next))));
            return true;
        }
        if (focused == null) {
            return false;
        }
        // Enter in any editor field saves the draft; in the search field it goes to the field like
        // other keys.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && focused != searchField) {
            saveDraft();
            return true;
        }
        focused.handleKeyPressed(key, modifiers);
        return true;
    }

    boolean handleCharTyped(int codePoint, int modifiers) {
        TextField focused = focusedField();
        return focused != null && focused.handleCharTyped(codePoint);
    }

    boolean isKeyboardCaptured() {
        return focusedField() != null;
    }

    void onMenuClosed() {
        fields.forEach(field -> field.setFocused(false));
    }

    /**
     * Draws one list row: a button-style background marked as selected when it is the edited
     * waypoint, a title and a details line trimmed to the space left of the toggle, then the
     * ON/OFF toggle and the delete button.
     */
    private void renderRow(Renderer2D renderer, FontObject font, Row row, WaypointDefinition waypoint, double mouseX, double mouseY) {
        boolean selected = waypoint.getId().equals(editingId);
        boolean hovered = row.bounds.contains(mouseX, mouseY);
        WorkspaceSupport.renderButton(renderer, row.bounds, "", selected, hovered);
        // Leaves 16 px padding on each side of the text before the toggle button.
        float textWidth = row.toggle.x() - row.bounds.x() - 32.0F;
        String title = waypoint.getName() + (waypointManager.isTemporaryWaypoint(waypoint.getId()) ? " (temporary)" : "");
        renderer.text(FontRegistry.INTER_SEMIBOLD, row.bounds.x() + 16.0F, row.bounds.y() + 31.0F, 18.0F,
                WorkspaceSupport.fitText(renderer, FontRegistry.INTER_SEMIBOLD, title, 18.0F, textWidth), waypoint.isEnabled() ? WorkspaceSupport.TEXT_PRIMARY : WorkspaceSupport.TEXT_MUTED, "l");
        String details = WaypointManager.formatCoordinates(waypoint) + "  " + WaypointDimension.fromId(waypoint.getDimensionId()).displayName();
        renderer.text(font, row.bounds.x() + 16.0F, row.bounds.y() + 53.0F, 14.5F,
                WorkspaceSupport.fitText(renderer, font, details, 14.5F, textWidth), WorkspaceSupport.TEXT_MUTED, "l");
        WorkspaceSupport.renderButton(renderer, row.toggle, waypoint.isEnabled() ? "ON" : "OFF", waypoint.isEnabled(), row.toggle.contains(mouseX, mouseY));
        WorkspaceSupport.renderButton(renderer, row.delete, "Del", false, row.delete.contains(mouseX, mouseY));
    }

    /**
     * Handles a click inside the list by finding the first visible row under the pointer; the
     * toggle and delete buttons take priority, and any other point on the row loads that waypoint
     * into the editor.
     */
    private void clickRow(Layout current, double mouseX, double mouseY) {
        for (int i = 0; i < visibleWaypoints.size(); i++) {
            Row row = row(current, i);
            if (!row.bounds.contains(mouseX, mouseY)) {
                continue;
            }
            WaypointDefinition waypoint = visibleWaypoints.get(i);
            if (row.toggle.contains(mouseX, mouseY)) {
                waypointManager.setWaypointEnabled(waypoint.getId(), !waypoint.isEnabled());
                if (waypoint.getId().equals(editingId)) {
                    // waypoint is the object read before the toggle, so the negation gives the new
                    // state and keeps the draft's flag in step, so a later Save does not undo the
                    // toggle.
                    editingEnabled = !waypoint.isEnabled();
                }
            } else if (row.delete.contains(mouseX, mouseY)) {
                waypointManager.deleteWaypoint(waypoint.getId());
                if (waypoint.getId().equals(editingId)) {
                    beginNewDraft();
                }
                // Refiltered at once so later clicks before the next render do not index a deleted
                // entry.
                visibleWaypoints = filterWaypoints();
                status.set("Waypoint deleted", false);
            } else {
                load(waypoint);
            }
            return;
        }
    }

    /**
     * Validates the three coordinates first, then builds a definition from the draft and passes it
     * to the manager, which may reject it with an IllegalArgumentException whose message is shown
     * as an error.
     */
    private void saveDraft() {
        double x;
        double y;
        double z;
        try {
            // Text is trimmed so " 12 " parses as 12; an empty field or text such as "abc" fails
            // and nothing is saved.
            x = Double.parseDouble(xField.getText().trim());
            y = Double.parseDouble(yField.getText().trim());
            z = Double.parseDouble(zField.getText().trim());
        } catch (NumberFormatException ex) {
            status.set("X, Y and Z must be numbers", true);
            return;
        }
        // A new draft gets a fresh id and the current time; an edit reuses both, so the save
        // replaces the stored waypoint.
        UUID id = editingId == null ? UUID.randomUUID() : editingId;
        long createdAt = editingId == null ? System.currentTimeMillis() : editingCreatedAt;
        try {
            waypointManager.saveWaypoint(new WaypointDefinition(id, nameField.getText(), editingEnabled, x, y, z, dimension.id(), createdAt));
        } catch (IllegalArgumentException ex) {
            status.set(ex.getMessage(), true);
            return;
        }
        // Set before load, because load changes editingId and the message must reflect whether
        // this was a create.
        status.set(editingId == null ? "Waypoint created" : "Waypoint saved", false);
        // Reloading from the manager shows what it stored and turns a newly created draft into an
        // edit of that id.
        load(waypointManager.getWaypoint(id));
    }

    /**
     * Copies a waypoint into the draft, or starts a new draft when given null.
     */
    private void load(WaypointDefinition waypoint) {
        if (waypoint == null) {
            beginNewDraft();
            return;
        }
        editingId = waypoint.getId();
        editingCreatedAt = waypoint.getCreatedAtMillis();
        editingEnabled = waypoint.isEnabled();
        nameField.setText(waypoint.getName());
        xField.setText(formatNumber(waypoint.getX()));
        yField.setText(formatNumber(waypoint.getY()));
        zField.setText(formatNumber(waypoint.getZ()));
        dimension = WaypointDimension.fromId(waypoint.getDimensionId());
    }

    /**
     * Resets the draft to a blank enabled Overworld waypoint and then tries the player's position;
     * without one the coordinate fields stay empty. editingCreatedAt is left as is since saveDraft
     * ignores it when editingId is null.
     */
    private void beginNewDraft() {
        editingId = null;
        editingEnabled = true;
        nameField.setText("");
        xField.setText("");
        yField.setText("");
        zField.setText("");
        dimension = WaypointDimension.OVERWORLD;
        fillFromPlayer();
    }

    /** Fills the coordinates and dimension from the player; false without a player in a world. */
    private boolean fillFromPlayer() {
        // Returns false and changes nothing when method_1551 gives null or its field_1724 or
        // field_1687 is null.
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        class_243 position = client.field_1724.method_73189();
        // Each component is floored, so a position of -3.7 becomes -4 and 12.9 becomes 12, and
        // formatNumber then prints it with no decimals.
        xField.setText(formatNumber(Math.floor(position.field_1352)));
        yField.setText(formatNumber(Math.floor(position.field_1351)));
        zField.setText(formatNumber(Math.floor(position.field_1350)));
        dimension = WaypointDimension.fromWorldKey(client.field_1687.method_27983());
        return true;
    }

    /**
     * Keeps every waypoint when the trimmed query is empty; otherwise matches the query against
     * the lower-cased name or the formatted coordinates, where the coordinate text is compared
     * without changing its case.
     */
    private List<WaypointDefinition> filterWaypoints() {
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        List<WaypointDefinition> result = new ArrayList<>();
        for (WaypointDefinition waypoint : waypointManager.getWaypoints()) {
            if (query.isEmpty() || waypoint.getName().toLowerCase(Locale.ROOT).contains(query)
                    || WaypointManager.formatCoordinates(waypoint).contains(query)) {
                result.add(waypoint);
            }
        }
        return result;
    }

    private TextField focusedField() {
        for (TextField field : fields) {
            if (field.isFocused()) {
                return field;
            }
        }
        return null;
    }

    /**
     * Total content height is count rows of 84 px minus the trailing spacing plus 4 px padding;
     * e.g. 5 rows give 5 * 84 - 10 + 4 = 414, so a 300 px list can scroll 114 px, and a list that
     * fits gives 0.
     */
    private float maxScroll(Layout current) {
        int count = visibleWaypoints.size();
        return Math.max(0.0F, count * (ROW_HEIGHT + ROW_SPACING) - ROW_SPACING + 4.0F - current.list.height());
    }

    private Row row(Layout current, int index) {
        // Row i starts 2 px inside the list at i * 84 minus the scroll, so with scroll 0 row 2
        // sits 170 px below the list top.
        Rect bounds = new Rect(current.list.x() + 2.0F, current.list.y() + 2.0F - listScroll + index * (ROW_HEIGHT + ROW_SPACING), current.list.width() - 4.0F, ROW_HEIGHT);
        // Delete sits 10 px in from the right edge; the toggle ends 8 px before it, and both are
        // centred in the 74 px row (18 + 38 + 18).
        Rect delete = new Rect(bounds.right() - 60.0F, bounds.y() + 18.0F, 50.0F, 38.0F);
        Rect toggle = new Rect(delete.x() - 64.0F, bounds.y() + 18.0F, 56.0F, 38.0F);
        return new Row(bounds, toggle, delete);
    }

    private static String formatNumber(double value) {
        // Whole values print with no decimal part (64.0 becomes "64"), others use Double.toString
        // (12.5 stays "12.5").
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private static Layout buildLayout(Rect outer) {
        // Splits the outer frame into a list pane 40% of its width and an editor pane filling the
        // rest, with 18 px gaps; both start 18 px under the header.
        float contentTop = outer.y() + WorkspaceSupport.HEADER_HEIGHT + 18.0F;
        Rect listPane = new Rect(outer.x() + 18.0F, contentTop, outer.width() * 0.40F, outer.height() - WorkspaceSupport.HEADER_HEIGHT - 36.0F);
        Rect editorPane = new Rect(listPane.right() + 18.0F, contentTop, outer.right() - listPane.right() - 36.0F, listPane.height());
        Rect search = new Rect(listPane.x() + 18.0F, listPane.y() + 52.0F, listPane.width() - 36.0F, FIELD_HEIGHT);
        Rect newButton = new Rect(listPane.x() + 18.0F, search.bottom() + 16.0F, 170.0F, 46.0F);
        Rect list = new Rect(listPane.x() + 12.0F, newButton.bottom() + 16.0F, listPane.width() - 24.0F, listPane.bottom() - newButton.bottom() - 28.0F);
        float contentX = editorPane.x() + 24.0F;
        float contentWidth = editorPane.width() - 48.0F;
        Rect name = new Rect(contentX, editorPane.y() + 74.0F, contentWidth, FIELD_HEIGHT);
        // Three coordinate fields share the content width with two 12 px gaps, so a 324 px width
        // gives 100 px each.
        float third = (contentWidth - 24.0F) / 3.0F;
        Rect x = new Rect(contentX, name.bottom() + 44.0F, third, FIELD_HEIGHT);
        Rect y = new Rect(x.right() + 12.0F, x.y(), third, FIELD_HEIGHT);
        Rect z = new Rect(y.right() + 12.0F, x.y(), third, FIELD_HEIGHT);
        Rect dimensionButton = new Rect(contentX, x.bottom() + 44.0F, (contentWidth - 12.0F) * 0.5F, FIELD_HEIGHT);
        Rect hereButton = new Rect(dimensionButton.right() + 12.0F, dimensionButton.y(), dimensionButton.width(), FIELD_HEIGHT);
        // Save and Reset are pinned 68 px above the editor pane's bottom edge, right-aligned with
        // an 8 px gap between them.
        Rect saveButton = new Rect(editorPane.right() - 250.0F, editorPane.bottom() - 68.0F, 118.0F, 48.0F);
        Rect resetButton = new Rect(editorPane.right() - 124.0F, editorPane.bottom() - 68.0F, 100.0F, 48.0F);
        return new Layout(outer, listPane, editorPane, search, newButton, list, name, x, y, z, dimensionButton, hereButton,
                dimensionButton.bottom() + 40.0F, saveButton, resetButton);
    }

    /**
     * Every hit-test rectangle of one frame, plus the baseline for the status line, computed
     * together by buildLayout.
     */
    @Environment(EnvType.CLIENT)
    private record Layout(Rect outer, Rect listPane, Rect editorPane, Rect search, Rect newButton, Rect list, Rect name,
                          Rect x, Rect y, Rect z, Rect dimensionButton, Rect hereButton, float statusY, Rect saveButton,
                          Rect resetButton) {
    }

    /**
     * A list row's full area and its two button areas, all derived from the scroll offset by
     * row().
     */
    @Environment(EnvType.CLIENT)
    private record Row(Rect bounds, Rect toggle, Rect delete) {
    }
}

/** The look the Waypoints and Friends tabs share with the Macros tab: shell, panes, fields, buttons. */
@Environment(EnvType.CLIENT)
final class WorkspaceSupport {
    static final float OUTER_RADIUS = 34.0F;
    static final float HEADER_HEIGHT = 68.0F;
    static final float SECTION_RADIUS = 22.0F;
    static final float SECTION_TITLE_SIZE = 21.0F;
    static final float BODY_SIZE = 15.0F;
    static final float FIELD_TEXT_SIZE = 17.0F;
    static final int TEXT_PRIMARY = GlassTheme.TEXT_PRIMARY;
    static final int TEXT_SECONDARY = GlassTheme.TEXT_SECONDARY;
    static final int TEXT_MUTED = GlassTheme.TEXT_MUTED;
    static final int ERROR = 0xFFE06C5F;
    private static final float OUTER_BLUR_INSET = 0.9F;
    private static final int BACKGROUND = Color.getRGB(0x1D1917, 0.48);
    private static final int SOLID_BACKGROUND = Color.getRGB(0x181412, 0.96);
    private static final int OUTLINE = Color.getRGB(0xFFF6E9, 0.13);
    private static final int SOLID_OUTLINE = Color.getRGB(0xFFF6E9, 0.24);

    private WorkspaceSupport() {
    }

    /** Blur, shadow, background, header shade, outline and the centred title and subtitle. */
    static void renderShell(Renderer2D renderer, Rect outer, float blurFactor, String title, String subtitle) {
        // The blur is skipped for the solid style or when blurFactor is almost zero; the solid
        // style also swaps in more opaque fill and outline colours.
        boolean solid = isSolidClickGuiStyle();
        if (blurFactor > 0.001F && !solid) {
            float inset = OUTER_BLUR_INSET;
            // The blur region is inset 0.9 px from every edge and its corner radius reduced to
            // match, so the blur stays inside the rounded outline.
            renderer.prepareBlurRegion(outer.x() + inset, outer.y() + inset, outer.width() - inset * 2.0F, outer.height() - inset * 2.0F, 25.0F * blurFactor);
            renderer.blurRegion(outer.x() + inset, outer.y() + inset, outer.width() - inset * 2.0F, outer.height() - inset * 2.0F, OUTER_RADIUS - inset, blurFactor);
        }
        renderer.shadow(outer.x(), outer.y(), outer.width(), outer.height(), OUTER_RADIUS, 6.0F, 1.0F, 0x33000000);
        renderer.rect(outer.x(), outer.y(), outer.width(), outer.height(), OUTER_RADIUS, solid ? SOLID_BACKGROUND : BACKGROUND);
        // Shades everything below the header with a separate rectangle.
        renderer.rect(outer.x(), outer.y() + HEADER_HEIGHT, outer.width(), outer.height() - HEADER_HEIGHT, 0.0F, 0.0F, OUTER_RADIUS, OUTER_RADIUS, GlassTheme.SHELL_SHADE);
        renderer.rectOutline(outer.x(), outer.y(), outer.width(), outer.height(), OUTER_RADIUS - 8.0F, solid ? SOLID_OUTLINE : OUTLINE, 0.5F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, outer.centerX(), outer.y() + 35.0F, 24.0F, title, TEXT_PRIMARY, "c");
        renderer.text(FontRegistry.INTER_MEDIUM, outer.centerX(), outer.y() + 54.0F, 15.0F, subtitle, TEXT_MUTED, "c");
    }

    static void renderPane(Renderer2D renderer, Rect pane, String title) {
        renderer.rect(pane.x(), pane.y(), pane.width(), pane.height(), SECTION_RADIUS, GlassTheme.SURFACE);
        renderer.rectOutline(pane.x(), pane.y(), pane.width(), pane.height(), SECTION_RADIUS, GlassTheme.OUTLINE, 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, pane.x() + 20.0F, pane.y() + 30.0F, SECTION_TITLE_SIZE, title, TEXT_PRIMARY, "l");
    }

    /** The message an empty list shows: a title and a hint under it. */
    static void renderEmptyList(Renderer2D renderer, FontObject font, Rect list, String title, String hint) {
        renderer.text(FontRegistry.INTER_SEMIBOLD, list.x() + 18.0F, list.y() + 38.0F, SECTION_TITLE_SIZE, title, TEXT_SECONDARY, "l");
        renderer.text(font, list.x() + 18.0F, list.y() + 62.0F, BODY_SIZE, hint, TEXT_MUTED, "l");
    }

    /** A labelled text field; the label sits above the box. */
    static void renderTextField(Renderer2D renderer, FontObject font, TextField field, Rect bounds, String label, boolean hovered) {
        if (label != null) {
            renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x(), bounds.y() - 8.0F, 16.0F, label, field.isFocused() ? TEXT_SECONDARY : TEXT_MUTED, "l");
        }
        // Focus outranks hover for both fill and outline, so a focused field looks the same
        // whether or not the pointer is over it.
        int fill = field.isFocused() || hovered ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE_SOFT;
        int outline = field.isFocused() ? GlassTheme.OUTLINE_ACTIVE : hovered ? GlassTheme.OUTLINE_HOVER : GlassTheme.OUTLINE;
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 14.0F, fill);
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 14.0F, outline, 1.0F);
        // The clip leaves 10 px on each side so long text cannot spill onto the rounded border;
        // width is clamped at 0 for very narrow boxes.
        renderer.pushClipRect(Math.round(bounds.x() + 10.0F), Math.round(bounds.y()), Math.round(Math.max(0.0F, bounds.width() - 20.0F)), Math.round(bounds.height()));
        try {
            field.render(renderer, font, bounds.x() + 14.0F, bounds.centerY() + 6.0F, FIELD_TEXT_SIZE, bounds.width() - 30.0F,
                    TEXT_PRIMARY, TEXT_MUTED, System.currentTimeMillis() / 530L % 2L == 0L);
        } finally {
            renderer.popClipRect();
        }
    }

    static void renderButton(Renderer2D renderer, Rect bounds, String label, boolean active, boolean hovered) {
        int fill = active ? GlassTheme.SURFACE_ACTIVE : hovered ? GlassTheme.SURFACE_HOVER : GlassTheme.SURFACE_SOFT;
        renderer.rect(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 13.0F, fill);
        renderer.rectOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 13.0F, active || hovered ? GlassTheme.OUTLINE_HOVER : GlassTheme.OUTLINE, 1.0F);
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.centerX(), bounds.centerY() + 5.5F, 15.5F, label, active || hovered ? TEXT_PRIMARY : TEXT_SECONDARY, "c");
    }

    /**
     * Returns text unchanged when it fits (null becomes ""); otherwise drops one character at a
     * time from the end and appends "...", returning the first shortening that fits, or just "..."
     * when none does.
     */
    static String fitText(Renderer2D renderer, FontObject font, String text, float size, float maxWidth) {
        if (text == null || text.isEmpty() || renderer.measureText(font, text, size).width <= maxWidth) {
            return text == null ? "" : text;
        }
        for (int length = text.length() - 1; length > 0; length--) {
            String candidate = text.substring(0, length) + "...";
            if (renderer.measureText(font, candidate, size).width <= maxWidth) {
                return candidate;
            }
        }
        return "...";
    }

    static Rect frame(MacroWorkspaceComponent.BoundingFrame frame) {
        return new Rect(frame.x(), frame.y(), frame.width(), frame.height());
    }

    /**
     * Falls back to the translucent style when the settings module is not available.
     */
    private static boolean isSolidClickGuiStyle() {
        MenuSettingsModule module = MenuSettingsModule.getInstanceIfAvailable();
        return module != null && module.isSolidClickGuiStyle();
    }

    /** A status line that fades out of sight after a few seconds. */
    @Environment(EnvType.CLIENT)
    static final class Status {
        private String message = "";
        private boolean error;
        private long shownAt;

        /**
         * Restarts the display timer, so each new message is shown for the full time; a null
         * message becomes "", which render never draws.
         */
        void set(String message, boolean error) {
            this.message = message == null ? "" : message;
            this.error = error;
            this.shownAt = System.currentTimeMillis();
        }

        /** Draws the message while it is recent; returns whether it drew. */
        boolean render(Renderer2D renderer, FontObject font, float x, float baselineY) {
            // Messages stay visible for 4500 ms after set.
            if (message.isEmpty() || System.currentTimeMillis() - shownAt > 4500L) {
                return false;
            }
            renderer.text(font, x, baselineY, 16.0F, message, error ? ERROR : TEXT_SECONDARY, "l");
            return true;
        }
    }

    @Environment(EnvType.CLIENT)
    record Rect(float x, float y, float width, float height) {
        boolean contains(double px, double py) {
            // Edges are inclusive, so a point on the shared border of two adjacent rectangles
            // falls in both and the first check in a chain wins.
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }

        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }

        float centerX() {
            return x + width * 0.5F;
        }

        float centerY() {
            return y + height * 0.5F;
        }
    }
}
