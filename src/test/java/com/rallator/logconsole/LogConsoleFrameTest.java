/*
 * Checks that forwarded log events reach the IPC client as one line per event, in the game
 * console's layout.
 */
package com.rallator.logconsole;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

class LogConsoleFrameTest {

    @Test
    void forwardsEachLogEventAsOneLine() throws Exception {
        try (IpcClient client = new IpcClient()) {
            LogConsoleFrame.installLogForwarding();
            Logger logger = LogManager.getLogger("Minecraft");
            // ERROR passes the root level of Log4j's default configuration, and the expected
            // [main/ERROR] takes its thread name from %t.
            logger.error("first");
            logger.error("second");

            String first = client.readLine();
            assertTrue(first.matches("\\[\\d\\d:\\d\\d:\\d\\d] \\[main/ERROR]: first"), first);
            String second = client.readLine();
            assertTrue(second.endsWith("]: second"), second);
        }
    }
}
