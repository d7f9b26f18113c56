// Part of Anoma's stand-in host: stands in for Fabric Loader's Knot class loader and its Mixin bootstrap. A Java agent
// (Premain-Class of the stubs jar) that applies the mixin configs named by fabric.mod.json to classes as they load.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Run with {@code -javaagent:<stubs jar>}. Boots Mixin with {@link StandInMixinService}, adds every mixin config that
 * a fabric.mod.json on the class path names, and transforms every class loaded by a non-bootstrap class loader.
 *
 * <p>A class that fails to transform (for instance a mixin whose target is missing, with {@code defaultRequire: 1})
 * has its error printed to stderr and is replaced by a class file with a wrong name, so that the first use of the
 * class fails with {@code NoClassDefFoundError: <class> (wrong name: MIXIN_FAILED_SEE_STDERR/<class>)}.
 */
public final class MixinAgent {

    /** Prefix of the name given to the replacement class of a class that failed to transform. */
    public static final String FAILED_PREFIX = "MIXIN_FAILED_SEE_STDERR/";

    private static final String[] SKIPPED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/", "com/llamalad7/", "com/google/gson/", "org/lwjgl/",
            "org/junit/", "org/apache/maven/",
            "net/fabricmc/loader/impl/launch/",
    };

    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    private static volatile boolean active;
    private static volatile List<String> configs = List.of();
    /** Dotted class name to the class names of the mixins applied to it. */
    private static final Map<String, List<String>> APPLIED = new ConcurrentHashMap<>();
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();

        List<String> names = FabricLoader.getInstance().getMixinConfigs();
        for (String config : names) {
            if (ClassLoader.getSystemResource(config) == null) {
                throw new IllegalStateException("mixin config " + config + " named by a fabric.mod.json is not on the class path");
            }
            Mixins.addConfiguration(config);
        }
        configs = List.copyOf(names);

        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        StandInMixinService service = (StandInMixinService) MixinService.getService();
        if (service.phaseConsumer() == null) {
            throw new IllegalStateException("Mixin did not wire the phase consumer of " + StandInMixinService.NAME);
        }
        service.phaseConsumer().accept(MixinEnvironment.Phase.DEFAULT);
        if (service.transformerFactory() == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory to " + StandInMixinService.NAME);
        }
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();

        inst.addTransformer(new Transformer(transformer, inst));
        active = true;
    }

    /** True once {@link #premain} has installed the transformer (i.e. the JVM runs with the agent). */
    public static boolean isActive() {
        return active;
    }

    /** The mixin configs that were added, as named in fabric.mod.json. */
    public static List<String> mixinConfigs() {
        return configs;
    }

    /**
     * How many mixins have been applied so far, counted once per (mixin, target class) pair, from the
     * {@code @MixinMerged} marks in the transformed classes.
     */
    public static int appliedMixinCount() {
        int n = 0;
        for (List<String> mixins : APPLIED.values()) {
            n += mixins.size();
        }
        return n;
    }

    /** How many classes have had at least one mixin applied so far. */
    public static int transformedClassCount() {
        return APPLIED.size();
    }

    /** Target class name to the class names of the mixins applied to it, sorted by target. */
    public static Map<String, List<String>> appliedMixins() {
        return Collections.unmodifiableMap(new TreeMap<>(APPLIED));
    }

    /** Classes that failed to transform, each as "class name: root cause". */
    public static List<String> failures() {
        return List.copyOf(FAILURES);
    }

    /** "Mixins applied: N to M classes". */
    public static String summary() {
        return "Mixins applied: " + appliedMixinCount() + " to " + transformedClassCount() + " classes";
    }

    /** Prints {@link #summary()} to stdout, and each failure to stderr. */
    public static void printSummary() {
        System.out.println(summary());
        for (String failure : FAILURES) {
            System.err.println("Mixin failure: " + failure);
        }
    }

    static boolean skipped(String internalName) {
        for (String prefix : SKIPPED) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mixins that left members in a transformed class: Mixin marks every method and field it merges (handlers,
     * overwrites, accessors, added members) with {@code @MixinMerged(mixin = "<mixin class>")}. A mixin that only adds
     * an interface leaves no mark and is not counted. ({@code Mixins.getMixinsForClass} can't serve here: in Mixin
     * 0.8.7 it answers for the mixin's own class, not for the target.)
     */
    static Set<String> mergedMixins(byte[] classBytes) {
        Set<String> mixins = new TreeSet<>();
        AnnotationVisitor collector = new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                if ("mixin".equals(name) && value instanceof String mixin) {
                    mixins.add(mixin);
                }
            }
        };
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        return MIXIN_MERGED.equals(desc) ? collector : null;
                    }
                };
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                return new FieldVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        return MIXIN_MERGED.equals(desc) ? collector : null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return mixins;
    }

    /** A class file that the JVM refuses to define under {@code internalName}, naming the failure. */
    static byte[] brokenClass(String internalName) {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, FAILED_PREFIX + internalName, null,
                "java/lang/Object", null);
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static final class Transformer implements ClassFileTransformer {
        /** The name Mixin gives a mixin's inner class copied for its target: {@code <target>$<inner>$<uuid>}. */
        private static final Pattern GENERATED = Pattern.compile(".*\\$[0-9a-f]{32}");

        private final IMixinTransformer transformer;
        private final Instrumentation inst;
        private final Set<String> generated = ConcurrentHashMap.newKeySet();

        Transformer(IMixinTransformer transformer, Instrumentation inst) {
            this.transformer = transformer;
            this.inst = inst;
        }

        /**
         * Knot asks Mixin for a generated class it cannot find; the application class loader never asks, so the
         * generated classes a transformed class names are written to a jar added to its search path.
         */
        private void serveGeneratedClasses(byte[] classBytes) throws IOException {
            ClassReader reader = new ClassReader(classBytes);
            char[] buffer = new char[reader.getMaxStringLength()];
            for (int i = 1; i < reader.getItemCount(); i++) {
                int offset = reader.getItem(i);
                if (offset == 0 || classBytes[offset - 1] != 7) { // CONSTANT_Class
                    continue;
                }
                String name = reader.readUTF8(offset, buffer);
                if (!GENERATED.matcher(name).matches() || !generated.add(name)) {
                    continue;
                }
                byte[] bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
                if (bytes != null) {
                    Path jar = Files.createTempFile("mixin-generated", ".jar");
                    jar.toFile().deleteOnExit();
                    try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
                        out.putNextEntry(new JarEntry(name + ".class"));
                        out.write(bytes);
                    }
                    inst.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
                }
            }
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (loader == null || className == null || classBeingRedefined != null || skipped(className)) {
                return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, classfileBuffer);
                if (out == null || out == classfileBuffer) {
                    return null;
                }
                Set<String> mixins = mergedMixins(out);
                if (!mixins.isEmpty()) {
                    APPLIED.put(name, List.copyOf(mixins));
                    serveGeneratedClasses(out);
                }
                return out;
            } catch (Throwable t) {
                // The JVM would swallow this and load the class untransformed: say it, and make the class unusable.
                System.err.println("[MixinAgent] failed to transform " + name + "; the class is replaced by one named "
                        + FAILED_PREFIX + className + " so that its use fails");
                t.printStackTrace();
                Throwable root = t;
                while (root.getCause() != null && root.getCause() != root) {
                    root = root.getCause();
                }
                FAILURES.add(name + ": " + root);
                return brokenClass(className);
            }
        }
    }
}
