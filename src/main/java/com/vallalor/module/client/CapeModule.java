/*
 * Keeps one cape selection per client and exposes it through static accessors, which return null
 * or an empty list when no module has been constructed. The selection accessors also do so when
 * the module is disabled. While enabled, a client-tick subscription calls CapeLibrary.tick once
 * per tick. The id "p2x", compared ignoring case, is checked against CapeAccessList in three
 * places: selecting, listing and resolving the selected cape. When resolving, a blocked p2x result
 * falls back to another variant.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.cape.CapeAccessList;
import com.vallalor.module.client.cape.CapeLibrary;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CapeModule extends com.vallalor.module.Module {
    /**
     * Set once by the constructor; the static accessors copy it into a local before testing it, so
     * the null check and the later use see the same reference.
     */
    private static volatile CapeModule instance;

    /**
     * Default id, passed to resolveSelected until selectCape replaces it.
     */
    private String selectedCapeId = "japan_cape";
    private final CapeLibrary capeLibrary = CapeLibrary.getInstance();

    /**
     * Handle from Events.CLIENT_TICK.subscribe, null whenever no subscription is held.
     */
    private AutoCloseable tickSubscription;

    public CapeModule() {
        super(
                "Cape",
                "anomatweaks:icons/module/effects",
                "Lets you choose a local cape and preview it in the module settings.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
        // A second construction throws here, leaving the first module as the instance.
        ensureSingleton();
        this.capeLibrary.initialize();
        setEnabled(true);
    }

    @Override
    protected void onEnable() {
        // Dropping any held subscription first keeps repeated enables from attaching two tick
        // handlers.
        closeSubscription();
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick, 0);
        this.capeLibrary.initialize();
    }

    @Override
    protected void onDisable() {
        closeSubscription();
    }

    private void handleClientTick(ClientTickEvent event) {
        capeLibrary.tick();
    }

    private void ensureSingleton() {
        if (instance != null) {
            throw new IllegalStateException("CapeModule is already initialized");
        }

        instance = this;
    }

    private void closeSubscription() {
        if (tickSubscription == null) {
            return;
        }

        // Errors from close are swallowed and the handle is still cleared, so a later call returns
        // early instead of closing the same handle again.
        try {
            tickSubscription.close();
        } catch (Exception ignored) {
        }

        tickSubscription = null;
    }

    public static boolean isFeatureEnabled() {
        CapeModule module = instance;
        return module != null && module.isEnabled();
    }

    public static CapeModule getInstance() {
        return instance;
    }

    public static CapeLibrary.CapeVariant getSelectedCape() {
        CapeModule module = instance;
        if (module == null || !module.isEnabled()) {
            return null;
        }

        CapeLibrary.CapeVariant selected = module.capeLibrary.resolveSelected(module.selectedCapeId);
        // A resolved p2x variant for a user not on the access list is swapped for the fallback,
        // which is null when every variant is null or p2x.
        if (selected != null && "p2x".equalsIgnoreCase(selected.id()) && !CapeAccessList.canUseP2xCape()) {
            return module.getFallbackCape();
        }

        return selected;
    }

    public static String getSelectedCapeId() {
        CapeModule module = instance;
        if (module == null || !module.isEnabled()) {
            return null;
        }

        return module.selectedCapeId;
    }

    /**
     * Unlike the selection accessors, this does not check isEnabled. When p2x is allowed the
     * library list is returned as is; otherwise p2x and null entries are filtered out.
     */
    public static List<CapeLibrary.CapeVariant> getAvailableCapes() {
        CapeModule module = instance;
        if (module == null) {
            return java.util.List.of();
        }

        if (CapeAccessList.canUseP2xCape()) {
            return module.capeLibrary.getVariants();
        }

        return module.capeLibrary.getVariants().stream()
                .filter(variant -> variant != null && !"p2x".equalsIgnoreCase(variant.id()))
                .toList();
    }

    /**
     * Null, blank or disallowed p2x ids leave the previous selection in place. Any other id is
     * stored without checking that a variant with it exists.
     */
    public void selectCape(String id) {
        if (id == null || id.isBlank()) {
            return;
        }

        if ("p2x".equalsIgnoreCase(id) && !CapeAccessList.canUseP2xCape()) {
            return;
        }

        selectedCapeId = id;
    }

    public boolean importCape(Path path) {
        return capeLibrary.importCape(path);
    }

    /**
     * First non-null, non-p2x variant in library order, or null.
     */
    private CapeLibrary.CapeVariant getFallbackCape() {
        return capeLibrary.getVariants().stream()
                .filter(variant -> variant != null && !"p2x".equalsIgnoreCase(variant.id()))
                .findFirst()
                .orElse(null);
    }
}
