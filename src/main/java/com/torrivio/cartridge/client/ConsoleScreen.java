package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldLink;
import com.torrivio.cartridge.item.MemoryCardContents;
import com.torrivio.cartridge.menu.ConsoleMenu;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The console / handheld GUI: power control, link button, ports and memory card.
 * Saving asks twice because it overwrites the card.
 */
public class ConsoleScreen extends CartridgeContainerScreen<ConsoleMenu> {
   private static final ResourceLocation BACKGROUND =
         Cartridge.id("textures/gui/container/console_8bit.png");

   /** Where the save thumbnail is drawn, next to the card title. */
   private static final int THUMB_X = 48;
   private static final int THUMB_Y = 72;
   private static final int THUMB_W = 48;
   private static final int THUMB_H = 36;

   /** Right column used for the card text. */
   private static final int TEXT_X = 100;
   private static final int TEXT_WIDTH = 68;

   /** Two clicks: arm, then confirm before it overwrites. */
   private static final long CONFIRM_NANOS = 3_000_000_000L;

   /** How long a result stays on screen after it arrives. */
   private static final long RESULT_NANOS = 4_000_000_000L;

   private static final int COLOR_TEXT = 0xFF404040;

   /** The card's saved time and date, as a glance: "12 Jun 20:33". */
   private static final DateTimeFormatter SHORT_TIME =
         DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ROOT);

   /** The card's saved time and date, in full, for its tooltip. */
   private static final DateTimeFormatter FULL_TIME =
         DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

   /** The grey used for text that isn't live - a dim note rather than a mistake. */
   private static final int COLOR_DIM = 0xFF707070;

   /** For a result that is an error. */
   private static final int COLOR_ERROR = 0xFFA02020;

   /** The blue used for notices, such as a link. */
   private static final int COLOR_NOTICE = 0xFF2050A0;

   private Button swapDisk;
   private Button saveButton;
   private Button loadButton;
   private Button powerButton;
   private Button linkButton;

   /** Until when a second Save click confirms the save. */
   private long saveArmedUntil;

   /** The last result seen, and so whether a new one arrived. */
   private int seenResult = -1;
   /** The result currently on screen, or 0 if none. */
   private int shownResult;
   /** When the current result stops showing. */
   private long resultUntil;

   /** The card whose thumbnail is loaded, and which texture shows it. */
   private @Nullable ResourceLocation thumbnailId;
   private @Nullable MemoryCardContents thumbnailOf;

   private static int nextThumbnailId;

   public ConsoleScreen(ConsoleMenu menu, Inventory inventory, Component title) {
      // The GUI is 176x204. The label offset below puts the inventory title at y 110 (204 - 94).
      super(menu, inventory, title, 176, 204);
      this.inventoryLabelY = this.imageHeight - 94;
   }

   @Override
   protected void init() {
      super.init();
      // leftPos + 26 + 26 is x 52, the same column the labels are drawn at.
      this.swapDisk = this.addRenderableWidget(Button.builder(
                  Component.translatable("cartridge_mod.console.swap_disk"), b -> this.click(ConsoleMenu.BUTTON_SWAP_DISK))
            .bounds(this.leftPos + 26 + 26, this.topPos + 57, 70, 13)
            .build());
      this.saveButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> this.save())
            .bounds(this.leftPos + 100, this.topPos + 94, 33, 14)
            .build());
      this.addRenderableWidget(Button.builder(
                  Component.translatable("cartridge_mod.console.controls"),
                  b -> this.minecraft.setScreen(
                        CartridgeConfigScreen.create(this, this.menu.controls())))
            .bounds(this.leftPos + 122, this.topPos + 18, 48, 13)
            .tooltip(Tooltip.create(Component.translatable("cartridge_mod.console.controls.tooltip")))
            .build());
      this.powerButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> this.click(ConsoleMenu.BUTTON_POWER))
            .bounds(this.leftPos + 26 + 26, this.topPos + 36, 70, 14)
            .build());
      this.linkButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> this.link())
            .bounds(this.leftPos + 26 + 26, this.topPos + 53, 70, 14)
            .build());
      this.loadButton = this.addRenderableWidget(Button.builder(
                  Component.translatable("cartridge_mod.console.card.load"), b -> this.click(ConsoleMenu.BUTTON_LOAD_CARD))
            .bounds(this.leftPos + 100 + 35, this.topPos + 94, 33, 14)
            .build());
      this.updateWidgets();
   }

   /** Unlink if there is a link, otherwise open the picker. */
   private void link() {
      // Only link states 1 and 2 unlink here; any other state opens the picker.
      if (this.menu.linkState() == 1 || this.menu.linkState() == 2) {
         this.click(ConsoleMenu.BUTTON_UNLINK);
      } else {
         this.minecraft.setScreen(new LinkScreen(this));
      }
   }

   /** The link of the handheld this player holds, for naming the partner. Null without one. */
   private @Nullable HandheldLink heldLink() {
      // Main hand is checked before off hand, and the first handheld found wins.
      for (InteractionHand hand : InteractionHand.values()) {
         ItemStack stack = this.minecraft.player.getItemInHand(hand);
         if (HandheldItem.isHandheld(stack)) {
            return CartridgeComponents.HANDHELD_LINK.get(stack);
         }
      }
      return null;
   }

   private void click(int button) {
      this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, button);
   }

   /** Save arms first - it overwrites whatever is on the card - and a second click commits. */
   private void save() {
      // An empty card has nothing to overwrite, so the first click saves at once. A card with a
      // save needs a second click within CONFIRM_NANOS (3 s).
      if (this.card() != null && System.nanoTime() >= this.saveArmedUntil) {
         this.saveArmedUntil = System.nanoTime() + CONFIRM_NANOS;
      } else {
         this.saveArmedUntil = 0;
         this.click(ConsoleMenu.BUTTON_SAVE_CARD);
      }
      this.updateWidgets();
   }

   private @Nullable MemoryCardContents card() {
      return CartridgeComponents.MEMORY_CARD.get(this.menu.memoryCard());
   }

   @Override
   protected void containerTick() {
      super.containerTick();
      this.updateWidgets();
   }

   private void updateWidgets() {
      this.swapDisk.visible = this.menu.canSwapDisk();
      this.powerButton.visible = this.menu.handheld() || this.menu.powerInGui();
      this.powerButton.setMessage(Component.translatable(this.menu.powered()
            ? "cartridge_mod.handheld.switch_off" : "cartridge_mod.handheld.switch_on"));
      // Switching off is always possible; switching on only where power is in the GUI.
      this.powerButton.active = this.menu.powered() || this.menu.powerInGui();

      this.linkButton.visible = this.menu.linkable();
      boolean hasCable = this.menu.linkable()
            && this.menu.getSlot(2).getItem().is(CartridgeItems.LINK_CABLE.get());
      // Only a cable starts a link - but unlinking is always allowed.
      boolean linked = this.menu.linkable() && this.menu.linkState() != 0;
      this.linkButton.setMessage(Component.translatable(
            linked ? "cartridge_mod.link.unlink" : "cartridge_mod.link.link_with"));
      // Unlinking stays possible after the cable is taken out; only starting a link needs a cable
      // in slot 2.
      this.linkButton.active = linked || hasCable;
      this.linkButton.setTooltip(this.linkButton.active ? null
            : Tooltip.create(Component.translatable("cartridge_mod.link.no_cable")));

      ItemStack cardStack = this.menu.memoryCard();
      MemoryCardContents card = this.card();
      CartridgeContents cart = CartridgeComponents.CARTRIDGE.get(this.menu.getSlot(0).getItem());

      boolean hasCard = !cardStack.isEmpty();
      // A game left running on a powered-off machine does not count.
      boolean running = this.menu.running() && this.menu.powered();
      this.saveButton.visible = this.loadButton.visible = hasCard;

      // Save overwrites whatever is on the card, so it asks before doing it.
      boolean armed = System.nanoTime() < this.saveArmedUntil;
      // updateWidgets runs every frame and tick, so the Confirm label turns back into Save once
      // the 3 s window passes.
      this.saveButton.setMessage(Component.translatable(armed
            ? "cartridge_mod.console.card.confirm" : "cartridge_mod.console.card.save"));
      this.saveButton.active = running;
      this.saveButton.setTooltip(running ? null
            : Tooltip.create(Component.translatable("cartridge_mod.console.why.no_game")));

      // Checked in order, so the tooltip names the first reason that applies. For example, an
      // empty card reports "empty" even when no game runs.
      String why = null;
      if (card == null) {
         why = "empty";
      } else if (!running) {
         why = "no_game";
      } else if (cart == null || !card.romSha1().equals(cart.romSha1())) {
         why = "other_game";
      } else if (!this.menu.mayLoad()) {
         why = "player_one";
      }
      this.loadButton.active = why == null;
      this.loadButton.setTooltip(why == null ? null
            : Tooltip.create(Component.translatable("cartridge_mod.console.why." + why)));
   }

   @Override
   protected void beforeDraw() {
      // Refreshed right before drawing as well as each tick, so button states match the menu on
      // every frame.
      this.updateWidgets();
   }

   @Override
   protected void drawOver(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      // Slot 1 is the memory card slot, slot 2 the link cable port and slot 0 the cartridge.
      if (this.hoveredSlot != null && !this.hoveredSlot.hasItem() && this.hoveredSlot.index == 1) {
         GuiDraw.tooltip(g, this.font,
               Component.translatable("cartridge_mod.console.card_slot"), mouseX, mouseY);
      }
      // No cable in the port means no link - say so rather than a dead button.
      if (this.hoveredSlot != null && !this.hoveredSlot.hasItem() && this.hoveredSlot.index == 2
            && this.menu.linkable()) {
         GuiDraw.tooltip(g, this.font,
               Component.translatable("cartridge_mod.link.cable_slot"), mouseX, mouseY);
      }

      // This hover box covers the result line, which is drawn at y 83.
      if (this.showingError() && this.isHovering(TEXT_X, 82, TEXT_WIDTH, 10, mouseX, mouseY)) {
         GuiDraw.tooltip(g, this.font, Component.translatable(
               "cartridge_mod.console.why." + ConsoleMenu.RESULT_KEYS[this.shownResult]),
               mouseX, mouseY);
      }

      // Hovering the thumbnail says when the card was saved - worth knowing before loading
      // over it.
      MemoryCardContents card = this.card();
      if (card != null && this.isHovering(THUMB_X, THUMB_Y, THUMB_W, THUMB_H, mouseX, mouseY)) {
         GuiDraw.tooltip(g, this.font, List.of(Component.literal(card.title()),
               Component.translatable("cartridge_mod.console.card.saved_at",
                     FULL_TIME.format(local(card.savedAt()))).withStyle(ChatFormatting.GRAY)),
               mouseX, mouseY);
      }
   }

   @Override
   protected void drawBackground(GuiGraphics g, int mouseX, int mouseY) {
      GuiDraw.blit(g, BACKGROUND, this.leftPos, this.topPos, 0, 0,
            this.imageWidth, this.imageHeight);
      if (this.menu.linkable()) {
         // The link cable slot gets a sunken slot frame drawn on.
         int x = this.leftPos + ConsoleMenu.LINK_X - 1;
         int y = this.topPos + ConsoleMenu.LINK_Y - 1;
         // An 18x18 frame, one pixel outside the 16x16 slot. Dark top and left edges and white
         // bottom and right edges make it look sunken.
         g.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
         g.fill(x, y, x + 17, y + 1, 0xFF373737);
         g.fill(x, y, x + 1, y + 17, 0xFF373737);
         g.fill(x + 1, y + 17, x + 18, y + 18, 0xFFFFFFFF);
         g.fill(x + 17, y + 1, x + 18, y + 18, 0xFFFFFFFF);
      }
      ResourceLocation thumbnail = this.thumbnail(this.card());
      if (thumbnail != null) {
         // The full THUMB_WIDTH x THUMB_HEIGHT source image is drawn scaled into the 48x36 box.
         GuiDraw.blit(g, thumbnail, this.leftPos + THUMB_X, this.topPos + THUMB_Y,
               THUMB_W, THUMB_H, 0, 0, MemoryCardContents.THUMB_WIDTH, MemoryCardContents.THUMB_HEIGHT,
               MemoryCardContents.THUMB_WIDTH, MemoryCardContents.THUMB_HEIGHT);
      }
   }

   @Override
   protected void drawLabels(GuiGraphics g, int mouseX, int mouseY) {
      int x = 52;
      // The partner's name comes from a held handheld. Without one, the line falls back to the
      // power state even while linked.
      HandheldLink link = this.menu.linkable() && this.menu.linkState() != 0
            ? this.heldLink() : null;
      Component power = link != null
            ? Component.translatable(this.menu.linkState() == 1
                  ? "cartridge_mod.link.linked_with" : "cartridge_mod.link.linked_away",
                  link.partnerName())
            : Component.translatable(this.menu.powered()
                  ? "cartridge_mod.console.power_on" : "cartridge_mod.console.power_off");
      GuiDraw.text(g, this.font, power, x, 22, link != null ? COLOR_NOTICE : COLOR_TEXT, false);

      // Consoles list their ports under the buttons; handhelds list none. A machine whose
      // controls are built in names them as players and skips the empty seats.
      int ports = this.menu.handheld() ? 0 : this.menu.ports();
      // More than two ports are packed tighter. Four ports draw at y 33, 42, 51 and 60. With power
      // in the GUI, the list starts at 53, below the power button.
      int top = ports > 2 ? 33 : 36;
      int spacing = ports > 2 ? 9 : 12;
      if (this.menu.powerInGui()) {
         top = 53;
         spacing = 9;
      }
      boolean players = this.menu.builtInControls();
      for (int port = 0; port < ports; port++) {
         int state = this.menu.portState(port);
         // In player mode a port in state 0 is an empty seat and is not listed.
         if (players && state == 0) {
            continue;
         }
         String key;
         if (players) {
            key = state == 2 ? "playing" : "free";
         } else {
            key = switch (state) {
               case 1 -> "plugged";
               case 2 -> "in_use";
               default -> "empty";
            };
         }
         String prefix = players
               ? "cartridge_mod.console.player" : "cartridge_mod.console.port";
         // The row comes from the port index, so skipped seats leave a gap. The label number is
         // 1-based.
         GuiDraw.text(g, this.font, Component.translatable(prefix,
               port + 1, Component.translatable(prefix + "." + key)),
               x, top + port * spacing, COLOR_TEXT, false);
      }

      this.renderCard(g);
   }

   /** The card's block: its name, when it was saved, and what the game last reported. */
   private void renderCard(GuiGraphics g) {
      if (this.menu.memoryCard().isEmpty()) {
         this.drawClipped(g, Component.translatable("cartridge_mod.console.card.none"),
               72, COLOR_DIM);
         return;
      }

      MemoryCardContents card = this.card();
      this.drawClipped(g, card == null
            ? Component.translatable("cartridge_mod.memory_card.empty")
            : Component.literal(card.title()), 72, card == null ? COLOR_DIM : COLOR_TEXT);

      // Only a result that changes while the screen is open is shown; the one present
      // when it opens is just recorded.
      int result = this.menu.result();
      if (result != this.seenResult) {
         // seenResult is -1 only before the first read. The value present when the screen opens is
         // recorded but not shown. The low four bits are the result code used to index
         // RESULT_KEYS. A change anywhere in the value counts as new, so the same code can show
         // again.
         if (this.seenResult != -1 && (result & 0xF) != 0) {
            this.shownResult = result & 0xF;
            this.resultUntil = System.nanoTime() + RESULT_NANOS;
         }
         this.seenResult = result;
      }

      if (this.showingResult()) {
         // Coloured by kind of result; errors can be hovered for the reason.
         int color = switch (this.shownResult) {
            case ConsoleMenu.RESULT_SAVING -> COLOR_TEXT;
            case ConsoleMenu.RESULT_SAVED, ConsoleMenu.RESULT_LOADED -> COLOR_NOTICE;
            default -> COLOR_ERROR;
         };
         this.drawClipped(g, Component.translatable("cartridge_mod.console.result."
               + ConsoleMenu.RESULT_KEYS[this.shownResult]), 83, color);
      } else if (card != null) {
         // When the card was saved, e.g. "12 Jun 20:33".
         this.drawClipped(g, Component.literal(SHORT_TIME.format(local(card.savedAt()))),
               83, COLOR_DIM);
      }
   }

   private boolean showingResult() {
      // Saving stays up with no timeout until another result replaces it. Every result hides as
      // soon as the card slot empties.
      return this.shownResult != ConsoleMenu.RESULT_NONE
            && !this.menu.memoryCard().isEmpty()
            && (this.shownResult == ConsoleMenu.RESULT_SAVING || System.nanoTime() < this.resultUntil);
   }

   /** Whether the shown result is one to alarm over rather than just note. */
   private boolean showingError() {
      // Anything other than saving, saved or loaded counts as an error and is drawn red.
      return this.showingResult()
            && this.shownResult != ConsoleMenu.RESULT_SAVING && this.shownResult != ConsoleMenu.RESULT_SAVED
            && this.shownResult != ConsoleMenu.RESULT_LOADED;
   }

   private void drawClipped(GuiGraphics g, Component text, int y, int color) {
      String s = text.getString();
      if (this.font.width(s) > TEXT_WIDTH) {
         // Room for "..." is kept, so the clipped text plus the ellipsis still fits within
         // TEXT_WIDTH (68).
         s = this.font.plainSubstrByWidth(s, TEXT_WIDTH - this.font.width("...")) + "...";
      }
      GuiDraw.text(g, this.font, s, TEXT_X, y, color, false);
   }

   /**
    * The card's saved time in the system's default time zone.
    */
   private static LocalDateTime local(long epochMillis) {
      // Stored as epoch milliseconds. It shows in the player's local zone, so two players may see
      // different times for the same card.
      return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDateTime();
   }

   /**
    * The card's thumbnail as a texture, rebuilt only when the card changes - the screen
    * calls this every frame.
    */
   private @Nullable ResourceLocation thumbnail(@Nullable MemoryCardContents card) {
      if (card == null || !card.hasThumbnail()) {
         // No card or no thumbnail frees any texture still held, so a removed card doesn't keep
         // one alive.
         this.releaseThumbnail();
         return null;
      }
      // The cached texture is reused only while the card is equal to the one it was built from.
      // Any change to the card contents rebuilds it.
      if (card.equals(this.thumbnailOf) && this.thumbnailId != null) {
         return this.thumbnailId;
      }
      this.releaseThumbnail();

      final int w = MemoryCardContents.THUMB_WIDTH, h = MemoryCardContents.THUMB_HEIGHT;
      NativeImage image = new NativeImage(NativeImage.Format.RGBA, w, h, false);
      byte[] px = card.thumbnail();
      // Pixels are big-endian RGB565, two bytes each.
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            // Two bytes per pixel, high byte first. Pixel (x, y) starts at byte (y * w + x) * 2,
            // so px must hold at least w * h * 2 bytes. Each channel is scaled to 0-255: a red
            // field of 16 gives 16 * 255 / 31 = 131, and a full field of 31 gives 255.
            int v = ((px[(y * w + x) * 2] & 0xFF) << 8) | (px[(y * w + x) * 2 + 1] & 0xFF);
            int r = ((v >> 11) & 31) * 255 / 31;
            int gr = ((v >> 5) & 63) * 255 / 63;
            int b = (v & 31) * 255 / 31;
            // Packed as ABGR, so blue goes in bits 16-23 and red in the low byte, with alpha
            // forced opaque.
            ClientCompat.setPixelAbgr(image, x, y, 0xFF000000 | b << 16 | gr << 8 | r);
         }
      }
      // The counter is static and only grows, so every rebuilt texture gets a fresh id and never
      // reuses one held by another screen.
      this.thumbnailId = Cartridge.id("card_thumbnail/" + nextThumbnailId++);
      this.minecraft.getTextureManager().register(this.thumbnailId,
            ClientCompat.texture("Cartridge card thumbnail", image));
      this.thumbnailOf = card;
      return this.thumbnailId;
   }

   private void releaseThumbnail() {
      if (this.thumbnailId != null) {
         this.minecraft.getTextureManager().release(this.thumbnailId);
      }
      this.thumbnailId = null;
      this.thumbnailOf = null;
   }

   @Override
   public void removed() {
      super.removed();
      // The thumbnail texture is registered with the texture manager, so it must be freed when the
      // screen closes.
      this.releaseThumbnail();
   }
}
