/*
 * Drives a client-side pet that walks after each visible player who has one, and draws it in the
 * world. The tick handler advances each pet through anchoring, target smoothing, follow
 * hysteresis, obstacle stepping and ground snapping. The render handler only reads the results.
 * The two handlers share PET_STATES, keyed by player UUID. A pet is drawn only after a tick has
 * created its state, and either handler wipes every state when its gating checks fail.
 */
package com.vallalor.cosmetics;

import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.client.CosmeticsModule;
import com.vallalor.presence.EmbeddedPetPresetRegistry;
import com.vallalor.presence.PlayerPresenceProfile;
import com.vallalor.presence.PresenceClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class EmbeddedPetWorldRenderer {
    /**
     * Entries are created only in updatePetState and pruned every tick to players who passed the
     * filter and resolved a pet. When the module, world or player checks fail, the whole map is
     * cleared, so a returning pet starts fresh at its desired spot.
     */
    private static final Map<UUID, PetRenderState> PET_STATES = new HashMap<>();
    /**
     * Compared against a squared distance, so 100 means the pet is more than 10 away from its
     * owner.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 100.0D;
    /**
     * While not following, the owner must drift this far horizontally (or OWNER_VERTICAL_DEAD_ZONE
     * vertically) from the stored anchor before the pet's target moves.
     */
    private static final double OWNER_MOVEMENT_DEAD_ZONE = 1.35D;
    private static final double OWNER_VERTICAL_DEAD_ZONE = 0.90D;
    private static final double STOP_DISTANCE = 0.14D;
    /**
     * Start and stop thresholds differ, giving hysteresis: a gap between 0.18 and 0.42 keeps
     * whatever follow state the pet already has instead of toggling each tick.
     */
    private static final double START_FOLLOW_DISTANCE = 0.42D;
    private static final double STOP_FOLLOW_DISTANCE = 0.18D;
    /**
     * Step speed is BASE + distance * 0.16, capped at MAX; for example a gap of 0.5 gives 0.03 +
     * 0.08 = 0.11.
     */
    private static final double BASE_MOVE_SPEED = 0.030D;
    private static final double MAX_MOVE_SPEED = 0.125D;
    /**
     * The ground search covers rows from 2 above to 5 below the foot block, inclusive: eight rows.
     */
    private static final int GROUND_SEARCH_UP = 2;
    private static final int GROUND_SEARCH_DOWN = 5;
    /**
     * Each tick the shown position closes 65% of the horizontal gap, while its vertical change is
     * limited to 0.15 up or 0.22 down.
     */
    private static final double DISPLAY_LERP_HORIZONTAL = 0.65D;
    private static final double DISPLAY_MAX_RISE = 0.150D;
    private static final double DISPLAY_MAX_FALL = 0.220D;

    private EmbeddedPetWorldRenderer() {
    }

    public static void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        // Any failed check discards all pet state rather than freezing it.
        if (!CosmeticsModule.shouldRenderPet() || client.field_1687 == null || client.field_1724 == null || client.field_1690.field_1842) {
            PET_STATES.clear();
            return;
        }

        // Collects only players whose state was updated, so retainAll below drops pets of players
        // who left, got filtered out, or no longer resolve a pet.
        Set<UUID> visiblePlayers = new HashSet<>();
        for (class_742 player : client.field_1687.method_18456()) {
            // Same player filter as handleWorldRender, so a pet is never drawn for a player the
            // tick skipped.
            if (player == null
                    || !player.method_5805()
                    || player.method_7325()
                    || player.method_5767()
                    || player.method_6128()) {
                continue;
            }

            EmbeddedPetRegistry.PetDescriptor pet = resolvePetForPlayer(client, player);
            if (pet == null) {
                continue;
            }

            visiblePlayers.add(player.method_5667());
            updatePetState(player, pet);
        }

        PET_STATES.keySet().retainAll(visiblePlayers);
    }

    /**
     * Draws each qualifying player's pet from state prepared by handleClientTick, interpolating
     * between the last two ticks.
     */
    public static void handleWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        if (!CosmeticsModule.shouldRenderPet() || client.field_1687 == null || client.field_1724 == null || client.field_1690.field_1842) {
            PET_STATES.clear();
            return;
        }

        class_4587 matrices = event.matrices();
        class_4597.class_4598 consumers = event.consumers();
        boolean renderedAny = false;

        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null
                    || !player.method_5805()
                    || player.method_7325()
                    || player.method_5767()
                    || player.method_6128()) {
                continue;
            }

            EmbeddedPetRegistry.PetDescriptor pet = resolvePetForPlayer(client, player);
            if (pet == null) {
                continue;
            }

            // State appears only after the first qualifying tick, so a new pet is skipped until
            // then.
            PetRenderState state = PET_STATES.get(player.method_5667());
            if (state == null) {
                continue;
            }

            float tickDelta = event.tickDelta();
            // Blends last tick's values toward this tick's by tickDelta for both position and yaw,
            // so frames between ticks move smoothly.
            class_243 worldPos = state.previousDisplayPosition.method_35590(state.displayPosition, tickDelta);
            float displayYaw = class_3532.method_17821(tickDelta, state.previousYaw, state.yaw);
            // Scales step length into an animation amount capped at 1; a step of 0.05 gives 0.525,
            // and steps of about 0.095 or more give 1.
            float renderMovementAmount = (float) Math.min(1.0D, state.lastStepDistance * 10.5D);

            // The push and the pop in finally keep the matrix stack balanced even if the pet
            // renderer throws.
            matrices.method_22903();
            try {
                // The translation is the pet position minus the camera position, so the renderer
                // draws around the pet's own origin.
                matrices.method_22904(
                        worldPos.field_1352 - event.cameraPos().field_1352,
                        worldPos.field_1351 - event.cameraPos().field_1351,
                        worldPos.field_1350 - event.cameraPos().field_1350);
                EmbeddedPetRenderer.render(
                        pet,
                        player,
                        displayYaw,
                        renderMovementAmount,
                        matrices,
                        consumers);
                renderedAny = true;
            } finally {
                matrices.method_22909();
            }
        }

        // Called once after the loop, and only if at least one pet was drawn.
        if (renderedAny) {
            consumers.method_22993();
        }
    }

    /**
     * For the local player (matched by method_5628), the selected pet id wins if it resolves.
     * Otherwise, including when that lookup returns null, the presence profile's preset id is
     * mapped through both registries. A null result means the player has no pet.
     */
    private static EmbeddedPetRegistry.PetDescriptor resolvePetForPlayer(class_310 client, class_742 player) {
        boolean isLocalPlayer = client.field_1724 != null && player.method_5628() == client.field_1724.method_5628();
        if (isLocalPlayer) {
            EmbeddedPetRegistry.PetDescriptor selectedPet = EmbeddedPetRegistry.resolve(CosmeticsModule.getSelectedPetId());
            if (selectedPet != null) {
                return selectedPet;
            }
        }

        PlayerPresenceProfile profile = PresenceClient.getInstance().getProfileForPlayerUuid(player.method_5667());
        String presetId = EmbeddedPetPresetRegistry.resolve(profile.petPresetId());
        return EmbeddedPetRegistry.resolve(presetId);
    }

    private static void updatePetState(class_742 player, EmbeddedPetRegistry.PetDescriptor pet) {
        float bodyYaw = player.field_6283;
        class_243 playerPos = player.method_73189();
        class_243 playerVelocity = player.method_18798();
        // Only horizontal velocity counts, so vertical motion alone never reads as the owner
        // moving.
        double playerSpeed = new class_243(playerVelocity.field_1352, 0.0D, playerVelocity.field_1350).method_1033();
        class_243 ownerAnchorPos = playerPos;
        PetRenderState state = PET_STATES.get(player.method_5667());

        // On first sight every position is set to the grounded desired spot with no movement. Idle
        // values are seeded from method_5628 so different players' pets differ; for example an id
        // of 10 gives idleAngle 370 % 360 = 10.
        if (state == null) {
            class_243 desiredPos = groundPetPosition(player, pet, getDesiredFollowPosition(player, pet, bodyYaw, null, playerPos));
            state = new PetRenderState(desiredPos, desiredPos, bodyYaw, bodyYaw, 0.0D);
            state.displayPosition = desiredPos;
            state.previousDisplayPosition = desiredPos;
            state.smoothedTarget = desiredPos;
            state.ownerAnchorPosition = playerPos;
            state.idleAngle = (player.method_5628() * 37.0F) % 360.0F;
            state.idleLookYaw = class_3532.method_15393(bodyYaw - 35.0F + (player.method_5628() % 70));
            state.idleRadius = 0.18D;
            state.idleTicks = 24;
            PET_STATES.put(player.method_5667(), state);
            return;
        }

        // Last tick's values are copied before anything changes, so render interpolation always
        // spans exactly one tick.
        state.previousPosition = state.position;
        state.previousDisplayPosition = state.displayPosition;
        state.previousYaw = state.yaw;
        if (state.ownerAnchorPosition == null) {
            state.ownerAnchorPosition = playerPos;
        }

        double ownerAnchorDistance = horizontalDistance(playerPos, state.ownerAnchorPosition);
        double ownerVerticalDistance = Math.abs(playerPos.field_1351 - state.ownerAnchorPosition.field_1351);
        boolean ownerOutsideDeadZone = ownerAnchorDistance >= OWNER_MOVEMENT_DEAD_ZONE;
        boolean ownerOutsideVerticalDeadZone = ownerVerticalDistance >= OWNER_VERTICAL_DEAD_ZONE;
        // While following, or once the owner leaves either dead zone, the anchor snaps to the
        // owner. Otherwise the old anchor is kept, so an owner shifting 1.0 sideways and 0.5 up
        // does not move the pet's target.
        if (state.following || ownerOutsideDeadZone || ownerOutsideVerticalDeadZone) {
            state.ownerAnchorPosition = playerPos;
            ownerAnchorPos = playerPos;
        } else {
            ownerAnchorPos = state.ownerAnchorPosition;
        }

        class_243 desiredPos = groundPetPosition(player, pet, getDesiredFollowPosition(player, pet, bodyYaw, state, ownerAnchorPos));
        // The smoothed target eases toward the desired spot by 28% per tick when following and 16%
        // otherwise, damping target jitter.
        state.smoothedTarget = state.smoothedTarget.method_35590(desiredPos, state.following ? 0.280D : 0.160D);
        // When the logical position is over 10 from the owner, everything snaps to the desired
        // spot and following is cleared. The method then returns without a movement step.
        if (state.position.method_1025(playerPos) > TELEPORT_DISTANCE_SQUARED) {
            state.position = desiredPos;
            state.previousPosition = desiredPos;
            state.displayPosition = desiredPos;
            state.previousDisplayPosition = desiredPos;
            state.smoothedTarget = desiredPos;
            state.ownerAnchorPosition = playerPos;
            state.yaw = bodyYaw;
            state.previousYaw = bodyYaw;
            state.lastStepDistance = 0.0D;
            state.following = false;
            return;
        }

        // The gap is measured to the smoothed target, not the raw desired spot.
        class_243 toDesired = state.smoothedTarget.method_1020(state.position);
        double horizontalDistance = Math.sqrt(toDesired.field_1352 * toDesired.field_1352 + toDesired.field_1350 * toDesired.field_1350);
        class_243 movementDelta = class_243.field_1353;

        boolean wasFollowing = state.following;
        if (!state.following && horizontalDistance >= START_FOLLOW_DISTANCE) {
            state.following = true;
        } else if (state.following && horizontalDistance <= STOP_FOLLOW_DISTANCE) {
            state.following = false;
        }
        // When the pet has just stopped following beside a still owner, idle looking starts from
        // its current heading and the next idle re-roll comes sooner.
        if (wasFollowing && !state.following && playerSpeed <= 0.010D) {
            state.idleLookYaw = state.yaw;
            state.idleTicks = 14;
        }

        // Movement happens only while following and beyond STOP_DISTANCE. Otherwise avoidTicks
        // resets so an old detour side is not reused later.
        if (state.following && horizontalDistance > STOP_DISTANCE) {
            double moveSpeed = Math.min(MAX_MOVE_SPEED, BASE_MOVE_SPEED + horizontalDistance * 0.160D);
            // Beyond a gap of 1.4 extra speed is added up to 0.18. For a gap of 2.4: min(0.125,
            // 0.414) = 0.125, plus 1.0 * 0.08 = 0.205, capped to 0.18.
            if (horizontalDistance > 1.400D) {
                moveSpeed = Math.min(0.180D, moveSpeed + (horizontalDistance - 1.400D) * 0.080D);
            }
            class_243 moveDir = new class_243(toDesired.field_1352, 0.0D, toDesired.field_1350).method_1029();
            class_243 targetStep = moveDir.method_1021(moveSpeed);
            // When the scaled step measures more than the gap, the step becomes the horizontal
            // part of that gap, so the pet lands on the target instead of past it.
            if (targetStep.method_1027() > toDesired.method_37268()) {
                targetStep = new class_243(toDesired.field_1352, 0.0D, toDesired.field_1350);
            }

            class_243 candidatePos = chooseNextPosition(player, pet, state, state.smoothedTarget, moveDir, targetStep);
            movementDelta = candidatePos.method_1020(state.position);
            state.position = candidatePos;
        } else {
            state.avoidTicks = 0;
        }

        // Horizontal distance actually moved this tick; it is zero when the pet stayed put or the
        // stepping above was skipped. It feeds both the yaw choice below and the render animation
        // amount.
        state.lastStepDistance = Math.sqrt(
                (state.position.field_1352 - state.previousPosition.field_1352) * (state.position.field_1352 - state.previousPosition.field_1352)
                        + (state.position.field_1350 - state.previousPosition.field_1350) * (state.position.field_1350 - state.previousPosition.field_1350));

        // A moving pet faces its movement direction, using atan2 of the two horizontal components
        // minus 90. A pet that is following but not moving, or whose owner is moving, faces the
        // owner's body yaw and records its heading for later idling. Otherwise it turns toward
        // idleLookYaw.
        float targetYaw = state.idleLookYaw;
        if (state.lastStepDistance > 0.0001D) {
            targetYaw = (float) Math.toDegrees(Math.atan2(movementDelta.field_1350, movementDelta.field_1352)) - 90.0F;
        } else if (state.following || playerSpeed > 0.010D) {
            targetYaw = bodyYaw;
            state.idleLookYaw = state.yaw;
        }
        // Turn rate per tick is 16 degrees while stepping, 5 while following or the owner moves,
        // and 2.8 when idle.
        float yawStep = state.lastStepDistance > 0.0001D ? 16.0F : (state.following || playerSpeed > 0.010D ? 5.0F : 2.8F);
        state.yaw = approachAngle(state.yaw, targetYaw, yawStep);
        state.displayPosition = getDisplayPosition(state.displayPosition, state.position);
    }

    /**
     * The base spot is an offset of (0.65, 0, 0.45) turned by the body yaw, taken around the
     * anchor's horizontal position at the player's current height, plus the pet's groundOffset. A
     * moving owner pushes the spot back along its velocity by 0.18 + min(0.18, speed * 1.6); at
     * speed 0.1 that is 0.34. A still owner adds a wandering idle offset instead. state is null on
     * the seeding call, so no idle offset or timer changes happen then.
     */
    private static class_243 getDesiredFollowPosition(class_742 player, EmbeddedPetRegistry.PetDescriptor pet, float bodyYaw, PetRenderState state, class_243 ownerAnchorPos) {
        class_243 followOffset = new class_243(0.650D, 0.0D, 0.450D).method_1024((float) Math.toRadians(-bodyYaw));
        class_243 desiredPos = new class_243(ownerAnchorPos.field_1352, player.method_23318(), ownerAnchorPos.field_1350).method_1019(followOffset).method_1031(0.0D, pet.groundOffset(), 0.0D);

        class_243 velocity = player.method_18798();
        class_243 horizontalVelocity = new class_243(velocity.field_1352, 0.0D, velocity.field_1350);
        double speed = horizontalVelocity.method_1033();
        if (speed > 0.010D) {
            class_243 trailOffset = horizontalVelocity.method_1029().method_1021(-(0.180D + Math.min(0.180D, speed * 1.6D)));
            desiredPos = desiredPos.method_1019(trailOffset);
            // Movement keeps the idle timer at 10 and shrinks the idle radius by 15% per tick.
            if (state != null) {
                state.idleTicks = 10;
                state.idleRadius *= 0.85D;
            }
        } else if (state != null) {
            // The post-decrement compares the old value, so the re-roll fires the tick after the
            // counter reaches zero. It picks a new wait of 42 to 79 ticks, turns the idle angle by
            // 45 to 114 degrees, and sets a radius of 0.16 to 0.31.
            if (state.idleTicks-- <= 0) {
                state.idleTicks = 42 + Math.floorMod(player.field_6012 + player.method_5628() * 7, 38);
                state.idleAngle = class_3532.method_15393(state.idleAngle + 45.0F + Math.floorMod(player.field_6012 + player.method_5628() * 13, 70));
                state.idleLookYaw = class_3532.method_15393(state.yaw - 3.0F + Math.floorMod(player.field_6012 + player.method_5628() * 11, 7));
                state.idleRadius = 0.160D + Math.floorMod(player.field_6012 + player.method_5628() * 5, 16) / 100.0D;
            }
            class_243 idleOffset = new class_243(0.0D, 0.0D, state.idleRadius).method_1024((float) Math.toRadians(-state.idleAngle));
            desiredPos = desiredPos.method_1019(idleOffset);
        }

        return desiredPos;
    }

    private static double horizontalDistance(class_243 first, class_243 second) {
        double deltaX = first.field_1352 - second.field_1352;
        double deltaZ = first.field_1350 - second.field_1350;
        return Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
    }

    /**
     * NaN from the search means no free support was found; the position is then returned
     * unchanged.
     */
    private static class_243 groundPetPosition(class_742 player, EmbeddedPetRegistry.PetDescriptor pet, class_243 renderPos) {
        double groundedY = findGroundedRenderY(player, pet, renderPos);
        if (Double.isNaN(groundedY)) {
            return renderPos;
        }
        return new class_243(renderPos.field_1352, groundedY, renderPos.field_1350);
    }

    /**
     * Candidates are tried in order: the direct step; a longer step in the same direction, at
     * least 0.45 or 2.2 times the step; then, while avoidTicks remains, a 0.24 step turned 55
     * degrees toward the remembered side; then both 55-degree side steps. If every attempt fails,
     * the pet stays put but is re-grounded.
     */
    private static class_243 chooseNextPosition(class_742 player, EmbeddedPetRegistry.PetDescriptor pet, PetRenderState state, class_243 desiredPos, class_243 moveDir, class_243 targetStep) {
        class_243 directPos = tryCandidate(player, pet, state.position, targetStep);
        if (directPos != null) {
            // A direct success decays avoidTicks by one instead of resetting it, so a detour fades
            // out gradually.
            state.avoidTicks = Math.max(0, state.avoidTicks - 1);
            return directPos;
        }

        class_243 stepUpPos = tryCandidate(player, pet, state.position, moveDir.method_1021(Math.max(0.450D, targetStep.method_1033() * 2.2D)));
        if (stepUpPos != null) {
            state.avoidTicks = 0;
            return stepUpPos;
        }

        if (state.avoidTicks > 0) {
            class_243 stickyDetour = tryCandidate(player, pet, state.position, rotateHorizontal(moveDir, state.avoidSide * 55.0F).method_1021(0.240D));
            state.avoidTicks--;
            if (stickyDetour != null) {
                return stickyDetour;
            }
        }

        class_243 leftDir = rotateHorizontal(moveDir, 55.0F);
        class_243 rightDir = rotateHorizontal(moveDir, -55.0F);
        class_243 leftPos = tryCandidate(player, pet, state.position, leftDir.method_1021(0.240D));
        class_243 rightPos = tryCandidate(player, pet, state.position, rightDir.method_1021(0.240D));

        if (leftPos == null && rightPos == null) {
            return groundPetPosition(player, pet, state.position);
        }

        // A failed side scores infinity. The side landing nearer the target wins, with ties going
        // left, and is remembered as avoidSide for 6 ticks.
        double leftDist = leftPos == null ? Double.POSITIVE_INFINITY : leftPos.method_1025(desiredPos);
        double rightDist = rightPos == null ? Double.POSITIVE_INFINITY : rightPos.method_1025(desiredPos);
        if (leftDist <= rightDist) {
            state.avoidSide = 1;
            state.avoidTicks = 6;
            return leftPos;
        }

        state.avoidSide = -1;
        state.avoidTicks = 6;
        return rightPos;
    }

    /**
     * Returns null for a near-zero step (squared length under 1e-6), for a grounded spot the pet
     * does not fit, or for a height change over 1.15 after grounding.
     */
    private static class_243 tryCandidate(class_742 player, EmbeddedPetRegistry.PetDescriptor pet, class_243 currentPos, class_243 step) {
        if (step.method_1027() < 0.000001D) {
            return null;
        }

        class_243 candidatePos = groundPetPosition(player, pet, currentPos.method_1031(step.field_1352, 0.0D, step.field_1350));
        if (!isPetSpaceFree(player, pet, candidatePos)) {
            return null;
        }

        if (Math.abs(candidatePos.field_1351 - currentPos.field_1351) > 1.150D) {
            return null;
        }

        return candidatePos;
    }

    /**
     * Scans the block column under renderPos. For each collision box, y + box.field_1325 is a
     * candidate support. The highest support no more than 1.2 above the foot where the pet fits is
     * kept, and the method returns it plus groundOffset, or NaN if none qualifies. A foot at 64.3
     * scans rows 66 down to 59.
     */
    private static double findGroundedRenderY(class_742 player, EmbeddedPetRegistry.PetDescriptor pet, class_243 renderPos) {
        class_1937 world = player.method_73183();
        double footY = renderPos.field_1351 - pet.groundOffset();
        int blockX = class_3532.method_15357(renderPos.field_1352);
        int blockZ = class_3532.method_15357(renderPos.field_1350);
        int startY = class_3532.method_15357(footY) + GROUND_SEARCH_UP;
        int endY = class_3532.method_15357(footY) - GROUND_SEARCH_DOWN;
        double bestSupportY = Double.NEGATIVE_INFINITY;

        for (int y = startY; y >= endY; y--) {
            class_2338 pos = new class_2338(blockX, y, blockZ);
            class_265 shape = world.method_8320(pos).method_26194(world, pos, class_3726.method_16194());
            if (shape.method_1110()) {
                continue;
            }

            for (class_238 box : shape.method_1090()) {
                double supportY = y + box.field_1325;
                if (supportY > bestSupportY && supportY <= footY + 1.200D) {
                    class_243 groundedPos = new class_243(renderPos.field_1352, supportY + pet.groundOffset(), renderPos.field_1350);
                    if (isPetSpaceFree(player, pet, groundedPos)) {
                        bestSupportY = supportY;
                    }
                }
            }
        }

        return bestSupportY == Double.NEGATIVE_INFINITY ? Double.NaN : bestSupportY + pet.groundOffset();
    }

    private static boolean isPetSpaceFree(class_742 player, EmbeddedPetRegistry.PetDescriptor pet, class_243 renderPos) {
        class_1937 world = player.method_73183();
        // The box starts 0.02 above the foot, so a pet resting exactly on its support is not
        // tested against that support. It is 2 * collisionRadius wide in both horizontal
        // directions and collisionHeight tall.
        double footY = renderPos.field_1351 - pet.groundOffset() + 0.020D;
        class_238 box = new class_238(
                renderPos.field_1352 - pet.collisionRadius(),
                footY,
                renderPos.field_1350 - pet.collisionRadius(),
                renderPos.field_1352 + pet.collisionRadius(),
                footY + pet.collisionHeight(),
                renderPos.field_1350 + pet.collisionRadius());
        return world.method_18026(box);
    }

    /**
     * Drops the vertical part and turns the vector by -degrees, the same convention the follow
     * offset uses.
     */
    private static class_243 rotateHorizontal(class_243 vec, float degrees) {
        return new class_243(vec.field_1352, 0.0D, vec.field_1350).method_1024((float) Math.toRadians(-degrees));
    }

    /**
     * Worked values: a shown height of 64 with a logical height of 65 becomes 64.15, and with a
     * logical height of 63 it becomes 63.78; the horizontal part closes 65% of its gap.
     */
    private static class_243 getDisplayPosition(class_243 currentDisplayPos, class_243 logicalPos) {
        class_243 horizontalDisplay = new class_243(currentDisplayPos.field_1352, 0.0D, currentDisplayPos.field_1350)
                .method_35590(new class_243(logicalPos.field_1352, 0.0D, logicalPos.field_1350), DISPLAY_LERP_HORIZONTAL);
        double yDelta = logicalPos.field_1351 - currentDisplayPos.field_1351;
        double yStep = class_3532.method_15350(yDelta, -DISPLAY_MAX_FALL, DISPLAY_MAX_RISE);
        return new class_243(horizontalDisplay.field_1352, currentDisplayPos.field_1351 + yStep, horizontalDisplay.field_1350);
    }

    /**
     * The difference passed through method_15393 is clamped to plus or minus maxStep, and the sum
     * is passed through it again. For example, current 10, target 50 and step 16 give 26.
     */
    private static float approachAngle(float current, float target, float maxStep) {
        float delta = class_3532.method_15393(target - current);
        return class_3532.method_15393(current + class_3532.method_15363(delta, -maxStep, maxStep));
    }

    /**
     * Mutable per-player pet data, read by the render handler and written only during ticks. The
     * previous/current pairs feed interpolation. avoidSide is +1 for left and -1 for right, and
     * avoidTicks counts the remaining ticks on that detour.
     */
    @Environment(EnvType.CLIENT)
    private static final class PetRenderState {
        private class_243 previousPosition;
        private class_243 position;
        private class_243 previousDisplayPosition = class_243.field_1353;
        private class_243 displayPosition = class_243.field_1353;
        private float previousYaw;
        private float yaw;
        private double lastStepDistance;
        private float idleAngle;
        private double idleRadius;
        private int idleTicks;
        private int avoidSide;
        private int avoidTicks;
        private class_243 smoothedTarget = class_243.field_1353;
        private class_243 ownerAnchorPosition = class_243.field_1353;
        private boolean following;
        private float idleLookYaw;

        private PetRenderState(class_243 previousPosition, class_243 position, float previousYaw, float yaw, double lastStepDistance) {
            this.previousPosition = previousPosition;
            this.position = position;
            this.previousYaw = previousYaw;
            this.yaw = yaw;
            this.lastStepDistance = lastStepDistance;
        }
    }
}
