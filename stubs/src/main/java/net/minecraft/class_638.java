// Part of the stand-in host: stands in for Minecraft ClientWorld: the players and entities of a stand-in world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    private final List<class_742> players = new ArrayList<>();
    private final List<class_1297> entities = new ArrayList<>();

    public class_638(class_5321<class_1937> key) { super(key); }

    @Override public List<class_742> method_18456() { return players; }

    public Iterable<class_1297> method_18112() { return entities; }

    public void method_53875(class_1297 entity) {
        entity.setWorld(this);
        entities.add(entity);
        if (entity instanceof class_742 player) players.add(player);
    }

    public void method_2945(int id) {
        entities.removeIf(e -> e.method_5628() == id);
        players.removeIf(e -> e.method_5628() == id);
    }

    public void method_8441(java.util.function.BooleanSupplier keepTicking) {
        tickTime();
        for (class_1297 entity : List.copyOf(entities)) entity.method_5773();
    }
}
