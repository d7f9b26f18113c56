package com.vallalor.module.client.cape;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The capes a player can pick: the built-in ones and the PNG or GIF files imported into config/anoma/capes.
 * Files are decoded when imported; their textures are registered on the client thread by tick. A GIF shows its
 * first frame.
 */
@Environment(EnvType.CLIENT)
public final class CapeLibrary {
    private static final String NAMESPACE = "anomatweaks";
    private static final CapeLibrary INSTANCE = new CapeLibrary();

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final List<CapeVariant> variants = new CopyOnWriteArrayList<>();
    private final Queue<PendingTexture> pendingTextures = new ConcurrentLinkedQueue<>();

    private CapeLibrary() {
    }

    public static CapeLibrary getInstance() {
        return INSTANCE;
    }

    /** Loads the built-in capes and the imported files once; later calls do nothing. */
    public void initialize() {
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        variants.add(new CapeVariant("japan_cape", "Japan", class_2960.method_60655(NAMESPACE, "textures/cape/japan_cape.png")));
        variants.add(new CapeVariant("p2x", "P2X", class_2960.method_60655(NAMESPACE, "textures/cape/p2x.png")));

        Path directory = storageDirectory();
        if (!Files.isDirectory(directory)) {
            return;
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            stream.forEach(files::add);
        } catch (IOException ignored) {
            return;
        }
        files.sort(null);
        for (Path file : files) {
            if (isCapeFile(file)) {
                load(file);
            }
        }
    }

    /** Registers the textures of newly loaded capes; runs on the client thread. */
    public void tick() {
        class_310 client = class_310.method_1551();
        for (PendingTexture pending; client != null && (pending = pendingTextures.poll()) != null; ) {
            class_2960 texture = pending.texture();
            try {
                class_1011 image = class_1011.method_49277(pending.png());
                client.method_1531().method_4616(texture, new class_1043(() -> "anoma_cape_" + texture, image));
            } catch (IOException ignored) {
            }
        }
    }

    /** The variant with this id (ignoring case), or null. */
    public CapeVariant resolveSelected(String id) {
        if (id == null) {
            return null;
        }
        for (CapeVariant variant : variants) {
            if (variant.id().equalsIgnoreCase(id)) {
                return variant;
            }
        }
        return null;
    }

    public List<CapeVariant> getVariants() {
        return List.copyOf(variants);
    }

    /** Copies a PNG or GIF file into the cape folder and adds it; false when it is no image or already there. */
    public boolean importCape(Path path) {
        initialize();
        if (path == null || !isCapeFile(path) || !Files.isRegularFile(path) || resolveSelected(variantId(path)) != null) {
            return false;
        }
        try {
            Path directory = Files.createDirectories(storageDirectory());
            Path target = directory.resolve(path.getFileName().toString().toLowerCase(Locale.ROOT));
            if (ImageIO.read(path.toFile()) == null) {
                return false;
            }
            Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            return load(target);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean load(Path file) {
        try {
            BufferedImage image = ImageIO.read(file.toFile());
            if (image == null) {
                return false;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            String id = variantId(file);
            class_2960 texture = class_2960.method_60655(NAMESPACE, "capes/imported/" + id);
            pendingTextures.add(new PendingTexture(texture, png.toByteArray()));
            String fileName = file.getFileName().toString();
            variants.add(new CapeVariant(id, fileName.substring(0, fileName.lastIndexOf('.')), texture));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isCapeFile(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".gif");
    }

    /** "imported_" plus the file name without extension, reduced to identifier characters. */
    private static String variantId(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return "imported_" + name.substring(0, name.lastIndexOf('.')).replaceAll("[^a-z0-9_.-]", "_");
    }

    private static Path storageDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve("anoma").resolve("capes");
    }

    /** One cape: its id, the name shown in the picker and its texture. */
    @Environment(EnvType.CLIENT)
    public record CapeVariant(String id, String label, class_2960 texture) {
    }

    @Environment(EnvType.CLIENT)
    private record PendingTexture(class_2960 texture, byte[] png) {
    }
}
