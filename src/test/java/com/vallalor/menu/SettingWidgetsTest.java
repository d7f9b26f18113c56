/*
 * Tests each setting widget by registering a probe module that holds one setting and opening its
 * settings page through MenuHarness. Each test then clicks, types or drops files at layout points
 * worked out from the widget's geometry and reads the setting's value back. The probe is
 * unregistered after each test. Tests that touch a module or file outside the probe undo that
 * change themselves, such as the fourth card's enabled state or the imported cape file.
 */
package com.vallalor.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Module;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.Modules;
import com.vallalor.module.client.CapeModule;
import com.vallalor.module.client.cape.CapeLibrary;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.CrosshairGridSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SelectableSetting;
import com.vallalor.module.setting.SequenceSetting;
import com.vallalor.module.setting.Setting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Every kind of setting edited in a module's settings view, each on a probe module holding just that setting, so
 * its widget is the first of the column (x 320..960, from y 288); and the Cape module's page, whose widgets hold no
 * setting.
 */
class SettingWidgetsTest {
    private static final double TOP = MenuHarness.WIDGET_TOP;
    /**
     * JUnit makes a new test instance for each test, so each test gets its own harness and its own
     * settled, closed menu.
     */
    private final MenuHarness game = new MenuHarness();
    private Module probe;

    /**
     * Registers the probe before the menu opens so its card is listed; openSettings then finds it
     * by name and opens its page.
     */
    private void open(String name, Setting<?> setting) {
        probe = MenuHarness.probe(name, setting);
        game.openMenu();
        game.openSettings(probe);
    }

    @AfterEach
    void unregister() {
        // Stays null when a test uses a built-in module instead of a probe, as the Cape test does.
        if (probe != null) {
            ModuleRegistry.unregister(probe);
        }
    }

    @Test
    void switchRowFlipsItsValueWhichIsSavedToTheActiveConfig() throws Exception {
        SwitchSetting flag = new SwitchSetting("Flag", false);
        open("Qx Switch Probe", flag);
        game.click(640.0, TOP + 29.0);
        assertTrue(flag.getValue());
        // savedSetting stops the client, so it is read last.
        assertTrue(game.savedSetting(probe, "Flag").getAsBoolean());
    }

    @Test
    void sliderTakesTheValueUnderThePressSnappedToItsStepAndClampsPastTheEnd() {
        SliderSetting size = new SliderSetting("Size", 0.0, 10.0, 5.0, 0.5);
        open("Qx Slider Probe", size);
        // The track runs 604 px from x 338. 26% along it is 2.6 of the 0..10 range, which snaps to
        // the 0.5 step at 2.5.
        game.click(338.0 + 604.0 * 0.26, TOP + 59.0);
        assertEquals(2.5, size.getValue());
        // x 958 is past the track's end at 338 + 604 = 942, so the value clamps to 10.
        game.click(958.0, TOP + 59.0);
        assertEquals(10.0, size.getValue(), "a press past the track's end gives the maximum");
    }

    @Test
    void comboOpensItsListAndTakesTheClickedOption() {
        ComboSetting mode = new ComboSetting("Mode", List.of("Alpha", "Beta", "Gamma"), "Alpha");
        open("Qx Combo Probe", mode);
        // Opens the list. Options are 44 px rows from TOP + 106, so the third (index 2) is centred
        // 22 px into its row.
        game.click(640.0, TOP + 75.0);
        game.click(640.0, TOP + 106.0 + 44.0 * 2 + 22.0);
        assertEquals("Gamma", mode.getValue());
    }

    @Test
    void textInputStoresWhatTheSettingAcceptsAndRefusesTheRest() {
        // The validator accepts only text starting with a slash; a refused value on Enter leaves
        // the setting unchanged.
        InputSetting command = new InputSetting("Command", "/ah", false, value -> value.startsWith("/"));
        open("Qx Input Probe", command);
        game.click(640.0, TOP + 75.0);
        // Three backspaces clear /ah, so home is typed without its slash.
        game.tap(GLFW.GLFW_KEY_BACKSPACE, 3);
        game.type("home");
        game.key(GLFW.GLFW_KEY_ENTER);
        assertEquals("/ah", command.getValue(), "text without a slash is refused");

        // Four backspaces clear home, which is still in the field after being refused.
        game.tap(GLFW.GLFW_KEY_BACKSPACE, 4);
        game.type("/home");
        game.key(GLFW.GLFW_KEY_ENTER);
        assertEquals("/home", command.getValue());
    }

