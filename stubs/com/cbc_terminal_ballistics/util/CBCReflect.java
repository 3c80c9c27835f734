// Stand-in for com.cbc_terminal_ballistics.util.CBCReflect (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.util;

public class CBCReflect {
}
