package com.vallalor.ui;

import com.vallalor.module.client.MenuSettingsModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The client's accent colour (packed 0xAARRGGBB), chosen in the menu settings. */
@Environment(EnvType.CLIENT)
public final class Colors {
    private static final int DEFAULT_CLIENT_PRIMARY = 0xFF83A6E8;

    private Colors() {
    }

    public static int getClientPrimary() {
        MenuSettingsModule settings = MenuSettingsModule.getInstanceIfAvailable();
        return settings == null ? DEFAULT_CLIENT_PRIMARY : settings.getClientPrimaryColor();
    }

    /** Must not touch MenuSettingsModule: it runs inside that module's constructor. */
    public static int getDefaultClientPrimary() {
        return DEFAULT_CLIENT_PRIMARY;
    }
}
