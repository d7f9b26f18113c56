// Part of the stand-in host: stands in for Minecraft ClientWorld: the players and entities of a stand-in world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 implements class_1920 {
    private final List<class_742> players = new ArrayList<>();
    private final List<class_1297> entities = new ArrayList<>();

    public class_638(class_5321<class_1937> key) { super(key); }

    @Override public List<class_742> method_18456() { return players; }

    public Iterable<class_1297> method_18112() { return entities; }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) if (entity.method_5628() == id) return entity;
        return null;
    }

    public void method_53875(class_1297 entity) {
        entity.setWorld(this);
        entities.add(entity);
        if (entity instanceof class_742 player) players.add(player);
    }

    public void method_2945(int id) {
        entities.removeIf(e -> e.method_5628() == id);
        players.removeIf(e -> e.method_5628() == id);
    }

    /** Removes the entity with this id, which is then marked removed. */
    public void method_2945(int id, class_1297.class_5529 reason) {
        for (class_1297 entity : entities) if (entity.method_5628() == id) entity.setRemoved(true);
        method_2945(id);
    }

    public void method_8441(java.util.function.BooleanSupplier keepTicking) {
        tickTime();
        for (class_1297 entity : List.copyOf(entities)) entity.method_5773();
    }

    /** The entities of this class inside the box that are not spectators (getNonSpectatingEntities). */
    public <T extends class_1297> java.util.List<T> method_18467(Class<T> type, class_238 box) {
        java.util.List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box) && !(entity instanceof class_1657 player && player.method_7325())) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
