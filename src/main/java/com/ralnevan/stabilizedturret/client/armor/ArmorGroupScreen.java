/*
 * Edits one armour skin shared by the menu's member blocks, handing material tables and the world
 * draft to an ArmorGroupPreview and sending the finished shape to the server by container id.
 * While a draft is shown, setWorldPreview blanks each member's live shape and armour damage on the
 * client with empty placeholders, and restores them when the draft is cleared. targetChanged
 * compares the world against the member list held by the menu, using block entity revisions, to
 * tell when the edit target no longer matches it.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.ArmorGroupMenu;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.network.ApplyArmorGroupPayload;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

/**
 * Editing screen for one armour skin shared by a group of blocks.
 * While a draft is shown, each member's live shape and armour damage are
 * hidden on the client.
 */
public final class ArmorGroupScreen extends PolyScreen {

    /**
     * Empty shape and mesh set as client previews so the members' live geometry is not drawn under
     * the draft.
     */
    private static final Polyhedron HIDDEN_POLY = Polyhedron.surface(List.of(), List.of());
    private static final ArmorMesh HIDDEN_ARMOR = new ArmorMesh(List.of());

    private final ArmorGroupMenu menu;
    private final ArmorGroupPreview materials;
    /**
     * Block entities currently blanked; add returning false keeps a member from being blanked
     * twice, and this set is what gets restored.
     */
    private final Set<PolyBlockEntity> hidden = new LinkedHashSet<>();
    /**
     * Members whose client revision has matched the menu's revision at least once.
     */
    private final Set<BlockPos> synchronizedMembers = new LinkedHashSet<>();
    /**
     * init runs again whenever the screen is resized, so this flag keeps the imported draft from
     * loading more than once.
     */
    private boolean loadedBlueprint;

    public ArmorGroupScreen(final ArmorGroupMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        this.menu = menu;
        this.materials = new ArmorGroupPreview(menu);
    }

    @Override
    protected void init() {
        super.init();
        if (!this.loadedBlueprint && this.menu.importedDraft() != null) {
            this.loadedBlueprint = true;
            this.importBlueprint(this.menu.importedDraft());
        }
    }

    @Override
    protected BlockPos editOrigin() {
        return this.menu.origin();
    }

    @Override
    protected int initialVertexCount() {
        // An imported draft sets the starting vertex count to its own; otherwise the superclass
        // default applies.
        return this.menu.importedDraft() == null
                ? super.initialVertexCount() : this.menu.importedDraft().vertices().size();
    }

    @Override
    protected int editingBlockCount() {
        return this.menu.members().size();
    }

    @Override
    protected boolean targetChanged() {
        // With no level the members cannot be checked, so the target counts as changed.
        if (this.minecraft.level == null) return true;

        for (final var member : this.menu.members()) {
            // A member recorded as vacant must still be an empty block in the world.
            if (member.vacant()) {
                if (!this.minecraft.level.isEmptyBlock(member.pos())) return true;
                continue;
            }

            if (this.minecraft.level.getBlockEntity(member.pos()) instanceof PolyBlockEntity polyBlockEntity) {
                // A client behind the menu is tolerated until it has caught up once; e.g. menu
                // revision 5, client 4 waits, client 5 marks it synchronized, and any later 4 or 6
                // reports a change, while a client ahead always does.
                final int delta = polyBlockEntity.revision() - member.revision();

                if (delta == 0) {
                    this.synchronizedMembers.add(member.pos());
                } else if (delta > 0 || this.synchronizedMembers.contains(member.pos())) return true;
            } else {
                // The block entity is gone or no longer a poly block, so the target changed.
                return true;
            }
        }

        return false;
    }

    @Override
    protected List<MaterialPreview> previewMaterials(final Polyhedron draft) {
        return this.materials.table(this.minecraft, draft);
    }

    @Override
    protected void renderWorldDraft(
            final Polyhedron draft, final Matrix4f view, final Matrix4d transform, final Vec3 camera
    ) {
        this.materials.renderWorld(this.minecraft, draft, view, transform, camera);
    }

    @Override
    protected void setWorldPreview(final Polyhedron draft) {
        // A null draft restores every hidden member's live shape and damage and then forgets them.
        if (draft == null) {
            for (final var polyBlockEntity : this.hidden) {
                ((PolyArmorAccess)polyBlockEntity).fireControl$armorDamage().setClientPreview(null);
                polyBlockEntity.setClientPreview(null);
            }

            this.hidden.clear();
        } else if (this.minecraft.level != null) {
            for (final var member : this.menu.members()) {
                if (this.minecraft.level.getBlockEntity(member.pos()) instanceof PolyBlockEntity polyBlockEntity
                        && this.hidden.add(polyBlockEntity)) {
                    ((PolyArmorAccess)polyBlockEntity).fireControl$armorDamage().setClientPreview(HIDDEN_ARMOR);
                    polyBlockEntity.setClientPreview(HIDDEN_POLY);
                }
            }
        }
    }

    @Override
    protected void submit(final PolyShape shape) {
        PacketDistributor.sendToServer(new ApplyArmorGroupPayload(this.menu.containerId, shape.packed()));
    }

    /**
     * Same payload as the other overload, plus whether the player confirmed the change.
     */
    @Override
    protected void submit(final PolyShape shape, final boolean confirmed) {
        PacketDistributor.sendToServer(new ApplyArmorGroupPayload(
                this.menu.containerId, shape.packed(), confirmed
        ));
    }
}
