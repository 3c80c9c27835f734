// Stand-in for the flight-control mod's FlightControlToolGunItem (not served by any registry): only the members this mod calls.
package ace.flight.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The tool that links flap bearings to a flight control computer. */
public class FlightControlToolGunItem extends Item {
    public FlightControlToolGunItem(Properties properties) {
        super(properties);
    }

    /** Using the tool on a flap bearing. */
    public InteractionResult useOnBearing(UseOnContext context, BlockEntity bearing) {
        return InteractionResult.PASS;
    }
}
