// Part of the stand-in server that runs the plug-in here in place of a Bukkit server; not part of the plug-in.
package standin;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Part of the stand-in server: a player whose client speaks one protocol. The server's connection
 * data carries it, as getHandle().connection.networkManager.version.
 */
public class StandInPlayer extends Sender implements Player {
    public record Handle(Connection connection) {
    }

    public record Connection(NetworkManager networkManager) {
    }

    public record NetworkManager(int version) {
    }

    private final StandInServer server;
    private final UUID uuid = UUID.randomUUID();
    private final Handle handle;
    /** Why the player was refused at login or kicked; null while that has not happened. */
    public String kickMessage;

    public StandInPlayer(StandInServer server, String name, int protocol, Set<String> permissions) {
        super(name, permissions);
        this.server = server;
        this.handle = new Handle(new Connection(new NetworkManager(protocol)));
    }

    public Handle getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }
}
