/*
 * A Create copycat block whose outline and collision shapes come from its block entity. It keeps
 * the wrench, break, texture-connection and landing-particle logic tied to the material stored
 * there. Sneaking clicks open a server-side editor menu, and the client is sent the position,
 * packed document and revision. Placing the item copies a document and connected-texture flag from
 * the stack into the block entity. Drops and pick-block copy them back through saveItem, so a
 * block survives a break-and-place round trip.
 */
package com.ralnevan.stabilizedturret.copypoly;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

public class PolyBlock extends CopycatBlock {
	public PolyBlock(BlockBehaviour.Properties props) { super(props); }

	/** Requires building permission at the clicked position. */
	private boolean canWrench(UseOnContext context) {
		Player player = context.getPlayer();
		// A context with no player, such as a non-player use, always fails.
		return player != null && player.mayBuild() && context.getLevel().mayInteract(player, context.getClickedPos());
	}

	@Override
	public InteractionResult onWrenched(BlockState state, UseOnContext context) {
		// Permission is checked before the client shortcut, so a client without build rights also
		// sees FAIL.
		if (!canWrench(context)) return InteractionResult.FAIL;
		if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
		return super.onWrenched(state, context);
	}

	/** Breaks the block into the player's inventory unless the break event is cancelled. */
	@Override
	public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
		if (!canWrench(context)) return InteractionResult.FAIL;
		// The client only reports success; the break and its drops happen on the server.
		if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
		BlockPos pos = context.getClickedPos();
		Player player = context.getPlayer();
		// Posting the break event lets protection listeners veto the removal; a veto still returns
		// SUCCESS but leaves the block standing.
		BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
		NeoForge.EVENT_BUS.post(event);
		if (event.isCanceled()) return InteractionResult.SUCCESS;
		super.onWrenched(state, context);
		// Drops are computed while the block and its block entity still exist and go straight into
		// the inventory; creative players get none.
		if (!player.isCreative()) for (var drop : net.minecraft.world.level.block.Block.getDrops(state, level, pos,
				level.getBlockEntity(pos), player, context.getItemInHand())) player.getInventory().placeItemBackInInventory(drop);
		state.spawnAfterBreak(level, pos, net.minecraft.world.item.ItemStack.EMPTY, true);
		// false suppresses world drops, because they were already handed to the player above.
		level.destroyBlock(pos, false);
		IWrenchable.playRemoveSound(level, pos);
		return InteractionResult.SUCCESS;
	}

	@SuppressWarnings("unchecked")
	@Override
	public BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType() { return Copypoly.ENTITY.get(); }

	@Override
	public boolean canConnectTexturesToward(BlockAndTintGetter world, BlockPos from, BlockPos to, BlockState state) {
		return TextureConnections.connects(world, from, to, null);
	}

	@Override
	public boolean isIgnoredConnectivitySide(BlockAndTintGetter world, BlockState state, Direction face, BlockPos pos, BlockPos queryPos) {
		// A null face counts as ignored; otherwise a side is ignored unless the queried cell
		// connects across it.
		return face == null || !TextureConnections.connects(world, queryPos, pos, face);
	}

	/** Shows the material of the connected cell on the queried face, if any. */
	@Override
	public BlockState getAppearance(BlockState state, BlockAndTintGetter world, BlockPos pos, Direction face, BlockState queryState, BlockPos queryPos) {
		if (face == null) return state;
		// With no connected cell material the block shows its own state.
		BlockState material = TextureConnections.connectedCell(world, queryPos, pos, face).material();
		return material == null ? state : material;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Without the block entity (for example before it is loaded) the full cube is used as a
		// fallback.
		return level.getBlockEntity(pos) instanceof PolyBlockEntity be ? be.outline() : Shapes.block();
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return level.getBlockEntity(pos) instanceof PolyBlockEntity be ? be.shape() : Shapes.block();
	}

	@Override
	protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
		// An empty occlusion shape keeps neighbouring faces rendered, matching the noOcclusion
		// property.
		return Shapes.empty();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }

	/** Uses the material's own landing effects, otherwise spawns its particles at the block edge nearest the entity. */
	@Override
	public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState landedState, LivingEntity entity, int numberOfParticles) {
		// Returning false for a block without custom material leaves the default landing effects
		// in place.
		if (!(level.getBlockEntity(pos) instanceof PolyBlockEntity be) || !be.hasCustomMaterial()) return false;
		BlockState material = be.getMaterial();
		if (material.addLandingEffects(level, pos, material, entity, numberOfParticles)) return true;
		double x = entity.getX(), z = entity.getZ();
		BlockPos entityPos = entity.blockPosition();
		// When the entity stands over another column, the spawn point is pushed onto the edge of
		// this block's square nearest it. For block (10,5) and entity at x 12.3, z 5.0: dx 1.8, dz
		// -0.5, extent 1.8, giving x 11.0 and z about 5.36. In this branch one offset is at least
		// 0.5, so extent is never zero.
		if (pos.getX() != entityPos.getX() || pos.getZ() != entityPos.getZ()) {
			double dx = x - pos.getX() - 0.5d, dz = z - pos.getZ() - 0.5d, extent = Math.max(Math.abs(dx), Math.abs(dz));
			x = pos.getX() + 0.5d + dx / extent * 0.5d;
			z = pos.getZ() + 0.5d + dz / extent * 0.5d;
		}
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material).setPos(pos), x, entity.getY(), z,
				numberOfParticles, 0d, 0d, 0d, 0.15000000596046448d);
		return true;
	}

	/** Sneaking with an empty hand opens the editor. */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Without sneaking the click passes on to the default handling.
		if (!player.isShiftKeyDown()) return InteractionResult.PASS;
		openEditor(level, pos, player);
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.is(Tags.Items.TOOLS_WRENCH)) {
			if (!player.mayBuild() || !level.mayInteract(player, pos)) return ItemInteractionResult.FAIL;
			// Wrench items are routed through Create's wrench. A non-consuming result skips the
			// block's empty-hand interaction instead of falling through to it.
			InteractionResult result = AllItems.WRENCH.get().useOn(new UseOnContext(player, hand, hit));
			return result.consumesAction() ? ItemInteractionResult.SUCCESS : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
		}
		// Sneaking with any other item opens the editor before the build check, because openEditor
		// checks permissions itself.
		if (player.isShiftKeyDown()) {
			openEditor(level, pos, player);
			return ItemInteractionResult.sidedSuccess(level.isClientSide);
		}
		// Toggling textures and applying a material via the copycat logic both require build
		// rights.
		if (!player.mayBuild() || !level.mayInteract(player, pos)) return ItemInteractionResult.FAIL;
		// Using the block's current material on it toggles connected textures.
		if (stack.getItem() instanceof net.minecraft.world.item.BlockItem item && level.getBlockEntity(pos) instanceof PolyBlockEntity be
				&& be.hasCustomMaterial() && be.getMaterial().is(item.getBlock())) {
			// Only the server flips the flag; the client just reports success.
			if (!level.isClientSide) {
				be.setConnectedTextures(!be.connectedTextures());
				String id = be.connectedTextures() ? "connected_textures_on" : "connected_textures_off";
				player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.create_fire_control.polyhedron." + id), true);
			}
			return ItemInteractionResult.sidedSuccess(level.isClientSide);
		}
		return super.useItemOn(stack, state, level, pos, player, hand, hit);
	}

	/** Opens the editor menu for server players allowed to build at the position. */
	public void openEditor(Level level, BlockPos pos, Player player) {
		// Only server players get a menu; on the client this is a no-op, and the menu opens from
		// the server.
		if (player instanceof ServerPlayer sp && player.mayBuild() && level.mayInteract(player, pos)
				&& level.getBlockEntity(pos) instanceof PolyBlockEntity be) {
			sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new PolyMenu(id, inv, pos, be.document(), be.revision()),
					Component.translatable("screen.create_fire_control.polyhedron.title")), buf -> {
				// This buffer is extra data sent to the client's menu factory. The order here
				// (position, packed document ints, revision) is the order it must be read back in.
				buf.writeBlockPos(pos);
				buf.writeVarIntArray(be.document().packed());
				buf.writeVarInt(be.revision());
			});
		}
	}

	/** Copies the stack's document and connected-texture flag into the placed block. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		// Both the document copy and the superclass placement logic run only on the server.
		if (!level.isClientSide) {
			if (level.getBlockEntity(pos) instanceof PolyBlockEntity be) {
				net.minecraft.nbt.CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
						net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
				// The flag is applied only when the key is present, so stacks without it keep the
				// block entity's default.
				if (tag.contains("DisableConnectedTextures")) be.setConnectedTextures(!tag.getBoolean("DisableConnectedTextures"));
				// A missing SurfaceUnchecked key reads as false.
				be.setDocument(PolyItem.readDocument(stack), tag.getBoolean("SurfaceUnchecked"));
			}
			super.setPlacedBy(level, pos, state, placer, stack);
		}
	}

	@Override
	protected java.util.List<ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) {
		java.util.List<ItemStack> drops = super.getDrops(state, params);
		// Only when the loot context carries this block entity are the document and flag written,
		// and only onto stacks of this block's own item.
		if (params.getOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY) instanceof PolyBlockEntity be)
			for (ItemStack stack : drops) if (stack.is(asItem())) saveItem(stack, be);
		return drops;
	}

	@Override
	public ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult hit, net.minecraft.world.level.LevelReader level, BlockPos pos, Player player) {
		ItemStack stack = super.getCloneItemStack(state, hit, level, pos, player);
		// Pick-block copies carry the same document and flag as broken drops.
		if (stack.is(asItem()) && level.getBlockEntity(pos) instanceof PolyBlockEntity be) saveItem(stack, be);
		return stack;
	}

	/**
	 * Writes the block entity's document and, if disabled, the connected-texture flag onto a
	 * stack. setPlacedBy reads these back when the stack is placed.
	 */
	private static void saveItem(ItemStack stack, PolyBlockEntity be) {
		PolyItem.saveDocument(stack, be.document());
		// Only the disabled state is stored; connected textures are the default.
		if (!be.connectedTextures()) CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack,
				tag -> tag.putBoolean("DisableConnectedTextures", true));
	}
}
