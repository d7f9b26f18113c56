/*
 * Holds one immutable marker record and normalizes every input in the constructor, so the getters
 * never return null. Blank ids get a random UUID, and blank names, world ids and fingerprints get
 * fixed defaults. Non-finite coordinates become zero, and the timestamps are clamped so expiry
 * never comes before creation. Equality and hashing use only the id. copy() rebuilds the record
 * through the same constructor, which applies the normalization again to values that are already
 * normalized.
 */
package com.vallalor.marker;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class MarkerDefinition {
	private final String id;
	private final String ownerUuid;
	private final String ownerName;
	private final boolean friendMarker;
	private final double x;
	private final double y;
	private final double z;
	private final String worldId;
	private final String serverFingerprint;
	private final long createdAtMillis;
	private final long expiresAtMillis;

	public MarkerDefinition(
			String id,
			String ownerUuid,
			String ownerName,
			boolean friendMarker,
			double x,
			double y,
			double z,
			String worldId,
			String serverFingerprint,
			long createdAtMillis,
			long expiresAtMillis
	) {
		this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
		this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
		this.ownerName = ownerName == null || ownerName.isBlank() ? "Marker" : ownerName.trim();
		this.friendMarker = friendMarker;
		this.x = sanitizeCoordinate(x);
		this.y = sanitizeCoordinate(y);
		this.z = sanitizeCoordinate(z);
		this.worldId = worldId == null || worldId.isBlank() ? "minecraft:overworld" : worldId.trim();
		this.serverFingerprint = serverFingerprint == null || serverFingerprint.isBlank() ? "unknown" : serverFingerprint.trim();
		this.createdAtMillis = Math.max(0L, createdAtMillis);
		// Example: created -5 and expires 100 gives createdAt 0 and expiresAt 100. Created 200 and
		// expires 100 gives expiresAt 200, so the marker is expired from the moment it is created.
		this.expiresAtMillis = Math.max(this.createdAtMillis, expiresAtMillis);
	}

	public String id() {
		return this.id;
	}

	public String ownerUuid() {
		return this.ownerUuid;
	}

	public String ownerName() {
		return this.ownerName;
	}

	public boolean friendMarker() {
		return this.friendMarker;
	}

	public double x() {
		return this.x;
	}

	public double y() {
		return this.y;
	}

	public double z() {
		return this.z;
	}

	public String worldId() {
		return this.worldId;
	}

	public String serverFingerprint() {
		return this.serverFingerprint;
	}

	public long createdAtMillis() {
		return this.createdAtMillis;
	}

	public long expiresAtMillis() {
		return this.expiresAtMillis;
	}

	/**
	 * The boundary is inclusive, so at now == expiresAtMillis the marker already counts as expired
	 * and pruneExpired removes it.
	 */
	public boolean isExpired(long now) {
		return now >= this.expiresAtMillis;
	}

	/**
	 * Offsets the point by 0.5 on x and z and by 1.15 on y. MarkerManager projects this point and
	 * uses it for its range check.
	 */
	public class_243 anchorPosition() {
		return new class_243(this.x + 0.5D, this.y + 1.15D, this.z + 0.5D);
	}

	public class_2338 blockPos() {
		return class_2338.method_49637(this.x, this.y, this.z);
	}

	public MarkerDefinition copy() {
		return new MarkerDefinition(
				this.id,
				this.ownerUuid,
				this.ownerName,
				this.friendMarker,
				this.x,
				this.y,
				this.z,
				this.worldId,
				this.serverFingerprint,
				this.createdAtMillis,
				this.expiresAtMillis
		);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof MarkerDefinition that)) {
			return false;
		}
		// Markers with the same id but different coordinates or owners still compare equal.
		return this.id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.id);
	}

	/**
	 * NaN and infinities become 0.0, so the anchor math and projection downstream get finite
	 * inputs.
	 */
	private static double sanitizeCoordinate(double value) {
		return Double.isFinite(value) ? value : 0.0D;
	}
}
