/*
 * Separates the camera from the player while a configurable key or mouse button is held or
 * toggled. Key and button events start or stop freelook, and mouse-update events are consumed to
 * turn a target yaw and pitch. updateCameraSmoothing moves the rendered angles and a distance
 * factor toward their targets, and callers read them through getCameraYaw, getCameraPitch and
 * getCameraDistanceFactor, so the rendered values change only as often as it is called. Starting
 * saves the current perspective and switches to the configured one; stopping restores it. Any key
 * or button event that arrives while a menu or screen is open ends freelook.
 */
package com.vallalor.module.misc;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.input.MouseUpdateEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_5498;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class FreelookModule extends com.vallalor.module.Module {
    /**
     * The validator rejects names that KeyNameResolver cannot resolve, so stored values map to a
     * key code.
     */
    private final InputSetting freelookKey = addSetting(new InputSetting("Freelook Key", "LALT",
            value -> KeyNameResolver.resolve(value) != null));
    private final SwitchSetting toggleMode = addSetting(new SwitchSetting("Toggle Mode", false));
    private final SwitchSetting showNametag = addSetting(new SwitchSetting("Show Nametag", false));
    private final ComboSetting startPerspective = addSetting(new ComboSetting(
            "Start Perspective",
            List.of("Front", "Back"),
            "Front"
    ));

    private boolean freelookEnabled = false;
    /**
     * The perspective in effect before freelook started; when non-null it also tells
     * disableFreelook that there is something to restore.
     */
    private class_5498 originalPerspective = null;
    /**
     * Target angles follow mouse input directly, and rendered angles trail them through
     * updateCameraSmoothing.
     */
    private float targetCameraYaw = 0.0f;
    private float targetCameraPitch = 0.0f;
    private float renderedCameraYaw = 0.0f;
    private float renderedCameraPitch = 0.0f;
    /**
     * Grows from 0 toward 1 after freelook starts; getCameraDistanceFactor reports 1 whenever
     * freelook is off.
     */
    private float cameraDistanceFactor = 0.0f;
    /**
     * When true, the next updateFreelookRotation re-seeds both angle pairs from the player before
     * applying deltas.
     */
    private boolean firstTime = true;
    private EventBus.EventSubscription keySubscription;
    private EventBus.EventSubscription mouseSubscription;
    private EventBus.EventSubscription mouseUpdateSubscription;

    public FreelookModule() {
        super("Freelook", "anomatweaks:icons/module/freelook", "Free camera movement independent of player direction while holding a custom key.", ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onEnable() {
        super.onEnable();
        // Resetting here keeps stale angles or a saved perspective from a previous session out of
        // the next one.
        freelookEnabled = false;
        firstTime = true;
        originalPerspective = null;
        targetCameraYaw = 0.0f;
        targetCameraPitch = 0.0f;
        renderedCameraYaw = 0.0f;
        renderedCameraPitch = 0.0f;
        cameraDistanceFactor = 0.0f;
        keySubscription = Events.KEY_INPUT.subscribe(this::handleKeyInput);
        mouseSubscription = Events.MOUSE_BUTTON.subscribe(this::handleMouseButton);
        mouseUpdateSubscription = Events.MOUSE_UPDATE.subscribe(this::handleMouseUpdate);
    }

    @Override
    protected void onDisable() {
        super.onDisable();
        if (keySubscription != null) {
            keySubscription.unsubscribe();
            keySubscription = null;
        }
        if (mouseSubscription != null) {
            mouseSubscription.unsubscribe();
            mouseSubscription = null;
        }
        if (mouseUpdateSubscription != null) {
            mouseUpdateSubscription.unsubscribe();
            mouseUpdateSubscription = null;
        }
        // Restores the saved perspective if freelook was still active when the module was switched
        // off.
        disableFreelook();
    }

    private void handleKeyInput(KeyInputEvent event) {
        if (event == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Ends freelook for any key while a menu or screen is open, not only for the configured
        // key.
        if (MenuManager.isMenuOpen() || client == null || client.field_1724 == null || client.field_1755 != null) {
            disableFreelook();
            return;
        }
        if (!isConfiguredKey(event.key())) {
            return;
        }
        // Cancels only when handleFreelookInput used the action; in hold mode a GLFW_REPEAT
        // returns false and the event is left uncancelled.
        if (handleFreelookInput(event.action())) {
            event.cancel();
        }
    }

    private void handleMouseButton(MouseButtonEvent event) {
        if (event == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (MenuManager.isMenuOpen() || client == null || client.field_1724 == null || client.field_1755 != null) {
            disableFreelook();
            return;
        }
        // Mouse button codes are compared with the same resolved value as key codes, so one
        // configured name can match either kind of input.
        if (!isConfiguredKey(event.button())) {
            return;
        }
        if (handleFreelookInput(event.action())) {
            event.cancel();
        }
    }

    // While freelook is on, the mouse turns the camera instead of the player.
    private void handleMouseUpdate(MouseUpdateEvent event) {
        // Leaves alone any mouse update that is already cancelled, and otherwise cancels the ones
        // it turns into camera motion.
        if (freelookEnabled && !event.isCancelled()) {
            updateFreelookRotation(event.deltaX(), event.deltaY());
            event.cancel();
        }
    }

    private boolean handleFreelookInput(int action) {
        // Toggle mode reacts only to presses: the first press starts and the next one stops, while
        // releases and repeats return false.
        if (toggleMode.getValue()) {
            if (action != GLFW.GLFW_PRESS) {
                return false;
            }
            if (freelookEnabled) {
                disableFreelook();
            } else {
                startFreelook();
            }
            return true;
        }

        if (action == GLFW.GLFW_PRESS) {
            startFreelook();
            return true;
        }
        if (action == GLFW.GLFW_RELEASE) {
            disableFreelook();
            return true;
        }
        return false;
    }

    private void startFreelook() {
        class_310 client = class_310.method_1551();
        // Without this guard a second start would overwrite originalPerspective with the freelook
        // perspective, and disabling would then restore the wrong view.
        if (client.field_1724 == null || freelookEnabled) {
            return;
        }

        freelookEnabled = true;
        originalPerspective = client.field_1690.method_31044();
        client.field_1690.method_31043(resolveConfiguredPerspective());
        targetCameraYaw = client.field_1724.method_36454();
        targetCameraPitch = client.field_1724.method_36455();
        renderedCameraYaw = targetCameraYaw;
        renderedCameraPitch = targetCameraPitch;
        cameraDistanceFactor = 0.0f;
        firstTime = false;
    }

    private void disableFreelook() {
        // Nothing is left to undo when freelook is off and no perspective is saved, so repeated
        // disables do nothing.
        if (!freelookEnabled && originalPerspective == null) {
            return;
        }

        freelookEnabled = false;
        firstTime = true;
        targetCameraYaw = 0.0f;
        targetCameraPitch = 0.0f;
        renderedCameraYaw = 0.0f;
        renderedCameraPitch = 0.0f;
        cameraDistanceFactor = 0.0f;

        class_310 client = class_310.method_1551();
        if (originalPerspective != null) {
            client.field_1690.method_31043(originalPerspective);
            originalPerspective = null;
        }
    }

    public void updateFreelookRotation(double deltaX, double deltaY) {
        if (!freelookEnabled) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null) {
            return;
        }

        // startFreelook clears this flag, so this branch runs only after setFirstTime(true) has
        // been called from elsewhere during freelook.
        if (firstTime) {
            targetCameraYaw = player.method_36454();
            targetCameraPitch = player.method_36455();
            renderedCameraYaw = targetCameraYaw;
            renderedCameraPitch = targetCameraPitch;
            firstTime = false;
        }

        // Each mouse unit turns the camera 0.15 degrees, so a deltaX of 20 adds 3 degrees of yaw.
        // Yaw is left unbounded, while pitch is clamped to [-90, 90].
        float pitchDelta = (float) (deltaY * 0.15);
        float yawDelta = (float) (deltaX * 0.15);

        targetCameraPitch = Math.max(-90.0f, Math.min(90.0f, targetCameraPitch + pitchDelta));
        targetCameraYaw += yawDelta;
    }

    public boolean isFreelookEnabled() {
        return freelookEnabled;
    }

    public boolean shouldShowOwnNametag() {
        // Returns true during freelook, and otherwise only when the current perspective is not
        // class_5498.field_26664.
        if (!isEnabled() || !Boolean.TRUE.equals(showNametag.getValue())) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null) {
            return false;
        }
        if (freelookEnabled) {
            return true;
        }
        return client.field_1690.method_31044() != class_5498.field_26664;
    }

    public void updateCameraSmoothing() {
        if (!freelookEnabled) {
            return;
        }

        float followFactor = 0.35f;
        // Each call moves yaw 35% of the way along the shortest angular gap: from 350 toward a
        // target of 10 the wrapped delta is 20, giving 357. Pitch takes a plain linear step,
        // because it is clamped and never wraps.
        renderedCameraYaw = lerpAngle(renderedCameraYaw, targetCameraYaw, followFactor);
        renderedCameraPitch += (targetCameraPitch - renderedCameraPitch) * followFactor;
        renderedCameraPitch = Math.max(-90.0f, Math.min(90.0f, renderedCameraPitch));

        float distanceFollow = 0.08f;
        // Closes 8% of the remaining gap per call (0, 0.08, 0.1536, …) and snaps to exactly 1 once
        // it passes 0.999.
        cameraDistanceFactor += (1.0f - cameraDistanceFactor) * distanceFollow;
        if (cameraDistanceFactor > 0.999f) {
            cameraDistanceFactor = 1.0f;
        }
    }

    public float getCameraYaw() {
        return renderedCameraYaw;
    }

    public float getCameraPitch() {
        return renderedCameraPitch;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public float getCameraDistanceFactor() {
        // Callers get 1.0 outside freelook, whatever value is stored.
        return freelookEnabled ? cameraDistanceFactor : 1.0f;
    }

    private class_5498 resolveConfiguredPerspective() {
        // "Front" maps to field_26666, and any other value, including "Back", maps to field_26665.
        return isFrontPerspective()
                ? class_5498.field_26666
                : class_5498.field_26665;
    }

    private boolean isFrontPerspective() {
        return "Front".equals(startPerspective.getValue());
    }

    private boolean isConfiguredKey(int keyCode) {
        Integer resolved = KeyNameResolver.resolve(freelookKey.getValue());
        return resolved != null && resolved.intValue() == keyCode;
    }

    private static float lerpAngle(float from, float to, float factor) {
        float wrappedDelta = wrapDegrees(to - from);
        return from + (wrappedDelta * factor);
    }

    /**
     * Java's % keeps the sign of the dividend, so the first result lies in (-360, 360) and the two
     * checks fold it into [-180, 180): 350 becomes -10 and -200 becomes 160.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

}
