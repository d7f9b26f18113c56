/*
 * Holds the fixed list of bundled module instances and registers each one with ModuleRegistry when
 * bootstrap runs. The static initializer creates the instances, and the JVM runs it on the first
 * call to bootstrap, so no module is constructed before then. List order is registration order,
 * which sets the order of modules within each category list. Registration stops at the first
 * module whose name or class is already registered, and the exception reaches the caller with the
 * earlier modules still registered.
 */
package com.vallalor.module;

import com.vallalor.module.client.ArmorHudModule;
import com.vallalor.module.client.BetterTabModule;
import com.vallalor.module.client.BpsHUDModule;
import com.vallalor.module.client.ChatBubblesModule;
import com.vallalor.module.client.ComboHUDModule;
import com.vallalor.module.client.CooldownHUDModule;
import com.vallalor.module.client.CoordinatesHUDModule;
import com.vallalor.module.client.CosmeticsModule;
import com.vallalor.module.client.CpsHUDModule;
import com.vallalor.module.client.DamageIndicatorModule;
import com.vallalor.module.client.DiscordRpcModule;
import com.vallalor.module.client.EffectNotifyModule;
import com.vallalor.module.client.EffectsModule;
import com.vallalor.module.client.FPSHUDModule;
import com.vallalor.module.client.FriendsModule;
import com.vallalor.module.client.InventoryHudModule;
import com.vallalor.module.client.MarkersModule;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.module.client.NotificationsModule;
import com.vallalor.module.client.PingHUDModule;
import com.vallalor.module.client.ReachHUDModule;
import com.vallalor.module.client.SaturationHUDModule;
import com.vallalor.module.client.ServerHUDModule;
import com.vallalor.module.client.TargetHUDModule;
import com.vallalor.module.client.TargetHealthHUDModule;
import com.vallalor.module.client.TpsHUDModule;
import com.vallalor.module.client.WatermarkModule;
import com.vallalor.module.combat.AimPointModule;
import com.vallalor.module.combat.HitSoundModule;
import com.vallalor.module.combat.LowHealthAlertModule;
import com.vallalor.module.misc.AutoInviseModule;
import com.vallalor.module.misc.AutoReissueModule;
import com.vallalor.module.misc.AutoWaypointModule;
import com.vallalor.module.misc.BetterChatModule;
import com.vallalor.module.misc.ChatNotifyModule;
import com.vallalor.module.misc.CooldownsModule;
import com.vallalor.module.misc.FastXPModule;
import com.vallalor.module.misc.FreelookModule;
import com.vallalor.module.misc.HealHelperModule;
import com.vallalor.module.misc.HidePasswordModule;
import com.vallalor.module.misc.ItemPickupLoggerModule;
import com.vallalor.module.misc.LockSlotModule;
import com.vallalor.module.misc.MouseSoundsModule;
import com.vallalor.module.misc.NameProtectModule;
import com.vallalor.module.misc.NoCapsLockModule;
import com.vallalor.module.misc.PotionFixModule;
import com.vallalor.module.misc.PotionHighlightModule;
import com.vallalor.module.misc.QuickLeaveModule;
import com.vallalor.module.misc.SafeLeaveModule;
import com.vallalor.module.misc.SearchHelperModule;
import com.vallalor.module.misc.ServerPackUnlockerModule;
import com.vallalor.module.misc.ShulkerPreviewModule;
import com.vallalor.module.misc.TapeMouseModule;
import com.vallalor.module.misc.TntTimerModule;
import com.vallalor.module.misc.TotemTrackerModule;
import com.vallalor.module.misc.TrapTimerModule;
import com.vallalor.module.misc.ValuableItemsModule;
import com.vallalor.module.misc.ZoomModule;
import com.vallalor.module.movement.AutoSprintModule;
import com.vallalor.module.movement.ShiftTapModule;
import com.vallalor.module.movement.SnapTapModule;
import com.vallalor.module.paint.AmbienceModule;
import com.vallalor.module.paint.ArmorDurabilityModule;
import com.vallalor.module.paint.AspectRatioModule;
import com.vallalor.module.paint.BlockOverlayModule;
import com.vallalor.module.paint.ColorCorrectionModule;
import com.vallalor.module.paint.CrosshairModule;
import com.vallalor.module.paint.FireFlyModule;
import com.vallalor.module.paint.FullbrightModule;
import com.vallalor.module.paint.GlintColorizerModule;
import com.vallalor.module.paint.HandViewModelModule;
import com.vallalor.module.paint.HitColorModule;
import com.vallalor.module.paint.HitboxOverlayModule;
import com.vallalor.module.paint.ItemPhysicModule;
import com.vallalor.module.paint.NoFireOverlayModule;
import com.vallalor.module.paint.NoHurtCamModule;
import com.vallalor.module.paint.NoRenderModule;
import com.vallalor.module.paint.SkyTweaksModule;
import com.vallalor.module.paint.SwingAnimationModule;
import com.vallalor.module.paint.TargetESPModule;
import com.vallalor.module.paint.UhcOverlayModule;
import com.vallalor.module.player.AutoSwapModule;
import com.vallalor.module.player.FTHelperModule;
import com.vallalor.module.player.ItemScrollerModule;
import com.vallalor.module.player.QuickRespawnModule;
import com.vallalor.module.player.TrajectoryPreviewModule;
import com.vallalor.module.client.CapeModule;
import com.vallalor.module.client.ModuleListModule;
import com.vallalor.module.paint.HandShaderModule;
import com.vallalor.module.paint.HitBubblesModule;
import com.vallalor.module.paint.JumpCircleModule;
import com.vallalor.module.paint.TotemAngelModule;
import com.vallalor.module.paint.TwoDItemsModule;
import com.vallalor.module.player.FakePlayerModule;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Static list of every bundled module; the modules are constructed when this class is initialized.
 */
