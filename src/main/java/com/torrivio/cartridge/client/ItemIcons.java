package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Which item model an item of this mod uses in the hand and which as an icon in a GUI.
 *
 * <p>The items in {@link #ITEMS} have their own icon models. A cartridge holding a game
 * takes the shape its system maps to in {@link #SHAPES}, with a hand model and an icon model each.
 */
public final class ItemIcons {

    /**
     * These are registry paths. Each one must have a model named path + "_icon".
     */
    private static final Set<String> ITEMS = Set.of("blank_cartridge", "cartridge", "controller_8bit", "light_gun", "av_cable", "memory_card",
                    "controller_16bit", "mouse_16bit", "controller_vortex", "pocketron", "pocketron_color", "pocketron_adapter", "pocketron_advance",
                    "pocketron_advance_sp", "controller_64");
    /**
     * The model shape of a cartridge, by its system
     */
    private static final Map<String, String> SHAPES = CartridgeItem.SHAPES;

    /**
     * Finds a baked model by id; finds nothing until it is set.
     */
    private static Function<ResourceLocation, BakedModel> lookup = id -> null;

    private ItemIcons() {}

    /**
     * Every item model this class may look up.
     */
    public static List<ResourceLocation> models() {
        // Several systems can map to one shape, so this list can hold the same id more than once.
        List<ResourceLocation> models = new ArrayList<>();
        // An icon for every item
        ITEMS.forEach(item -> models.add(model(item + "_icon")));
        
        SHAPES.values().forEach(shape -> {
                models.add(model(shape));                           // the hand item
                models.add(model(shape + "_icon"));                 // as an icon
        });
        return models;
    }

    /**
     * Hand over the lookup for the baked models.
     */
    public static void setLookup(Function<ResourceLocation, BakedModel> modelLookup) {
        lookup = modelLookup;
    }

    /**
     * Which item model an item of this mod uses, or null for its normal one. {@code gui} is whether it is being drawn as an icon.
     */
    @Nullable
    public static BakedModel modelFor(ItemStack stack, boolean gui) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items from any other namespace keep their normal model.
        if (!id.getNamespace().equals("cartridge_mod")) {
            return null;
        }
        // A cartridge holding a game takes the shape of its system
        String name = id.getPath();
        if (stack.is(CartridgeItems.CARTRIDGE.get())) {
            CartridgeContents contents = CartridgeComponents.CARTRIDGE.get(stack);
            if (contents != null) {
                // A cartridge with no contents, or with a system missing from SHAPES, keeps the
                // plain "cartridge" name.
                name = SHAPES.getOrDefault(contents.system(), name);
            }
        }
        // This is true for a cartridge mapped to a shape, and for any item whose path is itself a
        // shape name.
        boolean shape = SHAPES.containsValue(name);
        if (gui && (ITEMS.contains(name) || shape)) {
            return baked(name + "_icon");
        }
        // Outside a GUI, only shapes get a replacement. A null here means the item's own model is
        // used.
        return shape ? baked(name) : null;
    }

    @Nullable
    private static BakedModel baked(String name) {
        BakedModel model = lookup.apply(model(name));
        // Never hand back the missing model
        return model == null || model == Minecraft.getInstance().getModelManager().getMissingModel() ? null : model;
    }

    private static ResourceLocation model(String name) {
        return Cartridge.id("item/" + name);
    }
}
