// Stand-in for Create's AllItems (not served by any registry): only the members this mod calls.
package com.simibubi.create;

import java.util.function.Supplier;

import com.simibubi.create.content.equipment.wrench.WrenchItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.Tags;

/** Create's items used by this mod; each is made on first use. */
public class AllItems {
    /** Create's data pack tags the wrench as c:tools/wrench. */
    public static final ItemEntry<WrenchItem> WRENCH = new ItemEntry<>(
            () -> ItemStack.tag(Tags.Items.TOOLS_WRENCH, new WrenchItem(new Item.Properties())));
    public static final ItemEntry<Item> SUPER_GLUE = new ItemEntry<>(() -> new Item(new Item.Properties()));

    /** An item made once, on first use. */
    public static final class ItemEntry<T extends Item> implements Supplier<T> {
        private final Supplier<T> factory;
        private T item;

        ItemEntry(Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            if (item == null) item = factory.get();
            return item;
        }

        public boolean isIn(ItemStack stack) {
            return stack.is(get());
        }

        public ItemStack asStack() {
            return new ItemStack(get());
        }
    }
}
