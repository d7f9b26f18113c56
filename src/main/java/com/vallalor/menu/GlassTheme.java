/*
 * Shared colour constants for the client menu, kept in a class with a private constructor so it is
 * never instantiated. Shell, surface and outline values are built by Color.getRGB from a base
 * colour and a fraction.
 */
package com.vallalor.menu;

import com.vallalor.render.utils.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class GlassTheme {

	public static final int SHELL = Color.getRGB(0x1D1917, 0.46D);
	public static final int SHELL_SHADE = Color.getRGB(0x000000, 0.08D);
	public static final int SURFACE = Color.getRGB(0xFFFFFF, 0.045D);
	public static final int SURFACE_SOFT = Color.getRGB(0xFFFFFF, 0.058D);
	public static final int SURFACE_HOVER = Color.getRGB(0xFFFFFF, 0.078D);
	public static final int SURFACE_ACTIVE = Color.getRGB(0xFFFFFF, 0.105D);

	public static final int OUTLINE = Color.getRGB(0xFFF6E9, 0.11D);
	public static final int OUTLINE_HOVER = Color.getRGB(0xFFF6E9, 0.18D);
	public static final int OUTLINE_ACTIVE = Color.getRGB(0xFFF6E9, 0.24D);

	/**
	 * Text colours are written directly as 32-bit literals with 0xFF in the top byte instead of
	 * going through Color.getRGB.
	 */
	public static final int TEXT_PRIMARY = 0xFFF5F2ED;
	public static final int TEXT_SECONDARY = 0xFFD3C9BF;
	public static final int TEXT_MUTED = 0xFFB3A79C;
	public static final int TEXT_FAINT = 0xFF8E8175;

	private GlassTheme() {}

}
