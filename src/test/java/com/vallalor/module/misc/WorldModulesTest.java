/*
 * Tests for two world modules. The TNT timer labels a primed entity on a client tick and takes the
 * label away when it is switched off. The totem tracker turns entity status packets about the
 * player into running pop counts.
 */
package com.vallalor.module.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1541;
import net.minecraft.class_2663;

import org.junit.jupiter.api.Test;

/** Entities and entity statuses in the stand-in world, through client ticks and the network handler. */
class WorldModulesTest extends MiscModuleTestSupport {
    @Test
    void tntTimerLabelsPrimedTntWithItsFuse() {
        joinWorld();
        TntTimerModule module = enable(TntTimerModule.class);
        class_1541 tnt = new class_1541(client.field_1687);
        // With 41 set and one client tick run, 40 ticks remain, which at 20 ticks a second reads
        // "2.0s".
        tnt.method_6967(41);
        client.field_1687.method_53875(tnt);

        // The label is applied by a client tick, not by adding the entity, so nothing is checked
        // before this call.
        client.method_1574();
        assertEquals("2.0s", tnt.method_5477().getString());
        assertTrue(tnt.method_5807());

        module.setEnabled(false);
        assertFalse(tnt.method_5807(), "the label goes with the module");
    }

    @Test
    void totemTrackerCountsPopsPerPlayerAndStartsOverAfterDeath() {
        joinWorld();
        enable(TotemTrackerModule.class);
        // Statuses 35 and 35 give counts 1 and 2. Status 3 resets the count without any message of
        // its own. The last 35 starts again at 1, with the singular "totem".
        for (byte status : new byte[] {35, 35, 3, 35}) {
            client.method_1562().method_11148(new class_2663(client.field_1724, status));
        }
        assertEquals(List.of("Tester popped 1 totem", "Tester popped 2 totems", "Tester popped 1 totem"), notifications());
    }
}
