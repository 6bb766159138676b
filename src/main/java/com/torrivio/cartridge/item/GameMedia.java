package com.torrivio.cartridge.item;

import com.torrivio.cartridge.rom.RomFormats;
import com.torrivio.cartridge.util.Compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A kind of game media: a blank that holds nothing, and a burned item carrying a {@link CartridgeContents}.
 */
public record GameMedia(String id, Supplier<? extends Item> blank, Supplier<? extends Item> burned,
        Predicate<String> systems, String[] filePatterns) {
    /**
     * Registered media kinds, in registration order. Writes go through register() while holding
     * this list's lock.
     */
    private static final List<GameMedia> ALL = new ArrayList<>();

    /** The cartridge: a blank cartridge burns into a cartridge. */
    public static final GameMedia CARTRIDGE = register(new GameMedia(
            "cartridge",
            CartridgeItems.BLANK_CARTRIDGE,
            CartridgeItems.CARTRIDGE,
            RomFormats::isKnown,
            RomFormats.FILE_PATTERNS));

    /**
     * A null in any of these fails at construction rather than at first use. filePatterns is not
     * checked.
     */
    public GameMedia {
        Objects.requireNonNull(id);
        Objects.requireNonNull(blank);
        Objects.requireNonNull(burned);
        Objects.requireNonNull(systems);
    }

    /**
     * Ids must be unique. A duplicate throws IllegalStateException and leaves ALL unchanged.
     */
    public static GameMedia register(GameMedia media) {
        synchronized (ALL) {
            if (ALL.stream().anyMatch(m -> m.id.equals(media.id))) {
                throw new IllegalStateException(media.id + " is already registered");
            }
            ALL.add(media);
        }
        return media;
    }

    /**
     * A snapshot: media registered later does not show up in it.
     */
    public static List<GameMedia> values() {
        return List.copyOf(ALL);
    }

    /** The kind this blank burns into, if anything. */
    public static Optional<GameMedia> ofBlank(ItemStack stack) {
        // If two kinds share a blank item, the one registered first wins.
        for (GameMedia media : ALL) {
            if (stack.is(media.blank.get())) {
                return Optional.of(media);
            }
        }
        return Optional.empty();
    }

    /** The kind this burned item is, if anything: written, not blank. */
    public static Optional<GameMedia> ofBurned(ItemStack stack) {
        // A burned item with no cartridge data is not treated as burned media. This is unlike
        // isBurned, which checks only the item.
        if (!CartridgeComponents.CARTRIDGE.has(stack)) {
            return Optional.empty();
        }
        for (GameMedia media : ALL) {
            if (stack.is(media.burned.get())) {
                return Optional.of(media);
            }
        }
        return Optional.empty();
    }

    /** Is this one of the burned items? */
    public static boolean isBurned(Item item) {
        for (GameMedia media : ALL) {
            if (item == media.burned.get()) {
                return true;
            }
        }
        return false;
    }

    public boolean takes(String system) {
        return systems.test(system);
    }

    /** A burned stack carrying this data, named for it. */
    public ItemStack create(CartridgeContents contents) {
        ItemStack stack = new ItemStack(burned.get());
        CartridgeComponents.CARTRIDGE.set(stack, contents);
        // The stack is named after the game title so it shows in inventories.
        Compat.setItemName(stack, Component.literal(contents.title()));
        return stack;
    }

    /** One blank. */
    public ItemStack blankStack() {
        return new ItemStack(blank.get());
    }

    /** Translated name of this media kind. */
    public Component displayName() {
        // For CARTRIDGE this is "cartridge_mod.media.cartridge".
        return Component.translatable("cartridge_mod.media." + id);
    }
}
