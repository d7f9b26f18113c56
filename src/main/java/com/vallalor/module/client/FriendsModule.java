package com.vallalor.module.client;

import com.vallalor.friends.FriendsManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;

/**
 * How the friend list shows in the visual modules: friends get their own colour, or are left out of the visuals.
 * While the module is off nobody counts as a friend.
 */
@Environment(EnvType.CLIENT)
public final class FriendsModule extends com.vallalor.module.Module {
    private static final int DEFAULT_FRIEND_COLOR = 0xFF55E07A;

    private static volatile FriendsModule instance;

    private final ColorSetting friendColor = addSetting(new ColorSetting("Friend Color",
            ColorSetting.ColorValue.fromRgba(DEFAULT_FRIEND_COLOR)));
    private final SwitchSetting ignoreInVisuals = addSetting(new SwitchSetting("Ignore In Visuals", false));

    public FriendsModule() {
        super(
                "Friends",
                "anomatweaks:icons/module/name_protect",
                "Marks friends in a colour of their own in the visual modules, or leaves them out.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
        instance = this;
    }

    public static boolean isFriend(class_1657 player) {
        FriendsModule module = instance;
        return module != null && module.isEnabled() && FriendsManager.getInstance().isFriend(player);
    }

    /** The friend colour (ARGB); the default one until the module exists. */
    public static int resolveFriendColor() {
        FriendsModule module = instance;
        if (module == null || module.friendColor.getValue() == null) {
            return DEFAULT_FRIEND_COLOR;
        }
        return module.friendColor.getValue().toRgba();
    }

    public static boolean shouldIgnoreFriendForVisuals(class_1657 player) {
        FriendsModule module = instance;
        return module != null && module.ignoreInVisuals.getValue() && isFriend(player);
    }
}
