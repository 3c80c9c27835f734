/*
 * Adds extra lines to item tooltips on the client. onItemTooltip handles a fixed run of special
 * cases first: items carrying an armor level, the composite armor plate, the stabilizer controller
 * and two display items. For any other item it maps the registry namespace and path to a profile
 * name, and that name becomes a translation-key prefix. A profile's summary and its numbered
 * condition/behaviour pairs are appended only while Shift is held. Otherwise only a Create-style
 * "hold Shift" prompt is shown, and it is skipped when the tooltip already has one. Body text is
 * wrapped by Create's TooltipHelper, using gray for normal text and white for highlights.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.armor.ArmorUpgrade;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodCompat;
import com.ralnevan.stabilizedturret.copypoly.PolyItem;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.foundation.item.TooltipHelper;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Registered for client-side events only, so tooltips change only on the client.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class FireControlTooltipHandler {
    private static final Style DESCRIPTION = TooltipHelper.styleFromColor(ChatFormatting.GRAY);
    private static final Style HIGHLIGHT = TooltipHelper.styleFromColor(ChatFormatting.WHITE);
    /**
     * Highest condition/behaviour pair number read for a profile; pairs numbered above 12 are
     * never shown, even if translated.
     */
    private static final int MAX_SECTIONS = 12;
    /**
     * Exact mianbaos_modernwarfare item paths that map to the antitank_launcher profile.
     */
    private static final Set<String> MIANBAO_ANTI_TANK_LAUNCHERS = Set.of(
            "antitankemissilelauncher",
            "antitankemissilelauncherh_2",
            "antitankmissilelaunchererxing_right",
            "antitankmissilelaunchererxing_left",
            "antitankmissilelaunchersixing",
            "antitankmissilelaunchersanxing",
            "antitank_missile_launcher_type_1",
            "antitank_missile_launcher_type_2_left",
            "antitank_missile_launcher_type_2_right",
            "antitank_missile_launcher_type_3",
            "antitank_missile_launcher_type_4");
    /**
     * Exact paths for the aircraft_missile_rack profile; aircraftMissileProfile runs first, so a
     * rack path that contains a missile name gets that missile's profile instead.
     */
    private static final Set<String> MIANBAO_AIRCRAFT_RACKS = Set.of(
            "rack",
            "far_missile_1rack",
            "far_missile_2rack",
            "medium_missile_rack",
            "medium_ai_mmissile_2rack",
            "close_missile_1rack",
            "close_missile_2rack",
            "agm_missile_1rack",
            "agm_missile_2rack",
            "agm_missile_3rack",
            "agm_missile_4rack",
            "laser_guided_missile_rack",
            "mica_em_rack",
            "aim_120_rack",
            "aim_9x_rack");
    /**
     * Missile block paths that map to the cruise_launcher profile.
     */
    private static final Set<String> MIANBAO_DIRECT_MISSILE_BLOCKS = Set.of(
            "cruisemissileblock",
            "cruisemissilelowblock",
            "nuclearcruisemissile",
            "groundnuclearcruisemissile",
            "groundmissile_1",
            "groundmissile_2",
            "groundmissile_3",
            "groundmissile_4");
    /**
     * Guards the per-item switch in mianbaoProfile, and every entry has its own case there.
     */
    private static final Set<String> MIANBAO_VLS_MISSILES = Set.of(
            "cruisemissileitem",
            "cruisemissilelowitem",
            "nuclearcruisemissileitem",
            "groundnuclearcruisemissileitem",
            "groundmissile_1item",
            "groundmissile_2item",
            "groundmissile_3item",
            "groundmissile_4item");
    private static final Set<String> MIANBAO_AUTOCANNON_BREECHES = Set.of(
            "autocannonbreech",
            "rotarycannonbreech");
    private static final Set<String> MIANBAO_AUTOCANNON_BARRELS = Set.of(
            "autocannonwidebarrel",
            "autocannonmidbarrel",
            "autocannonfinebarrel",
            "autocannonmuzzlebrake",
            "rotarycannonbarrel",
            "rotarygunbarrel");

    /**
     * LOWEST priority lets every other listener add its lines first, so hasShiftPrompt can see a
     * prompt that another mod already added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemTooltip(final ItemTooltipEvent event) {
        // Shows the stack's armor level out of 100 in gold, then returns before any other branch.
        if (event.getItemStack().getItem() instanceof PolyItem) {
            event.getToolTip().add(Component
                    .translatable("tooltip.create_fire_control.armor_level",
                            ArmorUpgrade.level(event.getItemStack()), 100)
                    .withStyle(ChatFormatting.GOLD));
            return;
        }

        if (event.getItemStack().is(ModItems.COMPOSITE_ARMOR_PLATE.get())) {
            List<Component> tooltip = event.getToolTip();
            boolean shiftDown = Screen.hasShiftDown();
            tooltip.add(Component.empty());
            tooltip.add(shiftPrompt(shiftDown));
            if (!shiftDown) return;
            tooltip.add(Component.empty());
            // Each method name completes a key such as composite_armor_plate.smithing, wrapped
            // without indent, in this order.
            for (String method : List.of("smithing", "pressing", "mixing", "repair"))
                addWrapped(tooltip, "tooltip.create_fire_control.composite_armor_plate." + method, 0);
            return;
        }

        // Uses its own layout rather than the shared summary and pairs layout.
        if (event.getItemStack().is(ModItems.STABILIZER_CONTROLLER.get())) {
            addOriginalFireControlTooltip(event);
            return;
        }

        if (event.getItemStack().is(ModItems.CONNECTED_DISPLAY.get())) {
            addCreateSummary(event, "connected_display");
            return;
        }

        if (event.getItemStack().is(ModItems.CONNECTED_DISPLAY_CONSOLE.get())) {
            addCreateSummary(event, "connected_display_console");
            return;
        }

        Item item = event.getItemStack().getItem();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        String profile = compatibilityProfile(item, itemId);
        // A null profile means the item is unrelated, so its tooltip is left unchanged.
        if (profile == null) return;

        List<Component> tooltip = event.getToolTip();
        boolean shiftDown = Screen.hasShiftDown();
        // Avoids a second prompt when the item's own tooltip, for example a Create item's, already
        // shows one.
        boolean alreadyHasShiftSummary = hasShiftPrompt(tooltip);
        if (!alreadyHasShiftSummary) {
            tooltip.add(Component.empty());
            tooltip.add(shiftPrompt(shiftDown));
        }
        if (!shiftDown) return;

        tooltip.add(Component.empty());
        tooltip.add(Component.translatable("tooltip.create_fire_control.compat.title")
                .withStyle(ChatFormatting.GOLD));
        addProfile(tooltip, profile);
    }

    /**
     * Shows the mod's own hold_shift line rather than Create's prompt. With Shift held, it adds
     * four short sections and then eight wrapped detail sections, always in this order.
     */
    private static void addOriginalFireControlTooltip(final ItemTooltipEvent event) {
        event.getToolTip().add(Component.empty());
        if (!Screen.hasShiftDown()) {
            event.getToolTip().add(Component.translatable("tooltip.create_fire_control.hold_shift")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        addOriginalSection(event, "stabilization", "tooltip.create_fire_control.fire_control.stabilization");
        addOriginalSection(event, "aiming", "tooltip.create_fire_control.fire_control.aiming");
        addOriginalSection(event, "binding", "tooltip.create_fire_control.fire_control.binding");
        addOriginalSection(event, "remote", "tooltip.create_fire_control.fire_control.remote");
        addFireControlDetail(event, "ballistics");
        addFireControlDetail(event, "optics");
        addFireControlDetail(event, "anti_tank");
        addFireControlDetail(event, "air_defense");
        addFireControlDetail(event, "aircraft");
        addFireControlDetail(event, "electro_optical");
        addFireControlDetail(event, "inputs");
        addFireControlDetail(event, "configuration");
    }

    /**
     * The title key is built from the section name, while the body key is passed in whole; the
     * body is indented by two spaces and is not wrapped.
     */
    private static void addOriginalSection(final ItemTooltipEvent event, final String title, final String body) {
        event.getToolTip().add(Component
                .translatable("tooltip.create_fire_control.fire_control." + title + ".title")
                .withStyle(ChatFormatting.GOLD));
        event.getToolTip().add(Component.literal("  ")
                .append(Component.translatable(body))
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * The wrapped body uses the base key itself with no suffix, indented one level under its gold
     * title.
     */
    private static void addFireControlDetail(final ItemTooltipEvent event, final String section) {
        String baseKey = "tooltip.create_fire_control.fire_control.details." + section;
        event.getToolTip().add(Component.translatable(baseKey + ".title")
                .withStyle(ChatFormatting.GOLD));
        addWrapped(event.getToolTip(), baseKey, 1);
    }

    /**
     * Same prompt handling as the composite plate, but the body comes from the shared summary and
     * pairs layout under the given prefix.
     */
    private static void addCreateSummary(final ItemTooltipEvent event, final String profile) {
        List<Component> tooltip = event.getToolTip();
        boolean shiftDown = Screen.hasShiftDown();
        tooltip.add(Component.empty());
        tooltip.add(shiftPrompt(shiftDown));
        if (!shiftDown) return;
        tooltip.add(Component.empty());
        addProfileFromBase(tooltip, "tooltip.create_fire_control." + profile);
    }

    /**
     * Chooses a profile by namespace first, then by path; any namespace or path not listed returns
     * null. For example create:wrench gives binding_tool, and simulated:swivel_bearing gives
     * physical_bearing.
     */
    private static String compatibilityProfile(final Item item, final ResourceLocation itemId) {
        return switch (itemId.getNamespace()) {
            case "create" -> createProfile(item, itemId.getPath());
            case "simulated" -> itemId.getPath().equals("swivel_bearing") ? "physical_bearing" : null;
            case "interiors" -> isInteriorsSeat(itemId.getPath()) ? "operator_seat" : null;
            case "sable_schematic_api" -> switch (itemId.getPath()) {
                case "survival_blueprint", "blueprint_tool" -> "blueprint";
                default -> null;
            };
            case "drivebywire" -> switch (itemId.getPath()) {
                case "controller_hub", "tweaked_controller_hub" -> "controller_hub";
                default -> null;
            };
            case "create_tweaked_controllers" -> itemId.getPath().equals("tweaked_linked_controller")
                    ? "remote_controller" : null;
            case "yuushya" -> switch (itemId.getPath()) {
                case "itemblock", "showblock" -> "yuushya_barrel";
                default -> null;
            };
            case "createbigcannons" -> createBigCannonsProfile(item, itemId.getPath());
            case "cbcmodernwarfare" -> itemId.getPath().equals("compact_mount") ? "cannon_mount" : null;
            case "mianbaos_modernwarfare" -> mianbaoProfile(itemId);
            case "create_fire_control" -> itemId.getPath().equals("wireless_signal_processor")
                    ? "controller_hub" : null;
            default -> null;
        };
    }

    /**
     * Named paths take precedence. After that, any Create block item whose block is a SeatBlock
     * becomes operator_seat, so seat items need not be listed by path.
     */
    private static String createProfile(final Item item, final String path) {
        return switch (path) {
            case "linked_controller" -> "remote_controller";
            case "wrench" -> "binding_tool";
            case "mechanical_bearing" -> "radar_bearing";
            default -> item instanceof BlockItem blockItem && blockItem.getBlock() instanceof SeatBlock
                    ? "operator_seat" : null;
        };
    }

    /**
     * Mount paths are matched by name. Ammo items are recognised by comparing class names as
     * strings, so this class never refers to those Create Big Cannons classes directly.
     */
    private static String createBigCannonsProfile(final Item item, final String path) {
        if (path.equals("cannon_mount") || path.equals("fixed_cannon_mount")) return "cannon_mount";
        if (hasTypeInHierarchy(item,
                "rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem"))
            return "autocannon_ammo";
        if (hasTypeInHierarchy(item,
                "rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem"))
            return "autocannon_ammo_container";
        return null;
    }

    /**
     * The first check that matches wins, so the order matters. For example, the launcher set is
     * tested before the anti-tank missile prefix test.
     */
    private static String mianbaoProfile(final ResourceLocation itemId) {
        String path = itemId.getPath();
        if (MIANBAO_ANTI_TANK_LAUNCHERS.contains(path)) return "antitank_launcher";
        if (isMianbaoAntiTankMissile(path)) return "antitank_missile";
        if (MianbaoAirDefenseCompat.isLauncherId(itemId)) return "air_defense_launcher";
        if (isMianbaoAirDefenseMissile(path)) return "air_defense_missile";
        if (path.equals("electroopticalpod") || path.equals("electroopticalpod_2")
                || path.equals("electroopticalpod_3")) return "electro_optical_pod";
        if (path.equals("jetradar")) return "aircraft_radar";
        // Runs before the rack check. As a result, a path like agm_missile_3rack compacts to
        // agmmissile3rack and returns aircraft_agm_1_missile rather than the rack profile.
        String aircraftMissile = aircraftMissileProfile(path);
        if (aircraftMissile != null) return aircraftMissile;
        if (MIANBAO_AIRCRAFT_RACKS.contains(path) || MianbaoBombCompat.rackIds().contains(itemId)) return "aircraft_missile_rack";
        if (MianbaoRocketPodCompat.isPodId(itemId)) return "aircraft_rocket_pod";
        if (MIANBAO_DIRECT_MISSILE_BLOCKS.contains(path)) return "cruise_launcher";
        if (path.equals("groundmissilelauncherhead") || path.equals("groundmissilelaunchertail"))
            return "vls_structure";
        // Each VLS missile item gets its own profile, chosen by its exact path.
        if (MIANBAO_VLS_MISSILES.contains(path)) return switch (path) {
            case "cruisemissileitem" -> "cruise_missile";
            case "cruisemissilelowitem" -> "low_altitude_cruise_missile";
            case "nuclearcruisemissileitem" -> "nuclear_cruise_missile";
            case "groundnuclearcruisemissileitem" -> "ground_nuclear_missile";
            case "groundmissile_1item" -> "ground_he_missile";
            case "groundmissile_2item" -> "ground_cluster_missile";
            case "groundmissile_3item" -> "ground_cruise_missile";
            case "groundmissile_4item" -> "ground_low_cruise_missile";
            default -> null;
        };
        if (MIANBAO_AUTOCANNON_BREECHES.contains(path)) return "autocannon_breech";
        if (MIANBAO_AUTOCANNON_BARRELS.contains(path)) return "autocannon_barrel";
        return null;
    }

    /**
     * For example, antitankmissilelaunchersixing starts with the prefix but contains "launcher",
     * so it is not treated as a missile.
     */
    private static boolean isMianbaoAntiTankMissile(final String path) {
        return path.startsWith("antitankmissile") && !path.contains("launcher");
    }

    private static boolean isMianbaoAirDefenseMissile(final String path) {
        return path.startsWith("antiairmissile") && !path.contains("launcher");
    }

    /**
     * The three named missiles and their racks are matched exactly. After that, underscores are
     * removed so that spellings such as far_missile_1 and farmissile1item both contain
     * farmissile1. A compacted path without "missile" returns null at once.
     */
    private static String aircraftMissileProfile(final String path) {
        if (path.equals("aim_9x") || path.equals("aim_9x_rack")) return "aircraft_aim_9x_missile";
        if (path.equals("mica_em") || path.equals("mica_em_rack")) return "aircraft_mica_em_missile";
        if (path.equals("aim_120") || path.equals("aim_120_rack")) return "aircraft_aim_120d_missile";
        String compact = path.replace("_", "");
        if (!compact.contains("missile")) return null;
        if (compact.contains("farmissile1")) return "aircraft_far_1_missile";
        if (compact.contains("farmissile2")) return "aircraft_far_2_missile";
        // Covers both the "ai_missile" and "ai_mmissile" spellings once underscores are removed.
        if (compact.contains("mediumaimissile2") || compact.contains("mediumaimmissile2"))
            return "aircraft_medium_ai_2_missile";
        if (compact.contains("mediummissile") || compact.equals("missile2") || compact.equals("missile2item"))
            return "aircraft_medium_missile";
        if (compact.contains("closemissile1")) return "aircraft_close_1_missile";
        if (compact.contains("closemissile2")) return "aircraft_close_2_missile";
        if (compact.contains("agmmissile1")) return "aircraft_agm_1_missile";
        if (compact.contains("agmmissile2")) return "aircraft_agm_2_missile";
        // Variants 3 and 4 reuse the agm 1 and agm 2 profiles.
        if (compact.contains("agmmissile3")) return "aircraft_agm_1_missile";
        if (compact.contains("agmmissile4")) return "aircraft_agm_2_missile";
        if (compact.contains("laserguidedmissile")) return "aircraft_laser_guided_missile";
        return null;
    }

    /**
     * Matches kelp_seat or any path ending in _chair.
     */
    private static boolean isInteriorsSeat(final String path) {
        return path.equals("kelp_seat") || path.endsWith("_chair")
                || path.endsWith("_floor_chair");
    }

    /**
     * Walks from the item's runtime class up the superclass chain until getSuperclass returns
     * null; interfaces are not checked.
     */
    private static boolean hasTypeInHierarchy(final Item item, final String expectedClassName) {
        for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass())
            if (type.getName().equals(expectedClassName)) return true;
        return false;
    }

    /**
     * A line counts as a prompt in either of two cases. The first is when its plain text equals
     * Create's rendered prompt; styles are ignored by getString, so the pressed and unpressed
     * forms match alike. The second is when it contains the localised Shift name together with an
     * English or Chinese hold, summary, description or detail word. If the Shift name is blank,
     * only the exact match is used.
     */
    private static boolean hasShiftPrompt(final List<Component> tooltip) {
        String createPrompt = shiftPrompt(false).getString();
        String shiftName = Component.translatable("create.tooltip.keyShift")
                .getString().toLowerCase(Locale.ROOT);
        for (Component line : tooltip) {
            String text = line.getString();
            if (text.equals(createPrompt)) return true;

            String normalized = text.toLowerCase(Locale.ROOT);
            if (!shiftName.isBlank() && normalized.contains(shiftName)
                    && (normalized.contains("hold")
                            || normalized.contains("按住")
                            || normalized.contains("概要")
                            || normalized.contains("summary")
                            || normalized.contains("description")
                            || normalized.contains("详细")))
                return true;
        }
        return false;
    }

    /**
     * Create's hold-for-description text with the Shift key name filled in; the name turns white
     * while Shift is pressed.
     */
    private static Component shiftPrompt(final boolean shiftDown) {
        return Component.translatable("create.tooltip.holdForDescription",
                Component.translatable("create.tooltip.keyShift")
                        .withStyle(shiftDown ? ChatFormatting.WHITE : ChatFormatting.GRAY))
                .withStyle(ChatFormatting.DARK_GRAY);
    }

    private static void addProfile(final List<Component> tooltip, final String profile) {
        addProfileFromBase(tooltip, "tooltip.create_fire_control.compat." + profile);
    }

    /**
     * The summary is always added. Pairs are then read from 1 upward and stop at the first number
     * where either key is missing, so numbering must have no gaps. For example, if condition1,
     * behaviour1 and condition2 exist but behaviour2 does not, only pair 1 is shown, and pair 3 is
     * never read.
     */
    private static void addProfileFromBase(final List<Component> tooltip, final String baseKey) {
        addWrapped(tooltip, baseKey + ".summary", 0);

        for (int section = 1; section <= MAX_SECTIONS; section++) {
            String conditionKey = baseKey + ".condition" + section;
            String behaviourKey = baseKey + ".behaviour" + section;
            if (!I18n.exists(conditionKey) || !I18n.exists(behaviourKey)) break;

            tooltip.add(Component.empty());
            tooltip.add(Component.translatable(conditionKey).withStyle(ChatFormatting.GRAY));
            addWrapped(tooltip, behaviourKey, 1);
        }
    }

    /**
     * Resolves the key with the client's current language, which gives back the key itself when no
     * translation exists, then adds the wrapped lines at the given indent level.
     */
    private static void addWrapped(final List<Component> tooltip, final String translationKey, final int indent) {
        tooltip.addAll(TooltipHelper.cutStringTextComponent(
                I18n.get(translationKey), DESCRIPTION, HIGHLIGHT, indent));
    }

    /**
     * The class only holds static handlers and is never created.
     */
    private FireControlTooltipHandler() {
    }
}
