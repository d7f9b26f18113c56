// Part of the stand-in host: stands in for Minecraft PersistentProjectileEntity (an arrow).
package net.minecraft;

public class class_1665 extends class_1297 {
    private boolean critical;

    public class_1665(class_1937 world) { super(world); }

    public boolean method_7443() { return critical; }
    public void method_7439(boolean critical) { this.critical = critical; }
}
