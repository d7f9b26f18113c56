/*
 * Shows a modal popup over the chat screen for one detected coordinate match. The popup offers
 * Copy and Add waypoint buttons. initialize subscribes the singleton to render and key events
 * once. open stores the match and drives a spring animator toward 1, and close drives it back to
 * 0. The render handler draws the panel scaled by the animator's progress and records the viewport
 * size. Click hit-testing then uses that stored size. The match is kept through the fade-out and
 * cleared only once the animator has settled near 0 while closed. Chat clicks and Escape presses
 * are consumed whenever the popup is visible.
 */
package com.vallalor.waypoint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.text.TextRenderer;
import com.vallalor.render.utils.Color;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class ChatCoordinatePopupController {
   private static final float PANEL_WIDTH = 360.0f;
   private static final float PANEL_HEIGHT = 220.0f;
   private static final float PANEL_RADIUS = 24.0f;
   private static final float BUTTON_RADIUS = 12.0f;
   private static final float HEADER_HEIGHT = 64.0f;
   private static final float CONTENT_PADDING_X = 22.0f;
   private static final float CONTENT_PADDING_Y = 18.0f;
   private static final float CHIP_HEIGHT = 48.0f;
   private static final float BUTTON_HEIGHT = 34.0f;
   private static final float COLUMN_GAP = 12.0f;
   private static final float COORDINATE_TEXT_GAP = 18.0f;
   private static final float CHIP_TOP_GAP = 14.0f;
   private static final float OPEN_EPSILON = 0.001f;
   private static final SpringConfig POPUP_SPRING = SpringConfig.of(1.9f, 0.78f);
   private static final int BACKDROP = 0x6A050505;
   private static final int PANEL_FILL = 0xFF141414;
   private static final int PANEL_BODY = Color.getRGB(0x000000, 0.28);
   private static final int PANEL_BORDER = Color.getRGB(0xFFFFFF, 0.10);
   private static final int TITLE_COLOR = 0xFFF3F3F3;
   private static final int SUBTITLE_COLOR = 0xFF8B8B8B;
   private static final int TEXT_COLOR = 0xFFD5C39A;
   private static final int CHIP_FILL = Color.getRGB(0x0E0E0E, 0.82);
   private static final int CHIP_BORDER = Color.getRGB(0xFFFFFF, 0.07);
   private static final int CHIP_TITLE = 0xFF8B8B8B;
   private static final int CHIP_VALUE = 0xFFF1ECE1;
   private static final int BUTTON_FILL = Color.getRGB(0x1A1A1A, 0.82);
   private static final int BUTTON_HOVER = Color.getRGB(0x242424, 0.94);
   private static final int BUTTON_TEXT = 0xFFF0F0F0;
   private static final int PRIMARY_BUTTON_FILL = 0xFFD5C39A;
   private static final int PRIMARY_BUTTON_HOVER = 0xFFE3D1A7;
   private static final int PRIMARY_BUTTON_TEXT = 0xFF121212;
   /**
    * All callers share this one eagerly created instance through getInstance.
    */
   private static final ChatCoordinatePopupController INSTANCE = new ChatCoordinatePopupController();

   /**
    * Guards initialize so the handlers are subscribed at most once, even if initialize is called
    * from several threads.
    */
   private final AtomicBoolean initialized = new AtomicBoolean(false);
   private final SpringFloatAnimator openAnimator;
   private EventBus.EventSubscription renderSubscription;
   private EventBus.EventSubscription keySubscription;
   /**
    * Non-null from open until the fade-out finishes, so the coordinate text can still be drawn
    * while the popup closes.
    */
   private ChatCoordinateParser.Match match;
   /**
    * The user's intent to show the popup. The animator's value, not this flag, decides whether
    * anything is drawn.
    */
   private boolean open;
   /**
    * Written by each drawn frame and read by panelBounds and toViewportX/Y. Hit-testing therefore
    * uses the size from the latest rendered frame.
    */
   private int viewportWidth;
   private int viewportHeight;

   private ChatCoordinatePopupController() {
      this.openAnimator =
         new SpringFloatAnimator(AnimationSystem.getInstance(), POPUP_SPRING, 0.0f, 0.0f, 1.0f, 0.0005f, 0.0005f);
      this.openAnimator.setOutputTransform(Easings.SMOOTH_STEP);
   }

   public static ChatCoordinatePopupController getInstance() {
      return INSTANCE;
   }

   public void initialize() {
      // A second call finds the flag already true and returns before subscribing again.
      if (!this.initialized.compareAndSet(false, true)) {
         return;
      }

      this.renderSubscription = Events.RENDER.subscribe(this::handleRender, 1000000);
      this.keySubscription = Events.KEY_INPUT.subscribe(this::handleKeyInput, 1000000);
   }

   /**
    * Calling this again while the popup is open replaces the match and keeps the animation heading
    * to 1.
    */
   public void open(ChatCoordinateParser.Match match) {
      this.match = match;
      this.open = true;
      this.openAnimator.setTarget(1.0f);
   }

   /**
    * Stays true while closing until the animator falls to OPEN_EPSILON or below, so input is still
    * consumed during the fade-out.
    */
   public boolean isVisible() {
      return this.match != null && (this.open || this.openAnimator.getValue() > OPEN_EPSILON);
   }

   /**
    * Every click on a visible popup returns true, so the chat screen never sees it. The buttons
    * are tested before the panel, so a click on a button acts rather than closing.
    */
   public boolean handleChatClick(double mouseX, double mouseY) {
      if (!this.isVisible()) {
         return false;
      }

      Rect panel = this.panelBounds();
      Button copyButton = this.copyButton();
      Button addButton = this.addWaypointButton();
      // The chat click arrives in the window's scaled space (method_4486 and method_4502) and is
      // mapped into the renderer's viewport space, where the bounds live.
      double popupX = this.toViewportX(mouseX);
      double popupY = this.toViewportY(mouseY);
      if (copyButton.contains(popupX, popupY)) {
         this.copyCoordinates();
         return true;
      }

      if (addButton.contains(popupX, popupY)) {
         this.addWaypoint();
         return true;
      }

      // A click outside the panel starts closing the popup but is still consumed.
      if (!panel.contains(popupX, popupY)) {
         this.close();
         return true;
      }

      return true;
   }

   /**
    * Returns false when hidden, so the caller keeps its normal Escape handling.
    */
   public boolean handleChatEscape() {
      if (!this.isVisible()) {
         return false;
      }
      this.close();
      return true;
   }

   /**
    * Per-frame driver. It draws nothing when there is no match and no progress. It closes the
    * popup when the current screen is not a class_408. It draws the popup while the progress is
    * above OPEN_EPSILON.
    */
   private void handleRender(RenderEvent event) {
      float openProgress = clamp01(this.openAnimator.getValue());
      if (this.match == null && openProgress <= OPEN_EPSILON) {
         return;
      }

      class_310 client = event.client();
      // Leaving the chat screen starts the fade-out instead of hiding the popup at once.
      if (!(client.field_1755 instanceof class_408)) {
         this.close();
         if (this.match == null && openProgress <= OPEN_EPSILON) {
            return;
         }
      }
      // The value is read again because close may have just retargeted the animator.
      openProgress = clamp01(this.openAnimator.getValue());
      if (this.match == null || openProgress <= OPEN_EPSILON) {
         // The match is dropped only after a finished close. A popup still opening from 0 keeps
         // its match.
         if (!this.open && this.openAnimator.isSettled()) {
            this.match = null;
         }
         return;
      }

      // These values are stored before any bounds are computed, so panelBounds and the buttons
      // below use this frame's size.
      this.viewportWidth = event.viewportWidth();
      this.viewportHeight = event.viewportHeight();
      Renderer2D renderer = event.renderer();
      FontObject titleFont = FontRegistry.INTER_SEMIBOLD;
      FontObject bodyFont = FontRegistry.INTER_MEDIUM;

      // The hover state comes from the live cursor position scaled to the viewport, not from chat
      // events.
      double mouseX = currentMouseX(client, this.viewportWidth);
      double mouseY = currentMouseY(client, this.viewportHeight);
      Rect panel = this.panelBounds();
      Button copyButton = this.copyButton();
      Button addButton = this.addWaypointButton();
      // At progress 0.5 the panel sits 5 units lower and slides up to 0 as it opens.
      float popupOffsetY = (1.0f - openProgress) * 10.0f;

      // The backdrop fades with the panel but is drawn before the translation, so it does not
      // slide.
      renderer.pushAlpha(openProgress);
      renderer.rect(0.0f, 0.0f, this.viewportWidth, this.viewportHeight, BACKDROP);
      renderer.pushTranslation(0.0f, popupOffsetY);
      // Both pushes are popped in the finally block, so an exception while drawing cannot leave
      // alpha or translation on the renderer's stacks.
      try {
         renderer.prepareBlurRegion(panel.x, panel.y, panel.width, panel.height, 16.0f);
         renderer.blurRegion(panel.x, panel.y, panel.width, panel.height, PANEL_RADIUS, openProgress);
         renderer.shadow(panel.x, panel.y, panel.width, panel.height, PANEL_RADIUS, 12.0f, 1.0f, 0x32000000);
         renderer.rect(panel.x, panel.y, panel.width, panel.height, PANEL_RADIUS, PANEL_FILL);
         // A second fill starts below the header and covers the rest of the panel, with per-corner
         // radii, so the body reads darker than the header.
         renderer.rect(
            panel.x,
            panel.y + HEADER_HEIGHT,
            panel.width,
            panel.height - HEADER_HEIGHT,
            0.0f,
            0.0f,
            PANEL_RADIUS,
            PANEL_RADIUS,
            PANEL_BODY);
         renderer.rectOutline(panel.x, panel.y, panel.width, panel.height, PANEL_RADIUS, PANEL_BORDER, 1.0f);

         String title = "Coordinates";
         float titleWidth = renderer.measureText(titleFont, title, 22.0f).width;
         renderer.text(
            titleFont,
            panel.x + panel.width * 0.5f - titleWidth * 0.5f,
            panel.y + 31.0f,
            22.0f,
            title,
            TITLE_COLOR);

         String subtitle = "Detected chat coordinates";
         float subtitleWidth = renderer.measureText(bodyFont, subtitle, 12.0f).width;
         renderer.text(
            bodyFont,
            panel.x + panel.width * 0.5f - subtitleWidth * 0.5f,
            panel.y + 49.0f,
            12.0f,
            subtitle,
            SUBTITLE_COLOR);

         String coordinateText = this.match.raw();
         float coordinateWidth = renderer.measureText(bodyFont, coordinateText, 13.0f).width;
         float coordinateY = panel.y + HEADER_HEIGHT + COORDINATE_TEXT_GAP;
         renderer.text(
            bodyFont,
            panel.x + panel.width * 0.5f - coordinateWidth * 0.5f,
            coordinateY,
            13.0f,
            coordinateText,
            TEXT_COLOR);

         float chipY = coordinateY + CHIP_TOP_GAP;
         // With the fixed panel, each chip is (360 − 44 − 24) / 3 ≈ 97.3 wide. The three chips
         // start 22, 131.3 and 240.7 from the panel's left edge, 96 below its top.
         float chipWidth = (panel.width - CONTENT_PADDING_X * 2.0f - COLUMN_GAP * 2.0f) / 3.0f;
         this.renderCoordinateChip(
            renderer,
            titleFont,
            bodyFont,
            panel.x + CONTENT_PADDING_X,
            chipY,
            chipWidth,
            "X",
            this.match.x());
         this.renderCoordinateChip(
            renderer,
            titleFont,
            bodyFont,
            panel.x + CONTENT_PADDING_X + chipWidth + COLUMN_GAP,
            chipY,
            chipWidth,
            "Y",
            this.match.y());
         this.renderCoordinateChip(
            renderer,
            titleFont,
            bodyFont,
            panel.x + CONTENT_PADDING_X + (chipWidth + COLUMN_GAP) * 2.0f,
            chipY,
            chipWidth,
            "Z",
            this.match.z());

         // Hover uses the same inclusive bounds as handleChatClick, so the highlighted button is
         // the one a click would hit.
         this.renderButton(renderer, titleFont, copyButton, "Copy", false, copyButton.contains(mouseX, mouseY));
         this.renderButton(
            renderer,
            titleFont,
            addButton,
            "Add waypoint",
            true,
            addButton.contains(mouseX, mouseY));
      } finally {
         renderer.popTransform();
         renderer.popAlpha();
      }

      // The match is cleared here too, once the fade-out has just settled, so the next frame
      // returns early.
      if (!this.open && this.openAnimator.isSettled() && openProgress <= OPEN_EPSILON) {
         this.match = null;
      }
   }

   /**
    * Escape is handled only for the client's own window and only while the popup is visible. The
    * event is cancelled so nothing else reacts to that press.
    */
   private void handleKeyInput(KeyInputEvent event) {
      if (!this.isVisible()) {
         return;
      }

      class_310 client = class_310.method_1551();
      if (client == null || client.method_22683() == null || event.window() != client.method_22683().method_4490()) {
         return;
      }

      if (event.action() == GLFW.GLFW_PRESS && event.key() == GLFW.GLFW_KEY_ESCAPE) {
         this.close();
         event.cancel();
      }
   }

   /**
    * Fill comes from the primary/secondary choice, with a separate colour for each when hovered.
    * The outline alpha rises from 0.05 to 0.08 on hover.
    */
   private void renderButton(
      Renderer2D renderer,
      FontObject font,
      Button bounds,
      String label,
      boolean primary,
      boolean hovered) {
      int fill = primary ? PRIMARY_BUTTON_FILL : BUTTON_FILL;
      if (hovered) {
        fill = primary ? PRIMARY_BUTTON_HOVER : BUTTON_HOVER;
      }

      int outline = Color.getRGB(0xFFFFFF, hovered ? 0.08 : 0.05);
      int textColor = primary ? PRIMARY_BUTTON_TEXT : BUTTON_TEXT;

      renderer.rect(bounds.x, bounds.y, bounds.width, bounds.height, BUTTON_RADIUS, fill);
      renderer.rectOutline(bounds.x, bounds.y, bounds.width, bounds.height, BUTTON_RADIUS, outline, 1.0f);

      TextRenderer.TextMetrics metrics = renderer.measureText(font, label, 14.0f);
      float textX = bounds.x + bounds.width * 0.5f - metrics.width * 0.5f;
      // Vertical placement adds half the measured text height to the button's centre, less a fixed
      // 2.5. For a 34-high button and a 10-high label, that gives y + 19.5.
      float textY = bounds.y + bounds.height * 0.5f + metrics.height * 0.5f - 2.5f;
      renderer.text(font, textX, textY, 14.0f, label, textColor);
   }

   /**
    * Draws a rounded box with the axis letter near its top-left and the formatted value centred
    * horizontally.
    */
   private void renderCoordinateChip(
      Renderer2D renderer,
      FontObject titleFont,
      FontObject bodyFont,
      float x,
      float y,
      float width,
      String axis,
      double value) {
      renderer.rect(x, y, width, CHIP_HEIGHT, 14.0f, CHIP_FILL);
      renderer.rectOutline(x, y, width, CHIP_HEIGHT, 14.0f, CHIP_BORDER, 1.0f);
      renderer.text(bodyFont, x + 14.0f, y + 16.0f, 11.0f, axis, CHIP_TITLE);

      String text = formatCoordinate(value);
      float textWidth = renderer.measureText(titleFont, text, 15.0f).width;
      renderer.text(titleFont, x + width * 0.5f - textWidth * 0.5f, y + 31.0f, 15.0f, text, CHIP_VALUE);
   }

   /**
    * Passes the raw matched text to client.field_1774.method_1455 and then closes the popup. It
    * does nothing if there is no client instance.
    */
   private void copyCoordinates() {
      class_310 client = class_310.method_1551();
      if (client == null) {
         return;
      }

      client.field_1774.method_1455(this.match.raw());
      this.close();
   }

   private void addWaypoint() {
      class_310 client = class_310.method_1551();
      // The dimension comes from the current world's key when a world is loaded, otherwise
      // OVERWORLD.
      WaypointDimension dimension =
         client != null && client.field_1687 != null
            ? WaypointDimension.fromWorldKey(client.field_1687.method_27983())
            : WaypointDimension.OVERWORLD;

      // Each click saves a new waypoint with a fresh random UUID, the fixed name "Chat Waypoint",
      // enabled, and the current time. Repeated clicks therefore add separate waypoints.
      WaypointManager.getInstance().saveWaypoint(new WaypointDefinition(
         UUID.randomUUID(),
         "Chat Waypoint",
         true,
         this.match.x(),
         this.match.y(),
         this.match.z(),
         dimension.id(),
         System.currentTimeMillis()));
      this.close();
   }

   private void close() {
      this.open = false;
      this.openAnimator.setTarget(0.0f);
   }

   /**
    * The panel is centred in the stored viewport. In a 960×540 viewport its top-left is (300,
    * 160).
    */
   private Rect panelBounds() {
      float left = this.viewportWidth * 0.5f - PANEL_WIDTH * 0.5f;
      float top = this.viewportHeight * 0.5f - PANEL_HEIGHT * 0.5f;
      return new Rect(left, top, PANEL_WIDTH, PANEL_HEIGHT);
   }

   /**
    * Both buttons sit 18 above the panel's bottom edge, so with height 34 their tops are 168 below
    * the panel's top. Each is (360 − 44 − 12) / 2 = 152 wide.
    */
   private Button copyButton() {
      Rect panel = this.panelBounds();
      float width = (panel.width - CONTENT_PADDING_X * 2.0f - COLUMN_GAP) * 0.5f;
      float y = panel.y + panel.height - CONTENT_PADDING_Y - BUTTON_HEIGHT;
      return new Button(panel.x + CONTENT_PADDING_X, y, width, BUTTON_HEIGHT);
   }

   private Button addWaypointButton() {
      Rect panel = this.panelBounds();
      float width = (panel.width - CONTENT_PADDING_X * 2.0f - COLUMN_GAP) * 0.5f;
      float y = panel.y + panel.height - CONTENT_PADDING_Y - BUTTON_HEIGHT;
      // The right button is aligned to the right padding, so it starts 186 in and leaves the 12
      // gap after the left button, which ends at 174.
      return new Button(panel.x + panel.width - CONTENT_PADDING_X - width, y, width, BUTTON_HEIGHT);
   }

   /**
    * The GLFW cursor position is scaled from the width reported by method_4480 to the viewport
    * width. A cursor at 960 on a 1920-wide window with a 960-wide viewport maps to 480. Math.max
    * prevents division by zero on a zero size.
    */
   private static double currentMouseX(class_310 client, int viewportWidth) {
      if (client == null || client.method_22683() == null) {
         return 0.0;
      }

      double[] x = new double[1];
      double[] y = new double[1];
      GLFW.glfwGetCursorPos(client.method_22683().method_4490(), x, y);
      return x[0] * viewportWidth / Math.max(1.0, client.method_22683().method_4480());
   }

   private static double currentMouseY(class_310 client, int viewportHeight) {
      if (client == null || client.method_22683() == null) {
         return 0.0;
      }

      double[] x = new double[1];
      double[] y = new double[1];
      GLFW.glfwGetCursorPos(client.method_22683().method_4490(), x, y);
      return y[0] * viewportHeight / Math.max(1.0, client.method_22683().method_4507());
   }

   /**
    * Without a client or window, the input is returned unscaled.
    */
   private double toViewportX(double screenX) {
      class_310 client = class_310.method_1551();
      if (client == null || client.method_22683() == null) {
         return screenX;
      }
      return screenX * this.viewportWidth / Math.max(1.0, client.method_22683().method_4486());
   }

   private double toViewportY(double screenY) {
      class_310 client = class_310.method_1551();
      if (client == null || client.method_22683() == null) {
         return screenY;
      }
      return screenY * this.viewportHeight / Math.max(1.0, client.method_22683().method_4502());
   }

   /**
    * Rect and Button share the same inclusive hit test, in which a point exactly on an edge counts
    * as inside.
    */
   @Environment(EnvType.CLIENT)
   private record Rect(float x, float y, float width, float height) {
      boolean contains(double px, double py) {
         return px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height;
      }
   }

   @Environment(EnvType.CLIENT)
   private record Button(float x, float y, float width, float height) {
      boolean contains(double px, double py) {
         return px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height;
      }
   }

   /**
    * The animator can overshoot past 1 or below 0, so its value is clamped before it is used as
    * alpha or offset.
    */
   private static float clamp01(float value) {
      return Math.max(0.0f, Math.min(1.0f, value));
   }

   /**
    * Non-finite values print as "0". Other values are rounded to one decimal, and whole results
    * print without a decimal point.
    */
   private static String formatCoordinate(double value) {
      if (!Double.isFinite(value)) {
         return "0";
      }

      // Math.rint rounds halves to even. For example, -3.25 becomes -32.5, which rounds to -32 and
      // gives -3.2.
      double rounded = Math.rint(value * 10.0) / 10.0;
      // A value of 12.04 rounds to 12.0. It is within tolerance of a whole number, so "12" is
      // returned.
      if (Math.abs(rounded - Math.rint(rounded)) <= 0.0001) {
         return Integer.toString((int) Math.rint(rounded));
      }

      return Double.toString(rounded);
   }
}
