package com.vallalor.cosmetics;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

// Cuboid definition; missing vectors default to zero and a missing UV to (0, 0).
@Environment(EnvType.CLIENT)
record CuboidSpec(Vector3f origin, Vector3f size, UvSpec uv, float inflate, Vector3f rotation) {
	CuboidSpec {
		origin = Objects.requireNonNullElseGet(origin, Vector3f::new);
		size = Objects.requireNonNullElseGet(size, Vector3f::new);
		uv = Objects.requireNonNullElseGet(uv, () -> new UvSpec(0, 0));
		rotation = rotation == null ? null : new Vector3f(rotation);
	}
}
