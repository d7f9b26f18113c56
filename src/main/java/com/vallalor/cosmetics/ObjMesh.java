/*
 * Turns an OBJ text resource into one flat float array that render streams straight to a vertex
 * consumer. loadBuiltin opens the classpath resource and hands it to parse. parse collects
 * positions, texture coordinates and normals in lists as they appear, and resolves each face's
 * corner indices against what has been read so far. emit then appends four corners per quad, and
 * render walks the array eight floats at a time. A parsed array's length is therefore always a
 * multiple of 32, or zero.
 */
package com.vallalor.cosmetics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Vector3f;

/**
 * A Wavefront OBJ mesh read from the classpath: positions, texture coordinates, normals and faces
 * ({@code v/vt/vn}, {@code v/vt}, {@code v//vn}, {@code v}). Faces are kept as quads; a triangle becomes a
 * quad whose last corner repeats, larger polygons are fanned into triangles. Other statements are ignored.
 */
@Environment(EnvType.CLIENT)
public final class ObjMesh {
    /**
     * The loops in render and emit and the offsets 3 to 7 all depend on this eight-float layout.
     */
    private static final int FLOATS_PER_VERTEX = 8;
    /**
     * The shared instance with no vertices; isEmpty is also true for any parsed file that has no
     * faces.
     */
    private static final ObjMesh EMPTY = new ObjMesh(new float[0]);

    // x, y, z, u, v, nx, ny, nz per vertex, four vertices per quad.
    private final float[] vertices;

    private ObjMesh(float[] vertices) {
        this.vertices = vertices;
    }

