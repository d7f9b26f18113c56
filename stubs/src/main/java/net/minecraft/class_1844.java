// Part of the stand-in host: stands in for Minecraft PotionContentsComponent: the effects of a potion item.
package net.minecraft;

import java.util.List;

public record class_1844(List<class_1293> comp_2380) {
    public Iterable<class_1293> method_57397() { return comp_2380; }
}