@Environment(EnvType.CLIENT)
final class ModulesBootstrap {

    /**
     * List.of gives an immutable list that rejects null elements. If any constructor here throws,
     * class initialization fails with ExceptionInInitializerError, and every later use of this
     * class fails with NoClassDefFoundError for the rest of the run. Two modules with the same
     * name, or two instances of one class, would make the second register call throw. A new module
     * is added by appending its constructor, and its position sets where it appears in its
     * category's list.
     */
    private static final List<Module> MODULES = List.of(
            new AimPointModule(),
            new HitSoundModule(),
            new LowHealthAlertModule(),
            new AutoSprintModule(),
            new SnapTapModule(),
            new ShiftTapModule(),
            new FTHelperModule(),
            new ItemScrollerModule(),
            new QuickRespawnModule(),
            new TrajectoryPreviewModule(),
            new FakePlayerModule(),
            new FreelookModule(),
            new ZoomModule(),
            new BetterChatModule(),
            new ChatNotifyModule(),
            new BetterTabModule(),
            new CooldownsModule(),
            new LockSlotModule(),
            new NameProtectModule(),
            new HidePasswordModule(),
            new ShulkerPreviewModule(),
            new ItemPickupLoggerModule(),
            new ServerPackUnlockerModule(),
            new ValuableItemsModule(),
            new PotionHighlightModule(),
            new PotionFixModule(),
            new TotemTrackerModule(),
            new TntTimerModule(),
            new UhcOverlayModule(),
            new SearchHelperModule(),
            new HealHelperModule(),
            new QuickLeaveModule(),
            new SafeLeaveModule(),
            new MouseSoundsModule(),
            new NoCapsLockModule(),
            new AutoSwapModule(),
            new AutoWaypointModule(),
            new TrapTimerModule(),
            new AutoReissueModule(),
            new AutoInviseModule(),
            new FastXPModule(),
            new TapeMouseModule(),
            new AmbienceModule(),
            new FullbrightModule(),
            new ColorCorrectionModule(),
            new SkyTweaksModule(),
            new NoRenderModule(),
            new CrosshairModule(),
            new FireFlyModule(),
            new NoHurtCamModule(),
            new NoFireOverlayModule(),
            new AspectRatioModule(),
            new HandViewModelModule(),
            new SwingAnimationModule(),
            new HitColorModule(),
            new GlintColorizerModule(),
            new BlockOverlayModule(),
            new HitboxOverlayModule(),
            new TargetESPModule(),
            new ArmorDurabilityModule(),
            new ItemPhysicModule(),
            new TwoDItemsModule(),
            new HandShaderModule(),
            new TotemAngelModule(),
            new JumpCircleModule(),
            new HitBubblesModule(),
            new EffectsModule(),
            new MenuSettingsModule(),
            new WatermarkModule(),
            new ModuleListModule(),
            new NotificationsModule(),
            new FriendsModule(),
            new MarkersModule(),
            new DiscordRpcModule(),
            new CosmeticsModule(),
            new CapeModule(),
            new EffectNotifyModule(),
            new DamageIndicatorModule(),
            new ChatBubblesModule(),
            new TargetHUDModule(),
            new TargetHealthHUDModule(),
            new SaturationHUDModule(),
            new ArmorHudModule(),
            new InventoryHudModule(),
            new CooldownHUDModule(),
            new ComboHUDModule(),
            new ReachHUDModule(),
            new CoordinatesHUDModule(),
            new PingHUDModule(),
            new FPSHUDModule(),
            new CpsHUDModule(),
            new BpsHUDModule(),
            new TpsHUDModule(),
            new ServerHUDModule()
    );

    /**
     * The constructor is private because only the static members are used, so no instance is ever
     * created.
     */
    private ModulesBootstrap() {}

    /**
     * Package-private, so only code in com.vallalor.module can trigger construction. In this
     * package, ModuleRegistry.initialize calls it under its lock and at most once per successful
     * run.
     */
    static void bootstrap() {
        // Touching the list forces class initialization, which constructs every module; each is then registered.
        MODULES.forEach(ModuleRegistry::register);
    }
}
