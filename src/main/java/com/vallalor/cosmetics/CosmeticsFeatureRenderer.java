/*
 * Draws per-player cosmetics as an extra layer over the player model. method_4199 is the entry
 * point and gates everything on the client, the module toggles and the entity lookup. It then
 * chooses between built-in wings and a cape or elytra-style cape, adds a built-in hat, and adds
 * configured accessories for the local player only. Wing, hat and cape choices come from the local
 * module settings for the local player and from the presence profile for everyone else. Each
 * drawing path pushes the matrix stack and pops it in a finally block, so later layers see an
 * unchanged stack.
 */
package com.vallalor.cosmetics;

import com.vallalor.mixin.PlayerEntityModelAccessor;
import com.vallalor.module.client.CosmeticsModule;
import com.vallalor.presence.EmbeddedCapeRegistry;
import com.vallalor.presence.EmbeddedCosmeticPresetRegistry;
import com.vallalor.presence.PlayerPresenceProfile;
import com.vallalor.presence.PresenceClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_563;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_9950;

import org.joml.Vector3f;

// Renders cosmetic capes, wings, hats and accessories on players.
@Environment(EnvType.CLIENT)
public final class CosmeticsFeatureRenderer extends class_3887<class_10055, class_591> {
	private static final class_2960 SHARED_CAPE_TEXTURE = class_2960.method_60655("anomatweaks", "cosmetics/cape.png");
	/**
	 * Fallback cape used when a profile's cape id resolves or when the local player has no cape of
	 * their own. It is built once in CAPE mode from a 64x64 cape model and shared by every player.
	 */
	private static final LocalCosmeticsManager.ResolvedCape SHARED_CAPE = new LocalCosmeticsManager.ResolvedCape(
			SHARED_CAPE_TEXTURE,
			CapeMode.CAPE,
			LocalCosmeticsManager.createCapeModel(64, 64),
			null
	);
	/**
	 * One instance per wing style, reused across frames and players. renderBuiltInWings re-poses
	 * the chosen one through setAngles right before each draw, so no pose carries over from the
	 * last player drawn.
	 */
	private final IcarusFeatheredWingModel featheredWings = new IcarusFeatheredWingModel();
	private final IcarusLeatherWingModel leatherWings = new IcarusLeatherWingModel();
	private final IcarusLightWingModel lightWings = new IcarusLightWingModel();

	public CosmeticsFeatureRenderer(class_3883<class_10055, class_591> context) {
		super(context);
	}

	/**
	 * Draws nothing when there is no client or local player, when state.field_53333 is set, when
	 * the feature is off, or when the state's entity id does not resolve to a class_742. Wings
	 * take precedence over the cape: a cape is tried only when no wing is selected at all. A wing
	 * that is selected but not visible therefore suppresses the cape as well.
	 */
	@Override
	public void method_4199(class_4587 matrices, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) {
			return;
		}
		if (state.field_53333) {
			return;
		}
		if (!CosmeticsModule.isFeatureEnabled()) {
			return;
		}

		class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(state.field_53528);
		if (!(entity instanceof class_742 player)) {
			return;
		}

