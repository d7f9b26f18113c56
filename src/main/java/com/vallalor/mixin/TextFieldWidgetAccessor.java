/*
 * Exposes three int fields of the text field widget, field_2102, field_2101 and field_2103,
 * through getter and setter pairs, so other code can read and write them directly.
 */
package com.vallalor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_342.class)
public interface TextFieldWidgetAccessor {
	@Accessor("field_2102")
	int anoma$getSelectionStart();

	/**
	 * The setters write the field as given with no clamping, so callers must keep values within
	 * the widget's text.
	 */
	@Accessor("field_2102")
	void anoma$setSelectionStart(int value);

	@Accessor("field_2101")
	int anoma$getSelectionEnd();

	@Accessor("field_2101")
	void anoma$setSelectionEnd(int value);

	@Accessor("field_2103")
	int anoma$getFirstCharacterIndex();

	@Accessor("field_2103")
	void anoma$setFirstCharacterIndex(int value);
}
