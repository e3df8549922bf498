package com.rallator.logconsole;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Command lines sent by the external console UI, queued by the IPC thread for the game's tick.
 */
public final class LogConsoleCommandQueue {

    public static final BlockingQueue<String> PENDING = new LinkedBlockingQueue<>();

    private LogConsoleCommandQueue() {
    }
}
