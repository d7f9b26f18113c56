// Part of the stand-in host: stands in for Minecraft AbstractSignEditScreen: a sign's text being typed.
package net.minecraft;

public abstract class class_7743 extends class_437 {
    protected class_7743() {
        super(class_2561.method_43471("sign.edit"));
    }
}
