// Stand-in for dev.rew1nd.sableschematicapi.sublevel.SubLevelGroupService (host/library code not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.sublevel;

public class SubLevelGroupService {
}
