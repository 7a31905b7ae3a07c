// Part of the stand-in server that runs the plug-in here in place of a Bukkit server; not part of the plug-in.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Part of the stand-in server: one who runs commands, the console or a player. It prints what it
 * is sent and keeps it in messages.
 */
public class Sender implements CommandSender {
    private final String name;
    /** The permissions held; null for the console, which holds every one. */
    private final Set<String> permissions;
    public final List<String> messages = new ArrayList<>();

    public Sender(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }
}
