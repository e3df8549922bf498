/*
 * Links the game to the console window, which runs as a separate Java process. open starts the IPC
 * server and launches that process with the server's port. installLogForwarding hooks a Log4j
 * appender into the root logger so every event goes over IPC, and appendLine sends a single line
 * the same way.
 */
package com.rallator.logconsole;

import com.rallator.logconsole.external.LogConsoleExternalMain;
import com.rallator.logconsole.ipc.LogConsoleIpcServer;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Game-side handle on the console window, which runs in its own process ({@link LogConsoleExternalMain}).
 */
public final class LogConsoleFrame {

    private static final Logger LOGGER = LogManager.getLogger("logconsole");

    private LogConsoleFrame() {
    }

    /**
     * Starts the IPC server and launches the console window with the game's own java and the mod's own code.
     */
    public static void open() {
        try {
            int port = LogConsoleIpcServer.start();
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // The jar or classes directory this class was loaded from; going through toURI lets
            // Path.of decode escaped characters such as %20.
            String cp = Path.of(LogConsoleFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            // stdin stays a pipe of its own: the window must not take the game's standard input.
            new ProcessBuilder(java, "-cp", cp, LogConsoleExternalMain.class.getName(), "--port", String.valueOf(port))
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
        } catch (Exception e) {
            // Any failure, from starting the server to launching the process, is only logged, and
            // the game carries on without the window.
            LOGGER.error("[logconsole] could not open the console window", e);
        }
    }

    /**
     * Adds an appender to the root logger that sends each event to the console, laid out like the game's console.
     */
    public static void installLogForwarding() {
        PatternLayout layout = PatternLayout.newBuilder().withPattern("[%d{HH:mm:ss}] [%t/%level]: %msg%n").build();
        // The true argument is ignoreExceptions: Log4j swallows errors from append instead of
        // passing them to the code that logged.
        Appender appender = new AbstractAppender("LogConsole", null, layout, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LogConsoleIpcServer.sendUtf8(layout.toByteArray(event));
            }
        };
        // Log4j will not append through an appender that has not been started.
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // With no level and no filter, every event that reaches the root logger's configuration is
        // sent; updateLoggers makes existing loggers use the change.
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();
    }

    public static void appendLine(String line) {
        LogConsoleIpcServer.sendLine(line);
    }
}
