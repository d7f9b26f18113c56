// Part of the stand-in host: stands in for Minecraft PlayerEntityRenderer: fills a player's render state.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055, class_591> {
    public class_1007() { this(new class_5617.class_5618(), false); }

    /** The vanilla features the mod meets: the elytra. */
    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591(slim), 0.5F);
        method_4046(new class_979<>(this));
    }

    public class_10055 method_62607() { return new class_10055(); }

    /** Fills the state from the player: its id, age and (unless it is the local player) its name tag. */
    public void method_62604(class_11890 player, class_10055 state, float tickDelta) {
        if (player instanceof class_742 entity) {
            state.field_53528 = entity.method_5628();
            state.field_53328 = entity.field_6012 + tickDelta;
            class_310 client = class_310.method_1551();
            if (client == null || entity != client.field_1724) {
                state.field_53337 = entity.method_5476();
                state.field_53338 = entity.method_56072().method_55675(class_9064.field_47745, 0, entity.method_36454());
            }
        }
    }

    @Override
    protected void method_3926(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState) { method_4213(state, matrices, queue, cameraState); }

    /** The player's name tag. */
    protected void method_4213(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        super.method_3926(state, matrices, queue, cameraState);
    }

    /** Draws a player: its state is filled (with what it wears and whether it is invisible), then drawn. */
    public void render(class_742 player, float tickDelta, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        class_10055 state = method_62607();
        method_62604(player, state, tickDelta);
        state.field_53333 = player.method_5767();
        state.field_55309 = player.method_6118(class_1304.field_6169);
        state.field_53418 = player.method_6118(class_1304.field_6174);
        state.field_53419 = player.method_6118(class_1304.field_6172);
        state.field_53420 = player.method_6118(class_1304.field_6166);
        method_3936(state, matrices, queue, cameraState);
    }
}
