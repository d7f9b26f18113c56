/*
 * Drives module and setting binds through the key and mouse entry points a player uses (via
 * StandInPlay), then checks whether the module or setting changed. Each test joins a client,
 * re-initializes the registry and the shared BindingManager singleton, and looks up the same two
 * modules. Binds, module state and setting values persist between test instances, so unbind
 * removes every bind a test may create and resets the values afterwards. A key counts only as a
 * full stroke, so tap always sends both press and release.
 */
package com.vallalor.module.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Module;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.client.CpsHUDModule;
import com.vallalor.module.misc.HidePasswordModule;
import com.vallalor.module.setting.Setting;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Module and setting key binds, pressed on the stand-in keyboard and mouse. */
class KeyBindsTest {
    private static final int MOUSE4 = GLFW.GLFW_MOUSE_BUTTON_4;

    /**
     * The singleton is the same object in every test, which is why unbind has to undo each bind
     * made here.
     */
    private final BindingManager binds = BindingManager.getInstance();
    private class_310 client;
    private Module module;
    private CpsHUDModule metrics;

    @BeforeEach
    void join() {
        client = StandInPlay.joinWorld(StandInPlay.window());
        ModuleRegistry.initialize();
        binds.initialize();
        module = Modules.get(HidePasswordModule.class);
        metrics = Modules.get(CpsHUDModule.class);
    }

    @AfterEach
    void unbind() {
        // Passing null clears the screen the focus test opens, so a focused field cannot swallow
        // keys in the next test.
        client.method_1507(null);
        // Binding to GLFW_KEY_UNKNOWN is how these tests clear a module bind, the same way
        // enableByKey does.
        binds.updateModuleBinding(module, GLFW.GLFW_KEY_UNKNOWN, BindingMode.TOGGLE);
        binds.removeSettingBinding(metrics.getName(), "Background");
        binds.removeSettingBinding(metrics.getName(), "Size");
        // Turning the module off and resetting the settings lets later tests start from the values
        // the checks below assume.
        module.setEnabled(false);
        metrics.getSettings().forEach(Setting::reset);
    }

    /**
     * A press followed by a release, so neither a toggle nor a hold bind is left mid-press.
     */
    private void tap(int key) {
        StandInPlay.key(client, key, GLFW.GLFW_PRESS);
        StandInPlay.key(client, key, GLFW.GLFW_RELEASE);
    }

    @Test
    void moduleBindTogglesOnAKeyAndHoldsOnAMouseButton() {
        // With TOGGLE, each full tap flips the module, so the second tap turns it back off.
        binds.updateModuleBinding(module, GLFW.GLFW_KEY_K, BindingMode.TOGGLE);
        tap(GLFW.GLFW_KEY_K);
        assertTrue(module.isEnabled());
        tap(GLFW.GLFW_KEY_K);
        assertFalse(module.isEnabled());

        // Rebinding replaces the K bind; with HOLD, the module is on only while the button is
        // down.
        binds.updateModuleBinding(module, MOUSE4, BindingMode.HOLD);
        StandInPlay.mouse(client, MOUSE4, GLFW.GLFW_PRESS);
        assertTrue(module.isEnabled());
        StandInPlay.mouse(client, MOUSE4, GLFW.GLFW_RELEASE);
        assertFalse(module.isEnabled());
    }

    @Test
    void settingBindSetsItsTargetAndGivesBackThePreviousValue() {
        @SuppressWarnings("unchecked")
        Setting<Boolean> background = (Setting<Boolean>) metrics.getSetting("Background");
        @SuppressWarnings("unchecked")
        Setting<Double> size = (Setting<Double>) metrics.getSetting("Size");
        // While the button is held, Background takes the bind's target (false); on release it gets
        // back the value it had before the press (true here).
        binds.createSettingBinding(metrics.getName(), "Background", BindingMode.HOLD, MOUSE4, false);
        StandInPlay.mouse(client, MOUSE4, GLFW.GLFW_PRESS);
        assertFalse(background.getValue());
        StandInPlay.mouse(client, MOUSE4, GLFW.GLFW_RELEASE);
        assertTrue(background.getValue());

        // The value is set away from the default first, so the check at the end can tell the
        // restored value from a reset.
        size.setValue(1.1);
        binds.createSettingBinding(metrics.getName(), "Size", BindingMode.TOGGLE, GLFW.GLFW_KEY_K, 1.4);
        tap(GLFW.GLFW_KEY_K);
        assertEquals(1.4, size.getValue(), 1e-9);
        tap(GLFW.GLFW_KEY_K);
        assertEquals(1.1, size.getValue(), 1e-9, "the value before the bind, not the default");

        // The third tap turns the bind on again (Size 1.4); changing the target to 1.6 while it is
        // on restores 1.1 instead of applying 1.6.
        tap(GLFW.GLFW_KEY_K);
        binds.updateSettingBindingValue(metrics.getName(), "Size", 1.6);
        assertEquals(1.1, size.getValue(), 1e-9, "a new target while the bind is on gives back the value before it");
    }

    @Test
    void bindsWaitWhileATextFieldIsFocused() {
        binds.updateModuleBinding(module, GLFW.GLFW_KEY_K, BindingMode.TOGGLE);
        binds.createSettingBinding(metrics.getName(), "Background", BindingMode.TOGGLE, MOUSE4, false);
        // T is tapped first, so K and the mouse-4 click arrive while chat is open, as the messages
        // below describe; neither bind may fire.
        tap(GLFW.GLFW_KEY_T);
        tap(GLFW.GLFW_KEY_K);
        StandInPlay.mouse(client, MOUSE4, GLFW.GLFW_PRESS);
        StandInPlay.mouse(client, MOUSE4, GLFW.GLFW_RELEASE);
        assertFalse(module.isEnabled(), "typing K in chat");
        assertTrue((Boolean) metrics.getSetting("Background").getValue(), "clicking in chat");

        // The form's init hook adds the field and gives it focus, so K pressed after the screen
        // opens goes to the field.
        class_342 field = new class_342();
        class_437 form = new class_437(class_2561.method_43470("Form")) {
            @Override
            protected void method_25426() {
                method_25395(method_25429(field));
            }
        };
        client.method_1507(form);
        tap(GLFW.GLFW_KEY_K);
        assertFalse(module.isEnabled(), "typing K in a focused field");
        // Clearing the focus lets the next K reach the module bind again.
        form.method_25395(null);
        tap(GLFW.GLFW_KEY_K);
        assertTrue(module.isEnabled(), "K once the field lost focus");
    }
}
