/*
 * A mutable waypoint record with a fixed UUID. Every constructor argument and every setter passes
 * through the same sanitisers. The name is trimmed and null becomes empty. The dimension id is
 * trimmed and lower-cased, and becomes "minecraft:overworld" if empty. Non-finite coordinates
 * become 0. Negative creation times become 0. Position helpers turn the stored coordinates into
 * Minecraft position objects.
 */
package com.vallalor.waypoint;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class WaypointDefinition {
   private final UUID id;
   private String name;
   private boolean enabled;
   private double x;
   private double y;
   private double z;
   private String dimensionId;
   private long createdAtMillis;

   /**
    * Only the id is rejected when null. Every other argument is coerced to a valid value, so the
    * constructor never fails for the other fields.
    */
   public WaypointDefinition(UUID id, String name, boolean enabled, double x, double y, double z, String dimensionId, long createdAtMillis) {
      this.id = Objects.requireNonNull(id, "id");
      this.name = sanitizeName(name);
      this.enabled = enabled;
      this.x = sanitizeCoordinate(x);
      this.y = sanitizeCoordinate(y);
      this.z = sanitizeCoordinate(z);
      this.dimensionId = sanitizeDimensionId(dimensionId);
      // A negative timestamp such as -5 is stored as 0.
      this.createdAtMillis = Math.max(0L, createdAtMillis);
   }

   public UUID getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = sanitizeName(name);
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public double getX() {
      return this.x;
   }

   public void setX(double x) {
      this.x = sanitizeCoordinate(x);
   }

   public double getY() {
      return this.y;
   }

   public void setY(double y) {
      this.y = sanitizeCoordinate(y);
   }

   public double getZ() {
      return this.z;
   }

   public void setZ(double z) {
      this.z = sanitizeCoordinate(z);
   }

   public String getDimensionId() {
      return this.dimensionId;
   }

   public void setDimensionId(String dimensionId) {
      this.dimensionId = sanitizeDimensionId(dimensionId);
   }

   public long getCreatedAtMillis() {
      return this.createdAtMillis;
   }

   public void setCreatedAtMillis(long createdAtMillis) {
      this.createdAtMillis = Math.max(0L, createdAtMillis);
   }

   public class_243 getPosition() {
      return new class_243(this.x, this.y, this.z);
   }

   /**
    * Offsets the point to the block's horizontal centre and 1.15 above its base. The point (10,
    * 64, -3) gives (10.5, 65.15, -2.5).
    */
   public class_243 getAnchorPosition() {
      return new class_243(this.x + 0.5, this.y + 1.15, this.z + 0.5);
   }

   /**
    * Passes the raw double coordinates to class_2338.method_49637 without changing them first.
    */
   public class_2338 getBlockPos() {
      return class_2338.method_49637(this.x, this.y, this.z);
   }

   /**
    * The copy goes back through the constructor. The stored values are already sanitised, so they
    * come out the same, and the copy keeps the same id.
    */
   public WaypointDefinition copy() {
      return new WaypointDefinition(this.id, this.name, this.enabled, this.x, this.y, this.z, this.dimensionId, this.createdAtMillis);
   }

   /**
    * Whitespace-only names become the empty string. A null name also becomes empty.
    */
   public static String sanitizeName(String value) {
      return value == null ? "" : value.trim();
   }

   /**
    * An input of " Minecraft:The_Nether " becomes "minecraft:the_nether". Null, empty or
    * whitespace-only input becomes "minecraft:overworld".
    */
   public static String sanitizeDimensionId(String value) {
      String sanitized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
      return sanitized.isEmpty() ? "minecraft:overworld" : sanitized;
   }

   /**
    * NaN and both infinities become 0.0. Finite values pass through unchanged.
    */
   private static double sanitizeCoordinate(double value) {
      if (!Double.isFinite(value)) {
         return 0.0;
      }
      return value;
   }
}
