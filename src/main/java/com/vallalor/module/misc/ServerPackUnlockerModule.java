/*
 * Declares the Server Pack Unlocker module with its name, icon, description, MISC category and a
 * key binding of -1. It adds no settings and no methods of its own.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ServerPackUnlockerModule extends com.vallalor.module.Module {
    public ServerPackUnlockerModule() {
        super(
                "Server Pack Unlocker",
                "anomatweaks:icons/module/norender",
                "Lets server resource packs be moved and overridden in the resource pack screen.",
                ModuleCategory.MISC,
                new KeyBinding(-1)
        );
    }
}
