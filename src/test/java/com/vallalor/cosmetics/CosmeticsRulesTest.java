/*
 * Checks two pieces that need no joined world. The first is ObjMesh, which turns every OBJ face
 * into quads in a recording buffer. The second is the preset string, which carries hat, wing
 * family and colour ids and falls back or fails on unknown ones.
 */
package com.vallalor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.presence.EmbeddedCosmeticPresetRegistry;

import java.io.IOException;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.junit.jupiter.api.Test;

class CosmeticsRulesTest {
    @Test
    void objFacesOfEveryFormBecomeQuadsAndBadFilesFailAsIoErrors() throws IOException {
        ObjMesh mesh = ObjMesh.loadBuiltin("cosmetics-test/faces.obj");
        // A recording buffer for a layer named test keeps every vertex the mesh writes, in order,
        // for indexed checks.
        class_4597.Recording recording = (class_4597.Recording) new class_4597.class_4598().getBuffer(new class_1921("test"));
        mesh.render(new class_4587().method_23760(), recording, 0, -1, true);
        // a quad, two triangles as quads with a repeated corner, a pentagon as three of them
        assertEquals(24, recording.vertices().size());
        assertArrayEquals(new float[] {0, 1, 0}, recording.vertices().get(10), "index -2 counts back from the last vertex");
        // Vertices 6 and 7 are the repeated corner that pads a triangle to four.
        assertArrayEquals(recording.vertices().get(6), recording.vertices().get(7));
        // An index out of range and a resource that cannot be found both come out as IOException,
        // not as a runtime error.
        assertThrows(IOException.class, () -> ObjMesh.loadBuiltin("cosmetics-test/bad-index.obj"));
        assertThrows(IOException.class, () -> ObjMesh.loadBuiltin("cosmetics-test/missing.obj"));
    }

    @Test
    void wingPresetsTravelAsIdsAndUnknownOnesFallBack() {
        String preset = EmbeddedCosmeticPresetRegistry.encode(EmbeddedHatRegistry.CROWN_HAT, "leather", "red");
        // The format is key:value pairs joined by semicolons: hat, then wing, then color.
        assertEquals("hat:crown-hat;wing:leather;color:red", preset);
        EmbeddedCosmeticPresetRegistry.WingSelection wing = EmbeddedCosmeticPresetRegistry.resolveWing(preset);
        assertEquals("anomatweaks:cosmetics/wings/leather/red_secondary.png",
                EmbeddedWingRegistry.resolve(wing.familyId(), wing.colorId()).secondaryTextureId().toString());
        // A colour the light family lacks resolves to white instead of failing.
        assertEquals("white", EmbeddedWingRegistry.resolve("light", "purple").colorId());
        // An unknown family gives null rather than a fallback wing.
        assertNull(EmbeddedCosmeticPresetRegistry.resolveWing("wing:dragon;color:red"));
        // The Off label maps to an empty family id.
        assertEquals("", EmbeddedWingRegistry.familyIdFromLabel("Off"));
    }
}
