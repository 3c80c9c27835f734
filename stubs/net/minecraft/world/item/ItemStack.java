// Stand-in for Minecraft's ItemStack (not served by any registry): an item, a count and data components, with NBT and buffer forms.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new HashMap<>());
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::encode, ItemStack::decode);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                // On an empty stack this stub throws IllegalArgumentException. Minecraft throws
                // EncoderException on write and DecoderException on read.
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                encode(buffer, stack);
            },
            buffer -> {
                ItemStack stack = decode(buffer);
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return stack;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new HashMap<>(item == null ? Map.of() : item.asItem().components()));
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** No data packs are loaded by the stand-in: an item tag holds only the items other stand-ins put in it with tag(). */
    public boolean is(TagKey<Item> tag) {
        return TAGGED.getOrDefault(tag, Set.of()).contains(getItem());
    }

    private static final Map<TagKey<Item>, Set<Item>> TAGGED = new java.util.concurrent.ConcurrentHashMap<>();

    /** Stand-in only: puts an item in a tag, as the owning mod's data pack would; returns the item. */
    public static <T extends Item> T tag(TagKey<Item> tag, T item) {
        TAGGED.computeIfAbsent(tag, key -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(item);
        return item;
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.getAbilities().instabuild) shrink(amount);
    }

    public int getMaxStackSize() {
        // This stub reads the size from the item. Minecraft reads the stack's max stack size
        // component, which a stack may override.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, Player player,
                                                                      net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    /** The tooltip: the name, the item's own lines, then whatever NeoForge's tooltip event's listeners add. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Minecraft also adds lines for components such as enchantments and attribute modifiers,
        // and the item id under an advanced flag; this stub leaves them out.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines));
        return lines;
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (isEmpty()) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    // ---- comparison ----

    public static boolean matches(ItemStack first, ItemStack second) {
        if (first == second) return true;
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!isSameItem(first, second)) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return Objects.equals(first.components, second.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        // Gives 0 for an empty stack and uses another formula than Minecraft, which hashes every
        // non-null stack, empty ones too, from its item and components.
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    // ---- NBT ----

    /** The stack as a compound with id, count and every component that has a codec. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        // The registries argument is ignored, every component is written with defaults included,
        // and one that fails to encode is dropped. Minecraft uses registry-aware ops, writes only
        // the patch against the item's defaults and throws on failure.
        components.forEach((type, value) -> {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key == null || type.codec() == null) return;
            encodeComponent(type, value).ifPresent(encoded -> saved.put(key.toString(), encoded));
        });
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<Tag> encodeComponent(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.contains("count", 99) ? compound.getInt("count") : 1);
        CompoundTag saved = compound.getCompound("components");
        for (String key : saved.getAllKeys()) {
            ResourceLocation typeId = ResourceLocation.tryParse(key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            // An unknown id or a value that fails to decode is skipped without a log here.
            // Minecraft logs the item as invalid when its codec fails.
            if (type != null && type.codec() != null) decodeComponent(stack, type, saved.get(key));
        }
        return Optional.of(stack);
    }

    private static <T> void decodeComponent(ItemStack stack, DataComponentType<T> type, Tag tag) {
        type.codec().parse(NbtOps.INSTANCE, tag).result().ifPresent(value -> stack.components.put(type, value));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    // ---- buffers ----

    private static void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        if (stack.isEmpty()) {
            buffer.writeVarInt(0);
            return;
        }
        buffer.writeVarInt(stack.count);
        // This stub writes a resource location and the full component list. Minecraft writes the
        // item's numeric registry id and only the component patch, so the bytes do not match the
        // real format.
        buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        Map<ResourceLocation, Map.Entry<DataComponentType<?>, Object>> synced = new java.util.TreeMap<>();
        stack.components.forEach((type, value) -> {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key != null && type.streamCodec() != null) synced.put(key, Map.entry(type, value));
        });
        buffer.writeVarInt(synced.size());
        synced.forEach((key, entry) -> {
            buffer.writeResourceLocation(key);
            encodeComponent(buffer, entry.getKey(), entry.getValue());
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void encodeComponent(RegistryFriendlyByteBuf buffer, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buffer, (T) value);
    }

    private static ItemStack decode(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(buffer.readResourceLocation());
        ItemStack stack = new ItemStack(item, count, new HashMap<>());
        int size = buffer.readVarInt();
        for (int i = 0; i < size; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(buffer.readResourceLocation());
            stack.components.put(type, type.streamCodec().decode(buffer));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
