/*
 * Stores a polyhedron shape in an item's custom data and reads it back, so the block item can
 * carry a shape. saveDocument compiles the document, falling back to unchecked geometry on
 * failure, then records points and faces via saveShape, the SurfaceUnchecked flag and, for managed
 * documents, the PolyGraph. Reading prefers PolyGraph and otherwise uses the point and face keys,
 * giving a cube when data is missing or fails to parse. The tooltip shows the point count of the
 * shape read back.
 */
package com.ralnevan.stabilizedturret.copypoly;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

public class PolyItem extends BlockItem {
    public PolyItem(Block block) {
        super(block, new Item.Properties());
    }

    public static void saveShape(ItemStack stack, Polyhedron poly) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // Identity check: the cube stores no points, and reading with PolyPoints absent gives
            // the cube again.
            if (poly == Polyhedron.CUBE)
                tag.remove("PolyPoints");
            else
                tag.putIntArray("PolyPoints", poly.packed());
            if (poly.freeform())
                tag.putIntArray("PolyFaces", poly.packedTriangles());
            else
                tag.remove("PolyFaces");
            // Geometry saved alone never keeps a graph; saveDocument adds it back afterwards for
            // managed documents.
            tag.remove("PolyGraph");
        });
    }

    public static void saveDocument(ItemStack stack, PolyShape shape) {
        boolean unchecked = false;
        Polyhedron geometry;
        // Unlike staging on the block entity, a compile failure here is always accepted and marked
        // unchecked.
        try {
            geometry = shape.compile().geometry();
        } catch (IllegalArgumentException incomplete) {
            geometry = shape.uncheckedGeometry();
            unchecked = true;
        }
        saveShape(stack, geometry);
        // Effectively final copy for the lambda.
        boolean confirmed = unchecked;
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putBoolean("SurfaceUnchecked", confirmed));
        if (shape.managed())
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putIntArray("PolyGraph", shape.packed()));
    }

    public static PolyShape readDocument(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        try {
            if (tag.contains("PolyGraph")) {
                PolyShape document = PolyShape.fromPacked(tag.getIntArray("PolyGraph"));
                // The geometry is built only to check the graph and is discarded; a failure
                // returns a cube document.
                if (tag.getBoolean("SurfaceUnchecked"))
                    document.uncheckedGeometry();
                else
                    document.compile();
                return document;
            }
        } catch (IllegalArgumentException invalid) {
            return PolyShape.fromGeometry(Polyhedron.CUBE);
        }
        // Without a graph the document is rebuilt from the stored points and faces.
        return PolyShape.fromGeometry(readLegacyShape(tag));
    }

    public static Polyhedron readShape(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.contains("PolyGraph")) {
            PolyShape document = readDocument(stack);
            // Geometry is rebuilt the way it was saved: raw when unchecked, otherwise compiled.
            return tag.getBoolean("SurfaceUnchecked")
                    ? document.uncheckedGeometry()
                    : document.compile().geometry();
        }
        return readLegacyShape(tag);
    }

    private static Polyhedron readLegacyShape(CompoundTag tag) {
        // Missing PolyFaces reads as an empty array; unparseable data falls back to the cube.
        try {
            return tag.contains("PolyPoints")
                    ? Polyhedron.fromPacked(tag.getIntArray("PolyPoints"), tag.getIntArray("PolyFaces"))
                    : Polyhedron.CUBE;
        } catch (IllegalArgumentException invalid) {
            return Polyhedron.CUBE;
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // First line is a fixed edit hint, second the point count of the stored shape.
        lines.add(Component.translatable("tooltip.create_fire_control.polyhedron.edit")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable(
                "tooltip.create_fire_control.polyhedron.points",
                readShape(stack).points().size()).withStyle(ChatFormatting.DARK_GRAY));
    }
}
