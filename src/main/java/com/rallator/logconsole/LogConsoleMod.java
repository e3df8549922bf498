/*
 * Runs the three setup steps once at client start; from then on, commands from the console wait
 * for the next end of a client tick and run on the thread that fires that event.
 */
package com.rallator.logconsole;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Client entrypoint: opens the console window, forwards the game's log to it and runs its commands on the tick.
 */
public final class LogConsoleMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        LogConsoleFrame.open();
        LogConsoleFrame.installLogForwarding();
        ClientTickEvents.END_CLIENT_TICK.register(LogConsoleCommandQueue::runPending);
    }
}
