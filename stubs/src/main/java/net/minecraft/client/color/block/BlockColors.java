// Stand-in for Minecraft's BlockColors: the tint registered per block.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockColors {
    private final Map<Block, BlockColor> colors = new HashMap<>();

    public void register(BlockColor color, Block... blocks) {
        // Stored but never read; Minecraft tints blocks.
        for (Block block : blocks) colors.put(block, color);
    }
}
