// Stand-in for Minecraft's Items: only air, the empty stack's item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Only AIR exists here; Minecraft defines every vanilla item.
     */
    public static final Item AIR = BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace("air"),
            new BlockItem(Blocks.AIR, new Item.Properties()));

    public static void bootstrap() {}
}
