/*
 * Turns command lines from the console window into WinMinecraftInput calls on the game's tick.
 * Another thread adds lines to PENDING, and runPending drains them all at the end of a client
 * tick. run parses each line by its first word and answers through LogConsoleFrame.appendLine with
 * the usage list, a usage hint or an unknown-command notice.
 */
package com.rallator.logconsole;

import com.rallator.logconsole.win.WinMinecraftInput;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.MinecraftClient;

/**
 * Command lines sent by the external console UI, queued by the IPC thread and run on the game's tick.
 */
public final class LogConsoleCommandQueue {

    /**
     * Unbounded, so offering a line never blocks the producing thread, and lines added while a
     * tick drains the queue are run in that same drain.
     */
    public static final BlockingQueue<String> PENDING = new LinkedBlockingQueue<>();

    /**
     * Also the source of usage hints: the catch in run prints every entry that starts with the
     * command word plus a space.
     */
    private static final List<String> USAGE = List.of(
            "/info",
            "/click [L|R] <count> | /click <seconds>s",
            "/key <KEY> down|up",
            "/mouse <BUTTON> down|up",
            "/press <BUTTON>");

    private LogConsoleCommandQueue() {
    }

    public static void runPending(MinecraftClient client) {
        if (PENDING.isEmpty()) {
            return;
        }
        WinMinecraftInput.updateFromMinecraftClient(client);
        String line;
        while ((line = PENDING.poll()) != null) {
            run(line);
        }
    }

    private static void run(String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "/info" -> USAGE.forEach(u -> LogConsoleFrame.appendLine("[logconsole] " + u));
                case "/click" -> {
                    // The count is the last of up to three words: "/click 2" gives n="2" and side
                    // L, and "/click R 1" gives n="1" and side R; a fourth word is ignored.
                    String n = arg(a, a.length > 2 ? 2 : 1);
                    // Only a lone argument can be seconds: "/click 0.2s" runs 0.2 seconds, while
                    // "/click R 5s" takes the count path and fails to parse.
                    if (a.length == 2 && n.endsWith("s")) {
                        WinMinecraftInput.autoClickSeconds(Double.parseDouble(n.substring(0, n.length() - 1)));
                    } else {
                        String side = a.length > 2 ? a[1].toUpperCase(Locale.ROOT) : "L";
                        if (!side.equals("L") && !side.equals("R")) {
                            throw new IllegalArgumentException(side);
                        }
                        WinMinecraftInput.clickCount(side.equals("R"), Long.parseLong(n));
                    }
                }
                case "/key" -> WinMinecraftInput.key(arg(a, 1), down(arg(a, 2)));
                case "/mouse" -> WinMinecraftInput.mouseButton(arg(a, 1), down(arg(a, 2)));
                case "/press" -> WinMinecraftInput.pressAndAutoRelease3Ticks(arg(a, 1));
                default -> LogConsoleFrame.appendLine("[logconsole] unknown command: " + line + " (see /info)");
            }
        } catch (IllegalArgumentException e) {
            for (String u : USAGE) {
                if (u.startsWith(a[0] + " ")) {
                    LogConsoleFrame.appendLine("[logconsole] usage: " + u);
                }
            }
        }
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) {
            throw new IllegalArgumentException("missing argument");
        }
        return a[i];
    }

    private static boolean down(String state) {
        return switch (state) {
            case "down" -> true;
            case "up" -> false;
            default -> throw new IllegalArgumentException(state);
        };
    }
}
