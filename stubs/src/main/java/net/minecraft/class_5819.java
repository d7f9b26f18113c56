// Part of the stand-in host: stands in for Minecraft Random.
package net.minecraft;

public interface class_5819 {
    long method_43055();

    static class_5819 method_43047() {
        java.util.Random random = new java.util.Random();
        return random::nextLong;
    }
}
