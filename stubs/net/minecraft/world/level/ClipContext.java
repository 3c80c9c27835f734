// Stand-in for Minecraft's ClipContext (not served by any registry): a ray and which block and fluid shapes it hits.
package net.minecraft.world.level;

import java.util.function.Predicate;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** With Sable loaded, a clip context also carries Sable's sub-level options (ClipContextExtension). */
public class ClipContext implements ClipContextExtension {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;
    private boolean doNotProject;
    private Predicate<SubLevel> subLevelIgnoring = subLevel -> false;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    @Override
    public void sable$setDoNotProject(boolean doNotProject) {
        this.doNotProject = doNotProject;
    }

    @Override
    public void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring) {
        this.subLevelIgnoring = ignoring;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos, collisionContext);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        // Any fluid the option picks gives a full block here. The game uses the fluid state's own
        // shape, which follows its height.
        return fluid.canPick(state) ? Shapes.block() : Shapes.empty();
    }

    public enum Block {
        COLLIDER((state, level, pos, context) -> state.getCollisionShape(level, pos, context)),
        OUTLINE((state, level, pos, context) -> state.getShape(level, pos, context)),
        /**
         * Uses the collision shape here. The game uses the state's visual shape.
         */
        VISUAL((state, level, pos, context) -> state.getCollisionShape(level, pos, context)),
        /**
         * Always empty here. The game gives a full block for blocks tagged as resetting fall
         * damage.
         */
        FALLDAMAGE_RESETTING((state, level, pos, context) -> Shapes.empty());

        private final ShapeGetter shapeGetter;

        Block(ShapeGetter shapeGetter) {
            this.shapeGetter = shapeGetter;
        }

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapeGetter.get(state, level, pos, context);
        }
    }

    public enum Fluid {
        NONE(state -> false),
        SOURCE_ONLY(FluidState::isSource),
        ANY(state -> !state.isEmpty()),
        WATER(state -> state.is(net.minecraft.tags.FluidTags.WATER));

        private final Predicate<FluidState> canPick;

        Fluid(Predicate<FluidState> canPick) {
            this.canPick = canPick;
        }

        public boolean canPick(FluidState state) {
            return canPick.test(state);
        }
    }

    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);
    }
}
