/*
 * Supplies the data for the shulker preview, shown while a configurable key is held.
 * shouldRenderPreview requires the module to be enabled, the key to be down and the item to be a
 * class_1747 whose block is a class_2480. resolvePreviewColor derives an opaque tint from that
 * block's dye color. getPreviewStacks fills a fixed 27-slot list from the container component, or
 * failing that from block-entity NBT items decoded with the current world's registries. The static
 * methods look the module up through Modules.get on each call.
 */
package com.vallalor.module.misc;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.setting.InputSetting;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11580;
import net.minecraft.class_1747;
import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2480;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2591;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_6903;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class ShulkerPreviewModule extends com.vallalor.module.Module {
    /**
     * The size of the preview list that both decoding paths write into. NBT entries beyond it are
     * ignored.
     */
    private static final int SHULKER_SIZE = 27;
    /**
     * The fallback tint, used when the item is not that block type or the block has no dye color.
     */
    private static final int DEFAULT_SHULKER_COLOR = 0xFF8E66C7;

    /**
     * Defaults to TAB. Codes that KeyBinding.isMouseButtonCode classes as mouse buttons are polled
     * as mouse buttons rather than keys.
     */
    private final InputSetting previewKey = addSetting(new InputSetting(
            "Preview Key",
            "TAB",
            value -> KeyNameResolver.resolve(value) != null
    ));

    public ShulkerPreviewModule() {
        super(
                "Shulker Preview",
                "anomatweaks:icons/module/effects",
                "Shows a live preview of shulker contents while hovering over it in inventories.",
                ModuleCategory.MISC,
                new KeyBinding(-1)
        );
    }

    public static boolean shouldRenderPreview(class_1799 stack) {
        ShulkerPreviewModule module = Modules.get(ShulkerPreviewModule.class);
        // The key check comes last in the || chain, so key state is only polled after the cheaper
        // checks pass.
        if (module == null || !module.isEnabled() || stack == null || stack.method_7960() || !isPreviewKeyHeld()) {
            return false;
        }
        return stack.method_7909() instanceof class_1747 blockItem && blockItem.method_7711() instanceof class_2480;
    }

    public static int resolvePreviewColor(class_1799 stack) {
        if (!(stack.method_7909() instanceof class_1747 blockItem) || !(blockItem.method_7711() instanceof class_2480 shulkerBoxBlock)) {
            return DEFAULT_SHULKER_COLOR;
        }
        class_1767 dyeColor = shulkerBoxBlock.method_10528();
        if (dyeColor == null) {
            return DEFAULT_SHULKER_COLOR;
        }
        // Forces the top byte to 0xFF and keeps the low 24 bits of the dye color. For example,
        // 0x12345678 becomes 0xFF345678.
        return 0xFF000000 | (dyeColor.method_7787() & 0x00FFFFFF);
    }

    public static List<class_1799> getPreviewStacks(class_1799 stack) {
        // The list starts as 27 copies of field_8037, so slots with no data keep that filler. The
        // early return hands back this mutable list, while the later paths return an unmodifiable
        // copy made by List.copyOf.
        class_2371<class_1799> stacks = class_2371.method_10213(SHULKER_SIZE, class_1799.field_8037);
        if (stack == null || stack.method_7960()) {
            return stacks;
        }

        // The container component takes precedence; block-entity data is read only when it is
        // absent.
        class_9288 container = stack.method_58694(class_9334.field_49622);
        if (container != null) {
            container.method_57492(stacks);
            return List.copyOf(stacks);
        }

        class_11580<class_2591<?>> blockEntityData = stack.method_58694(class_9334.field_49611);
        // Only block-entity data with an "Items" key is decoded; otherwise every slot keeps the
        // filler.
        if (blockEntityData != null && blockEntityData.method_72536("Items")) {
            copyBlockEntityItems(blockEntityData, stacks);
        }

        return List.copyOf(stacks);
    }

    public static boolean isPreviewKeyHeld() {
        ShulkerPreviewModule module = Modules.get(ShulkerPreviewModule.class);
        return module != null && module.isEnabled() && module.isPreviewKeyCurrentlyHeld();
    }

    private boolean isPreviewKeyCurrentlyHeld() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22683() == null) {
            return false;
        }

        Integer keyCode = KeyNameResolver.resolve(previewKey.getValue());
        // A code of -1 counts as unbound.
        if (keyCode == null || keyCode == -1) {
            return false;
        }
        // Mouse codes are polled with glfwGetMouseButton on the window handle; all other codes go
        // through class_3675.method_15987.
        if (KeyBinding.isMouseButtonCode(keyCode)) {
            return GLFW.glfwGetMouseButton(client.method_22683().method_4490(), keyCode) == GLFW.GLFW_PRESS;
        }
        return class_3675.method_15987(client.method_22683(), keyCode);
    }

    private static void copyBlockEntityItems(class_11580<class_2591<?>> blockEntityData, class_2371<class_1799> stacks) {
        class_310 client = class_310.method_1551();
        // Decoding needs the world's registry access, so without a loaded world every slot keeps
        // the filler.
        if (client == null || client.field_1687 == null) {
            return;
        }

        class_2487 nbt = blockEntityData.method_72540();
        class_2499 items = nbt.method_68569("Items");
        if (items.isEmpty()) {
            return;
        }

        class_6903<class_2520> registryOps = class_6903.method_46632(class_2509.field_11560,
                client.field_1687.method_30349());
        // At most 27 list entries are read, even if the list is longer.
        int size = Math.min(items.size(), SHULKER_SIZE);
        for (int i = 0; i < size; i++) {
            class_2487 itemNbt = items.method_68582(i);
            if (itemNbt.method_33133()) {
                continue;
            }

            // The Slot byte is masked with 255, so negative bytes become 128 to 255 and are
            // skipped by the range check. Entries without a Slot use their list index. For
            // example, Slot 5 at index 0 fills slot 5, and no Slot at index 3 fills slot 3.
            int slot = itemNbt.method_10545("Slot") ? itemNbt.method_68562("Slot", (byte) i) & 255 : i;
            if (slot < 0 || slot >= stacks.size()) {
                continue;
            }

            // An entry that fails to parse becomes field_8037 instead of stopping the loop. A
            // later entry with the same slot overwrites an earlier one.
            class_1799 decoded = class_1799.field_49266.parse(registryOps, itemNbt).result().orElse(class_1799.field_8037);
            stacks.set(slot, decoded);
        }
    }
}
