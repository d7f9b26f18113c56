package com.vallalor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** InactivityFpsLimiterMixin: the menu frame limit follows the max-FPS option instead of the game's fixed 60. */
class MenuFrameLimitTest {
    @Test
    void menuWithoutWorldUsesMaxFps() {
        class_310 client = new class_310(null, class_310.standInSession("Tester"));
        client.method_1507(null);
        client.field_1690.method_42524().method_41748(165);

        assertEquals(165, client.inactivityFpsLimiter().method_61937());
    }
}
