// Stand-in for Create's CServer (not served by any registry): only the members this mod calls.
package com.simibubi.create.infrastructure.config;

/** Create's server config. */
public class CServer {
    public final CKinetics kinetics = new CKinetics();
}
