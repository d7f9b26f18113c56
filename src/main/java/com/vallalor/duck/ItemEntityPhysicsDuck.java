package com.vallalor.duck;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Added to ItemEntityRenderState: whether the dropped item rests on the ground this frame (Item Physic). */
@Environment(EnvType.CLIENT)
public interface ItemEntityPhysicsDuck {
    boolean anoma$isItemPhysicOnGround();

    void anoma$setItemPhysicOnGround(boolean onGround);
}
