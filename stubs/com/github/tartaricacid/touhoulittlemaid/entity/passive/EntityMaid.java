// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

public class EntityMaid extends Mob {
    /** The maid's carried inventory; the stand-in carries nothing. */
    private static final IItemHandler NO_INVENTORY = new IItemHandler() {
        @Override
        public int getSlots() {
            return 0;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 0;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };

    private final SchedulePos schedulePos = new SchedulePos();
    private final ChatBubbleManager chatBubbleManager = new ChatBubbleManager();
    private IMaidTask task;
    private boolean homeModeEnable;

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
    }

    /**
     * This stub returns null until setTask is called, whereas the real maid always has a task and
     * starts on its idle one.
     */
    public IMaidTask getTask() {
        return this.task;
    }

    /** Sets the maid's work task, as choosing it in the maid's screen does. */
    public void setTask(IMaidTask task) {
        this.task = task;
    }

    public SchedulePos getSchedulePos() {
        return this.schedulePos;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return this.chatBubbleManager;
    }

    /**
     * This stub ignores handsFirst and gives an inventory of zero slots, so any insert hands the
     * whole stack back and nothing can be extracted, unlike the real maid's carried items.
     */
    public IItemHandler getAvailableInv(boolean handsFirst) {
        return NO_INVENTORY;
    }

    public boolean isHomeModeEnable() {
        return this.homeModeEnable;
    }

    public void setHomeModeEnable(boolean homeModeEnable) {
        this.homeModeEnable = homeModeEnable;
    }
}
