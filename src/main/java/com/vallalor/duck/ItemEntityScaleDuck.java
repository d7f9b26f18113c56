package com.vallalor.duck;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Added to ItemEntityRenderState: the factor a dropped item is drawn at this frame (UHC Overlay); 1 is vanilla size. */
@Environment(EnvType.CLIENT)
public interface ItemEntityScaleDuck {
    float anoma$getDroppedItemScale();

    void anoma$setDroppedItemScale(float scale);
}
