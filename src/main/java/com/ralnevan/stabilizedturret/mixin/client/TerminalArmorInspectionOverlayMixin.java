/*
 * Wraps every List.add call inside the inspector's addBlockArmorInfo and sorts each line by its
 * translation key. Material-stat, integrity, last-impact and resistance lines are added only while
 * Shift is held. The material line is always added, followed by a gray hint when Shift is up. The
 * last-impact line is split into three lines under this mod's own keys, and the resistance line is
 * re-keyed when EquivalentArmor.enabled() is true. Any other line passes through unchanged.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Gates the CBC terminal ballistics inspector details behind Shift.
 */
@Mixin(targets = "com.cbc_terminal_ballistics.debug.AdvancedInspectionOverlayHooks", remap = false)
public abstract class TerminalArmorInspectionOverlayMixin {
    /**
     * The wrapper returns the boolean the wrapped add would return, and returning false without
     * calling original is how a line is dropped from the tooltip.
     */
    @WrapOperation(
            method = "addBlockArmorInfo",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z")
    )
    private static boolean fireControl$compactDetails(List<Component> tooltip, Object line,
                                                      Operation<Boolean> original) {
        // Lines that are not translatable components have no key to match, so they are added as
        // they are.
        if (!(line instanceof Component component)
                || !(component.getContents() instanceof TranslatableContents text)) {
            return original.call(tooltip, line);
        }

        // Read once per add call, so each line follows the Shift state at the moment the tooltip
        // is being built.
        boolean details = Screen.hasShiftDown();
        return switch (text.getKey()) {
            // The && short-circuits, so with Shift up the original add never runs and the line is
            // left out.
            case "tooltip.cbc_terminal_ballistics.advanced_inspector.material_stats",
                 "tooltip.cbc_terminal_ballistics.advanced_inspector.integrity" ->
                    details && original.call(tooltip, line);
            case "tooltip.cbc_terminal_ballistics.advanced_inspector.material" -> {
                boolean added = original.call(tooltip, line);
                if (!details) {
                    tooltip.add(Component.translatable(
                            "tooltip.create_fire_control.armor.inspection_details")
                            .withStyle(ChatFormatting.GRAY));
                }
                yield added;
            }
            case "tooltip.cbc_terminal_ballistics.advanced_inspector.last_impact" -> {
                if (!details) {
                    yield false;
                }
                // The seven arguments are split 2, 2 and 3 across the outcome, shot and spall
                // lines, as in args[0..1], args[2..3] and args[4..6]. With any other count no
                // impact line is shown at all.
                Object[] args = text.getArgs();
                if (args.length != 7) {
                    yield false;
                }
                tooltip.add(detail("impact_outcome", args[0], args[1]));
                tooltip.add(detail("impact_shot", args[2], args[3]));
                tooltip.add(detail("impact_spall", args[4], args[5], args[6]));
                yield true;
            }
            case "tooltip.cbc_terminal_ballistics.advanced_inspector.cbc" -> {
                if (!details) {
                    yield false;
                }
                // With EquivalentArmor off, the resistance line keeps its original key and
                // arguments.
                if (!EquivalentArmor.enabled()) {
                    yield original.call(tooltip, line);
                }
                // All of the original line's arguments are forwarded unchanged to the replacement
                // key.
                yield tooltip.add(detail("target_resistance", text.getArgs()));
            }
            default -> original.call(tooltip, line);
        };
    }

    /**
     * Builds a gray line under this mod's armor prefix; for example, key "impact_shot" becomes
     * "tooltip.create_fire_control.armor.impact_shot".
     */
    private static Component detail(String key, Object... args) {
        return Component.translatable("tooltip.create_fire_control.armor." + key, args)
                .withStyle(ChatFormatting.GRAY);
    }
}
