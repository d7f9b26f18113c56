// Part of Anoma's stand-in host: stands in for Fabric Loader's net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * The stand-in loader. Mods are the {@code fabric.mod.json} files found as resources of the application
 * class loader; the game directory is the system property {@code fabric.gameDir}, else the current directory.
 */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The game directory: system property {@code fabric.gameDir} if set, else the current directory (absolute). */
    Path getGameDir();

    /** {@code getGameDir()/config}, created if missing. */
    Path getConfigDir();

    /** The mod with this id, if a fabric.mod.json declares it. */
    Optional<ModContainer> getModContainer(String id);

    /** Every mod found, in class path order. */
    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    /** Always {@link EnvType#CLIENT}. */
    EnvType getEnvironmentType();

    /** Always false. */
    boolean isDevelopmentEnvironment();

    /**
     * Stand-in addition for the launcher: the class names listed under {@code entrypoints.<key>} by every mod,
     * in class path order.
     */
    List<String> getEntrypointClassNames(String key);

    /**
     * Stand-in addition for the launcher and the mixin agent: the mixin config resource names listed under
     * {@code mixins} by every mod (configs marked {@code "environment": "server"} left out).
     */
    List<String> getMixinConfigs();

    /** Instances (made with the no-argument constructor) of the classes named under {@code entrypoints.<key>}. */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
