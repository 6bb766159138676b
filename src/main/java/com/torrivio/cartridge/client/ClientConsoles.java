package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.block.ConsoleBlock;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.block.Screen;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldLink;
import com.torrivio.cartridge.item.HandheldState;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.net.CoreMismatchPayload;
import com.torrivio.cartridge.net.SessionInputsPayload;
import com.torrivio.cartridge.net.SessionLoadPayload;
import com.torrivio.cartridge.net.SessionPongPayload;
import com.torrivio.cartridge.net.SessionStatePayload;
import com.torrivio.cartridge.net.SessionSyncPayload;
import com.torrivio.cartridge.net.StateRequestPayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.platform.Services;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The client's console registry, and the per-tick driver for every console it can see.
 */
public final class ClientConsoles {
	private static final Map<GameKey, ConsoleView> VIEWS = new HashMap<>();
	/** Players holding a pad on any observed console, recomputed every tick. */
	private static final Set<UUID> HOLDERS = new HashSet<>();
	private static final int STATIC_WIDTH = 128;
	private static final int STATIC_HEIGHT = 96;
	private static final ResourceLocation STATIC_ID = Cartridge.id("screen/static");
	private static final ResourceLocation WHITE_ID = Cartridge.id("screen/white");

	private static long tick;
	private static ClientLevel level;
	private static ScreenTexture staticTexture;
	private static ScreenTexture whiteTexture;
	private static ByteBuffer staticPixels;
	private static boolean staticWanted;

	private ClientConsoles() {
	}

	@Nullable
	static ConsoleView view(GameKey game) {
		return VIEWS.get(game);
	}

	@Nullable
	static ConsoleView view(BlockPos console) {
		return VIEWS.get(GameKey.console(console));
	}

