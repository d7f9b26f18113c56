package com.vallalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_310;
import net.minecraft.class_7172;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The always-on gamma override: the game's gamma option and its lightmap both go through GammaManager. */
class GammaManagerTest {
    private static class_310 client;

    @BeforeAll
    static void startClient() {
        client = new class_310(null, class_310.standInSession("Tester"));
    }

    @Test
    void gammaOptionReadsAndWritesGoToGammaManager() {
        class_7172<Double> gamma = client.field_1690.method_42473();

        gamma.method_41748(0.8);
        assertEquals(0.8, GammaManager.getGamma());
        assertEquals(0.8, gamma.method_41753());

        // An extended value is kept by GammaManager; the option itself stores the clamped one.
        GammaManager.setGamma(12.0);
        assertEquals(12.0, gamma.method_41753());
        assertEquals(1.0, GammaManager.getOriginalGamma());
    }

    @Test
    void otherOptionsAreLeftAlone() {
        client.field_1690.method_42524().method_41748(144);
        assertEquals(144, client.field_1690.method_42524().method_41753());
    }

    @Test
    void lightmapIsBuiltWithTheOverriddenGamma() {
        GammaManager.setGamma(7.5);
        client.joinStandInWorld();
        client.method_1523(true);
        assertEquals(7.5F, client.field_1773.method_22974().appliedGamma());
    }
}
