// Stand-in for com.yuushya.modelling.client.NeoShowBlockModel (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.client;

public class NeoShowBlockModel {
}