    @Test
    void keyInputTakesTheNameOfTheNextKeyPressed() {
        // Any non-blank value is accepted, so the captured key name is always stored.
        InputSetting key = new InputSetting("Key", "V", value -> !value.isBlank());
        open("Qx Key Probe", key);
        game.click(640.0, TOP + 75.0);
        game.key(GLFW.GLFW_KEY_G);
        assertEquals("G", key.getValue());
        assertTrue(MenuManager.isMenuOpen(), "the captured key does nothing else");
    }

    @Test
    void colourPickerSetsSaturationAndBrightnessFromItsSquareAndClosesOnAClickOutside() {
        // Pure red has hue 0, so the press below changes only saturation and brightness.
        ColorSetting tint = new ColorSetting("Tint", ColorSetting.ColorValue.fromRgba(0xFFFF0000));
        open("Qx Colour Probe", tint);
        game.click(640.0, TOP + 29.0);
        // The popup opens under the swatch at (666, TOP + 50); its square is 248 x 150 from (680, TOP + 64).
        game.click(680.0 + 248.0 * 0.5, TOP + 64.0 + 150.0 * 0.25);
        // The press is half way across and a quarter of the way down the square, which reads as
        // saturation 0.5 and brightness 1 - 0.25 = 0.75.
        assertEquals(0.5F, tint.getValue().saturation(), 0.02F);
        assertEquals(0.75F, tint.getValue().brightness(), 0.02F);
        assertEquals(0.0F, tint.getValue().hue(), 0.001F, "a red keeps its hue");

        // A click well below the popup closes it. If the popup were still open, the later press
        // 90% across would set saturation to 0.9.
        game.click(400.0, TOP + 300.0);
        game.click(680.0 + 248.0 * 0.9, TOP + 64.0 + 150.0 * 0.25);
        assertEquals(0.5F, tint.getValue().saturation(), 0.02F, "the closed popup takes no clicks");
    }

    @Test
    void colourPopupOpenWhenEscClosesThePageLeavesTheWheelToTheCards() {
        // The probe's card is the first of all the cards.
        probe = MenuHarness.probe("00 Wheel Probe", new ColorSetting("Tint", ColorSetting.ColorValue.fromRgba(0xFFFF0000)));
        game.openMenu();
        // An empty search lists every card, and the ALL tab shows every category, so the probe
        // named 00 sorts first.
        game.search("");
        game.click(game.categoryTabCenterX(ModuleCategory.ALL), 167.0);
        game.settle();
        double[] card = MenuHarness.card(0);
        game.click(card[0], card[1], GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.settle();
        // Opens the colour popup; Escape then closes the settings page while the popup is still
        // open.
        game.click(640.0, TOP + 29.0);
        game.key(GLFW.GLFW_KEY_ESCAPE);
        game.settle();

        // The expected card order is visible modules by case-insensitive name. With three columns,
        // the fourth card starts the second row.
        List<Module> cards = ModuleRegistry.getAll().stream().filter(Module::isVisibleInClickGui)
                .sorted(Comparator.comparing(Module::getName, String.CASE_INSENSITIVE_ORDER)).toList();
        boolean fourth = cards.get(3).isEnabled();
        // One notch down over the first card. If the grid scrolled by one 112 px row, card(0) now
        // lies over index 3.
        game.scroll(card[0], card[1], -1.0);
        game.settle();
        game.click(card[0], card[1]);
        assertFalse(probe.isEnabled(), "the wheel moved the first row of cards away");
        assertEquals(!fourth, cards.get(3).isEnabled(), "the second row's first card came under the pointer");
        // Restores the fourth module's enabled state after the toggling click.
        cards.get(3).setEnabled(fourth);
    }

    @Test
    void capePageListsTheCapesTakesTheClickedOneAndImportsAPngDroppedOnItsDropZone() throws Exception {
        Path folder = Files.createTempDirectory("anoma-capes");
        // nanoTime modulo one million gives a file name unlikely to match an earlier import.
        String name = "flag" + System.nanoTime() % 1_000_000;
        Path png = folder.resolve(name + ".png");
        // A blank 64 x 32 PNG; the text file below is the case of a file that is not an image.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        Path text = Files.writeString(folder.resolve("notes.txt"), "not a cape");
        game.openMenu();
        game.openSettings(Modules.get(CapeModule.class));
        try {
            // Under the cape field (286 high) the import card's drop zone starts 56 below its top.
            game.moveTo(640.0, TOP + 296.0 + 56.0 + 40.0);
            // Each drop is a list of paths with the pointer over the drop zone. The imported
            // cape's id is imported_ followed by the file name without .png.
            game.client.field_1729.method_29616(game.handle(), List.of(text), 0);
            assertEquals(List.of("japan_cape"), capeIds(), "a file that is no image is ignored");
            game.client.field_1729.method_29616(game.handle(), List.of(png), 0);
            assertEquals(List.of("japan_cape", "imported_" + name), capeIds());

            // Opens the cape field's list. Entries are 54 px rows from TOP + 144, so 1.5 rows down
            // is the centre of the second entry.
            game.click(640.0, TOP + 101.0);
            game.settle();
            game.click(640.0, TOP + 144.0 + 54.0 * 1.5);
            assertEquals("imported_" + name, CapeModule.getSelectedCapeId(), "the second cape of the opened list");
        } finally {
            // Removes the copy the import leaves in the config's anoma/capes folder under the same
            // name.
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("anoma/capes/" + name + ".png"));
        }
    }

