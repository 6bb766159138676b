// Stand-in for Minecraft's Player: inventory, open menu, sneaking, messages and permissions.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }

    @Override public float getEyeHeight() { return 1.62f; }
    public float getBbHeight() { return isCrouching() ? 1.5f : 1.8f; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Sneaking turns a use into the secondary use. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /**
     * Always false in this stub; Minecraft reads it from the player's game mode.
     */
    public boolean isCreative() { return false; }

    @Override
    public boolean hasInfiniteMaterials() { return isCreative(); }

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    public void displayClientMessage(Component message, boolean actionBar) {}

    public void sendSystemMessage(Component message) {}

    public boolean hasPermissions(int level) { return false; }

    /** Whether the block is within the player's reach from the eyes, plus a buffer. */
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double reach = 4.5 + buffer;
        AABB box = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX() - eye.x, 0), eye.x - box.maxX());
        double dy = Math.max(Math.max(box.minY() - eye.y, 0), eye.y - box.maxY());
        double dz = Math.max(Math.max(box.minZ() - eye.z, 0), eye.z - box.maxZ());
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /** Throws the stack from the eyes into the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // Ignores includeThrowerName and gives the item no motion or pickup delay, whereas
        // Minecraft throws it forward and can record the thrower.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
