// Stand-in for rbasamoyai.createbigcannons.config.CBCCfgMunitions (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.config;

public class CBCCfgMunitions {
}
