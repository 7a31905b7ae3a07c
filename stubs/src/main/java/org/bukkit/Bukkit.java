// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit;

import java.util.logging.Logger;

/**
 * Stand-in for the server API: static access to the running server, set by the stand-in server
 * (standin.StandInServer) when it starts.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Logger getLogger() {
        return Logger.getLogger("Server");
    }
}
