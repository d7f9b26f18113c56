// Part of the stand-in host: stands in for Minecraft GameMenuScreen (the pause menu; empty).
package net.minecraft;

public class class_433 extends class_437 {
    public class_433(boolean showMenu) { super(class_2561.method_43471("menu.game")); }

    /** The pause menu's Disconnect: leaves the world for the title screen. */
    public static void method_72130(class_310 client, class_2561 reason) {
        client.method_76795(new class_442(), false);
    }
}
