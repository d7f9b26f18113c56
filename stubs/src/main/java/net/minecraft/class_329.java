// Part of the stand-in host: stands in for Minecraft InGameHud: the HUD drawn over the world each frame.
package net.minecraft;

/**
 * Draws a reduced HUD each frame through the draw context: a small white fill as the crosshair,
 * the nine hotbar items without the hotbar texture, ten food sprites, one grey box per status
 * effect with no icon, and the tab list while its key is held; health, armor, experience and chat
 * are not drawn here, unlike Minecraft.
 */
public class class_329 {
    private static final class_2960 field_45298 = class_2960.method_60656("hud/food_full");
    private static final class_2960 field_45324 = class_2960.method_60656("hud/food_empty_hunger");
    private static final class_2960 field_45325 = class_2960.method_60656("hud/food_half_hunger");
    private static final class_2960 field_45326 = class_2960.method_60656("hud/food_full_hunger");
    private static final class_2960 field_45327 = class_2960.method_60656("hud/food_empty");
    private static final class_2960 field_45328 = class_2960.method_60656("hud/food_half");

    private final class_310 client;
    private final class_337 field_2030 = new class_337();
    private final class_338 chatHud;

    public class_329(class_310 client) {
        this.client = client;
        this.chatHud = new class_338(client);
    }

    public class_338 method_1743() { return chatHud; }
    private class_355 playerListHud;

    /** The tab list. */
    public class_355 method_1750() {
        if (playerListHud == null) playerListHud = new class_355(client);
        return playerListHud;
    }
    public class_337 bossBarHud() { return field_2030; }

    /** The HUD: crosshair, hotbar, food, status effects, and the tab list while its key is held. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (client.field_1690.field_1842 || client.field_1724 == null) return;
        method_1736(context, tickCounter);
        method_1759(context, tickCounter);
        int right = context.method_51421() / 2 + 91;
        int top = context.method_51443() - 39;
        method_58477(context, client.field_1724, top, right);
        method_1765(context, tickCounter);
        method_1750().method_1921(client.field_1690.field_1907.method_1434());
        if (method_1750().isVisible()) method_1750().method_1919(context, context.method_51421());
    }

    private void method_1736(class_332 context, class_9779 tickCounter) {
        context.method_25294(context.method_51421() / 2 - 1, context.method_51443() / 2 - 4, context.method_51421() / 2 + 1, context.method_51443() / 2 + 5, 0xFFFFFFFF);
    }

    private void method_1759(class_332 context, class_9779 tickCounter) {
        class_1657 player = client.field_1724;
        int left = context.method_51421() / 2 - 91;
        int y = context.method_51443() - 19;
        for (int slot = 0; slot < 9; slot++) {
            method_1762(context, left + slot * 20 + 3, y, tickCounter, player, player.method_31548().method_5438(slot), slot + 1);
        }
    }

    private void method_1762(class_332 context, int x, int y, class_9779 tickCounter, class_1657 player, class_1799 stack, int seed) {
        if (!stack.method_7960()) {
            context.method_51423(player, stack, x, y, seed);
        }
    }

    private void method_58477(class_332 context, class_1657 player, int top, int right) {
        int food = player.method_7344().method_7586();
        for (int i = 0; i < 10; i++) {
            int x = right - i * 8 - 9;
            // Only the normal food sprites are chosen; the hunger variants above are never used,
            // whereas Minecraft switches to them while the player has the Hunger effect.
            class_2960 sprite = food > i * 2 + 1 ? field_45298 : food > i * 2 ? field_45328 : field_45327;
            context.method_71501(class_10799.field_56883, sprite, x, top, 9, 9, 1.0F);
        }
    }

    private void method_1765(class_332 context, class_9779 tickCounter) {
        int x = context.method_51421() - 25;
        for (class_1293 effect : client.field_1724.method_6026()) {
            context.method_25294(x, 1, x + 24, 25, 0xFF333333);
            x -= 25;
        }
    }
}
