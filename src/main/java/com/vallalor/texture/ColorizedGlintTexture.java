/*
 * Builds a recoloured copy of a source texture by painting every pixel with one tint colour. The
 * tint's brightness follows the source pixel's brightest channel. Its opacity is the source alpha
 * multiplied by the tint alpha. The loader method opens the source contents, writes each
 * recoloured pixel into a new image of the same size, and returns that image with the source's
 * second component. It closes the source contents on every path and closes the new image only when
 * building it fails.
 */
package com.vallalor.texture;

import com.vallalor.module.setting.ColorSetting;

import java.io.IOException;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10537;
import net.minecraft.class_10539;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
public final class ColorizedGlintTexture extends class_10537 {
   private final class_2960 sourceId;
   private final ColorSetting.ColorValue tintColor;

   /**
    * textureId goes to the superclass; sourceId names the texture whose pixels are read in
    * method_65809.
    */
   public ColorizedGlintTexture(class_2960 textureId, class_2960 sourceId, ColorSetting.ColorValue tintColor) {
      super(Objects.requireNonNull(textureId, "textureId"));
      this.sourceId = Objects.requireNonNull(sourceId, "sourceId");
      // The tint is stored in its normalised() form, so every load reads the same fixed colour.
      this.tintColor = Objects.requireNonNull(tintColor, "tintColor").normalised();
   }

   /**
    * Loads the source contents and walks every pixel, with y up to method_4323 and x up to
    * method_4307, writing recolor's output at the same position. The new image copies the source's
    * three size arguments.
    */
   public class_10539 method_65809(class_3300 resourceManager) throws IOException {
      class_10539 originalContents = class_10539.method_65871(resourceManager, this.sourceId);
      class_1011 sourceImage = originalContents.comp_3447();
      class_1011 recoloredImage = new class_1011(sourceImage.method_4318(), sourceImage.method_4307(), sourceImage.method_4323(), false);

      try {
         // The shifts read the tint with its top byte as alpha, then red, green and blue bytes.
         // For example, an alpha byte of 128 gives a tintAlpha of 128 / 255 ≈ 0.502.
         int tintRgba = this.tintColor.toRgba();
         int tintRed = tintRgba >> 16 & 255;
         int tintGreen = tintRgba >> 8 & 255;
         int tintBlue = tintRgba & 255;
         float tintAlpha = (float)(tintRgba >>> 24 & 255) / 255.0F;

         for(int y = 0; y < sourceImage.method_4323(); ++y) {
            for(int x = 0; x < sourceImage.method_4307(); ++x) {
               int sourceArgb = sourceImage.method_61940(x, y);
               recoloredImage.method_61941(x, y, recolor(sourceArgb, tintRed, tintGreen, tintBlue, tintAlpha));
            }
         }

         // On success the new image is returned, so the catch below must not close it.
         return new class_10539(recoloredImage, originalContents.comp_3448());
      } catch (Throwable throwable) {
         // Only a failed build reaches this point, so the new image is released and the original
         // error is rethrown.
         recoloredImage.close();
         throw throwable;
      } finally {
         // The source contents are closed on success and on failure, because only the recoloured
         // copy leaves this method.
         originalContents.close();
      }
   }

   // Replaces the pixel colour with the tint scaled by the pixel's brightest channel.
   private static int recolor(int sourceArgb, int tintRed, int tintGreen, int tintBlue, float tintAlpha) {
      // Fully transparent pixels map to 0 and keep no colour, so transparent areas stay
      // transparent whatever the tint.
      int sourceAlpha = sourceArgb >>> 24 & 255;
      if (sourceAlpha == 0) {
         return 0;
      } else {
         int sourceRed = sourceArgb >> 16 & 255;
         int sourceGreen = sourceArgb >> 8 & 255;
         int sourceBlue = sourceArgb & 255;
         // For source 0xFF804020 the brightest channel is 0x80 = 128, so brightness ≈ 0.502, and a
         // tint red of 200 gives round(100.4) = 100.
         int luminance = Math.max(sourceRed, Math.max(sourceGreen, sourceBlue));
         float brightness = (float)luminance / 255.0F;
         // With source alpha 255 and a tint alpha byte of 128, the result is round(255 × 0.502) =
         // 128. The clamps keep every channel within 0–255 before packing.
         int alpha = Math.max(0, Math.min(255, Math.round((float)sourceAlpha * tintAlpha)));
         int red = Math.max(0, Math.min(255, Math.round((float)tintRed * brightness)));
         int green = Math.max(0, Math.min(255, Math.round((float)tintGreen * brightness)));
         int blue = Math.max(0, Math.min(255, Math.round((float)tintBlue * brightness)));
         return alpha << 24 | red << 16 | green << 8 | blue;
      }
   }
}
