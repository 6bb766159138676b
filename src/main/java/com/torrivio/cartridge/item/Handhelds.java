/*
 * Tracks on the server which players carry handheld devices and which are playing them, and
 * brokers cable links between two players' handhelds. Each server tick does several things in
 * order. It resets everything if the server object changed. It rebuilds CARRIED from both hands of
 * every non-spectator player and rebuilds LINKS from matched pairs within cable range. It drops
 * stale plays and expired requests, then hands off to NetSessions. host turns an id into a
 * GameHost: a LinkHost over both sides when the id is a live link id, otherwise a single-handheld
 * Host. A link offer goes from request to a numbered REQUESTS entry and a clickable chat prompt,
 * then to answer through the /cartridge_link command, which rechecks every condition before
 * calling link.
 */
package com.torrivio.cartridge.item;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.net.EnterPlayModePayload;
import com.torrivio.cartridge.netplay.GameHost;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.util.Compat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The handheld host: who's holding what, who's playing, and the player-to-player
 * link handshake. Rebuilt every tick into {@link #CARRIED} from both hands of
 * every player, so finding a held handheld is one map lookup.
 */
public final class Handhelds {
    /**
     * Holds only static state, so it is never instantiated.
     */
    private Handhelds() {
    }

    /** Where a handheld is being carried: the player and the hand holding it. */
    private record Carried(ServerPlayer player, InteractionHand hand) {
        /**
         * Reads the hand on every call, so it returns whatever is in that hand now, not what was
         * there when the scan ran.
         */
        ItemStack stack() {
            return player.getItemInHand(hand);
        }
    }

    /** A pending link offer, by id - commands carry the number, never the names. */
    private record Request(UUID from, UUID fromHandheld, UUID to, UUID toHandheld, long until) {
    }

    /**
     * Sixty seconds in nanoseconds, added to System.nanoTime() to give each request its until
     * deadline.
     */
    private static final long REQUEST_NANOS = 60_000_000_000L;

    // rebuilt each scan
    private static final Map<UUID, Carried> CARRIED = new HashMap<>();
    // handheld id -> the player playing it
    private static final Map<UUID, UUID> PLAYING = new HashMap<>();
    // linked machines, valid only for the scan they were built in
    private static final Map<UUID, Carried[]> LINKS = new HashMap<>();

    /**
     * Keyed by the number from nextRequest. An entry leaves when it is answered either way, or in
     * tick once its deadline has passed.
     */
    private static final Map<Integer, Request> REQUESTS = new HashMap<>();
    /**
     * Pre-incremented, so the first offer is number 1. clear does not reset this counter.
     */
    private static int nextRequest;
    /**
     * The server the static maps belong to. tick compares against it to notice a different server
     * instance.
     */
    private static @Nullable MinecraftServer server;

    /**
     * Must run once at startup. It hooks the tick and server-stop events and registers
     * /cartridge_link accept|decline <request>, the command that the chat buttons built in request
     * run.
     */
    public static void init() {
        Services.PLATFORM.onServerTick(Handhelds::tick);
        Services.PLATFORM.onServerStopped(Handhelds::clear);
        // The request argument accepts any integer. An unknown number reaches answer and gets the
        // expired message.
        Services.PLATFORM.onRegisterCommands(dispatcher -> dispatcher.register(
                Commands.literal("cartridge_link")
                        .then(Commands.literal("accept").then(
                                Commands.argument("request", IntegerArgumentType.integer())
                                        .executes(c -> answer(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "request"), true))))
                        .then(Commands.literal("decline").then(
                                Commands.argument("request", IntegerArgumentType.integer())
                                        .executes(c -> answer(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "request"), false)))))
        );
    }

    /**
     * Brigadier adapter: getPlayerOrException throws when the source is not a player, and 1 is
     * returned as the success count.
     */
    private static int answer(CommandSourceStack source, int request, boolean accept)
            throws CommandSyntaxException {
        answer(source.getPlayerOrException(), request, accept);
        return 1;
    }

    /**
     * Empties all four maps and forgets the server. DEAD_LINKS and nextRequest are left as they
     * are.
     */
    private static void clear() {
        CARRIED.clear();
        PLAYING.clear();
        LINKS.clear();
        REQUESTS.clear();
        server = null;
    }

    /**
     * refresh runs first so that the PLAYING check below sees this tick's CARRIED.
     */
    private static void tick(MinecraftServer s) {
        // A different server object, for example a newly opened world, wipes the state left over
        // from the previous one.
        if (s != server) {
            clear();
            server = s;
        }
        refresh(s);
        // forget plays whose handheld is no longer held by the player playing it
        PLAYING.entrySet().removeIf(e -> {
            Carried c = CARRIED.get(e.getKey());
            return c == null || !c.player().getUUID().equals(e.getValue());
        });
        long now = System.nanoTime();
        // Expired offers vanish silently. A later click on their button gets the expired message
        // from answer.
        REQUESTS.values().removeIf(r -> now > r.until());
        // Runs last so NetSessions sees this tick's plays and links.
        NetSessions.tickHandhelds(s);
    }

    /** Scan every player for handhelds and complete link pairs; snap pairs stretched past the cable's reach. */
    private static void refresh(MinecraftServer s) {
        // putIfAbsent means that when two stacks share an id, the first player and hand scanned
        // keeps it.
        CARRIED.clear();
        for (ServerPlayer player : s.getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            for (InteractionHand hand : InteractionHand.values()) {
                HandheldState state = CartridgeComponents.HANDHELD.get(player.getItemInHand(hand));
                if (state != null) {
                    CARRIED.putIfAbsent(state.id(), new Carried(player, hand));
                }
            }
        }
        LINKS.clear();
        double range = CartridgeConfig.server().linkCableRange;
        for (var e : List.copyOf(CARRIED.entrySet())) {
            HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(e.getValue().stack());
            // Only side 0 builds the pair, so each link is entered once, ordered side 0 then side
            // 1.
            if (link == null || link.side() != 0) continue;
            Carried other = CARRIED.get(link.partner());
            HandheldLink back = other == null ? null : CartridgeComponents.HANDHELD_LINK.get(other.stack());
            // Both ends must be carried this scan and must name the same link id.
            if (back == null || !back.linkId().equals(link.linkId())) continue; // partner not held or not matching
            ServerPlayer a = e.getValue().player();
            ServerPlayer b = other.player();
            // When a equals b, one player holds both ends and no range test is made. Otherwise,
            // different levels or a distance above linkCableRange cut the link; with a range of 8
            // and players 10 apart, unlink runs and the pair is left out of LINKS.
            if (a != b && (a.level() != b.level() || a.distanceTo(b) > range)) {
                unlink(s, link, Component.translatable("cartridge_mod.link.too_far"));
                continue;
            }
            LINKS.put(link.linkId(), new Carried[]{e.getValue(), other});
        }
    }

    /** The live machine by id: the linked pair when there is one, else that handheld. */
    public static @Nullable GameHost host(MinecraftServer s, UUID id) {
        // Link ids are tried first, and each call builds a new LinkHost from this scan's pair.
        Carried[] link = LINKS.get(id);
        if (link != null) {
            return new LinkHost(id, link[0], link[1]);
        }
        Carried c = CARRIED.get(id);
        // CARRIED can be changed by play between scans, so the stack is reread and its id checked
        // before a Host is returned.
        if (c == null || c.player().isRemoved()) return null;
        HandheldState state = CartridgeComponents.HANDHELD.get(c.stack());
        return state == null || !state.id().equals(id) ? null : new Host(c.player(), c.hand(), id);
    }

    /** The player opened the game on handheld {@code id}. Linked machines open the pair's game. */
    static void play(ServerPlayer player, InteractionHand hand, UUID id) {
        // Registers the carrier at once so host can find it before the next scan.
        CARRIED.put(id, new Carried(player, hand));
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(player.getItemInHand(hand));
        if (link != null) {
            // A linked handheld whose pair is missing from LINKS only gets the overlay and is not
            // marked as playing.
            if (!LINKS.containsKey(link.linkId())) {
                // linked, but the partner isn't in reach this scan
                Compat.overlay(player, Component.translatable("cartridge_mod.link.partner_away", link.partnerName()));
                return;
            }
            // The session is keyed by the link id, and the client is told its link side, which
            // serves as its port.
            PLAYING.put(id, player.getUUID());
            NetSessions.changed(host(Compat.server(player), link.linkId()));
            Services.NETWORK.sendToPlayer(player, new EnterPlayModePayload(
                    GameKey.handheld(link.linkId()), link.side()));
            return;
        }
        // Unlinked handhelds always play as port 0 under their own id.
        PLAYING.put(id, player.getUUID());
        NetSessions.changed(new Host(player, hand, id));
        Services.NETWORK.sendToPlayer(player,
                new EnterPlayModePayload(GameKey.handheld(id), 0));
    }

    /**
     * The player closed the game; {@code id} is either the handheld's id or the
     * link id of the pair it belongs to.
     */
    public static void release(ServerPlayer player, UUID id) {
        // Removes this player's plays whose handheld id equals id, or whose carried handheld's
        // link id equals id.
        boolean any = PLAYING.entrySet().removeIf(e -> e.getValue().equals(player.getUUID())
                && (e.getKey().equals(id)
                || (linkOf(e.getKey()) != null && linkOf(e.getKey()).linkId().equals(id))));
        GameHost host = host(Compat.server(player), id);
        // NetSessions is told only when a play was actually removed and the id still resolves to a
        // host.
        if (any && host != null) {
            NetSessions.changed(host);
        }
    }

    /** The link record of a carried handheld, if any. */
    private static @Nullable HandheldLink linkOf(UUID handheld) {
        Carried c = CARRIED.get(handheld);
        return c == null ? null : CartridgeComponents.HANDHELD_LINK.get(c.stack());
    }

    /** The handheld you're holding - one in either hand. */
    private static @Nullable ItemStack held(ServerPlayer player) {
        // The main hand is checked before the off hand, and the first handheld stack is returned
        // even if it has no state.
        for (InteractionHand hand : InteractionHand.values()) {
            if (HandheldItem.isHandheld(player.getItemInHand(hand))) return player.getItemInHand(hand);
        }
        return null;
    }

    /**
     * You picked someone from the player list: offer your handheld against theirs.
     * Both held, a link cable in your handheld, neither already linked, both in
     * range - else an overlay message says what's missing. The other player gets
     * a clickable yes/no, and the link is made only on yes.
     */
    public static void request(ServerPlayer player, UUID target) {
        ItemStack mine = held(player);
        ServerPlayer other = Compat.server(player).getPlayerList().getPlayer(target);
        ItemStack theirs = other == null ? null : held(other);
        Component problem;
        // The checks run in order and the first failure becomes the overlay message. Your own
        // cable must sit in your LINK_SLOT, while the target's side goes through isLinkable.
        if (mine == null || HandheldItem.state(mine) == null) {
            problem = Component.translatable("cartridge_mod.link.hold_yours");
        } else if (!HandheldItem.slot(mine, HandheldItem.LINK_SLOT).is(CartridgeItems.LINK_CABLE.get())) {
            problem = Component.translatable("cartridge_mod.link.no_cable");
        } else if (CartridgeComponents.HANDHELD_LINK.has(mine)) {
            problem = Component.translatable("cartridge_mod.link.already");
        } else if (other == null || other == player || theirs == null || HandheldItem.state(theirs) == null
                || !HandheldItem.isLinkable(theirs)) {
            problem = Component.translatable("cartridge_mod.link.not_holding");
        } else if (CartridgeComponents.HANDHELD_LINK.has(theirs)) {
            problem = Component.translatable("cartridge_mod.link.they_are_linked", other.getName());
        } else if (other.level() != player.level()
                || other.distanceTo(player) > CartridgeConfig.server().linkCableRange) {
            problem = Component.translatable("cartridge_mod.link.too_far_to_ask", other.getName());
        } else {
            problem = null;
        }
        if (problem != null) {
            Compat.overlay(player, problem);
            return;
        }
        // The Request stores both handheld ids so that answer can confirm the same devices are
        // still in hand.
        int id = ++nextRequest;
        REQUESTS.put(id, new Request(player.getUUID(), HandheldItem.state(mine).id(),
                other.getUUID(), HandheldItem.state(theirs).id(), System.nanoTime() + REQUEST_NANOS));
        // The buttons run the command carrying only the number, which answer looks up in REQUESTS.
        Component accept = Component.translatable("cartridge_mod.link.accept")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(Compat.runCommand("/cartridge_link accept " + id))
                        .withHoverEvent(Compat.showText(Component.translatable("cartridge_mod.link.accept.hover"))));
        Component decline = Component.translatable("cartridge_mod.link.decline")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(Compat.runCommand("/cartridge_link decline " + id)));
        other.sendSystemMessage(Component.translatable("cartridge_mod.link.asked", player.getName(), accept, decline));
        Compat.overlay(player, Component.translatable("cartridge_mod.link.asking", other.getName()));
    }

    /** Resolve a clicked request: yes links the two handhelds. */
    public static void answer(ServerPlayer player, int requestId, boolean accept) {
        // Removed before any check, so each number is acted on at most once.
        Request r = REQUESTS.remove(requestId);
        // Only the addressed player can accept or decline; anyone else gets the expired message.
        if (r == null || !r.to().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("cartridge_mod.link.expired"));
            return;
        }
        ServerPlayer asker = Compat.server(player).getPlayerList().getPlayer(r.from());
        if (!accept) {
            if (asker != null) {
                asker.sendSystemMessage(Component.translatable("cartridge_mod.link.declined", player.getName()));
            }
            return;
        }
        ItemStack mine = held(player);
        ItemStack theirs = asker == null ? null : held(asker);
        // Up to sixty seconds may have passed, so every condition is checked again: the same
        // handheld ids, neither side linked, the same level and within range. A null asker makes
        // theirs null, which stops the check before asker.level() is read.
        if (mine == null || theirs == null
                || !idOf(mine).equals(r.toHandheld()) || !idOf(theirs).equals(r.fromHandheld())
                || CartridgeComponents.HANDHELD_LINK.has(mine) || CartridgeComponents.HANDHELD_LINK.has(theirs)
                || asker.level() != player.level()
                || asker.distanceTo(player) > CartridgeConfig.server().linkCableRange) {
            player.sendSystemMessage(Component.translatable("cartridge_mod.link.expired"));
            return;
        }
        link(asker, theirs, player, mine);
    }

    /** The handheld's id, or the all-zero UUID when the stack has no handheld state. */
    private static UUID idOf(ItemStack handheld) {
        HandheldState state = HandheldItem.state(handheld);
        return state != null ? state.id() : new UUID(0, 0);
    }

    /** Pair two handhelds across the cable, and power both on under a shared new boot. */
    public static void link(ServerPlayer a, ItemStack first, ServerPlayer b, ItemStack second) {
        UUID linkId = UUID.randomUUID();
        // One boot, drawn from a's random source, is written into both link records, and
        // LinkHost.bootId reads it back.
        int boot = newBoot(a);
        CartridgeComponents.HANDHELD_LINK.set(first, new HandheldLink(
                linkId, 0, idOf(second), b.getGameProfile().getName(), boot));
        CartridgeComponents.HANDHELD_LINK.set(second, new HandheldLink(
                linkId, 1, idOf(first), a.getGameProfile().getName(), boot));
        for (ItemStack stack : List.of(first, second)) {
            HandheldState state = HandheldItem.state(stack);
            // Both handhelds are powered on. Each one's solo session is ended and its play
            // dropped, so the pair starts together.
            CartridgeComponents.HANDHELD.set(stack, state.withPower(true, state.bootId()));
            // a game opened alone closes
            PLAYING.remove(state.id());
            NetSessions.endGame(Compat.server(a), GameKey.handheld(state.id()));
        }
        // Rescanning immediately puts the new pair into LINKS, so host resolves the link id at
        // once.
        refresh(Compat.server(a));
        Component done = Component.translatable("cartridge_mod.link.linked");
        Compat.overlay(a, done);
        Compat.overlay(b, done);
    }

    /** End the linked game and drop the link from every player's handhelds that carry it. */
    public static void unlink(MinecraftServer s, HandheldLink link, Component why) {
        NetSessions.endGame(s, GameKey.handheld(link.linkId()));
        for (ServerPlayer player : s.getPlayerList().getPlayers()) {
            for (ItemStack stack : Compat.mainItems(player.getInventory())) clearLink(player, stack, link.linkId(), why);
            for (ItemStack stack : List.of(player.getOffhandItem())) clearLink(player, stack, link.linkId(), why);
        }
        DEAD_LINKS.add(link.linkId());
    }

    /** Links that have been cut. */
    static final Set<UUID> DEAD_LINKS = new HashSet<>();

    /**
     * Touches only a stack carrying this link id. It keeps the power state but gives a new boot
     * and drops that handheld's play. A null why clears the link silently.
     */
    static void clearLink(ServerPlayer player, ItemStack stack, UUID linkId, @Nullable Component why) {
        HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(stack);
        if (link == null || !link.linkId().equals(linkId)) return;
        CartridgeComponents.HANDHELD_LINK.remove(stack);
        HandheldState state = HandheldItem.state(stack);
        if (state != null) {
            // a broken link is a new boot
            CartridgeComponents.HANDHELD.set(stack, state.withPower(state.powered(), newBoot(player)));
            PLAYING.remove(state.id());
        }
        if (why != null) Compat.overlay(player, why);
    }

    /**
     * Zero is never returned. The bootId methods in Host and LinkHost return 0 when there is no
     * state or link, so a real boot never matches that value.
     */
    private static int newBoot(ServerPlayer player) {
        int boot;
        do {
            boot = player.getRandom().nextInt();
        } while (boot == 0);
        return boot;
    }

    /** One console in your hand. */
    record Host(ServerPlayer player, InteractionHand hand, UUID id) implements GameHost {
        ItemStack stack() {
            return player.getItemInHand(hand);
        }

        private @Nullable HandheldState state() {
            HandheldState state = CartridgeComponents.HANDHELD.get(stack());
            return state != null && state.id().equals(id) ? state : null;
        }

        @Override
        public GameKey gameKey() {
            return GameKey.handheld(id);
        }

        @Override
        public boolean powered() {
            HandheldState state = state();
            return state != null && state.powered();
        }

        @Override
        public int bootId() {
            HandheldState state = state();
            return state != null ? state.bootId() : 0;
        }

        @Override
        public void reboot() {
            // Delegates to HandheldItem.setPower with power on.
            HandheldItem.setPower(player, stack(), true);
        }

        @Override
        public ServerLevel serverLevel() {
            return Compat.level(player);
        }

        @Override
        public Vec3 where() {
            return player.position();
        }

        @Override
        public double reach() {
            // handheldRange plus a fixed 32; a handheldRange of 16 gives 48.
            return CartridgeConfig.server().handheldRange + 32.0;
        }

        @Override
        public @Nullable UUID holder(int port) {
            // Only port 0 exists, and it reports the holder only while PLAYING maps this id to
            // that player.
            return port == 0 && player.getUUID().equals(PLAYING.get(id)) ? player.getUUID() : null;
        }

        @Override
        public int deviceWord() {
            return 0;
        }

        @Override
        public @Nullable CartridgeContents contents() {
            return HandheldItem.game(stack());
        }

        @Override
        public ItemStack memoryCard() {
            return HandheldItem.slot(stack(), HandheldItem.CARD_SLOT);
        }

        @Override
        public void setMemoryCard(ItemStack card) {
            HandheldItem.setSlot(stack(), HandheldItem.CARD_SLOT, card);
        }
    }

    /** The linked pair, built fresh every scan. */
    record LinkHost(UUID linkId, Carried first, Carried second) implements GameHost {
        private Carried side(int port) {
            return port == 0 ? first : second;
        }

        private @Nullable HandheldLink link() {
            // Reads the first stack's record; link and reboot write the same boot to both sides.
            return CartridgeComponents.HANDHELD_LINK.get(first.stack());
        }

        @Override
        public GameKey gameKey() {
            return GameKey.handheld(linkId);
        }

        @Override
        public boolean powered() {
            // both have to be on
            for (Carried c : new Carried[]{first, second}) {
                HandheldState state = HandheldItem.state(c.stack());
                if (state == null || !state.powered()) return false;
            }
            return true;
        }

        @Override
        public int bootId() {
            HandheldLink link = link();
            return link != null ? link.bootId() : 0;
        }

        @Override
        public void reboot() {
            // both sides get the same new boot
            int boot = newBoot(first.player());
            for (Carried c : new Carried[]{first, second}) {
                HandheldLink link = CartridgeComponents.HANDHELD_LINK.get(c.stack());
                if (link != null) {
                    CartridgeComponents.HANDHELD_LINK.set(c.stack(), link.withBoot(boot));
                }
            }
            // Forgets the old session under this key before announcing the change.
            NetSessions.forget(Compat.level(first.player()), gameKey());
            NetSessions.changed(this);
        }

        @Override
        public ServerLevel serverLevel() {
            return Compat.level(first.player());
        }

        @Override
        public Vec3 where() {
            // Uses the first player's position; reach below adds the cable range to cover the
            // second player.
            return first.player().position();
        }

        @Override
        public double reach() {
            // cable range plus the handheld range
            return CartridgeConfig.server().linkCableRange + CartridgeConfig.server().handheldRange + 32.0;
        }

        @Override
        public @Nullable UUID holder(int port) {
            // Port 0 reads the first side; port 1, or any port below 0, reads the second.
            if (port > 1) return null;
            Carried c = side(port);
            HandheldState state = HandheldItem.state(c.stack());
            // Reports a side's player only while PLAYING maps that side's handheld id to that
            // player.
            return state != null && c.player().getUUID().equals(PLAYING.get(state.id()))
                    ? c.player().getUUID() : null;
        }

        @Override
        public int deviceWord() {
            return 0;
        }

        @Override
        public @Nullable CartridgeContents contents() {
            // Merged into one cartridge by linkedGame, with the first side's game as a.
            return linkedGame(HandheldItem.game(first.stack()), HandheldItem.game(second.stack()));
        }

        /** The pair's carts in link order, or none when either is missing. */
        @Override
        public List<UUID> saveCarts() {
            CartridgeContents a = HandheldItem.game(first.stack());
            CartridgeContents b = HandheldItem.game(second.stack());
            // Ordered first then second, matching the link sides; a missing cart on either side
            // gives an empty list.
            return a != null && b != null ? List.of(a.cartId(), b.cartId()) : List.of();
        }

        @Override
        public ItemStack memoryCard() {
            // A linked pair exposes no memory card, and setMemoryCard below ignores what it is
            // given.
            return ItemStack.EMPTY; // no memory card on a linked pair
        }

        @Override
        public void setMemoryCard(ItemStack card) {
        }
    }

    /**
     * The two loaded games, read as one cartridge, with an id deterministic per
     * pair. Null when either cart is missing.
     */
    public static @Nullable CartridgeContents linkedGame(@Nullable CartridgeContents a, @Nullable CartridgeContents b) {
        // The 32 bytes are both cart UUIDs, each written as its most then least significant long.
        // nameUUIDFromBytes makes a name-based UUID from them, so the same pair in the same order
        // always gets the same id. Swapping a and b gives a different id and title. The ROM hash
        // comes from a alone.
        if (a == null || b == null) return null;
        ByteBuffer ids = ByteBuffer.allocate(32);
        ids.putLong(a.cartId().getMostSignificantBits()).putLong(a.cartId().getLeastSignificantBits());
        ids.putLong(b.cartId().getMostSignificantBits()).putLong(b.cartId().getLeastSignificantBits());
        return new CartridgeContents("gb_link", a.romSha1(),
                a.title() + " / " + b.title(), UUID.nameUUIDFromBytes(ids.array()));
    }
}
