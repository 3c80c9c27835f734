/*
 * Lets automatic cannon loaders drive a mounted medium cannon's breech from other mods, reaching
 * every foreign class only through reflection. Loaders register through track into a weak,
 * synchronized set, and each lookup copies that set under its lock before resolving loaders' mount
 * bindings to the mounted cannon entity, its contraption and the breech block entity at the
 * contraption's start position. onCannonFired and tickBoundLoader start a loader's cycle. The
 * package-level open, close, insert and availability methods take the cannon UUID from that cycle
 * and re-resolve the binding each time, so they fail once a different cannon is mounted. Each
 * breech change is then pushed through an optional compat class, and getScopeApfsdsReserve keeps a
 * separate weak set of cannons in APFSDS scope mode.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class MzLoaderAutomation {
    /**
     * Looked up only when createbigcannons is loaded; its public static sync(CannonAutoLoader,
     * Entity, BlockEntity) is the method invoked.
     */
    private static final String CBC_SYNC_COMPAT = "com.ralnevan.stabilizedturret.content.loader.MzLoaderCbcSyncCompat";

    /**
     * Item id of the spent casing; a breech holding it counts as ready for a new cycle, and the
     * casing is cleared once a loader accepts the cycle.
     */
    private static final ResourceLocation AUTOMATIC_CASING = ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "apfsds_medium_cannon_casing");

    /**
     * Compared with the contraption's exact runtime class name, so a subclass or any other
     * contraption type never matches.
     */
    private static final String MEDIUM_CONTRAPTION =
            "riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption";
    private static final Set<ResourceLocation> SUPPORTED_MOUNTS = Set.of(
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount"),
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "fixed_cannon_mount"),
            ResourceLocation.fromNamespaceAndPath("cbcmodernwarfare", "compact_mount"));

    /**
     * Weak keys let a loader drop out after it is garbage collected without an explicit untrack;
     * iterating a synchronized wrapper needs its lock, hence the copied snapshots below.
     */
    private static final Map<CannonAutoLoader, Boolean> TRACKED_LOADERS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A cannon stays in this set while its chamber is empty or holds a spent casing; it leaves
     * only when a round that is neither APFSDS nor a casing is chambered.
     */
    private static final Map<Entity, Boolean> APFSDS_SCOPE_CANNONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Adding the same loader again keeps a single entry.
     */
    static void track(CannonAutoLoader loader) {
        TRACKED_LOADERS.put(loader, Boolean.TRUE);
    }

    public static boolean isSupportedMount(Level level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        // A matching block id without a block entity at that position is rejected.
        return SUPPORTED_MOUNTS.contains(id) && level.getBlockEntity(pos) != null;
    }

    /**
     * Returns the APFSDS rounds available to the bound medium cannon (loaders plus a chambered round),
     * or -1 when the cannon is not in APFSDS scope mode.
     */
    public static int getScopeApfsdsReserve(Level level, BindingRef binding) {
        // Only the server tracks reserves; the client always gets -1.
        if (level == null || level.isClientSide || binding == null) return -1;
        Entity cannon = mountedCannon(binding.resolve(level));
        if (cannon == null || cannon.isRemoved()) return -1;
        Object contraption = invokeNoArg(cannon, "getContraption");
        if (contraption == null || !MEDIUM_CONTRAPTION.equals(contraption.getClass().getName())) return -1;
        BlockEntity breech = getBreech(contraption);
        // Null when the breech is missing or has no public getInputBuffer, which also guarantees
        // the breech is non-null past the next check.
        ItemStack chamber = itemStackResult(breech, "getInputBuffer");
        if (chamber == null) return -1;
        boolean chamberedApfsds = LoaderAmmunition.isStandard(chamber);
        boolean spentCasing = !chamber.isEmpty()
                && AUTOMATIC_CASING.equals(BuiltInRegistries.ITEM.getKey(chamber.getItem()));
        // A foreign round in the chamber takes the cannon out of scope mode.
        if (!chamber.isEmpty() && !chamberedApfsds && !spentCasing) {
            APFSDS_SCOPE_CANNONS.remove(cannon);
            return -1;
        }

        ResourceLocation breechId = BuiltInRegistries.BLOCK.getKey(breech.getBlockState().getBlock());
        int rounds = 0;
        boolean nextApfsds = false;
        CannonAutoLoader[] snapshot;
        synchronized (TRACKED_LOADERS) {
            snapshot = TRACKED_LOADERS.keySet().toArray(CannonAutoLoader[]::new);
        }
        for (CannonAutoLoader loader : snapshot) {
            // Only server-side loaders on the same server whose required breech block matches this
            // breech are counted.
            if (loader == null || loader.isRemoved() || loader.getLevel() == null
                    || loader.getLevel().isClientSide || loader.getLevel().getServer() != level.getServer()
                    || !loader.requiredBreechId().equals(breechId)) continue;
            BindingRef supply = loader.getCannonMountBinding();
            // The resolved entity is compared by identity, so the loader must be bound to this
            // exact cannon instance.
            if (supply == null || mountedCannon(supply.resolve(loader.getLevel())) != cannon) continue;
            rounds += loader.getApfsdsCount();
            nextApfsds |= LoaderAmmunition.isStandard(loader.getNextCartridge());
        }
        // Example: loaders holding 3 and 2 APFSDS with one APFSDS chambered give 6; with an empty
        // chamber and no APFSDS queued next, a previously marked cannon still gets 5, an unmarked
        // one gets -1.
        if (chamberedApfsds || nextApfsds) APFSDS_SCOPE_CANNONS.put(cannon, Boolean.TRUE);
        return APFSDS_SCOPE_CANNONS.containsKey(cannon) ? rounds + (chamberedApfsds ? 1 : 0) : -1;
    }

    /**
     * Called after a shot; when the breech holds the spent automatic casing, a ready bound loader starts its cycle
     * and the casing is cleared from the breech.
     */
    public static void onCannonFired(Object contraption, Entity cannonEntity) {
        if (contraption == null || cannonEntity == null || cannonEntity.isRemoved()) return;
        BlockEntity breech = getBreech(contraption);
        ItemStack spent = itemStackResult(breech, "getInputBuffer");
        // Anything other than the spent casing in the breech, including an empty buffer, leaves
        // the cannon untouched.
        if (breech == null || spent == null
                || !AUTOMATIC_CASING.equals(BuiltInRegistries.ITEM.getKey(spent.getItem()))) return;

        // The first matching loader in snapshot order wins; WeakHashMap gives no defined order.
        CannonAutoLoader loader = findReadyBoundLoader(cannonEntity, breech);
        if (loader == null || !loader.startAutomaticCycle(cannonEntity.getUUID())) return;
        // The spent casing is only removed once a loader has accepted the cycle.
        invokeNoArg(breech, "clearInputBuffer");
        syncBreechToSableTracking(loader, cannonEntity, breech);
    }

    /** Starts a cycle for an idle loader whose bound cannon has an empty breech or a spent casing. */
    static void tickBoundLoader(CannonAutoLoader loader) {
        // Busy loaders and loaders with no slots are skipped before any reflection runs.
        if (loader == null || loader.isRemoved() || loader.getLevel() == null
                || loader.getLevel().isClientSide || loader.isBusy() || loader.getSlotCount() == 0) return;
        Level level = loader.getLevel();
        BindingRef binding = loader.getCannonMountBinding();
        BlockEntity mount = binding == null ? null : binding.resolve(level);
        if (mount == null || !isSupportedMount(level, mount.getBlockPos())) return;
        Entity cannonEntity = mountedCannon(mount);
        if (cannonEntity == null || cannonEntity.isRemoved()) return;
        Object contraption = invokeNoArg(cannonEntity, "getContraption");
        if (contraption == null || !MEDIUM_CONTRAPTION.equals(contraption.getClass().getName())) return;
        // Null when the breech block differs from the one this loader requires.
        BlockEntity breech = getRequiredBreech(contraption, loader.requiredBreechId());
        ItemStack chamber = itemStackResult(breech, "getInputBuffer");
        if (breech == null || chamber == null) return;
        boolean spentCasing = !chamber.isEmpty()
                && AUTOMATIC_CASING.equals(BuiltInRegistries.ITEM.getKey(chamber.getItem()));
        // A live round already chambered means there is nothing to reload.
        if (!chamber.isEmpty() && !spentCasing) return;

        // Keeps a second loader from starting while another one bound to the same cannon is
        // mid-cycle.
        if (hasBusyLoaderFor(cannonEntity, loader)) return;
        // The breech is cleared only when the chamber held a casing; an empty chamber needs no
        // clearing.
        if (loader.startAutomaticCycle(cannonEntity.getUUID()) && spentCasing) {
            invokeNoArg(breech, "clearInputBuffer");
            syncBreechToSableTracking(loader, cannonEntity, breech);
        }
    }

    /**
     * True only when this call started the opening; an already open breech or a toggle that had no
     * effect both give false.
     */
    static boolean openBreechIfClosed(CannonAutoLoader loader, UUID expectedCannonId) {
        BlockEntity breech = resolveRequiredBreech(loader, expectedCannonId);
        if (breech == null) return false;
        boolean currentlyOpen = Boolean.TRUE.equals(invokeNoArg(breech, "isOpen"));
        if (currentlyOpen) return false;
        invokeNoArg(breech, "toggleOpening");
        boolean openedOrOpening = Boolean.TRUE.equals(invokeNoArg(breech, "isOpen"));
        Object direction = invokeNoArg(breech, "getOpenDirection");
        // Opening may be gradual, so isOpen can still be false right after the toggle; a positive
        // open direction also counts as started.
        if (openedOrOpening || (direction instanceof Number number && number.intValue() > 0)) {
            syncBreechToSableTracking(loader, expectedCannonId, breech);
            return true;
        }
        return false;
    }

    /**
     * Unlike the open call, an already closed breech gives true; false means the breech is
     * unresolvable or stayed open after the toggle.
     */
    static boolean closeBreechIfOpen(CannonAutoLoader loader, UUID expectedCannonId) {
        BlockEntity breech = resolveRequiredBreech(loader, expectedCannonId);
        if (breech == null) return false;
        if (!Boolean.TRUE.equals(invokeNoArg(breech, "isOpen"))) return true;
        invokeNoArg(breech, "toggleOpening");
        if (Boolean.TRUE.equals(invokeNoArg(breech, "isOpen"))) return false;
        syncBreechToSableTracking(loader, expectedCannonId, breech);
        return true;
    }

    /**
     * Available means the binding still leads to the expected cannon, a medium contraption and the
     * loader's required breech block.
     */
    static boolean isCannonAvailable(CannonAutoLoader loader, UUID expectedCannonId) {
        return resolveRequiredBreech(loader, expectedCannonId) != null;
    }

    static boolean insertCartridge(CannonAutoLoader loader, UUID expectedCannonId) {
        if (loader == null || loader.getLevel() == null || expectedCannonId == null) return false;
        BlockEntity breech = resolveRequiredBreech(loader, expectedCannonId);
        ItemStack input = itemStackResult(breech, "getInputBuffer");
        // Inserts only into an empty input buffer, never over a chambered round or casing.
        if (breech == null || input == null || !input.isEmpty()) return false;
        ItemStack cartridge = loader.getNextCartridge();
        if (cartridge.isEmpty()) return false;
        // The breech always receives a one-item stack regardless of the cartridge's original
        // count.
        cartridge.setCount(1);
        // True whenever setInputBuffer was found and returned without throwing.
        boolean inserted = invokeItemStackArg(breech, "setInputBuffer", cartridge);
        if (inserted) syncBreechToSableTracking(loader, expectedCannonId, breech);
        return inserted;
    }

    /**
     * Re-resolves the binding and syncs only while the mounted entity still carries the expected
     * UUID.
     */
    private static void syncBreechToSableTracking(
            CannonAutoLoader loader, UUID expectedCannonId, BlockEntity breech) {
        if (loader == null || loader.getLevel() == null || expectedCannonId == null) return;
        BindingRef binding = loader.getCannonMountBinding();
        BlockEntity mount = binding == null ? null : binding.resolve(loader.getLevel());
        Entity entity = mountedCannon(mount);
        if (entity != null && expectedCannonId.equals(entity.getUUID())) {
            syncBreechToSableTracking(loader, entity, breech);
        }
    }

    private static void syncBreechToSableTracking(
            CannonAutoLoader loader, Entity cannonEntity, BlockEntity breech) {
        // The mod check comes first so the compat class is never loaded without createbigcannons.
        if (loader == null || loader.getLevel() == null || cannonEntity == null || breech == null
                || !ModList.get().isLoaded("createbigcannons")) return;
        // The compat class is loaded reflectively so this class does not link against CBC directly.
        try {
            // Resolved and initialised on every call rather than cached.
            Class<?> compat = Class.forName(CBC_SYNC_COMPAT, true, MzLoaderAutomation.class.getClassLoader());
            compat.getMethod("sync", CannonAutoLoader.class, Entity.class, BlockEntity.class)
                    .invoke(null, loader, cannonEntity, breech);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Sync failures are ignored.
        }
    }

    @Nullable
    private static BlockEntity resolveRequiredBreech(CannonAutoLoader loader, UUID expectedCannonId) {
        // Each step of the binding, entity, UUID, contraption and breech chain returns null on
        // mismatch.
        if (loader == null || loader.getLevel() == null || expectedCannonId == null) return null;
        BindingRef binding = loader.getCannonMountBinding();
        BlockEntity mount = binding == null ? null : binding.resolve(loader.getLevel());
        Entity entity = mountedCannon(mount);
        if (entity == null || !expectedCannonId.equals(entity.getUUID())) return null;
        Object contraption = invokeNoArg(entity, "getContraption");
        if (contraption == null || !MEDIUM_CONTRAPTION.equals(contraption.getClass().getName())) return null;
        return getRequiredBreech(contraption, loader.requiredBreechId());
    }

    @Nullable
    private static CannonAutoLoader findReadyBoundLoader(Entity cannonEntity, BlockEntity breech) {
        CannonAutoLoader[] snapshot;
        synchronized (TRACKED_LOADERS) {
            snapshot = TRACKED_LOADERS.keySet().toArray(CannonAutoLoader[]::new);
        }
        // With no breech the id is null, so no loader's required id can equal it and null is
        // returned.
        ResourceLocation breechId = breech == null ? null
                : BuiltInRegistries.BLOCK.getKey(breech.getBlockState().getBlock());
        for (CannonAutoLoader loader : snapshot) {
            if (loader == null || loader.isRemoved() || loader.getLevel() == null
                    || loader.getLevel().isClientSide || loader.isBusy() || loader.getSlotCount() == 0
                    || loader.getLevel().getServer() != cannonEntity.level().getServer()) continue;
            BindingRef binding = loader.getCannonMountBinding();
            BlockEntity mount = binding == null ? null : binding.resolve(loader.getLevel());
            if (loader.requiredBreechId().equals(breechId) && mount != null
                    && isSupportedMount(loader.getLevel(), mount.getBlockPos())
                    && mountedCannon(mount) == cannonEntity) return loader;
        }
        return null;
    }

    private static boolean hasBusyLoaderFor(Entity cannonEntity, CannonAutoLoader candidate) {
        CannonAutoLoader[] snapshot;
        synchronized (TRACKED_LOADERS) {
            snapshot = TRACKED_LOADERS.keySet().toArray(CannonAutoLoader[]::new);
        }
        for (CannonAutoLoader loader : snapshot) {
            // Only the candidate itself is excluded; any busy loader resolving to the same cannon
            // entity blocks it, without a side or server check.
            if (loader == null || loader == candidate || loader.isRemoved() || loader.getLevel() == null
                    || !loader.isBusy()) continue;
            BindingRef binding = loader.getCannonMountBinding();
            BlockEntity mount = binding == null ? null : binding.resolve(loader.getLevel());
            if (mount != null && mountedCannon(mount) == cannonEntity) return true;
        }
        return false;
    }

    @Nullable
    private static BlockEntity getBreech(Object contraption) {
        // The breech is the block entity stored in presentBlockEntities under the contraption's
        // start position.
        Object rawStart = invokeNoArg(contraption, "getStartPos");
        Field presentField = findField(contraption.getClass(), "presentBlockEntities");
        if (!(rawStart instanceof BlockPos start) || presentField == null) return null;
        try {
            // Needed because the field may be private or declared on a superclass.
            presentField.setAccessible(true);
            Object rawMap = presentField.get(contraption);
            if (!(rawMap instanceof Map<?, ?> map)) return null;
            return map.get(start) instanceof BlockEntity breech ? breech : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @Nullable
    private static BlockEntity getRequiredBreech(Object contraption, ResourceLocation requiredBreech) {
        BlockEntity breech = getBreech(contraption);
        if (breech == null) return null;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(breech.getBlockState().getBlock());
        return requiredBreech.equals(id) ? breech : null;
    }

    @Nullable
    private static Entity mountedCannon(@Nullable BlockEntity mount) {
        // On a mount block entity, getContraption yields the cannon entity; the same method name
        // on that entity yields its contraption.
        Object result = invokeNoArg(mount, "getContraption");
        return result instanceof Entity entity ? entity : null;
    }

    @Nullable
    private static Object invokeNoArg(@Nullable Object owner, String name) {
        if (owner == null) return null;
        try {
            // getMethod only finds public methods, inherited ones included; any failure returns
            // null.
            Method method = owner.getClass().getMethod(name);
            return method.invoke(owner);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @Nullable
    private static ItemStack itemStackResult(@Nullable Object owner, String name) {
        Object result = invokeNoArg(owner, name);
        return result instanceof ItemStack stack ? stack : null;
    }

    /**
     * Returns true once the call completes; the method's own return value is ignored.
     */
    private static boolean invokeItemStackArg(Object owner, String name, ItemStack stack) {
        try {
            Method method = owner.getClass().getMethod(name, ItemStack.class);
            method.invoke(owner, stack);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @Nullable
    private static Field findField(Class<?> type, String name) {
        // getDeclaredField sees one class's own fields only, private ones included, so
        // superclasses are searched in turn.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException | LinkageError ignored) {
                // Continue with the superclass.
            }
        }
        return null;
    }

    /**
     * Static helpers only; no instances are created.
     */
    private MzLoaderAutomation() {}
}