	/** Registers or refreshes the view of a console in the client's level, in range or not. */
	public static void observe(ConsoleBlockEntity console) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || console.getLevel() != mc.level) {
			return;
		}
		// A level change disposes every view from the old level before the new console is
		// registered, so keys from two levels never mix.
		if (level != mc.level) {
			clear();
			level = mc.level;
		}
		ConsoleView view = VIEWS.computeIfAbsent(GameKey.console(console.getBlockPos()), ConsoleView::new);
		// Views are matched by block position, so a replaced block entity is detected by identity.
		if (view.entity != console) {
			// A different block entity now occupies this position; reset the view.
			view.powerOff();
			view.entity = console;
		}
		view.lastObservedTick = tick;
		view.tvs = console.tvs();
		view.kind = console.kind();
		view.speaker = console.getBlockState().getBlock() instanceof ConsoleBlock block
				? block.speaker(console.getBlockState(), console.getBlockPos()) : null;
		// In range when the player is near the console or any of its TVs.
		boolean inRange = ClientConsoles.inRange(mc.player.position(), view);
		view.observe(console.powered(), inRange, console.bootId(), console.contents(), Services.PLATFORM.gameDir());
	}

	/**
	 * Observes the handhelds held by every non-spectator player within handheld range.
	 */
	private static void observeHandhelds() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			return;
		}
		if (level != mc.level) {
			clear();
			level = mc.level;
		}
		double range = CartridgeConfig.synced().handheldRange;
		// Other players' handhelds are observed too, not only the local player's.
		for (Player player : mc.level.players()) {
			// Distances are compared squared. A range of 16 allows a squared distance of up to
			// 256.
			if (player.isSpectator() || player.distanceToSqr(mc.player) > range * range) {
				continue;
			}
			for (InteractionHand hand : InteractionHand.values()) {
				ItemStack stack = player.getItemInHand(hand);
				HandheldState state = HandheldItem.state(stack);
				if (state == null || !(stack.getItem() instanceof HandheldItem item)) {
					continue;
				}
				// A linked pair is run as one session by its side-0 carrier.
				HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(stack);
				if (link != null) {
					// The side-1 stack is skipped so a linked pair is observed only once, through
					// its side-0 holder.
					if (link.side() == 0) {
						observeLink(mc, player, stack, item, state, link, range);
					}
					continue;
				}
				ConsoleView view = VIEWS.computeIfAbsent(GameKey.handheld(state.id()), ConsoleView::new);
				// When two players hold a handheld with the same id, the first one seen this tick
				// keeps the view and the others are skipped.
				if (view.lastObservedTick == tick && view.carrier != player) {
					continue;
				}
				view.lastObservedTick = tick;
				view.carrier = player;
				view.kind = item.kind();
				view.playerOptions = item.kind() == ConsoleKind.POCKETRON
						? Map.of("sameboy_mono_palette", CartridgeConfig.client().pocketronPalette.coreValue)
						: Map.of();
				view.observe(state.powered(), true, state.bootId(), HandheldItem.game(stack),
						Services.PLATFORM.gameDir());
			}
		}
	}

	/**
	 * A LINKED pair, run as one session keyed by the link id and driven from the side-0 carrier.
	 */
	private static void observeLink(Minecraft mc, Player first, ItemStack firstStack, HandheldItem firstItem,
			HandheldState firstState, HandheldLink link, double range) {
		// The partner is found in any player's hands by its handheld id and a matching link id.
		Player second = null;
		ItemStack secondStack = ItemStack.EMPTY;
		for (Player p : mc.level.players()) {
			for (InteractionHand hand : InteractionHand.values()) {
				ItemStack s = p.getItemInHand(hand);
				HandheldState st = HandheldItem.state(s);
				HandheldLink back = CartridgeComponents.HANDHELD_LINK.get(s);
				// The search ignores range and keeps the last match if several stacks qualify.
				if (st != null && st.id().equals(link.partner()) && back != null && back.linkId().equals(link.linkId())) {
					second = p;
					secondStack = s;
				}
			}
		}
		// Without a partner the view is not touched, so an existing link view expires through the
		// tick check in endTick.
		if (second == null || !(secondStack.getItem() instanceof HandheldItem secondItem)) {
			return;
		}
		HandheldState secondState = HandheldItem.state(secondStack);
		CartridgeContents firstCart = HandheldItem.game(firstStack);
		CartridgeContents secondCart = HandheldItem.game(secondStack);
		ConsoleView view = VIEWS.computeIfAbsent(GameKey.handheld(link.linkId()), ConsoleView::new);
		view.lastObservedTick = tick;
		view.carrier = first;
		view.carrier2 = second;
		view.kind = ConsoleKind.POCKETRON_LINK;
		// The cart list is null unless both sides hold a cart.
		view.linkedCarts = firstCart != null && secondCart != null ? List.of(firstCart, secondCart) : null;
		Map<String, String> options = new HashMap<>();
		String palette = CartridgeConfig.client().pocketronPalette.coreValue;
		HandheldItem[] items = {firstItem, secondItem};
		for (int i = 0; i < 2; i++) {
			boolean color = items[i].kind() == ConsoleKind.POCKETRON_COLOR;
			// Option keys number the sides from 1, so link side 0 becomes "_1".
			options.put("sameboy_model_" + (i + 1), color ? "Game Boy Color" : "Game Boy");
			options.put("sameboy_mono_palette_" + (i + 1), palette);
		}
		// Audio follows the local player's own side; anyone else hears both mixed.
		options.put("sameboy_audio_output",
				first == mc.player ? "Game Boy #1" : second == mc.player ? "Game Boy #2" : "Mix Both");
		view.playerOptions = Map.copyOf(options);
		// The session runs only while both handhelds are powered, and it boots under the link's
		// boot id rather than either handheld's.
		view.observe(firstState.powered() && secondState.powered(), true, link.bootId(),
				Handhelds.linkedGame(firstCart, secondCart), Services.PLATFORM.gameDir());
	}

	/** Every view of a linked session. */
	static List<ConsoleView> linkViews() {
		return VIEWS.values().stream().filter(v -> v.linkedCarts != null || v.carrier2 != null).toList();
	}

	/**
	 * The view behind {@code stack}, if there is one: keyed by its link id when linked, otherwise by
	 * the handheld's own id.
	 */
	@Nullable
	static ConsoleView handheldView(ItemStack stack) {
		HandheldState state = HandheldItem.state(stack);
		if (state == null) {
			return null;
		}
		HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(stack);
		return VIEWS.get(GameKey.handheld(link != null ? link.linkId() : state.id()));
	}

	/** The link side of {@code stack}, or -1 when it is not linked. */
	static int linkSide(ItemStack stack) {
		HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(stack);
		return link == null ? -1 : link.side();
	}

	/**
	 * Hand a per-session packet to its console. Packets for an unknown game or an old boot are
	 * dropped here, before any console sees them.
	 */
	static void deliver(CustomPacketPayload payload) {
		GameKey game;
		int bootId;
		if (payload instanceof SessionInputsPayload p) {
			game = p.game();
			bootId = p.bootId();
		} else if (payload instanceof SessionSyncPayload p) {
			game = p.game();
			bootId = p.bootId();
		} else if (payload instanceof SessionStatePayload p) {
			game = p.game();
			bootId = p.bootId();
		} else if (payload instanceof StateRequestPayload p) {
			game = p.game();
			bootId = p.bootId();
		} else if (payload instanceof SessionPongPayload p) {
			game = p.game();
			bootId = p.bootId();
		} else if (payload instanceof CoreMismatchPayload p) {
			game = p.game();
			bootId = p.bootId();
		} else if (payload instanceof SessionLoadPayload p) {
			game = p.game();
			bootId = p.bootId();
		} else {
			return;
		}
		ConsoleView view = VIEWS.get(game);
		ConsoleInstance instance = view == null ? null : view.instance();
		// A boot id that differs from the running instance's marks a packet from an earlier boot,
		// and it is dropped.
		if (instance != null && instance.bootId() == bootId) {
			instance.deliver(payload);
		}
	}

	/**
	 * Whether the player is within the spectator radius of the console or of any of its TVs.
	 */
	private static boolean inRange(Vec3 player, ConsoleView view) {
		double radius = spectatorRadius();
		double r2 = radius * radius;
		if (player.distanceToSqr(view.where()) <= r2) {
			return true;
		}
		for (BlockPos tv : view.tvs) {
			if (player.distanceToSqr(Vec3.atCenterOf(tv)) <= r2) {
				return true;
			}
		}
		return false;
	}

	/** The spectator radius, shared by range checks and audio. */
	static double spectatorRadius() {
		return CartridgeConfig.synced().spectatorRadius;
	}

	static void endTick() {
		Minecraft mc = Minecraft.getInstance();
		// Handhelds are observed only while the game is not paused.
		if (!mc.isPaused()) {
			observeHandhelds();
		}
		// Recomputed from scratch every tick.
		HOLDERS.clear();
		for (ConsoleView view : VIEWS.values()) {
			for (int port = 0; port < ConsoleBlockEntity.PORTS; port++) {
				// Handheld views have no block entity and contribute no holders.
				UUID holder = view.entity == null ? null : view.entity.holder(port);
				if (holder != null) {
					HOLDERS.add(holder);
				}
			}
		}
		boolean paused = mc.isPaused();
		// The pause state is read again here, after observation and holder collection.
		if (!paused) {
			tick += 1;
			Iterator<ConsoleView> it = VIEWS.values().iterator();
			while (it.hasNext()) {
				ConsoleView view = it.next();
				// The tick counter has already moved past the last observation, so a view survives
				// one or two missed observations and is disposed on the third. The counter does
				// not advance while paused, so nothing expires during a pause.
				if (tick - view.lastObservedTick > 2) {
					// Views no longer observed are dropped; a handheld session is left first.
					if (view.key.isHandheld()) {
						view.leave();
					}
					view.dispose();
					it.remove();
				}
			}
		}

		Vec3 listener = ClientCompat.cameraPosition();
		float volume = mc.options.getSoundSourceVolume(SoundSource.RECORDS);
		// Only takes effect while in play mode.
		boolean unattenuated = CartridgeConfig.client().playModeUnattenuatedAudio;
		// Set again each tick from the views that are still starting.
		staticWanted = false;
		for (ConsoleView view : VIEWS.values()) {
			if (view.state() == ConsoleView.State.STARTING) {
				staticWanted = true;
			}
			ConsoleInstance instance = view.instance();
			if (instance == null) {
				continue;
			}
			// Every running instance follows the pause state, including those not observed this
			// tick.
			instance.setPaused(paused);
			if (view.key.isHandheld()) {
				Vec3 at = view.where();
				boolean mine = view.carrier == mc.player;
				// A handheld plays at 60% of the records volume and is heard up to the handheld
				// range. It is unattenuated only for its local carrier in play mode, whatever the
				// config says.
				instance.audio().place(at.x, at.y, at.z, volume * 0.6F, CartridgeConfig.synced().handheldRange,
						mine && PlayMode.isPlaying(view.key));
				continue;
			}
			// Audio comes from whichever of the console's speaker and its TVs is nearest the listener.
			Vec3 nearest = view.speaker;
			for (BlockPos tv : view.tvs) {
				Screen screen = DisplayBlock.screenAt(mc.level, tv);
				// A TV that belongs to a screen is heard from the screen's centre, otherwise from
				// its own block centre.
				Vec3 at = screen != null ? screen.center() : Vec3.atCenterOf(tv);
				// The speaker, when present, is the starting candidate, and a TV replaces it only
				// if it is strictly nearer.
				if (nearest == null || listener.distanceToSqr(at) < listener.distanceToSqr(nearest)) {
					nearest = at;
				}
			}
			Vec3 at = nearest != null ? nearest : view.where();
			// Silent when there is neither a speaker nor a TV; in play mode it may be unattenuated.
			instance.audio().place(at.x, at.y, at.z, nearest != null ? volume : 0.0F, (float) spectatorRadius(),
					unattenuated && PlayMode.isPlaying(view.key));
		}
	}

	static ResourceLocation staticTexture() {
		if (staticTexture == null) {
			staticTexture = new ScreenTexture();
			Minecraft.getInstance().getTextureManager().register(STATIC_ID, staticTexture);
			// 128 × 96 pixels at 4 bytes each is 49,152 bytes, allocated once and reused for every
			// refresh.
			staticPixels = MemoryUtil.memAlloc(STATIC_WIDTH * STATIC_HEIGHT * 4);
		}
		// New noise only while a console is starting, or once to create the image.
		if (staticWanted || !staticTexture.hasImage()) {
			// Cleared here, so repeated calls within one tick reuse the same noise instead of
			// regenerating it.
			staticWanted = false;
			ThreadLocalRandom random = ThreadLocalRandom.current();
			for (int i = 0; i < STATIC_WIDTH * STATIC_HEIGHT; i++) {
				int v = random.nextInt(256);
				// Each pixel holds one random value from 0 to 255 in three bytes and 0xFF in the
				// fourth.
				staticPixels.putInt(i * 4, v << 24 | v << 16 | v << 8 | 0xFF);
			}
			staticTexture.upload(staticPixels, STATIC_WIDTH, STATIC_HEIGHT);
		}
		return STATIC_ID;
	}

	public static ResourceLocation whiteTexture() {
		if (whiteTexture == null) {
			whiteTexture = new ScreenTexture();
			Minecraft.getInstance().getTextureManager().register(WHITE_ID, whiteTexture);
			// 4 × 4 pixels at 4 bytes each gives 64 bytes.
			ByteBuffer white = MemoryUtil.memAlloc(64);
			for (int i = 0; i < 16; i++) {
				white.putInt(i * 4, 0xFFFFFFFF);
			}
			whiteTexture.upload(white, 4, 4);
			MemoryUtil.memFree(white);
		}
		return WHITE_ID;
	}

	/** Whether the player holds a pad on any observed console. */
	public static boolean holdsPad(UUID player) {
		return HOLDERS.contains(player);
	}

	/** Disposes every view and forgets the level. */
	static void clear() {
		VIEWS.values().forEach(ConsoleView::dispose);
		VIEWS.clear();
		HOLDERS.clear();
		level = null;
	}
}
