/*
 * Registers game objects on NeoForge through deferred registers, one per registry and namespace
 * pair, created on first use. register returns the deferred holder as a supplier that resolves
 * only after registration has run. attach must follow the registrations, because it hooks up only
 * the registers that exist when it is called. A later attach call picks up registers created
 * since.
 */
package com.torrivio.cartridge.neoforge.platform;

import com.torrivio.cartridge.platform.RegistryHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoForgeRegistryHelper implements RegistryHelper {

  // One register per registry and namespace.
  private static final Map<String, DeferredRegister<?>> REGISTERS = new LinkedHashMap<>();

  // Registers already attached to a bus, so a repeated attach skips them.
  private static final Set<DeferredRegister<?>> ATTACHED = new HashSet<>();

  @Override
  @SuppressWarnings("unchecked")
  public <R, T extends R> Supplier<T> register(Registry<R> registry, ResourceLocation id,
      Supplier<T> factory) {
    // Example key: a block registry entry in namespace cartridge_mod maps to
    // "minecraft:block|cartridge_mod". Because the key includes the registry, the unchecked cast
    // always meets a register made for this same registry.
    DeferredRegister<R> register = (DeferredRegister<R>) REGISTERS.computeIfAbsent(
        registry.key().location() + "|" + id.getNamespace(),
        key -> DeferredRegister.create(registry.key(), id.getNamespace()));
    // Only the path is passed, since the register already carries the namespace.
    return register.register(id.getPath(), factory);
  }

  @Override
  public CreativeModeTab.Builder creativeTabBuilder() {
    return CreativeModeTab.builder();
  }

  @Override
  public <T extends BlockEntity> BlockEntityType<T> blockEntityType(BlockEntityFactory<T> factory,
      Block... blocks) {
    return BlockEntityType.Builder.of(factory::create, blocks).build(null);
  }

  @Override
  public <T extends AbstractContainerMenu> Supplier<MenuType<T>> registerMenu(String name,
      MenuFactory<T> factory) {
    // Menu types are built with the vanilla feature set, so they are enabled wherever vanilla
    // features are.
    return register(BuiltInRegistries.MENU, name,
        () -> new MenuType<>(factory::create, FeatureFlags.VANILLA_SET));
  }

  /** Attaches every held register to the mod bus, each only once. */
  public static void attach(IEventBus modBus) {
    // ATTACHED.add returns false for a register already attached, so repeat calls attach only new
    // registers, in creation order.
    for (DeferredRegister<?> register : REGISTERS.values())
      if (ATTACHED.add(register))
        register.register(modBus);
  }
}
