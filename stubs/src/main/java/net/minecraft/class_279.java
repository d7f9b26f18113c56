// Part of the stand-in host: stands in for Minecraft PostEffectProcessor.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_279 {
    private final List<class_283> field_1497 = new ArrayList<>();
}
