/*
 * Takes over character input for text fields while NoCapsLockModule is enabled. Each printable
 * character's text is written through method_1867, with its case chosen only by the shift bit of
 * the input's modifiers. The hook returns true, marking the character as handled and skipping the
 * widget's own handling.
 */
package com.vallalor.mixin;

import com.vallalor.module.Modules;
import com.vallalor.module.misc.NoCapsLockModule;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_342;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_342.class)
public abstract class TextFieldWidgetNoCapsLockMixin {
	@Shadow
	public abstract void method_1867(String text);

	@Shadow
	public abstract boolean method_20315();

	@Inject(method = "method_25400(Lnet/minecraft/class_11905;)Z", at = @At("HEAD"), cancellable = true)
	private void onCharTyped(class_11905 input, CallbackInfoReturnable<Boolean> cir) {
		NoCapsLockModule noCapsLock = Modules.get(NoCapsLockModule.class);
		if (noCapsLock == null || !noCapsLock.isEnabled()) return;
		// When method_20315 returns false, the widget handles the input normally.
		if (!method_20315()) return;
		int codePoint = input.comp_4793();
		// Control characters below 32, DEL (127) and the section sign (167) fall through to normal
		// handling.
		if (codePoint < 32 || codePoint == 127 || codePoint == 167) return;

		String text = input.method_74226();
		if (text == null || text.isEmpty()) return;

		// Bit 1 of the modifiers is treated as shift. For example, text "A" without that bit is
		// written as "a", and "a" with it becomes "A".
		boolean shiftPressed = (input.comp_4794() & 1) != 0;
		String processedText = shiftPressed ? text.toUpperCase(Locale.ROOT) : text.toLowerCase(Locale.ROOT);
		method_1867(processedText);
		cir.setReturnValue(true);
	}
}
