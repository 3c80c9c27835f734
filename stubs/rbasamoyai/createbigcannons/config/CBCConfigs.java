// Stand-in for rbasamoyai.createbigcannons.config.CBCConfigs (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.config;

public class CBCConfigs {
}
