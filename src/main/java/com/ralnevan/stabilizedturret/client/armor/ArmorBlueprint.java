/*
 * Holds an armor blueprint in one of two forms, either a packed polygon shape with the block cells
 * it covers or an editable single-block mesh. It converts the blueprint into whichever form a
 * target needs. kind follows bounds, and toShape and toMesh check that the single or multi nature
 * matches the target before converting.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.ArmorGroupGeometry;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import java.util.List;

import net.minecraft.core.BlockPos;

sealed interface ArmorBlueprint permits ArmorBlueprint.Shape, ArmorBlueprint.Mesh {
    enum Kind {
        SINGLE,
        MULTI
    }

    ShapeBounds bounds();

    ArmorMesh surface();

    default Kind kind() {
        return bounds().multiBlock() ? Kind.MULTI : Kind.SINGLE;
    }

    /**
     * A mesh always converts to a single-block document. A multi-block shape is rebound to the
     * target bounds and its cells are checked against the target layout, and any
     * IllegalArgumentException along the way is rethrown as "layout".
     */
    default PolyShape toShape(ShapeBounds bounds, List<BlockPos> cells) {
        if (bounds().multiBlock() != bounds.multiBlock()) {
            throw new IllegalArgumentException("type");
        }
        if (this instanceof Mesh mesh) return ArmorGroupGeometry.singleDocument(mesh.document());
        PolyShape shape = ((Shape) this).document();
        if (bounds.multiBlock()) {
            try {
                // Rebind the packed shape to the target bounds when they differ.
                if (!shape.bounds().equals(bounds)) shape = PolyShape.fromPacked(shape.packed(), bounds);
                ArmorGroupGeometry.requireBlueprintLayout(bounds, cells);
                if (shape.previewGeometry().closed()) ArmorGroupGeometry.cut(shape, cells);
            } catch (IllegalArgumentException incompatible) {
                throw new IllegalArgumentException("layout", incompatible);
            }
        }
        return shape;
    }

    /**
     * Only single-block blueprints convert; a Shape becomes an editable mesh built from its
     * document.
     */
    default EditableArmorMesh toMesh() {
        if (kind() != Kind.SINGLE) throw new IllegalArgumentException("type");
        if (this instanceof Mesh mesh) return mesh.document();
        PolyShape shape = ((Shape) this).document();
        return EditableArmorMesh.fromDocument(shape);
    }

    record Shape(PolyShape document, List<BlockPos> cells) implements ArmorBlueprint {
        /**
         * Cells are copied as immutable positions. A multi-block shape must pass the layout check,
         * and a single-block one must list exactly BlockPos.ZERO.
         */
        public Shape {
            cells = cells.stream().map(BlockPos::immutable).toList();
            ShapeBounds bounds = document.bounds();
            if (bounds.multiBlock()) {
                ArmorGroupGeometry.requireBlueprintLayout(bounds, cells);
            } else if (!cells.equals(List.of(BlockPos.ZERO))) {
                throw new IllegalArgumentException("file");
            }
        }

        @Override
        public ShapeBounds bounds() {
            return document.bounds();
        }

        @Override
        public ArmorMesh surface() {
            return ArmorMesh.of(document.previewGeometry());
        }

        /**
         * Builds a single-block Shape from the cell at source via blueprintCell, listed at
         * BlockPos.ZERO as the constructor requires for single-block bounds.
         */
        Shape singleCell(BlockPos source) {
            return new Shape(ArmorGroupGeometry.blueprintCell(document, cells, source), List.of(BlockPos.ZERO));
        }
    }

    record Mesh(EditableArmorMesh document) implements ArmorBlueprint {
        @Override
        public ShapeBounds bounds() {
            return ShapeBounds.BLOCK;
        }

        @Override
        public ArmorMesh surface() {
            return document.mesh();
        }
    }
}
