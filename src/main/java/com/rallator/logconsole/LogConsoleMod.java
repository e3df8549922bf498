package com.rallator.logconsole;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entrypoint: opens the console window and forwards the game's log to it.
 */
public final class LogConsoleMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        LogConsoleFrame.open();
        LogConsoleFrame.installLogForwarding();
    }
}
