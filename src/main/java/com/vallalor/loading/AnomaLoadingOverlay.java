/*
 * Draws a full-screen loading overlay at a fixed 2x scale: a black background that fades in,
 * drifting particles, a centred logo glyph, and a bottom-left block with a title, a rotating
 * status line and a progress bar. One shared instance is driven from outside. reset starts a run,
 * updateFromSplash feeds progress and completion, and shouldRender tells the caller whether to
 * draw. render then advances every animation by the time elapsed since the last frame and draws.
 * The normal fade-out needs every status line shown and resources loaded, while a failsafe starts
 * the fade a fixed time after completion. forceClose ends the overlay without a fade.
 */
package com.vallalor.loading;

import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.util.ClientLanguage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class AnomaLoadingOverlay {
    private static final AnomaLoadingOverlay INSTANCE = new AnomaLoadingOverlay();
    /**
     * All drawing happens inside a scale push of this factor, so layout sizes are framebuffer
     * pixels divided by 2 and rounded up; for example, 1920x1080 becomes 960x540.
     */
    private static final float FIXED_GUI_SCALE = 2.0F;

    /**
     * This is a single private-use code point, so what appears on screen depends entirely on the
     * logo font it is drawn with.
     */
    private static final String LOGO_GLYPH = new String(Character.toChars(0xE900));

    /**
     * In each list the last entry is never left through a transition. Reaching the last index
     * marks all texts shown, so that line stays up until the fade begins.
     */
    private static final String[] STARTUP_TEXTS_RU = {
            "Запускаем AnomaTweaks",
            "Готовим интерфейс",
            "Подключаем модули",
            "Почти готово"
    };

    private static final String[] RELOAD_TEXTS_RU = {
            "Обновляем ресурсы",
            "Применяем изменения",
            "Собираем интерфейс",
            "Готово"
    };

    private static final String[] STARTUP_TEXTS_EN = {
            "Starting AnomaTweaks",
            "Preparing interface",
            "Loading modules",
            "Almost ready"
    };

    private static final String[] RELOAD_TEXTS_EN = {
            "Reloading resources",
            "Applying changes",
            "Rebuilding interface",
            "Done"
    };

    private static final int TEXT_PRIMARY = 0xFFFFFF;
    private static final int TEXT_SECONDARY = 0xD8D8D8;
    private static final int TEXT_FAINT = 0x8A8A8A;

    /**
     * Clock differences are divided by 1000 to get seconds in render, so these durations are in
     * milliseconds.
     */
    private static final long STARTUP_TEXT_DISPLAY_DURATION = 2200;
    private static final long RELOAD_TEXT_DISPLAY_DURATION = 1350;
    private static final long LAST_TEXT_DISPLAY_DURATION = 2500;
    private static final long TEXT_TRANSITION_DURATION = 400;
    /**
     * This is measured from the first completion signal, not from the last status line.
     */
    private static final long COMPLETED_FAILSAFE_DURATION = 2600;

    /**
     * The pool has a fixed size of 42, is refilled on every reset, and each particle is recycled
     * in place when it leaves the top.
     */
    private final Particle[] particles = new Particle[42];

    /**
     * active means a run is in progress, while readyToClose is set once the fade has finished or
     * forceClose has run; shouldRender needs the first without the second.
     */
    private boolean active;
    private boolean initialized;
    private boolean resourcesLoaded;
    private boolean allTextsShown;
    private boolean fadingOut;
    private boolean readyToClose;
    private boolean resourceReload;

    /**
     * targetProgress is the reported value clamped to 0..1, and animatedProgress eases toward it
     * each frame to drive the bar.
     */
    private float targetProgress;
    private float animatedProgress;

    private float pulseTime;
    private float backgroundAlpha;
    private float contentAlpha;
    private float progressGlow;

    private int currentTextIndex;
    private float currentTextOffsetY;
    private float currentTextAlpha = 1.0F;
    private float newTextOffsetY = -12.0F;
    /**
     * The incoming line starts 12 units above its slot and fully transparent.
     */
    private float newTextAlpha;

    /**
     * A zero timestamp means the event has not happened yet, which the failsafe check relies on
     * for resourcesLoadedTime.
     */
    private long startTime;
    private long lastRenderTime;
    private long lastTextChangeTime;
    private long transitionStartTime;
    private long lastTextShownTime;
    private long resourcesLoadedTime;

    private boolean transitioning;

    /**
     * reset always sets active, so the constructor clears it afterwards and the overlay stays
     * hidden until a later reset or updateFromSplash.
     */
    private AnomaLoadingOverlay() {
        reset(false);
        active = false;
    }

    public static AnomaLoadingOverlay getInstance() {
        return INSTANCE;
    }

    /**
     * This restores every animation to its start and stamps the start and text-change times with
     * the current clock. resourceReload selects the reload texts and the shorter per-text
     * duration.
     */
    public void reset(boolean resourceReload) {
        long now = class_156.method_658();

        this.active = true;
        this.initialized = false;
        this.resourcesLoaded = false;
        this.allTextsShown = false;
        this.fadingOut = false;
        this.readyToClose = false;
        this.resourceReload = resourceReload;

        this.targetProgress = 0.0F;
        this.animatedProgress = 0.0F;

        this.pulseTime = 0.0F;
        this.backgroundAlpha = 0.0F;
        this.contentAlpha = 0.0F;
        this.progressGlow = 0.0F;

        this.currentTextIndex = 0;
        this.currentTextOffsetY = 0.0F;
        this.currentTextAlpha = 1.0F;
        this.newTextOffsetY = -12.0F;
        this.newTextAlpha = 0.0F;

        this.startTime = now;
        this.lastRenderTime = 0;
        this.lastTextChangeTime = now;
        this.transitionStartTime = 0;
        this.lastTextShownTime = 0;
        this.resourcesLoadedTime = 0;
        this.transitioning = false;

        initParticles();
    }

    /**
     * Progress is clamped first, so 1.4 becomes 1.0 and -0.2 becomes 0. The load time is stamped
     * only on the first complete call, so repeated completion signals do not push the failsafe
     * back.
     */
    public void updateFromSplash(float progress, boolean complete) {
        this.active = true;
        this.targetProgress = class_3532.method_15363(progress, 0.0F, 1.0F);

        if (complete) {
            if (!this.resourcesLoaded) {
                this.resourcesLoadedTime = class_156.method_658();
            }

            this.resourcesLoaded = true;
            this.targetProgress = 1.0F;
        }
    }

    /**
     * Setting active to false and readyToClose to true makes shouldRender false at once, with no
     * fade frame.
     */
    public void forceClose() {
        this.active = false;
        this.readyToClose = true;
        this.fadingOut = false;
        this.resourcesLoaded = true;
        this.targetProgress = 1.0F;
        this.animatedProgress = 1.0F;
        this.contentAlpha = 0.0F;
        this.backgroundAlpha = 0.0F;
    }

    public boolean shouldRender() {
        return this.active && !this.readyToClose;
    }

    /**
     * The first frame after a reset measures zero elapsed time, and the lower clamp turns that
     * into 0.001 s. A 500 ms stall is capped at 0.1 s so that the easing steps stay small.
     */
    public void render(Renderer2D renderer, int framebufferWidth, int framebufferHeight) {
        long currentTime = class_156.method_658();
        if (!this.initialized) {
            this.lastRenderTime = currentTime;
            this.initialized = true;
        }

        float deltaTime = class_3532.method_15363(
                (currentTime - this.lastRenderTime) / 1000.0F,
                0.001F,
                0.1F
        );
        this.lastRenderTime = currentTime;

        updateAnimations(deltaTime, currentTime);

        // The width is rounded up, so a 1921-pixel framebuffer gives 961 units and the background
        // still covers the last pixel.
        int width = (int) Math.ceil(framebufferWidth / FIXED_GUI_SCALE);
        int height = (int) Math.ceil(framebufferHeight / FIXED_GUI_SCALE);

        renderer.pushScale(FIXED_GUI_SCALE, 0.0F, 0.0F);

        // The finally block pops the scale even if a draw call throws, so the scale stack stays
        // balanced.
        try {
            renderBackground(renderer, width, height);

            float alpha = this.contentAlpha;
            // Particles, logo and corner text are skipped while content is effectively invisible,
            // and particles do not move during those frames.
            if (alpha > 0.001F) {
                renderParticles(renderer, alpha, deltaTime);
                renderLogo(renderer, width, height, alpha);
                renderCornerLoading(renderer, width, height, alpha);
            }
        } finally {
            renderer.popScale();
        }

        // readyToClose can be set by updateAnimations during this frame, so the frame that
        // finishes the fade is still drawn before active clears.
        if (this.readyToClose) {
            this.active = false;
        }
    }

    private void initParticles() {
        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i] = new Particle(true);
        }
    }

    /**
     * With the 0.1 s cap, the progress interpolation factor is at most 0.5, so each frame closes
     * at most half of the remaining gap.
     */
    private void updateAnimations(float deltaTime, long currentTime) {
        this.pulseTime += deltaTime;
        this.progressGlow += deltaTime * 3.0F;

        this.animatedProgress = class_3532.method_16439(
                deltaTime * 5.0F,
                this.animatedProgress,
                this.targetProgress
        );

        this.backgroundAlpha = approach(this.backgroundAlpha, 1.0F, deltaTime * 4.0F);

        if (!this.fadingOut) {
            this.contentAlpha = approach(this.contentAlpha, 1.0F, deltaTime * 2.5F);
            updateTextAnimation(currentTime);
        } else {
            // The fade-out is linear rather than eased: from 1.0 at 1.8 per second it takes about
            // 0.56 s to reach zero.
            this.contentAlpha -= deltaTime * 1.8F;
            if (this.contentAlpha <= 0.0F) {
                this.contentAlpha = 0.0F;
                this.readyToClose = true;
            }
        }

        // This is the normal close path: the last line must have been shown for 2500 ms and
        // resources must be loaded.
        if (
                this.allTextsShown
                        && this.resourcesLoaded
                        && !this.fadingOut
                        && currentTime - this.lastTextShownTime >= LAST_TEXT_DISPLAY_DURATION
        ) {
            this.fadingOut = true;
        }

        // This failsafe starts the fade 2600 ms after completion even if the status lines have not
        // all been shown yet.
        if (
                this.resourcesLoaded
                        && !this.fadingOut
                        && this.resourcesLoadedTime > 0
                        && currentTime - this.resourcesLoadedTime >= COMPLETED_FAILSAFE_DURATION
        ) {
            this.fadingOut = true;
        }
    }

    /**
     * Runs only while content is not fading. It holds each line for textDisplayDuration, then
     * cross-fades to the next over TEXT_TRANSITION_DURATION.
     */
    private void updateTextAnimation(long currentTime) {
        if (this.allTextsShown) {
            return;
        }

        if (!this.transitioning) {
            // For a list of four entries, index 3 is the last line, so the sequence stops there
            // without another transition.
            if (this.currentTextIndex >= loadingTexts().length - 1) {
                this.allTextsShown = true;
                this.lastTextShownTime = currentTime;
                return;
            }

            if (currentTime - this.lastTextChangeTime >= textDisplayDuration()) {
                this.transitioning = true;
                this.transitionStartTime = currentTime;
            }
        }

        if (!this.transitioning) {
            return;
        }

        // At 200 of 400 ms, raw is 0.5 and eased is 0.875. The old line then sits 12.25 down with
        // alpha 0, while the new line sits 1.5 up with alpha 1.
        long elapsed = currentTime - this.transitionStartTime;
        float raw = class_3532.method_15363(
                elapsed / (float) TEXT_TRANSITION_DURATION,
                0.0F,
                1.0F
        );

        float eased = easeOutCubic(raw);

        this.currentTextOffsetY = 14.0F * eased;
        this.currentTextAlpha = class_3532.method_15363(1.0F - eased * 1.5F, 0.0F, 1.0F);

        this.newTextOffsetY = -12.0F * (1.0F - eased);
        this.newTextAlpha = class_3532.method_15363(eased * 1.3F, 0.0F, 1.0F);

        // When the transition finishes, the incoming line becomes the current one in its rest
        // position, and the hold timer restarts from this frame.
        if (raw >= 1.0F) {
            this.transitioning = false;
            this.currentTextIndex++;

            this.currentTextOffsetY = 0.0F;
            this.currentTextAlpha = 1.0F;
            this.newTextOffsetY = -12.0F;
            this.newTextAlpha = 0.0F;

            this.lastTextChangeTime = currentTime;

            if (this.currentTextIndex >= loadingTexts().length - 1) {
                this.allTextsShown = true;
                this.lastTextShownTime = currentTime;
            }
        }
    }

    private void renderBackground(Renderer2D renderer, int width, int height) {
        renderer.rect(
                0.0F,
                0.0F,
                width,
                height,
                color(0x000000, this.backgroundAlpha)
        );
    }

    /**
     * Each particle is moved and drawn in the same pass, so its motion is tied to rendered frames.
     */
    private void renderParticles(Renderer2D renderer, float opacity, float deltaTime) {
        for (Particle particle : this.particles) {
            particle.update(deltaTime);

            renderer.rect(
                    particle.x,
                    particle.y,
                    particle.size,
                    particle.size,
                    particle.size * 0.5F,
                    color(0xFFFFFF, particle.alpha * opacity)
            );
        }
    }

    private void renderLogo(Renderer2D renderer, int width, int height, float opacity) {
        FontObject logoFont = FontRegistry.LOGO;

        float centerX = width * 0.5F;
        float centerY = height * 0.5F;
        float size = 48.0F;

        // Width and height come from two separate measure calls with the same arguments.
        float logoWidth = renderer.measureText(logoFont, LOGO_GLYPH, size).width;
        float logoHeight = renderer.measureText(logoFont, LOGO_GLYPH, size).height;

        float x = centerX - logoWidth * 0.5F;
        // The baseline sits 35% of the glyph height below the screen centre.
        float baseline = centerY + logoHeight * 0.35F;

        renderer.text(
                logoFont,
                x,
                baseline,
                size,
                LOGO_GLYPH,
                color(0xFFFFFF, opacity * 0.94F),
                "l"
        );
    }

    /**
     * The block is anchored 24 units from the left and 48 units from the bottom of the scaled
     * screen, with the bar 23 units below the title.
     */
    private void renderCornerLoading(Renderer2D renderer, int width, int height, float opacity) {
        float x = 24.0F;
        float y = height - 48.0F;

        float barWidth = 132.0F;
        float barHeight = 2.0F;
        float barY = y + 23.0F;

        // At progress 0.5, the fill is 66 of the 132 units.
        float fillWidth = barWidth * class_3532.method_15363(this.animatedProgress, 0.0F, 1.0F);

        renderer.text(
                FontRegistry.INTER_BOLD,
                x,
                y,
                8.0F,
                "AnomaTweaks",
                color(TEXT_PRIMARY, opacity * 0.9F),
                "l"
        );

        renderer.text(
                FontRegistry.FIRA_SANS_REGULAR,
                x,
                y + 10.0F + this.currentTextOffsetY,
                7.0F,
                currentLoadingText(),
                color(TEXT_FAINT, opacity * 0.78F * this.currentTextAlpha),
                "l"
        );

        // The incoming line is drawn only during a transition and only if a next entry exists.
        if (this.transitioning && this.currentTextIndex + 1 < loadingTexts().length) {
            renderer.text(
                    FontRegistry.FIRA_SANS_REGULAR,
                    x,
                    y + 10.0F + this.newTextOffsetY,
                    7.0F,
                    loadingTexts()[this.currentTextIndex + 1],
                    color(TEXT_FAINT, opacity * 0.78F * this.newTextAlpha),
                    "l"
            );
        }

        renderer.rect(
                x,
                barY,
                barWidth,
                barHeight,
                1.0F,
                color(0xFFFFFF, opacity * 0.12F)
        );

        if (fillWidth > 0.01F) {
            renderer.rect(
                    x,
                    barY,
                    fillWidth,
                    barHeight,
                    1.0F,
                    color(0xFFFFFF, opacity * 0.82F)
            );

            // progressGlow grows by 3 per second, so the highlight sweeps the fill about 1.05
            // times per second. It is clipped so it never extends past the end of the fill.
            float glowPos = (this.progressGlow * 0.35F) % 1.0F;
            float glowX = x + fillWidth * glowPos;
            float glowWidth = Math.min(12.0F, x + fillWidth - glowX);

            if (glowWidth > 0.0F) {
                renderer.rect(
                        glowX,
                        barY,
                        glowWidth,
                        barHeight,
                        1.0F,
                        color(0xFFFFFF, opacity * 0.34F)
                );
            }
        }
    }

    /**
     * The language is checked on every call, so the list can switch mid-run. All four lists have
     * four entries, so the index stays valid across a switch.
     */
    private String[] loadingTexts() {
        if (ClientLanguage.isRussian()) {
            return this.resourceReload ? RELOAD_TEXTS_RU : STARTUP_TEXTS_RU;
        }

        return this.resourceReload ? RELOAD_TEXTS_EN : STARTUP_TEXTS_EN;
    }

    private String currentLoadingText() {
        String[] texts = loadingTexts();

        if (texts.length == 0) {
            return "";
        }

        // The index is clamped so that an index past the end shows the last entry.
        int index = class_3532.method_15340(this.currentTextIndex, 0, texts.length - 1);
        return texts[index];
    }

    private long textDisplayDuration() {
        return this.resourceReload
                ? RELOAD_TEXT_DISPLAY_DURATION
                : STARTUP_TEXT_DISPLAY_DURATION;
    }

    /**
     * The step is clamped to 0..1 before interpolating, and values within 0.01 snap to the target
     * so that fades finish exactly.
     */
    private float approach(float current, float target, float amount) {
        float value = class_3532.method_16439(
                class_3532.method_15363(amount, 0.0F, 1.0F),
                current,
                target
        );

        if (Math.abs(value - target) < 0.01F) {
            return target;
        }

        return value;
    }

    /**
     * This maps 0 to 0 and 1 to 1, and 0.5 to 0.875, so motion is fast early and slows toward the
     * end.
     */
    private float easeOutCubic(float x) {
        return 1.0F - (float) Math.pow(1.0F - x, 3.0);
    }

    /**
     * Alpha is clamped here, so products such as 1.3 times a factor can never overflow the colour.
     */
    private int color(int hex, float alpha) {
        return Color.getRGB(
                hex,
                class_3532.method_15363(alpha, 0.0F, 1.0F)
        );
    }

    /**
     * A particle lives in a fixed 2000 by 1200 field that is not scaled to the screen size.
     */
    @Environment(EnvType.CLIENT)
    private static final class Particle {
        private float x;
        private float y;
        private float speed;
        private float size;
        private float alpha;
        private float drift;

        private Particle(boolean randomY) {
            reset(randomY);
        }

        /**
         * With randomY false, a particle respawns between 1200 and 1300, below the field, at a new
         * random column.
         */
        private void reset(boolean randomY) {
            this.x = (float) (Math.random() * 2000.0D);
            this.y = randomY
                    ? (float) (Math.random() * 1200.0D)
                    : 1200.0F + (float) (Math.random() * 100.0D);
            this.speed = 8.0F + (float) (Math.random() * 25.0D);
            this.size = 1.0F + (float) (Math.random() * 2.5D);
            this.alpha = 0.08F + (float) (Math.random() * 0.20D);
            this.drift = -15.0F + (float) (Math.random() * 30.0D);
        }

        /**
         * Particles rise and drift sideways, and only the vertical position triggers a respawn,
         * once it passes above -20.
         */
        private void update(float deltaTime) {
            this.y -= this.speed * deltaTime;
            this.x += this.drift * deltaTime;

            if (this.y < -20.0F) {
                reset(false);
            }
        }
    }
}
