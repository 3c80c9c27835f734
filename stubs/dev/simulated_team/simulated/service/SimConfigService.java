// Stand-in for dev.simulated_team.simulated.service.SimConfigService (host/library code not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.service;

public class SimConfigService {
}
