/*
 * Stand-in for the game client, which no registry here serves. It does the host's part and no more:
 * loads the mod, logs each line read from standard input as the game would log it, fires the
 * end-of-tick event every 50 ms, and exits when standard input ends.
 */
package net.minecraft.client;

import com.rallator.logconsole.LogConsoleMod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class MinecraftClient {

    public static void main(String[] args) throws Exception {
        new LogConsoleMod().onInitializeClient();
        Configurator.setRootLevel(Level.INFO);

        MinecraftClient client = new MinecraftClient();
        // Ticks come from a thread that sleeps 50 ms after each one, so they drift by each tick's
        // own time; the game's client counts its ticks against elapsed time.
        Thread tick = new Thread(() -> {
            while (true) {
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        tick.setDaemon(true);
        tick.start();

        Logger logger = LogManager.getLogger("Minecraft");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            logger.info(line);
        }
        System.exit(0);
    }
}
