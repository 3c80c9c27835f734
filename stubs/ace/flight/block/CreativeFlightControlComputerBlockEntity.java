// Stand-in for ace.flight.block.CreativeFlightControlComputerBlockEntity (host/library code not served by any registry): only the members this mod calls.
package ace.flight.block;

public class CreativeFlightControlComputerBlockEntity {
}
