// Part of the stand-in host: stands in for Minecraft BossBarHud.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();

    public void addBossBar(class_345 bar) { field_2060.put(bar.method_5407(), bar); }
}
