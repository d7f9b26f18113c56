package com.vallalor.module;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The click menu's category tabs, in tab order; ALL is the tab that shows every module. */
@Environment(EnvType.CLIENT)
public enum ModuleCategory {
    ALL("All"),
    PLAYER("Player"),
    MISC("Misc"),
    FUNTIME("Funtime"),
    PAINT("Paint"),
    CLIENT("Client");

    private final String displayName;

    ModuleCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
