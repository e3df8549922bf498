/*
 * Drives LogConsoleCommandQueue in-process: lines are queued and drained by one runPending call on
 * the test thread, and the replies are read back, in order, from the IPC socket that IpcClient
 * opens.
 */
package com.rallator.logconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.MinecraftClient;
import org.junit.jupiter.api.Test;

class LogConsoleCommandQueueTest {

    /**
     * The tests expect WinMinecraftInput to answer each input action with this line here.
     */
    private static final String NOT_FOUND = "[logconsole] win-input: Minecraft window not found";

    private static void run(String... lines) {
        for (String line : lines) {
            LogConsoleCommandQueue.PENDING.offer(line);
        }
        // The stub MinecraftClient is built with its implicit constructor; runPending returns once
        // every queued line has run.
        LogConsoleCommandQueue.runPending(new MinecraftClient());
    }

    /**
     * Skips any number of NOT_FOUND lines, then requires the finished line; each read may wait up
     * to IpcClient's 5-second timeout.
     */
    private static void awaitClickFinished(IpcClient client) throws Exception {
        String line;
        while ((line = client.readLine()).equals(NOT_FOUND)) {
            // each press and release of the click finds no window here
        }
        assertEquals("[logconsole] /click finished", line);
    }

    @Test
    void infoListsTheCommands() throws Exception {
        try (IpcClient client = new IpcClient()) {
            run("/info");
            assertEquals("[logconsole] /info", client.readLine());
            assertEquals("[logconsole] /click [L|R] <count> | /click <seconds>s", client.readLine());
            assertEquals("[logconsole] /key <KEY> down|up", client.readLine());
            assertEquals("[logconsole] /mouse <BUTTON> down|up", client.readLine());
            assertEquals("[logconsole] /press <BUTTON>", client.readLine());
        }
    }

    @Test
    void unknownCommandsAndBadArgumentsAreAnswered() throws Exception {
        try (IpcClient client = new IpcClient()) {
            // Each bad line yields one reply: "/key W" lacks its state, "sideways" is neither down
            // nor up, X is neither L nor R, and "many" fails Long.parseLong.
            run("/jump high", "/key W", "/mouse LB sideways", "/click X 5", "/click many");
            assertEquals("[logconsole] unknown command: /jump high (see /info)", client.readLine());
            assertEquals("[logconsole] usage: /key <KEY> down|up", client.readLine());
            assertEquals("[logconsole] usage: /mouse <BUTTON> down|up", client.readLine());
            assertEquals("[logconsole] usage: /click [L|R] <count> | /click <seconds>s", client.readLine());
            assertEquals("[logconsole] usage: /click [L|R] <count> | /click <seconds>s", client.readLine());
        }
    }

    @Test
    void inputCommandsReachWinMinecraftInput() throws Exception {
        try (IpcClient client = new IpcClient()) {
            run("/key W down");
            assertEquals(NOT_FOUND, client.readLine());

            run("/click 2");
            assertEquals("[logconsole] /click started: L x2", client.readLine());
            awaitClickFinished(client);
            run("/click R 1");
            assertEquals("[logconsole] /click started: R x1", client.readLine());
            awaitClickFinished(client);
            // The seconds form is expected to print no started line, because the next line other
            // than NOT_FOUND must be the finished one.
            run("/click 0.2s");
            awaitClickFinished(client);
        }
    }
}
