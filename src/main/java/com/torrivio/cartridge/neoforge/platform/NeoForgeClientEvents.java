/*
 * Implements the shared client hooks on NeoForge. Runtime hooks for tick end, HUD, level render
 * and disconnect subscribe on the game event bus at once. Registration hooks for block entity
 * renderers, menu screens, and block and item colors are only queued as consumers in static lists.
 * They are replayed when attach's mod-bus listeners receive the matching registration events. A
 * queued registration therefore applies only if it is made before its event fires, and its
 * suppliers are resolved inside the event rather than when queued.
 */
package com.torrivio.cartridge.neoforge.platform;

import com.torrivio.cartridge.client.CartridgeBlockEntityRenderer;
import com.torrivio.cartridge.client.Draw;
import com.torrivio.cartridge.platform.ClientEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoForgeClientEvents implements ClientEvents {

  /**
   * Each list gets one consumer per registration call, replayed in call order.
   */
  private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> RENDERERS
      = new ArrayList<>();
  private static final List<Consumer<RegisterMenuScreensEvent>> SCREENS = new ArrayList<>();
  private static final List<Consumer<RegisterColorHandlersEvent.Block>> BLOCK_COLORS
      = new ArrayList<>();
  private static final List<Consumer<RegisterColorHandlersEvent.Item>> ITEM_COLORS
      = new ArrayList<>();

  @Override
  public void onTickEnd(Runnable listener) {
    // The listener runs after every client tick and receives no event data.
    NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> listener.run());
  }

  @Override
  public void onHudRender(Consumer<GuiGraphics> listener) {
    NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class,
        event -> listener.accept(event.getGuiGraphics()));
  }

  @Override
  public void onRenderLevel(LevelRenderListener listener) {
    NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
      // This event fires once per render stage, so the filter limits the listener to the stage
      // after entities are drawn.
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
        return;
      // Draws into the client's main buffer source and flushes it right after.
      MultiBufferSource.BufferSource buffers
          = Minecraft.getInstance().renderBuffers().bufferSource();
      // The listener gets the stage's pose stack, the camera's world position and the partial
      // tick.
      listener.render(event.getPoseStack(), Draw.of(buffers), event.getCamera().getPosition(),
          event.getPartialTick().getGameTimeDeltaPartialTick(false));
      buffers.endLastBatch();
    });
  }

  @Override
  public void onDisconnect(Runnable listener) {
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
        event -> listener.run());
  }

  @Override
  public <T extends BlockEntity> void registerBlockEntityRenderer(
      Supplier<? extends BlockEntityType<? extends T>> type,
      Function<BlockEntityRendererProvider.Context, ? extends CartridgeBlockEntityRenderer<T>> factory) {
    // A named provider type so the lambda has a target type unambiguous to the compiler.
    BlockEntityRendererProvider<T> provider = factory::apply;
    // type.get() is deferred into the event, so the block entity type only has to exist by then,
    // not when this method is called.
    RENDERERS.add(event -> event.registerBlockEntityRenderer(type.get(), provider));
  }

  @Override
  @SafeVarargs
  public final void registerBlockColor(BlockTint tint, Supplier<? extends Block>... blocks) {
    // All blocks passed in one call share the same tint, adapted to the event's handler through a
    // method reference.
    BLOCK_COLORS.add(event -> {
      for (var block : blocks)
        event.register(tint::color, block.get());
    });
  }

  @Override
  @SafeVarargs
  public final void registerItemColor(ItemTint tint, Supplier<? extends Item>... items) {
    ITEM_COLORS.add(event -> {
      for (var item : items)
        event.register(tint::color, item.get());
    });
  }

  @Override
  public <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>>
      void registerMenuScreen(Supplier<? extends MenuType<? extends M>> type,
          ScreenFactory<M, S> factory) {
    // The menu type supplier is also resolved only when the screen event fires.
    SCREENS.add(event -> event.register(type.get(), factory::create));
  }

  /** Hooks up the registrations collected above. */
  public static void attach(IEventBus modBus) {
    // Each listener replays every consumer queued so far. Anything queued after its event has
    // fired is never applied.
    modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> RENDERERS.forEach(r -> r.accept(event)));
    modBus.addListener((RegisterMenuScreensEvent event) -> SCREENS.forEach(r -> r.accept(event)));
    modBus.addListener((RegisterColorHandlersEvent.Block event) -> BLOCK_COLORS.forEach(r -> r.accept(event)));
    modBus.addListener((RegisterColorHandlersEvent.Item event) -> ITEM_COLORS.forEach(r -> r.accept(event)));
  }
}
