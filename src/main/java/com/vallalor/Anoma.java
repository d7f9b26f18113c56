/*
 * Connects the client mod lifecycle to a 2D overlay pass drawn on each frame. At client startup it
 * publishes a client-initialize event, and a handler registered in the static block sets up
 * commands, modules, bindings, config and the other managers in a fixed order. The GL backend, 2D
 * renderer and UI font are built on the first frame that passes shouldRenderFrame, not at startup.
 * Each frame, onRender checks client state, saves GL state, draws between renderer.begin and end,
 * and restores GL state on every exit path.
 */
package com.vallalor;

import com.vallalor.commands.CommandBootstrap;
import com.vallalor.config.ConfigManager;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientInitializeEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.friends.FriendSocialClient;
import com.vallalor.friends.FriendsManager;
import com.vallalor.loading.AnomaLoadingOverlay;
import com.vallalor.lockslot.LockSlotManager;
import com.vallalor.macro.MacroManager;
import com.vallalor.marker.MarkerManager;
import com.vallalor.menu.MenuManager;
import com.vallalor.menu.main.AnomaMainMenuScreen;
import com.vallalor.module.ModuleRegistry;
import com.vallalor.module.bind.BindingManager;
import com.vallalor.module.paint.ColorCorrectionPass;
import com.vallalor.music.MusicTracker;
import com.vallalor.presence.PresenceClient;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.backends.gl.GlBackend;
import com.vallalor.render.backends.gl.GlState;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.ui.draggable.DraggableManager;
import com.vallalor.waypoint.ChatCoordinatePopupController;
import com.vallalor.waypoint.WaypointManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 Main client mod initializer for Anoma.
 Handles client initialization, renderer setup, and per-frame hook dispatch.
 */
@Environment(EnvType.CLIENT)
public class Anoma implements ClientModInitializer {

	/**
	 * Shared by every frame; null until onInit runs from the first accepted frame.
	 */
	private static GlBackend backend;
	private static Renderer2D renderer;
	private static FontObject uiFont;
	/**
	 * Read without the lock in onRender; onInit checks it again under synchronization.
	 */
	private static boolean initialized = false;
	

	@Override
	public void onInitializeClient() {
		// Only publishes the event; the setup itself is done by the subscriber that the static
		// block registered when the class was initialized.
		Events.CLIENT_INITIALIZE.publish(new ClientInitializeEvent(class_310.method_1551()));
	}

	static {
		MenuManager.registerEventHandlers();
		// Runs each manager's setup in this fixed order; MusicTracker is only created through
		// getInstance, with no initialize call.
		Events.CLIENT_INITIALIZE.subscribe(event -> {
			CommandBootstrap.initialize();
			ModuleRegistry.initialize();
			BindingManager.getInstance().initialize();
			ConfigManager.getInstance().initialize();
			FriendsManager.getInstance().initialize();
			MacroManager.getInstance().initialize();
			WaypointManager.getInstance().initialize();
			MarkerManager.getInstance().initialize();
			ChatCoordinatePopupController.getInstance().initialize();
			LockSlotManager.getInstance().initialize();
			PresenceClient.getInstance().initialize();
			FriendSocialClient.getInstance().initialize();
			MusicTracker.getInstance();
		}, 1000);
	}
	
	/**
	 Initializes renderer resources once GL context is ready.
	 */
	private static synchronized void onInit() {
		// Checked again under the lock, so two first calls still build only one backend.
		if (initialized) return;
		
		backend = new GlBackend();
		renderer = new Renderer2D(backend);
		// Fonts are set up against this backend and renderer, so both must be created first.
		FontRegistry.initialize(backend, renderer);
		uiFont = FontRegistry.INTER_MEDIUM;
		
		initialized = true;
	}

	/**
	 Entry point for HUD/world rendering callbacks.
	 */
	public static void onRender() {
		class_310 client = class_310.method_1551();
		
		// A rejected frame also skips the GL state save, lazy init and animation tick.
		if (!shouldRenderFrame(client)) {
			return;
		}
		
		// Captured before any drawing so the outer finally restores it after early returns or
		// exceptions.
		GlState.Snapshot glStateSnapshot = GlState.push();
		try {
		if (!initialized) onInit();
		
		if (client == null || client.method_22683() == null) return;
		
		int screenWidth = client.method_22683().method_4489();
		int screenHeight = client.method_22683().method_4506();
		// A width or height of zero or less ends the frame before anything is drawn.
		if (screenWidth <= 0 || screenHeight <= 0) return;

		// Color correction and the animation tick come before the subscriber check, so they run
		// even when nothing listens for render events.
		ColorCorrectionPass.renderWorldOnlyIfEnabled();

		// Advance all animation clocks once per frame.
		AnimationSystem.getInstance().tick();

		// With no render subscribers, the main menu, draggable backgrounds and loading overlay are
		// not drawn either.
		if (!Events.RENDER.hasSubscribers()) return;

		DraggableManager draggableManager = DraggableManager.getInstance();
		// Paired with endFrame in the outer finally, so the draggable frame closes even if
		// renderer.begin throws.
		draggableManager.beginFrame(client, renderer, screenWidth, screenHeight);
		boolean frameActive = false;
		try {
			renderer.begin(screenWidth, screenHeight);
			// Set only after begin returns, so end is only called for a frame that was actually
			// begun.
			frameActive = true;
			try {
				// The main menu is drawn first, under everything; the loading overlay last, over everything.
				if (client.field_1755 instanceof AnomaMainMenuScreen mainMenu) {
					mainMenu.renderAnoma(renderer, screenWidth, screenHeight);
				}
				draggableManager.renderUnifiedGroupBackgrounds(screenWidth, screenHeight);
				Events.RENDER.publish(new RenderEvent(client, renderer, uiFont, screenWidth, screenHeight));
				if (AnomaLoadingOverlay.getInstance().shouldRender()) {
					AnomaLoadingOverlay.getInstance().render(renderer, screenWidth, screenHeight);
				}
			} finally {
				if (frameActive) {
					renderer.end();
				}
			}
		} finally {
			draggableManager.endFrame();
		}
		} finally {
			GlState.pop(glStateSnapshot);
		}
	}

	/**
	 Determines whether the HUD should render for the current client state.
	 Menu rendering is always allowed; normal HUD rendering requires an active player.
	 */
	private static boolean shouldRenderFrame(class_310 client) {
		// Menu rendering is checked first; otherwise a frame is drawn when a player exists, the
		// custom main menu is open, or the loading overlay is showing. For example, on the custom
		// main menu with no player, the second clause returns true.
		if (client == null || client.method_22683() == null) {
			return false;
		}
		if (MenuManager.shouldRender()) {
			return true;
		}
		return client.field_1724 != null
				|| client.field_1755 instanceof AnomaMainMenuScreen
				|| AnomaLoadingOverlay.getInstance().shouldRender();
	}
	
	
}
