/*
 * Describes one accessory and normalizes it on construction. A null name becomes empty and the
 * text fields are trimmed, while a null texture stays null. The offset, flag set and cuboid list
 * are copied, so later changes the caller makes to the objects passed in do not reach the record.
 */
package com.vallalor.cosmetics;

import java.util.EnumSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
record AccessorySpec(
        String name,
        AttachmentPart attachment,
        String texture,
        boolean mirrored,
        Vector3f offset,
        EnumSet<AccessoryHideFlag> hideWith,
        List<CuboidSpec> cuboids
) {
    AccessorySpec {
        name = name == null ? "" : name.trim();
        texture = texture == null ? null : texture.trim();
        offset = offset == null ? new Vector3f() : new Vector3f(offset);
        hideWith = hideWith == null || hideWith.isEmpty()
                ? EnumSet.noneOf(AccessoryHideFlag.class)
                : EnumSet.copyOf(hideWith);
        // List.copyOf throws on a null element, so cuboids must not contain nulls.
        cuboids = cuboids == null ? List.of() : List.copyOf(cuboids);
    }
}
