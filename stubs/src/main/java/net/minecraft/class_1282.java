// Part of the stand-in host: stands in for Minecraft DamageSource: who hit, through what, and from where.
package net.minecraft;

public class class_1282 {
    private final class_1297 attacker;
    private final class_1297 source;
    private final class_243 position;

    public class_1282(class_1297 source, class_1297 attacker, class_243 position) {
        this.source = source;
        this.attacker = attacker;
        this.position = position;
    }

    public class_1297 method_5529() { return attacker; }
    public class_1297 method_5526() { return source; }
    public class_243 method_5510() { return position; }
}
