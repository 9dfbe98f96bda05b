// Stands in for the Paper server's start: loads a plugin jar, enables it, runs the first tick, then runs console commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private Main() {
    }

    /** Usage: java -jar server-standin-server.jar PLUGIN.jar; console commands come one a line on standard input. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader());
        JavaPlugin plugin = Bukkit.loadPlugin(loader, new File("plugins"));
        out.println("Enabled " + plugin.getName() + ", data folder " + plugin.getDataFolder());
        // Only this one tick ever runs, so tasks due on later ticks never run; Paper's server
        // keeps ticking 20 times a second.
        Bukkit.getScheduler().tick();
        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(Component message) {
                out.println(PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public boolean isOp() {
                return true;
            }

            @Override
            public boolean hasPermission(String permission) {
                return isOp();
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !Bukkit.dispatchCommand(console, line)) {
                out.println("Unknown command: " + line.trim());
            }
        }
    }
}
