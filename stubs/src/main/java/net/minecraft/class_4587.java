// Part of the stand-in host: stands in for Minecraft MatrixStack: a stack of position and normal matrices (JOML).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f(), new Matrix3f())); }

    public void method_22903() {
        class_4665 top = stack.peek();
        stack.push(new class_4665(new Matrix4f(top.method_23761()), new Matrix3f(top.method_23762())));
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("MatrixStack popped past its root");
        stack.pop();
    }

    public class_4665 method_23760() { return stack.peek(); }
    public boolean method_22911() { return stack.size() == 1; }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }
    public void method_46416(float x, float y, float z) { stack.peek().method_23761().translate(x, y, z); }

    public void method_22905(float x, float y, float z) {
        stack.peek().method_23761().scale(x, y, z);
        // Any zero factor leaves the normal matrix untouched here, and uniform factors still scale
        // it by their inverses, where the game only flips signs for uniform scales.
        if (x != 0 && y != 0 && z != 0) stack.peek().method_23762().scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void method_22907(Quaternionf rotation) {
        stack.peek().method_23761().rotate(rotation);
        stack.peek().method_23762().rotate(rotation);
    }

    /** MatrixStack.Entry: one position matrix and its normal matrix. */
    public static final class class_4665 {
        private final Matrix4f position;
        private final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) { this.position = position; this.normal = normal; }

        public Matrix4f method_23761() { return position; }
        public Matrix3f method_23762() { return normal; }
    }
}
