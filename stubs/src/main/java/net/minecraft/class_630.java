// Part of the stand-in host: stands in for Minecraft ModelPart: cuboids and named children, each with a pivot and a rotation; drawing gives the cuboids' faces to a vertex consumer.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) { this.cuboids = cuboids; this.children = children; }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public class_5603 method_32084() { return class_5603.method_32091(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674); }

    public void method_32085(class_5603 transform) {
        field_3657 = transform.pivotX; field_3656 = transform.pivotY; field_3655 = transform.pivotZ;
        field_3654 = transform.pitch; field_3675 = transform.yaw; field_3674 = transform.roll;
    }

    /** Moves the matrices into this part's space: pivot in pixels, then roll, yaw, pitch. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0) matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
    }

    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665) return;
        matrices.method_22903();
        method_22703(matrices);
        // A visible part's cuboids are always drawn; vanilla ModelPart also has a hidden flag that
        // skips the part's own cuboids while its children are still drawn.
        for (class_628 cuboid : cuboids) cuboid.render(matrices.method_23760(), vertices, light, overlay, color);
        for (class_630 child : children.values()) child.method_22699(matrices, vertices, light, overlay, color);
        matrices.method_22909();
    }

    /** This part's children, with their names, recursively (the stand-in's traversal). */
    public void forEachChild(BiConsumer<String, class_630> action) {
        children.forEach((name, child) -> { action.accept(name, child); child.forEachChild(action); });
    }

    /** Cuboid: a box in pixels with its texture offset; six faces, box-UV layout. */
    public static final class class_628 {
        private final int u, v;
        private final float x, y, z, sizeX, sizeY, sizeZ, grow;
        private final boolean mirror;
        private final float textureWidth, textureHeight;

        class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float grow, boolean mirror) {
            this(u, v, x, y, z, sizeX, sizeY, sizeZ, grow, mirror, 64, 32);
        }

        private class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float grow, boolean mirror, float textureWidth, float textureHeight) {
            this.u = u; this.v = v; this.x = x; this.y = y; this.z = z; this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
            this.grow = grow; this.mirror = mirror; this.textureWidth = textureWidth; this.textureHeight = textureHeight;
        }

        class_628 withTexture(int width, int height) { return new class_628(u, v, x, y, z, sizeX, sizeY, sizeZ, grow, mirror, width, height); }

        void render(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, int color) {
            float x0 = (x - grow) / 16, y0 = (y - grow) / 16, z0 = (z - grow) / 16;
            float x1 = (x + sizeX + grow) / 16, y1 = (y + sizeY + grow) / 16, z1 = (z + sizeZ + grow) / 16;
            float dx = sizeX, dy = sizeY, dz = sizeZ;
            // corners of each face, then its UV rectangle (u0, v0, u1, v1) in pixels
            face(entry, vertices, light, overlay, color, 0, -1, 0, new float[] {x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0}, u + dz, v, u + dz + dx, v + dz);
            face(entry, vertices, light, overlay, color, 0, 1, 0, new float[] {x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1}, u + dz + dx, v + dz, u + dz + 2 * dx, v);
            face(entry, vertices, light, overlay, color, -1, 0, 0, new float[] {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, u, v + dz, u + dz, v + dz + dy);
            face(entry, vertices, light, overlay, color, 0, 0, -1, new float[] {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0}, u + dz, v + dz, u + dz + dx, v + dz + dy);
            face(entry, vertices, light, overlay, color, 1, 0, 0, new float[] {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1}, u + dz + dx, v + dz, u + 2 * dz + dx, v + dz + dy);
            face(entry, vertices, light, overlay, color, 0, 0, 1, new float[] {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1}, u + 2 * dz + dx, v + dz, u + 2 * dz + 2 * dx, v + dz + dy);
        }

        private void face(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, int color, float nx, float ny, float nz,
                float[] corners, float u0, float v0, float u1, float v1) {
            if (mirror) { float swap = u0; u0 = u1; u1 = swap; nx = -nx; }
            float[] us = {u1, u0, u0, u1};
            float[] vs = {v1, v1, v0, v0};
            Vector3f normal = entry.method_23762().transform(new Vector3f(nx, ny, nz));
            for (int i = 0; i < 4; i++) {
                Vector3f p = entry.method_23761().transformPosition(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2], new Vector3f());
                vertices.method_22912(p.x, p.y, p.z).method_39415(color).method_22913(us[i] / textureWidth, vs[i] / textureHeight)
                        .method_22922(overlay).method_60803(light).method_22914(normal.x, normal.y, normal.z);
            }
        }
    }
}
