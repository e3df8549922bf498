/*
 * Runs the console window inside the test JVM against a live IPC server and drives it through
 * Swing. Typed commands must reach PENDING trimmed, and blank input must send nothing. The button
 * beside the field must queue /info, the Up key must recall the typed command, and lines sent from
 * the game must show in the log pane.
 */
package com.rallator.logconsole.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallator.logconsole.LogConsoleCommandQueue;
import com.rallator.logconsole.LogConsoleFrame;
import com.rallator.logconsole.ipc.LogConsoleIpcServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LogConsoleExternalMainTest {

    @Test
    void windowShowsLinesAndQueuesCommands() throws Exception {
        int port = LogConsoleIpcServer.start();
        // Calling main here, not launching a process, keeps the frame in this JVM, where
        // Frame.getFrames can find it.
        LogConsoleExternalMain.main(new String[]{"--port", String.valueOf(port)});
        Frame frame = waitForFrame();
        try {
            JTextField field = find(frame, JTextField.class);
            JTextPane log = find(frame, JTextPane.class);
            // Searching only the field's parent picks the button beside the input field.
            JButton info = find(field.getParent(), JButton.class);
            // Up to 50 tries of 100 ms each; the loop ends without failing if focus never arrives.
            for (int i = 0; i < 50 && !field.isFocusOwner(); i++) {
                SwingUtilities.invokeAndWait(field::requestFocusInWindow);
                Thread.sleep(100);
            }

            // Typed before the socket is up, a command is "not connected": type until the server has it.
            String cmd = null;
            for (int i = 0; i < 20 && cmd == null; i++) {
                type(field, "  /key W down  ");
                cmd = LogConsoleCommandQueue.PENDING.poll(500, TimeUnit.MILLISECONDS);
            }
            assertEquals("/key W down", cmd, log.getText());

            type(field, "   ");
            SwingUtilities.invokeAndWait(info::doClick);
            // Polled right after the blank input, so a blank line that had been sent would come
            // back here instead of /info.
            assertEquals("/info", LogConsoleCommandQueue.PENDING.poll(5, TimeUnit.SECONDS));

            SwingUtilities.invokeAndWait(() -> press(field, KeyEvent.VK_UP));
            // The Up key is expected to recall the typed command, not the /info sent by the
            // button.
            assertEquals("/key W down", field.getText());

            LogConsoleFrame.appendLine("hello from the game");
            long deadline = System.currentTimeMillis() + 5000;
            while (!log.getText().contains("hello from the game") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(log.getText().contains("hello from the game\n"));
        } finally {
            // Runs on the event thread and in finally, so the window closes even when an assertion
            // fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Up to 100 polls of 100 ms, about 10 seconds, for a showing frame with the console's title.
     */
    private static Frame waitForFrame() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && "Minecraft Log Console".equals(f.getTitle())) {
                    return f;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("console window did not open");
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void type(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            press(field, KeyEvent.VK_ENTER);
        });
    }

    private static void press(JTextField field, int keyCode) {
        // A KEY_PRESSED event may carry CHAR_UNDEFINED, while a KEY_TYPED one would be rejected;
        // with no typed event, no character is inserted into the field.
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }
}