    private static List<String> capeIds() {
        return CapeModule.getAvailableCapes().stream().map(CapeLibrary.CapeVariant::id).toList();
    }

    @Test
    void selectableChipsAddAndRemoveOptionsInTheOrderChosen() {
        // One starts out chosen, so the chosen order begins with it.
        SelectableSetting targets = new SelectableSetting("Targets", List.of("One", "Two", "Three", "Four"), List.of("One"));
        open("Qx Select Probe", targets);
        // Three chips a row, 196 wide, 204 apart, from (338, TOP + 50).
        game.click(338.0 + 98.0 + 204.0 * 2, TOP + 69.0);
        // x 338 + 98 + 408 is the centre of the third chip, Three, which is added after One.
        assertEquals(List.of("One", "Three"), List.copyOf(targets.getValue()));
        game.click(338.0 + 98.0, TOP + 69.0);
        // Compared as a set here, while the earlier check copies the value to a List to test its
        // order.
        assertEquals(Set.of("Three"), targets.getValue());
    }

    @Test
    void sequenceLinesShowHideAndMoveTheirEntries() {
        SequenceSetting order = new SequenceSetting("Order", List.of("CPS", "BPS", "TPS"), List.of("CPS", "BPS"));
        open("Qx Sequence Probe", order);
        // Lines 46 apart from TOP + 50; Up, Down and the show/hide button are centred at x 757, 821 and 900.
        game.click(900.0, TOP + 70.0 + 46.0 * 2);
        // TPS, the hidden third line at TOP + 70 + 92, is added to the end of the value when
        // shown.
        assertEquals(List.of("CPS", "BPS", "TPS"), order.getValue());
        game.click(757.0, TOP + 70.0 + 46.0 * 2);
        // Up on the third line moves TPS above BPS.
        assertEquals(List.of("CPS", "TPS", "BPS"), order.getValue());
        game.click(900.0, TOP + 70.0);
        // Hiding the first line drops CPS from the value.
        assertEquals(List.of("TPS", "BPS"), order.getValue());
    }

    @Test
    void crosshairGridPaintsWithTheLeftButtonAndClearsWithTheRight() {
        CrosshairGridSetting pattern = new CrosshairGridSetting("Pattern");
        open("Qx Grid Probe", pattern);
        // A new grid has cell (7, 7) set, which the right click below clears.
        assertTrue(pattern.getValue().isSet(7, 7));
        // 16-pixel cells from (520, TOP + 50).
        game.click(520.0 + 8.0, TOP + 50.0 + 8.0);
        // 520 + 16 * 7 + 8 = 640 is the centre of the eighth cell, on both axes.
        game.click(520.0 + 16.0 * 7 + 8.0, TOP + 50.0 + 16.0 * 7 + 8.0, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertTrue(pattern.getValue().isSet(0, 0));
        assertFalse(pattern.getValue().isSet(7, 7));
    }
}
