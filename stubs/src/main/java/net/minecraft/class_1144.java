// Part of the stand-in host: stands in for Minecraft SoundManager: sounds played are kept in a list, so a run can show them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    private final List<class_1113> played = new CopyOnWriteArrayList<>();

    public void method_4873(class_1113 sound) { played.add(sound); }

    public List<class_1113> played() { return played; }
}