    /**
     * Throws FileNotFoundException when the resource is absent and IOException for a malformed
     * line; try-with-resources closes the stream whether parsing succeeds or not.
     */
    public static ObjMesh loadBuiltin(String resourcePath) throws IOException {
        InputStream inputStream = ObjMesh.class.getClassLoader().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            throw new FileNotFoundException("Missing built-in mesh " + resourcePath);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            return parse(reader, resourcePath);
        }
    }

    public static ObjMesh empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return this.vertices.length == 0;
    }

    /**
     * Sends every stored vertex in order with the same colour, light and field_21444 value. With
     * flipTextureV set, a stored v of 0.25 is sent as 0.75.
     */
    public void render(class_4587.class_4665 matrixEntry, class_4588 vertexConsumer, int light, int colorArgb, boolean flipTextureV) {
        for (int offset = 0; offset < this.vertices.length; offset += FLOATS_PER_VERTEX) {
            float v = this.vertices[offset + 4];
            vertexConsumer.method_56824(matrixEntry, this.vertices[offset], this.vertices[offset + 1], this.vertices[offset + 2])
                    .method_39415(colorArgb)
                    .method_22913(this.vertices[offset + 3], flipTextureV ? 1.0F - v : v)
                    .method_22922(class_4608.field_21444)
                    .method_60803(light)
                    .method_60831(matrixEntry, this.vertices[offset + 5], this.vertices[offset + 6], this.vertices[offset + 7]);
        }
    }

    /**
     * Lines are counted from 1 for messages. Any runtime failure on a line (bad number, index out
     * of range, too few values) is rethrown as an IOException naming the source and line, so one
     * bad line fails the whole mesh.
     */
    private static ObjMesh parse(BufferedReader reader, String source) throws IOException {
        List<float[]> positions = new ArrayList<>();
        List<float[]> textureCoordinates = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<Float> output = new ArrayList<>();
        int lineNumber = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            lineNumber++;
            int comment = line.indexOf('#');
            // Text after '#' is dropped before splitting, so an empty or comment-only line yields
            // the single token "" and falls into the default branch.
            String[] tokens = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
            try {
                switch (tokens[0]) {
                    case "v" -> positions.add(floats(tokens, 3, 3));
                    case "vt" -> textureCoordinates.add(floats(tokens, 1, 2));
                    case "vn" -> normals.add(floats(tokens, 3, 3));
                    case "f" -> addFace(tokens, positions, textureCoordinates, normals, output);
                    default -> {
                    }
                }
            } catch (RuntimeException exception) {
                throw new IOException(source + ":" + lineNumber + ": malformed '" + line.trim() + "'", exception);
            }
        }
        // Unboxes the collected floats into the final array.
        float[] vertices = new float[output.size()];
        for (int index = 0; index < vertices.length; index++) {
            vertices[index] = output.get(index);
        }
        return new ObjMesh(vertices);
    }

    // Reads at least min and at most max numbers after the keyword; missing ones stay 0.
    private static float[] floats(String[] tokens, int min, int max) {
        // For vt, min is 1 and max is 2: "vt 0.5" gives {0.5, 0}, and "vt 0.5 0.25 1" gives {0.5,
        // 0.25}, with the third number ignored.
        if (tokens.length - 1 < min) {
            throw new IllegalArgumentException("expected " + min + " numbers");
        }
        float[] values = new float[max];
        for (int index = 0; index < max && index + 1 < tokens.length; index++) {
            values[index] = Float.parseFloat(tokens[index + 1]);
        }
        return values;
    }

    private static void addFace(String[] tokens, List<float[]> positions, List<float[]> textureCoordinates, List<float[]> normals, List<Float> output) {
        int cornerCount = tokens.length - 1;
        if (cornerCount < 3) {
            throw new IllegalArgumentException("a face needs at least 3 corners");
        }
        float[][] corners = new float[cornerCount][];
        for (int index = 0; index < cornerCount; index++) {
            corners[index] = corner(tokens[index + 1], positions, textureCoordinates, normals);
        }
        // Quads are kept as given; triangles and larger polygons go through the fan below.
        if (cornerCount == 4) {
            emit(output, corners[0], corners[1], corners[2], corners[3]);
            return;
        }
        // Fans out from corner 0. A pentagon 0..4 yields (0,1,2,2), (0,2,3,3) and (0,3,4,4); a
        // triangle yields the single (0,1,2,2).
        for (int index = 1; index + 1 < cornerCount; index++) {
            emit(output, corners[0], corners[index], corners[index + 1], corners[index + 1]);
        }
    }

    // One corner "v", "v/vt", "v//vn" or "v/vt/vn"; indices start at 1, negative ones count from the end.
    private static float[] corner(String token, List<float[]> positions, List<float[]> textureCoordinates, List<float[]> normals) {
        // The -1 limit keeps empty parts, so "5//2" splits into "5", "" and "2", and the empty
        // texture slot is detected.
        String[] parts = token.split("/", -1);
        float[] position = element(positions, parts[0]);
        // A missing texture index gives the uv (0, 0).
        float[] uv = parts.length > 1 && !parts[1].isEmpty() ? element(textureCoordinates, parts[1]) : new float[2];
        // A missing normal is marked by NaN in the x slot so that emit can substitute the face
        // normal.
        float[] normal = parts.length > 2 && !parts[2].isEmpty() ? element(normals, parts[2]) : null;
        return new float[] {
                position[0], position[1], position[2], uv[0], uv[1],
                normal == null ? Float.NaN : normal[0], normal == null ? 0.0F : normal[1], normal == null ? 0.0F : normal[2]
        };
    }

    private static float[] element(List<float[]> elements, String rawIndex) {
        int index = Integer.parseInt(rawIndex);
        // Positive indices are 1-based, and negative ones count back from the elements read so
        // far. With 10 positions, 3 maps to 2 and -1 maps to 9. Index 0 maps to -1 and fails in
        // get.
        return elements.get(index < 0 ? elements.size() + index : index - 1);
    }

    // Corners without a normal get the face normal.
    private static void emit(List<Float> output, float[]... corners) {
        // The normal is (c1 - c0) × (c2 - c0), so its direction follows the corner order. The
        // repeated fourth corner of a triangle does not affect it.
        Vector3f faceNormal = new Vector3f(corners[1][0] - corners[0][0], corners[1][1] - corners[0][1], corners[1][2] - corners[0][2])
                .cross(corners[2][0] - corners[0][0], corners[2][1] - corners[0][1], corners[2][2] - corners[0][2]);
        // Collinear or coincident first corners give a zero vector, which stays (0, 0, 0) instead
        // of being normalized.
        if (faceNormal.lengthSquared() > 0.0F) {
            faceNormal.normalize();
        }
        for (float[] corner : corners) {
            // The NaN check is made per corner, so one face can mix given and computed normals.
            boolean missingNormal = Float.isNaN(corner[5]);
            for (int index = 0; index < FLOATS_PER_VERTEX; index++) {
                output.add(missingNormal && index >= 5 ? faceNormal.get(index - 5) : corner[index]);
            }
        }
    }
}
