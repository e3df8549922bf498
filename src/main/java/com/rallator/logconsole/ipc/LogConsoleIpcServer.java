/*
 * Serves one local client at a time for the external console. start binds a loopback server socket
 * on a port chosen by the system and hands it to a daemon thread that accepts connections one
 * after another. For each client the thread publishes a UTF-8 writer in OUT, reads lines, and
 * offers each non-empty trimmed line to LogConsoleCommandQueue.PENDING; when the client goes, it
 * clears OUT. sendUtf8 and sendLine write to whatever writer OUT holds, and drop output silently
 * when no client is connected or a write fails.
 */
package com.rallator.logconsole.ipc;

import com.rallator.logconsole.LogConsoleCommandQueue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Minimal TCP IPC for the external console UI.
 *
 * <ul>
 *   <li>external process connects to localhost</li>
 *   <li>in-game side writes lines to the client</li>
 *   <li>in-game side reads command lines from the client and queues them for execution</li>
 * </ul>
 */
public final class LogConsoleIpcServer {

    /**
     * Writer of the currently connected client, or null; it is shared between the accept thread
     * and any thread calling the send methods.
     */
    private static final AtomicReference<BufferedWriter> OUT = new AtomicReference<>();

    /**
     * Zero means not started; once set, later calls to start return the same port without binding
     * again.
     */
    private static volatile int port;

    private LogConsoleIpcServer() {
    }

    /**
     * Starts the server on an ephemeral port.
     *
     * @return the actual TCP port (non-zero)
     */
    public static int start() throws Exception {
        if (port != 0) {
            return port;
        }

        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();

        Thread t = new Thread(() -> {
            try (ServerSocket ss = server) {
                while (true) {
                    // Each client is served to completion before the next accept, so a second
                    // client waits in the backlog; errors from accept or from one client are
                    // swallowed and the loop goes on.
                    try (Socket s = ss.accept()) {
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                        // Published before reading so in-game output reaches the client as soon as
                        // it connects.
                        OUT.set(out);

                        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = in.readLine()) != null) {
                                String cmd = line.trim();
                                if (!cmd.isEmpty()) {
                                    LogConsoleCommandQueue.PENDING.offer(cmd);
                                }
                            }
                        } finally {
                            // compareAndSet clears OUT only if it still holds this client's
                            // writer.
                            OUT.compareAndSet(out, null);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }, "LogConsoleIpcServer");
        t.setDaemon(true);
        t.start();

        return port;
    }

    /**
     * Decodes the bytes as UTF-8 and adds a newline only when the last byte is not '\n', so "abc"
     * goes out as "abc\n" while "abc\n" is unchanged; null or empty data sends nothing.
     */
    public static void sendUtf8(byte[] data) {
        BufferedWriter out = OUT.get();
        if (out == null || data == null || data.length == 0) {
            return;
        }
        try {
            out.write(new String(data, StandardCharsets.UTF_8));
            if (data[data.length - 1] != '\n') {
                out.write("\n");
            }
            out.flush();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Always adds exactly one newline; a null line or no connected client sends nothing.
     */
    public static void sendLine(String line) {
        if (line == null) {
            return;
        }
        BufferedWriter out = OUT.get();
        if (out == null) {
            return;
        }
        try {
            out.write(line);
            out.write("\n");
            out.flush();
        } catch (Throwable ignored) {
        }
    }
}
