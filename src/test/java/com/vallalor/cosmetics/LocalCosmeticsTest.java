/*
 * Tests the self.json path. Writing the manifest with a later modification time and then ticking
 * the client once makes LocalCosmeticsManager take up the change. drawn() then renders a frame and
 * sums vertices on layers ending in a file name. Each test starts with three blank 64×32 PNGs in
 * the asset directory. Each ends by writing an empty accessory list, so the next test starts bare.
 */
package com.vallalor.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.module.Modules;
import com.vallalor.module.StandInPlay;
import com.vallalor.module.client.CosmeticsModule;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_5498;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** self.json and its PNGs in the config folder, picked up by the Cosmetics module's tick as the player plays. */
class LocalCosmeticsTest {
    /**
     * One head-attached cuboid textured with horn.png; it draws 24 vertices.
     */
    private static final String HORN = "{\"name\": \"horn\", \"texture\": \"horn.png\", \"attachment\": \"head\","
            + " \"cuboids\": [{\"origin\": [0, -10, 0], \"size\": [1, 2, 1], \"uv\": [0, 0]}]}";
    private final LocalCosmeticsManager manager = LocalCosmeticsManager.getInstance();
    private class_310 client;
    /**
     * Starts at the current time and only grows, so every manifest write gets a modification time
     * later than the one before.
     */
    private long modified = System.currentTimeMillis();

    @BeforeEach
    void join() throws Exception {
        assertTrue(Modules.get(CosmeticsModule.class).isEnabled());
        client = StandInPlay.joinWorld(null);
        client.field_1690.method_31043(class_5498.field_26665);
        Files.createDirectories(manager.getAssetDirectory());
        for (String name : List.of("mycape.png", "other.png", "horn.png")) {
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", manager.getAssetDirectory().resolve(name).toFile());
        }
    }

    @AfterEach
    void emptyManifest() throws Exception {
        writeManifest("{\"accessories\": []}");
    }

    // Writes self.json with a later modification time, so that the next check sees a change.
    private void writeManifest(String json) throws Exception {
        Path path = manager.getManifestPath();
        Files.writeString(path, json);
        // Each write moves 2 s past the last, so two writes in the same millisecond still read as
        // a change.
        modified += 2000L;
        Files.setLastModifiedTime(path, FileTime.fromMillis(modified));
        // One tick is enough for the module's check to see the new time and reload.
        StandInPlay.ticks(client, 1);
    }

    private long drawn(String texture) {
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        consumers.drawnLayers().clear();
        client.method_1523(true);
        // Matching on "/" plus the name keeps mycape.png from also counting a layer for a file
        // named cape.png.
        return consumers.drawnLayers().stream().filter(r -> r.layer().name().endsWith("/" + texture)).mapToLong(r -> r.vertices().size()).sum();
    }

    @Test
    void selfJsonCapeAndAccessoryAreLoadedAndAChangeIsPickedUpOnTheNextCheck() throws Exception {
        writeManifest("{\"cape\": {\"texture\": \"mycape.png\"}, \"accessories\": [" + HORN + "]}");
        assertEquals(24, drawn("mycape.png"));
        assertEquals(24, drawn("horn.png"));

        writeManifest("{\"cape\": {\"texture\": \"other.png\"}, \"accessories\": []}");
        // The old cape and the horn disappear after the next write: a changed manifest replaces
        // the whole set and does not merge with it.
        assertEquals(0, drawn("mycape.png") + drawn("horn.png"));
        assertEquals(24, drawn("other.png"));
    }

    @Test
    void aBadSelfJsonIsReportedAndTheRestKeepsWorking() throws Exception {
        writeManifest("{\"cape\": {\"texture\": \"mycape.png\"}, \"accessories\": []}");
        // A JSON array is not a valid manifest. The load fails, and the cape from the previous
        // write stays drawn.
        writeManifest("[\"not\", \"an object\"]");
        assertEquals(24, drawn("mycape.png"), "the last good cosmetics stay");

        // An accessory whose texture file does not exist is dropped alone. The cape in the same
        // manifest still loads.
        writeManifest("{\"cape\": {\"texture\": \"mycape.png\"}, \"accessories\": [" + HORN.replace("horn.png", "missing.png") + "]}");
        assertEquals(24, drawn("mycape.png"), "a broken accessory is skipped");
        assertEquals(0, manager.getActiveCosmetics().accessories().size());
    }
}
