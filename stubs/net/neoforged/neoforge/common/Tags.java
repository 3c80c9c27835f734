// Stand-in for net.neoforged.neoforge.common.Tags (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.common;

public class Tags {
}
