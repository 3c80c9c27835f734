// Stand-in for rbasamoyai.createbigcannons.multiloader.NetworkPlatform (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.multiloader;

public class NetworkPlatform {
}
