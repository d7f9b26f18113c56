/*
 * Handles the mouse cursor around menu opening and closing. On opening, it records whether the
 * cursor was locked, calls method_1610 if so, and resets the window's GLFW cursor to the default.
 * On closing, it may call method_1612 and then clears the record. ensureCursorVisible repeats the
 * reset while MenuManager reports the menu open.
 */
package com.vallalor.menu;

import com.vallalor.mixin.MouseAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class MenuInputController {

	private boolean cursorWasLocked = false;

	public void handleMenuOpening(class_310 client) {
		if (client == null) {
			this.cursorWasLocked = false;
			return;
		}

		class_312 mouse = client.field_1729;
		if (mouse == null) {
			this.cursorWasLocked = false;
			return;
		}

		// A null field_1755 is treated as locked without querying the mouse.
		if (client.field_1755 == null) {
			this.cursorWasLocked = true;
		} else {
			this.cursorWasLocked = this.isCursorLocked(mouse);
		}

		if (this.cursorWasLocked) {
			mouse.method_1610();
		}

		GLFW.glfwSetCursor(client.method_22683().method_4490(), 0L);
	}

	public void handleMenuClosing(class_310 client) {
		if (client == null) {
			this.cursorWasLocked = false;
			return;
		}

		class_312 mouse = client.field_1729;
		if (mouse == null) {
			this.cursorWasLocked = false;
			return;
		}

		// method_1612 runs only when field_1755 is null and method_1569 returns true.
		if (client.field_1755 == null && client.method_1569()) {
			mouse.method_1612();
		} else if (this.cursorWasLocked && client.field_1755 == null && client.method_1569()) {
			mouse.method_1612();
		}

		this.cursorWasLocked = false;
	}

	public void ensureCursorVisible(class_310 client) {
		if (client == null || client.method_22683() == null) {
			return;
		}

		if (MenuManager.isMenuOpen()) {
			GLFW.glfwSetCursor(client.method_22683().method_4490(), 0L);
			if (client.field_1729 != null) {
				client.field_1729.method_1610();
			}
		}
	}

	private boolean isCursorLocked(class_312 mouse) {
		if (mouse instanceof MouseAccessor accessor) {
			return accessor.anoma$getCursorLocked();
		}
		return false;
	}

}
