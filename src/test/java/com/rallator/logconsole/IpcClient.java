/*
 * A test helper that connects to the IPC server the way the console does, so tests can read what
 * the game side sends.
 */
package com.rallator.logconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallator.logconsole.ipc.LogConsoleIpcServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A console's end of the IPC socket, returned once the server has taken it.
 */
final class IpcClient implements AutoCloseable {

    private final Socket socket;
    private final BufferedReader in;

    IpcClient() throws Exception {
        socket = new Socket("127.0.0.1", LogConsoleIpcServer.start());
        // A readLine that gets nothing for 5 seconds throws SocketTimeoutException, so a test
        // fails instead of hanging.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // The server reads a command only after it has made this client the one it sends to.
        socket.getOutputStream().write("/connected\n".getBytes(StandardCharsets.UTF_8));
        // Polling the handshake line also takes it off the shared queue; left there, a test's
        // runPending would answer it as an unknown command.
        assertEquals("/connected", LogConsoleCommandQueue.PENDING.poll(5, TimeUnit.SECONDS));
    }

    String readLine() throws IOException {
        return in.readLine();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
