/*
 * Holds a process-wide gamma value and writes it to the client options. The stored value may
 * exceed 1.0, but every write to the options is clamped to 0–1. Two flags are raised only while
 * this class itself writes or reads the option, and both are exposed so other code can tell when
 * that is happening. Every method is a no-op, or returns 1.0, while client.field_1690 is null.
 */
package com.vallalor.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class GammaManager {
   /**
    * The client reference is taken once, when the class is first initialised.
    */
   private static final class_310 client = class_310.method_1551();
   /**
    * The requested gamma is kept unclamped. setGamma(4.0) stores 4.0 here but writes 1.0 to the
    * options.
    */
   private static double gamma = 1.0;
   /**
    * This flag is true only inside the try blocks that write the option. It also stops
    * updateMinecraftGamma from starting a second write while one is in progress.
    */
   private static boolean settingGamma = false;
   /**
    * This flag is true only while getOriginalGamma reads the option, and the finally block resets
    * it even if the read throws.
    */
   private static boolean gettingOriginalGamma = false;

   private GammaManager() {
   }

   public static double getGamma() {
      return gamma;
   }

   public static void setGamma(double newGamma) {
      gamma = newGamma;
      updateMinecraftGamma();
   }

   /**
    * Reads the value currently held in the options, not the stored gamma. It falls back to 1.0
    * when the options object is absent.
    */
   public static double getOriginalGamma() {
      if (client.field_1690 != null) {
         gettingOriginalGamma = true;

         double originalGamma;
         try {
            originalGamma = client.field_1690.method_42473().method_41753();
         } finally {
            gettingOriginalGamma = false;
         }

         return originalGamma;
      } else {
         return 1.0;
      }
   }

   /**
    * Sets both the stored gamma and the option, with the option clamped to 0–1. If the options
    * object is null, neither value changes.
    */
   public static void restoreOriginalGamma(double originalGamma) {
      if (client.field_1690 != null) {
         settingGamma = true;

         try {
            gamma = originalGamma;
            double clampedGamma = Math.max(0.0, Math.min(1.0, originalGamma));
            client.field_1690.method_42473().method_41748(clampedGamma);
         } finally {
            settingGamma = false;
         }
      }
   }

   private static void updateMinecraftGamma() {
      // A write that is already in progress makes this call return without writing.
      if (client.field_1690 != null && !settingGamma) {
         settingGamma = true;

         try {
            double clampedGamma = Math.max(0.0, Math.min(1.0, gamma));
            client.field_1690.method_42473().method_41748(clampedGamma);
         } finally {
            settingGamma = false;
         }
      }
   }

   public static boolean isSettingGamma() {
      return settingGamma;
   }

   public static boolean isGettingOriginalGamma() {
      return gettingOriginalGamma;
   }

   /**
    * True only when the stored gamma is above the 1.0 that the option itself can hold.
    */
   public static boolean isAllowingExtendedGamma() {
      return gamma > 1.0;
   }
}
