/*
 * Builds a small duck model once, from a 64x32 part definition, and keeps handles to its named
 * child parts. setAngles rewrites the part rotations on every call from an animation time and a
 * movement amount. render hands the root's method_32084 result to a caller-supplied part through
 * method_32085, and root() exposes the built tree directly.
 */
package com.vallalor.cosmetics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public final class DuckPetModel {
	/**
	 * Handles into the built tree. The names looked up in the constructor must match those given
	 * in createTexturedModelData.
	 */
	private final class_630 root;
	private final class_630 head;
	private final class_630 body;
	private final class_630 leftWing;
	private final class_630 rightWing;
	private final class_630 leftLeg;
	private final class_630 rightLeg;
	private final class_630 tail;

	// Pet model built from Mojang's box/pose/part-definition APIs.
	public DuckPetModel() {
		class_5607 texturedModelData = createTexturedModelData();
		this.root = texturedModelData.method_32109();
		this.head = root.method_32086("head");
		this.body = root.method_32086("body");
		this.leftWing = root.method_32086("left_wing");
		this.rightWing = root.method_32086("right_wing");
		this.leftLeg = root.method_32086("left_leg");
		this.rightLeg = root.method_32086("right_leg");
		this.tail = root.method_32086("tail");
	}

	/**
	 * Every rotation this animation touches is reassigned on each call, so poses never accumulate
	 * between frames. movementAmount is clamped to [0, 1]; for example 1.7 becomes 1 and -0.3
	 * becomes 0. It scales only wing flap and leg swing, so at 0 the legs rest at 0 and the wings
	 * at ±0.15, while the head turn, idle nod and tail sway keep running.
	 */
	public void setAngles(float animationTime, float movementAmount) {
		float walkPhase = animationTime * 0.8F;
		float flapPhase = animationTime * 0.35F;
		float idle = class_3532.method_15374(animationTime * 0.12F) * 0.05F;
		float walkStrength = Math.min(1.0F, Math.max(0.0F, movementAmount));

		root.field_3654 = 0.0F;
		root.field_3675 = 0.0F;
		root.field_3674 = 0.0F;
		head.field_3654 = idle;
		head.field_3675 = class_3532.method_15374(animationTime * 0.08F) * 0.12F;
		head.field_3674 = 0.0F;
		// 1.5708 matches the rotation in the body's part definition, so this reset keeps the body
		// in its built orientation rather than zeroing it.
		body.field_3654 = 1.5708F;
		body.field_3675 = 0.0F;
		body.field_3674 = 0.0F;

		// The wings use opposite signs of the same wave so they flap symmetrically.
		leftWing.field_3674 = -0.15F - class_3532.method_15374(flapPhase) * 0.2F * walkStrength;
		rightWing.field_3674 = 0.15F + class_3532.method_15374(flapPhase) * 0.2F * walkStrength;
		// The left leg uses the same wave shifted by π, so the legs swing in opposition.
		leftLeg.field_3654 = class_3532.method_15362(walkPhase + (float) Math.PI) * 0.9F * walkStrength;
		rightLeg.field_3654 = class_3532.method_15362(walkPhase) * 0.9F * walkStrength;
		leftLeg.field_3675 = 0.0F;
		rightLeg.field_3675 = 0.0F;
		leftLeg.field_3674 = 0.0F;
		rightLeg.field_3674 = 0.0F;

		tail.field_3654 = -0.18F + class_3532.method_15374(animationTime * 0.18F) * 0.08F;
		tail.field_3675 = 0.0F;
		tail.field_3674 = 0.0F;
	}

	public void render(class_630 rootPart) {
		rootPart.method_32085(root.method_32084());
	}

	public class_630 root() {
		return root;
	}

	/**
	 * The bill is a child of the head, so it follows head rotation. The wings share UV 24,13 and
	 * the legs share UV 26,0, and each pair is placed mirror-symmetric about x = 0. The texture
	 * size passed at the end must match the pet texture the parts' UVs refer to.
	 */
	private static class_5607 createTexturedModelData() {
		class_5609 modelData = new class_5609();
		class_5610 root = modelData.method_32111();
		class_5610 head = root.method_32117(
				"head",
				class_5606.method_32108()
						.method_32101(0, 0)
						.method_32098(-1.5F, -5.0F, -1.5F, 3.0F, 6.0F, 3.0F, class_5605.field_27715),
				class_5603.method_32090(0.0F, 15.0F, -4.0F)
		);
		head.method_32117(
				"bill",
				class_5606.method_32108()
						.method_32101(14, 0)
						.method_32098(-1.2F, -4.1F, -3.5F, 2.0F, 1.0F, 2.0F, class_5605.field_27715),
				class_5603.method_32092(0.0F, 0.0F, 0.0F)
		);
		root.method_32117(
				"body",
				class_5606.method_32108()
						.method_32101(1, 10)
						.method_32098(-2.5F, -4.0F, -4.0F, 5.0F, 8.0F, 5.0F, class_5605.field_27715),
				class_5603.method_32091(0.0F, 16.0F, 0.0F, 1.5708F, 0.0F, 0.0F)
		);
		root.method_32117(
				"left_wing",
				class_5606.method_32108()
						.method_32101(24, 13)
						.method_32098(-0.5F, 0.0F, -3.0F, 1.0F, 3.0F, 6.0F, class_5605.field_27715),
				class_5603.method_32090(3.0F, 15.0F, 0.0F)
		);
		root.method_32117(
				"right_wing",
				class_5606.method_32108()
						.method_32101(24, 13)
						.method_32098(-0.5F, 0.0F, -3.0F, 1.0F, 3.0F, 6.0F, class_5605.field_27715),
				class_5603.method_32090(-3.0F, 15.0F, 0.0F)
		);
		root.method_32117(
				"left_leg",
				class_5606.method_32108()
						.method_32101(26, 0)
						.method_32098(-1.0F, 0.0F, -3.0F, 3.0F, 5.0F, 3.0F, class_5605.field_27715),
				class_5603.method_32090(1.0F, 19.0F, 1.0F)
		);
		root.method_32117(
				"right_leg",
				class_5606.method_32108()
						.method_32101(26, 0)
						.method_32098(-1.0F, 0.0F, -3.0F, 3.0F, 5.0F, 3.0F, class_5605.field_27715),
				class_5603.method_32090(-2.0F, 19.0F, 1.0F)
		);
		root.method_32117(
				"tail",
				class_5606.method_32108()
						.method_32101(0, 23)
						.method_32098(-1.0F, -2.0F, -1.0F, 2.0F, 2.0F, 2.0F, class_5605.field_27715),
				class_5603.method_32090(0.0F, 19.0F, 5.0F)
		);
		return class_5607.method_32110(modelData, 64, 32);
	}
}
