// Part of the stand-in host: stands in for Minecraft InGameHud.
package net.minecraft;

public class class_329 {
    private final class_337 field_2030 = new class_337();
    private final class_338 chatHud;

    public class_329(class_310 client) { this.chatHud = new class_338(client); }

    public class_338 method_1743() { return chatHud; }
    public class_337 bossBarHud() { return field_2030; }
}
