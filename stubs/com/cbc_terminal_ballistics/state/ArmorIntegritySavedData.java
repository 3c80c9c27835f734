// Stand-in for com.cbc_terminal_ballistics.state.ArmorIntegritySavedData (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.state;

public class ArmorIntegritySavedData {
    public static class Entry {
    }
}