		LocalCosmeticsManager.LoadedCosmetics cosmetics = LocalCosmeticsManager.getInstance().getActiveCosmetics();
		EmbeddedWingRegistry.WingDescriptor selectedWing = resolveWingForPlayer(player);
		boolean equippedElytra = WingRenderVisibility.isEquippedWithElytra(state);
		boolean builtInWingVisible = WingRenderVisibility.shouldRenderBuiltInWing(
				selectedWing,
				equippedElytra,
				CosmeticsModule.shouldReplaceElytraWithWings()
		);
		if (CosmeticsModule.shouldRenderCape()) {
			if (builtInWingVisible) {
				renderBuiltInWings(matrices, queue, light, player, selectedWing);
			} else if (selectedWing == null) {
				renderCape(matrices, queue, light, state, resolveCapeForPlayer(client, player, cosmetics));
			}
		}
		if (CosmeticsModule.shouldRenderAccessories()) {
			renderBuiltInHat(matrices, queue, light, state, player);
			// Accessories come from the local cosmetics configuration, so they are applied only to
			// the local player's render state, while hats are resolved for every player.
			if (state.field_53528 == client.field_1724.method_5628()) {
				renderAccessories(matrices, queue, light, state, cosmetics, builtInWingVisible);
			}
		}
	}

	/**
	 * A profile cape id that resolves in EmbeddedCapeRegistry yields SHARED_CAPE when the presence
	 * client allows showing that player's badge, or when the player is local. Otherwise the local
	 * player gets their configured cape, or SHARED_CAPE if none is set. A remote player gets null,
	 * which renderCape treats as nothing to draw.
	 */
	private LocalCosmeticsManager.ResolvedCape resolveCapeForPlayer(
			class_310 client,
			class_742 player,
			LocalCosmeticsManager.LoadedCosmetics cosmetics
	) {
		PlayerPresenceProfile profile = PresenceClient.getInstance().getProfileForPlayerUuid(player.method_5667());
		class_2960 sharedCapeTexture = EmbeddedCapeRegistry.resolve(profile.capeId());
		boolean isLocalPlayer = client.field_1724 != null && player.method_5628() == client.field_1724.method_5628();
		if (sharedCapeTexture != null && (PresenceClient.getInstance().shouldShowBadgeForPlayerUuid(player.method_5667()) || isLocalPlayer)) {
			return SHARED_CAPE;
		}

		if (isLocalPlayer) {
			if (cosmetics.cape() != null) {
				return cosmetics.cape();
			}
			return SHARED_CAPE;
		}

		return null;
	}

	/**
	 * A cloth-mode cape is skipped while the state reports an equipped elytra, so the two never
	 * overlap. Elytra-mode capes are still drawn in that case.
	 */
	private void renderCape(class_4587 matrices, class_11659 queue, int light, class_10055 state, LocalCosmeticsManager.ResolvedCape cape) {
		if (cape == null) {
			return;
		}

		boolean equippedElytra = WingRenderVisibility.isEquippedWithElytra(state);
		if (equippedElytra && cape.mode() == CapeMode.CAPE) {
			return;
		}

		class_11785 renderQueue = queue.method_73529(0);
		class_1921 layer = class_12249.method_75994(cape.textureId());
		if (cape.mode() == CapeMode.CAPE) {
			class_9950 model = cape.capeModel();
			if (model == null) {
				return;
			}

			matrices.method_22903();
			try {
				// Copies this layer's player model pose into the cape model before posing it from
				// state, so the cloak follows the current body position.
				this.method_17165().copyTransforms(model);
				model.method_62110(state);
				renderQueue.method_73489(model, state, matrices, layer, light, class_4608.field_21444, state.field_61821, null);
			} finally {
				matrices.method_22909();
			}
			return;
		}

		class_563 model = cape.elytraModel();
		if (model == null) {
			return;
		}

		matrices.method_22903();
		try {
			// 0.125 is 2/16, a two-pixel shift along Z on the same 16-pixel scale that
			// renderAccessories uses. The wing path applies the same shift.
			matrices.method_46416(0.0F, 0.0F, 0.125F);
			model.method_17079(state);
			renderQueue.method_73489(model, state, matrices, layer, light, class_4608.field_21444, state.field_61821, null);
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Skips drawing when the body part is missing or its field_3665 flag is false. The body
	 * transform is applied first so the wings follow body rotation, then the same 0.125 Z shift as
	 * the elytra cape.
	 */
	private void renderBuiltInWings(class_4587 matrices, class_11659 queue, int light, class_742 player, EmbeddedWingRegistry.WingDescriptor wing) {
		class_630 body = this.method_17165().field_3391;
		if (body == null || !body.field_3665) {
			return;
		}

		// The switch covers every model type with no default, so adding a new wing type requires a
		// case here.
		IcarusWingModel model = switch (wing.modelType()) {
			case FEATHERED -> this.featheredWings;
			case LEATHER -> this.leatherWings;
			case LIGHT -> this.lightWings;
		};
		model.setAngles(player);
		matrices.method_22903();
		try {
			body.method_22703(matrices);
			matrices.method_46416(0.0F, 0.0F, 0.125F);
			class_11785 renderQueue = queue.method_73529(0);
			// The same root is queued twice, once per texture, so the primary and secondary
			// textures layer onto identical geometry.
			renderQueue.method_73491(model.root, matrices, class_12249.method_76000(wing.primaryTextureId()), light, class_4608.field_21444, null);
			renderQueue.method_73491(model.root, matrices, class_12249.method_76000(wing.secondaryTextureId()), light, class_4608.field_21444, null);
		} finally {
			matrices.method_22909();
		}
	}

	private void renderAccessories(
			class_4587 matrices,
			class_11659 queue,
			int light,
			class_10055 state,
			LocalCosmeticsManager.LoadedCosmetics cosmetics,
			boolean builtInWingVisible
	) {
		class_310 client = class_310.method_1551();
		// Recomputes the cape the local player actually shows. It is null when capes are off or
		// any wing is selected; otherwise it is the same choice method_4199 made.
		LocalCosmeticsManager.ResolvedCape drawnCape = CosmeticsModule.shouldRenderCape() && resolveWingForPlayer(client.field_1724) == null
				? resolveCapeForPlayer(client, client.field_1724, cosmetics)
				: null;
		boolean cloakVisible = drawnCape != null
				&& drawnCape.mode() == CapeMode.CAPE;
		// Checks only the capes toggle and the configured cape's mode, not whether a wing
		// selection kept that cape from being drawn.
		boolean cosmeticElytraVisible = CosmeticsModule.shouldRenderCape()
				&& cosmetics.cape() != null
				&& cosmetics.cape().mode() == CapeMode.ELYTRA;
		boolean equippedElytra = WingRenderVisibility.isEquippedWithElytra(state);
		boolean hasParrot = state.field_53526 != null || state.field_53527 != null;

		for (LocalCosmeticsManager.ResolvedAccessory accessory : cosmetics.accessories()) {
			// Any back item counts toward the ELYTRA hide condition: a configured elytra cape, an
			// equipped elytra or a visible built-in wing.
			if (shouldHideAccessory(accessory, state, cloakVisible, cosmeticElytraVisible || equippedElytra || builtInWingVisible, hasParrot)) {
				continue;
			}

			class_630 targetPart = resolveAttachmentPart(accessory.attachment(), accessory.mirrored());
			if (targetPart == null || !targetPart.field_3665) {
				continue;
			}

			matrices.method_22903();
			try {
				targetPart.method_22703(matrices);
				Vector3f offset = accessory.offset();
				// Offsets are given in model pixels and divided by 16. Mirroring negates the
				// slim-arm shift. Example: a mirrored LEFT_ARM accessory on a slim model moves
				// onto the part RIGHT_ARM uses and gets -0.5, so an x offset of 1 becomes (1 -
				// 0.5) / 16 = 0.03125.
				float slimArmOffset = getSlimArmOffset(accessory.attachment()) * (accessory.mirrored() ? -1.0F : 1.0F);
				matrices.method_46416(
						(offset.x + slimArmOffset) / 16.0F,
						offset.y / 16.0F,
						offset.z / 16.0F
				);
				queue.method_73529(0).method_73491(
						accessory.modelPart(),
						matrices,
						class_12249.method_75994(accessory.textureId()),
						light,
						class_4608.field_21444,
						null
				);
			} finally {
				matrices.method_22909();
			}
		}
	}

	/**
	 * Skipped whenever state.field_55309 holds a non-empty stack, the same test the HELMET hide
	 * flag uses. It is also skipped when the head part is hidden or the hat has no mesh. The hat's
	 * translation is applied before its rotations and scale, so it is measured in the flipped head
	 * space and is not scaled.
	 */
	private void renderBuiltInHat(class_4587 matrices, class_11659 queue, int light, class_10055 state, class_742 player) {
		if (state.field_55309 != null && !state.field_55309.method_7960()) {
			return;
		}

		EmbeddedHatRegistry.HatDescriptor hat = resolveHatForPlayer(player);
		if (hat == null || hat.mesh() == null || hat.mesh().isEmpty()) {
			return;
		}

		class_630 head = this.method_17165().field_3398;
		if (head == null || !head.field_3665) {
			return;
		}

		matrices.method_22903();
		try {
			head.method_22703(matrices);
			// Flip the head space around X and Y before applying the hat's own offsets.
			matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
			matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));

			Vector3f translation = hat.translation();
			Vector3f rotation = hat.rotationDegrees();
			Vector3f scale = hat.scale();

			matrices.method_46416(translation.x, translation.y, translation.z);
			// A zero angle is skipped, which leaves the matrix exactly as a zero rotation would.
			if (rotation.x != 0.0F) {
				matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation.x));
			}
			if (rotation.y != 0.0F) {
				matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation.y));
			}
			if (rotation.z != 0.0F) {
				matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation.z));
			}
			matrices.method_22905(scale.x, scale.y, scale.z);

			renderHatLayer(matrices, queue, light, hat.mesh(), hat.material(), hat.flipTextureV());
			// Extra layers share the hat's transform and V-flip setting but carry their own mesh
			// and material.
			for (EmbeddedHatRegistry.HatLayer layer : hat.extraLayers()) {
				renderHatLayer(matrices, queue, light, layer.mesh(), layer.material(), hat.flipTextureV());
			}
		} finally {
			matrices.method_22909();
		}
	}

	private void renderHatLayer(
			class_4587 matrices,
			class_11659 queue,
			int light,
			ObjMesh mesh,
			EmbeddedHatRegistry.HatMaterial material,
			boolean flipTextureV
	) {
		if (mesh == null || mesh.isEmpty() || material == null) {
			return;
		}

		// For end-gateway materials the layer comes from class_12249.method_76013() and ignores
		// textureId. Colour, light and V-flip still reach mesh.render through the callback handed
		// to the queue.
		class_1921 layer = material.endGateway()
				? class_12249.method_76013()
				: class_12249.method_75994(material.textureId());
		queue.method_73529(0).method_73483(
				matrices,
				layer,
				(matrixEntry, vertexConsumer) -> mesh.render(matrixEntry, vertexConsumer, light, material.colorArgb(), flipTextureV)
		);
	}

	/**
	 * For the local player, the module selection wins whenever it resolves. Otherwise, and for
	 * every other player, the hat comes from the presence profile's cosmetic preset, so a local
	 * player with an invalid selection still shows their preset hat.
	 */
	private EmbeddedHatRegistry.HatDescriptor resolveHatForPlayer(class_742 player) {
		class_310 client = class_310.method_1551();
		boolean isLocalPlayer = client != null
				&& client.field_1724 != null
				&& player.method_5628() == client.field_1724.method_5628();
		if (isLocalPlayer) {
			EmbeddedHatRegistry.HatDescriptor selectedHat = EmbeddedHatRegistry.resolve(CosmeticsModule.getSelectedHatId());
			if (selectedHat != null) {
				return selectedHat;
			}
		}

		PlayerPresenceProfile profile = PresenceClient.getInstance().getProfileForPlayerUuid(player.method_5667());
		return EmbeddedHatRegistry.resolve(EmbeddedCosmeticPresetRegistry.resolveHat(profile.cosmeticPresetId()));
	}

	/**
	 * Remote players get their preset's wing family and colour, or null if the preset has no wing.
	 * The local player's module selection is passed straight to the registry with no preset
	 * fallback, unlike hats. The method is static so that shouldHideVanillaElytra can share it.
	 */
	private static EmbeddedWingRegistry.WingDescriptor resolveWingForPlayer(class_742 player) {
		class_310 client = class_310.method_1551();
		boolean isLocalPlayer = client != null
				&& client.field_1724 != null
				&& player.method_5628() == client.field_1724.method_5628();
		if (!isLocalPlayer) {
			PlayerPresenceProfile profile = PresenceClient.getInstance().getProfileForPlayerUuid(player.method_5667());
			var wingSelection = EmbeddedCosmeticPresetRegistry.resolveWing(profile.cosmeticPresetId());
			if (wingSelection == null) {
				return null;
			}

			return EmbeddedWingRegistry.resolve(wingSelection.familyId(), wingSelection.colorId());
		}

		return EmbeddedWingRegistry.resolve(
				CosmeticsModule.getSelectedWingFamilyId(),
				CosmeticsModule.getSelectedWingColorId()
		);
	}

	/**
	 * Returns false for non-player states, when there is no local player, or when the entity
	 * cannot be found. The local player is matched by id before the world lookup, so it resolves
	 * even when client.field_1687 is null.
	 */
	public static boolean shouldHideVanillaElytra(class_10034 state) {
		if (!(state instanceof class_10055 playerState)) {
			return false;
		}

		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) {
			return false;
		}

		class_1297 entity = playerState.field_53528 == client.field_1724.method_5628()
				? client.field_1724
				: client.field_1687 == null ? null : client.field_1687.method_8469(playerState.field_53528);
		if (!(entity instanceof class_742 player)) {
			return false;
		}
		return WingRenderVisibility.shouldSuppressVanillaElytra(
				resolveWingForPlayer(player),
				WingRenderVisibility.isEquippedWithElytra(playerState),
				CosmeticsModule.shouldReplaceElytraWithWings()
		);
	}

	/**
	 * Each flag in hideWith is an independent condition, and the accessory hides as soon as any
	 * one of them matches. Each equipment flag requires its paired state stack to be non-null with
	 * method_7960 returning false.
	 */
	private boolean shouldHideAccessory(
			LocalCosmeticsManager.ResolvedAccessory accessory,
			class_10055 state,
			boolean cloakVisible,
			boolean elytraVisible,
			boolean hasParrot
	) {
		if (accessory.hideWith().contains(AccessoryHideFlag.HELMET) && state.field_55309 != null && !state.field_55309.method_7960()) {
			return true;
		}
		if (accessory.hideWith().contains(AccessoryHideFlag.CHESTPLATE) && state.field_53418 != null && !state.field_53418.method_7960()) {
			return true;
		}
		if (accessory.hideWith().contains(AccessoryHideFlag.LEGGINGS) && state.field_53419 != null && !state.field_53419.method_7960()) {
			return true;
		}
		if (accessory.hideWith().contains(AccessoryHideFlag.BOOTS) && state.field_53420 != null && !state.field_53420.method_7960()) {
			return true;
		}
		if (accessory.hideWith().contains(AccessoryHideFlag.CLOAK) && cloakVisible) {
			return true;
		}
		if (accessory.hideWith().contains(AccessoryHideFlag.ELYTRA) && elytraVisible) {
			return true;
		}
		return accessory.hideWith().contains(AccessoryHideFlag.PARROT) && hasParrot;
	}

	/**
	 * Mirroring swaps each arm or leg for the opposite one, while HEAD and BODY ignore it. Every
	 * AttachmentPart constant has a case, so adding a constant requires one here.
	 */
	private class_630 resolveAttachmentPart(AttachmentPart attachment, boolean mirrored) {
		class_591 model = this.method_17165();
		return switch (attachment) {
			case HEAD -> model.field_3398;
			case BODY -> model.field_3391;
			case LEFT_ARM -> mirrored ? model.field_3401 : model.field_27433;
			case RIGHT_ARM -> mirrored ? model.field_27433 : model.field_3401;
			case LEFT_LEG -> mirrored ? model.field_3392 : model.field_3397;
			case RIGHT_LEG -> mirrored ? model.field_3397 : model.field_3392;
		};
	}

	// Slim-armed models shift left arm accessories by +0.5px and right arm accessories by -0.5px.
	private float getSlimArmOffset(AttachmentPart attachment) {
		// Models that do not implement the mixin accessor are treated as wide-armed and get no
		// shift.
		class_591 model = this.method_17165();
		if (!(model instanceof PlayerEntityModelAccessor accessor) || !accessor.anoma$isThinArms()) {
			return 0.0F;
		}

		return switch (attachment) {
			case LEFT_ARM -> 0.5F;
			case RIGHT_ARM -> -0.5F;
			default -> 0.0F;
		};
	}
}
