// Part of the stand-in host: stands in for Minecraft TntEntity: primed TNT whose fuse burns down each tick.
package net.minecraft;

public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1937 world) { super(world); }

    public int method_6969() { return fuse; }
    public void method_6967(int fuse) { this.fuse = fuse; }

    /** One tick: the fuse burns; at 0 the TNT explodes (is removed). */
    @Override public void method_5773() {
        super.method_5773();
        if (--fuse <= 0) method_31472();
    }
}
