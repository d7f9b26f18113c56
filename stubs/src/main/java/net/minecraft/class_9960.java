// Part of the stand-in host: stands in for Minecraft DefaultFramebufferSet: the world frame's framebuffer handles.
package net.minecraft;

import java.util.Set;

public class class_9960 {
    public static final class_2960 field_53083 = class_2960.method_60656("main");
    public static final Set<class_2960> field_53902 = Set.of(field_53083);

    public class_9925<class_276> field_53091;
}
