// Part of the stand-in host: stands in for Minecraft GenericContainerScreen: the screen of a chest.
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2779 = 114 + (handler.slots().size() - 36) / 9 * 18;
    }
}
