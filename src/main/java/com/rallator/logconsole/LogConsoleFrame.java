package com.rallator.logconsole;

import com.rallator.logconsole.ipc.LogConsoleIpcServer;

/**
 * Game-side handle on the console window, which runs in its own process
 * ({@link com.rallator.logconsole.external.LogConsoleExternalMain}).
 */
public final class LogConsoleFrame {

    private LogConsoleFrame() {
    }

    public static void appendLine(String line) {
        LogConsoleIpcServer.sendLine(line);
    }
}
