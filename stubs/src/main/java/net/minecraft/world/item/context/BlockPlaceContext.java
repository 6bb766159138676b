// Stand-in for Minecraft's BlockPlaceContext: where a block item would put its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = getHitResult().getBlockPos();
        this.relativePos = clicked.relative(getHitResult().getDirection());
        this.replaceClicked = getLevel().getBlockState(clicked).canBeReplaced(this);
    }

    /** The clicked block when it can be replaced, else the one against the clicked face. */
    @Override
    public BlockPos getClickedPos() { return replaceClicked ? getHitResult().getBlockPos() : relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
}
