// Part of the stand-in host: stands in for Minecraft ClientPlayNetworkHandler: the connection; what the client sends is recorded (there is no server).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_634 implements class_8705 {
    private final List<Object> sent = new ArrayList<>();
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    /** Everything sent: packets, chat messages (as "chat:" + text) and commands (as "command:" + text). */
    public List<Object> sent() { return sent; }

    public void method_52787(class_2596<?> packet) { sent.add(packet); }

    private final List<class_2720> offeredPacks = new ArrayList<>();

    /** A server resource pack offered: the stand-in only remembers it (it downloads nothing). */
    @Override public void method_52784(class_2720 packet) { offeredPacks.add(packet); }
    public List<class_2720> offeredPacks() { return offeredPacks; }
    public void method_45729(String message) { sent.add("chat:" + message); }
    public void method_45730(String command) { sent.add("command:" + command); }

    /** The server let the player join (the stand-in world is already there). */
    public void method_11120(class_2678 packet) { }

    /** A system message: into the chat, unless it is meant for the action bar. */
    public void method_43596(class_7439 packet) {
        if (!packet.comp_906()) class_310.method_1551().field_1705.method_1743().method_1812(packet.comp_763());
    }

    /** An entity picked up (part of) an item entity: the stack shrinks and an emptied item entity goes. */
    public void method_11150(class_2775 packet) {
        class_638 world = class_310.method_1551().field_1687;
        if (world != null && world.method_8469(packet.method_11915()) instanceof class_1542 item) {
            item.method_6983().method_7939(item.method_6983().method_7947() - packet.method_11913());
            if (item.method_6983().method_7960()) item.method_31472();
        }
    }

    /** An entity status (the stand-in shows no effects for it). */
    public void method_11148(class_2663 packet) { }

    public class_640 method_2871(UUID uuid) { return playerList.get(uuid); }
    public Collection<class_640> method_45732() { return playerList.values(); }
    public void addPlayerListEntry(class_640 entry) { playerList.put(entry.method_2966().id(), entry); }
}
