/*
 * Runs a standalone Swing window that exchanges UTF-8 text lines with a local TCP peer. main reads
 * the port from "--port N" and, only when that port is positive, builds the frame on the Swing
 * event thread. The frame's constructor lays out a read-only log pane above a command field, then
 * starts a daemon IO thread. That thread opens the socket, publishes its writer in the volatile
 * out field, and passes each received line back to the event thread for appending. Typed commands
 * go through submit, which trims them, records them in a bounded history that the arrow keys walk,
 * and writes them with send; the "i" button sends "/info" the same way.
 */
package com.rallator.logconsole.external;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Separate process UI for logconsole.
 *
 * <p>It connects to the in-game {@link com.rallator.logconsole.ipc.LogConsoleIpcServer} over localhost and
 * prints received lines, and sends commands typed by the user.</p>
 */
public final class LogConsoleExternalMain {

    public static void main(String[] args) throws Exception {
        int port = 0;
        // Scans every argument, so if "--port" appears twice the last value wins, and a trailing
        // "--port" with no value is ignored; a non-numeric value makes parseInt throw
        // NumberFormatException out of main.
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        // A missing, zero or negative port ends the program quietly without opening any window.
        if (port <= 0) {
            return;
        }

        final int p = port;
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel cannot be applied, the failure is swallowed and the
                // default Swing look stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            ExternalFrame frame = new ExternalFrame(p);
            frame.setVisible(true);
        });
    }

    /**
     * Every method except the IO thread body runs on the Swing event thread, which is the only
     * thread that touches the document and the history fields.
     */
    private static final class ExternalFrame extends JFrame {
        private final JTextPane logArea;
        private final JTextField commandField;
        private final StyledDocument doc;

        /**
         * Written once by the IO thread when the socket opens and read by send on the event
         * thread, hence volatile; it stays null until the connection succeeds.
         */
        private volatile BufferedWriter out;

        private final List<String> commandHistory = new ArrayList<>();
        /**
         * Position in commandHistory for the arrow keys; after each submit it equals the list
         * size, meaning "past the newest entry", so the next Up shows the latest command.
         */
        private int historyIndex = -1;

        ExternalFrame(int port) {
            super("Minecraft Log Console");
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            setMinimumSize(new Dimension(720, 420));
            setLocationByPlatform(true);

            // The icon is optional: a missing resource yields null and is skipped, and a read
            // failure is ignored.
            try (InputStream in = ExternalFrame.class.getResourceAsStream("/assets/logconsole/icon.png")) {
                if (in != null) {
                    setIconImage(ImageIO.read(in));
                }
            } catch (Exception ignored) {
            }

            Color bg = new Color(0x1E1E1E);
            Color text = new Color(0xD4D4D4);
            Color accent = new Color(0x569CD6);

            logArea = new JTextPane();
            logArea.setEditable(false);
            logArea.setBackground(bg);
            logArea.setForeground(text);
            logArea.setCaretColor(accent);
            logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
            logArea.setBorder(new EmptyBorder(8, 10, 8, 10));
            doc = logArea.getStyledDocument();

            JScrollPane scroll = new JScrollPane(logArea);
            scroll.setBorder(BorderFactory.createLineBorder(new Color(0x3C3C3C)));
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scroll.getViewport().setBackground(bg);

            commandField = new JTextField();
            commandField.setBackground(new Color(0x252526));
            commandField.setForeground(text);
            commandField.setCaretColor(accent);
            commandField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
            commandField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x3C3C3C)),
                    new EmptyBorder(8, 10, 8, 10)));
            // Enter in the field fires the action listener.
            commandField.addActionListener(e -> submit());

            // Up and Down are consumed so the field does not also act on them after the history
            // text is set.
            commandField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_UP) {
                        historyUp();
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        historyDown();
                        e.consume();
                    }
                }
            });

            JButton info = new JButton("i");
            info.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
            info.setBackground(new Color(0x252526));
            info.setForeground(text);
            info.setFocusPainted(false);
            info.setMargin(new Insets(0, 0, 0, 0));
            info.setPreferredSize(new Dimension(24, 24));
            info.addActionListener(e -> send("/info"));

            JPanel bottom = new JPanel(new BorderLayout(0, 0));
            bottom.setBackground(bg);
            bottom.add(commandField, BorderLayout.CENTER);
            bottom.add(info, BorderLayout.EAST);

            JPanel root = new JPanel(new BorderLayout(0, 0));
            root.setBackground(bg);
            root.add(scroll, BorderLayout.CENTER);
            root.add(bottom, BorderLayout.SOUTH);
            root.setBorder(new EmptyBorder(10, 10, 10, 10));

            setContentPane(root);
            pack();

            // Runs last, after layout, and returns at once because the socket work happens on its
            // own thread.
            connect(port);
        }

        private void connect(int port) {
            Thread t = new Thread(() -> {
                // The socket is closed by try-with-resources when the peer ends the stream or any
                // exception occurs.
                try (Socket s = new Socket("127.0.0.1", port)) {
                    // The writer is published before the read loop starts, so commands can be sent
                    // while lines are still arriving.
                    out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            // readLine strips the line terminator, so one is added back to keep
                            // each received line separate in the pane.
                            String msg = line + "\n";
                            // The document is only changed on the event thread; msg is a fresh
                            // final value each pass, so every lambda captures its own line.
                            SwingUtilities.invokeLater(() -> append(msg));
                        }
                    }
                } catch (Exception e) {
                    // Only an exception, such as a refused connection, produces this message; a
                    // normal end of stream simply ends the loop without one.
                    SwingUtilities.invokeLater(() -> append("[logconsole] disconnected: " + e.getMessage() + "\n"));
                }
            }, "LogConsoleExternal-IO");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Inserts text at the end in the pane's foreground colour and swallows document errors, so
         * a failed insert never reaches the IO thread or the caller.
         */
        private void append(String s) {
            try {
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setForeground(attrs, logArea.getForeground());
                doc.insertString(doc.getLength(), s, attrs);

                int len = doc.getLength();
                // Caps the buffer: once it exceeds 1,500,000 characters the oldest text is removed
                // so that 750,000 remain; for example, a length of 1,500,010 removes the first
                // 750,010 characters.
                if (len > 1_500_000) {
                    doc.remove(0, len - 750_000);
                }
                // Moving the caret to the end scrolls the pane to the newest line.
                logArea.setCaretPosition(doc.getLength());
            } catch (Exception ignored) {
            }
        }

        /**
         * The field is cleared before any check, so blank input is also wiped; only non-blank
         * trimmed text reaches the history and the socket.
         */
        private void submit() {
            String raw = commandField.getText();
            commandField.setText("");
            if (raw == null) return;
            String line = raw.trim();
            if (line.isEmpty()) return;

            // Consecutive duplicates are stored once, so submitting "time" twice in a row adds a
            // single entry; beyond 200 entries the oldest is dropped.
            if (commandHistory.isEmpty() || !commandHistory.get(commandHistory.size() - 1).equals(line)) {
                commandHistory.add(line);
                if (commandHistory.size() > 200) {
                    commandHistory.remove(0);
                }
            }
            historyIndex = commandHistory.size();

            send(line);
        }

        /**
         * Steps toward older entries and stops at index 0; with history [a, b, c] and index 3, Up
         * shows c, then b, then a, and further presses keep a.
         */
        private void historyUp() {
            if (commandHistory.isEmpty()) return;
            // A negative index is treated as "past the newest entry".
            if (historyIndex < 0) {
                historyIndex = commandHistory.size();
            }
            if (historyIndex > 0) {
                historyIndex--;
            }
            String v = commandHistory.get(historyIndex);
            commandField.setText(v);
            commandField.setCaretPosition(v.length());
        }

        /**
         * Steps toward newer entries; from the newest one, Down clears the field and resets to
         * past the end, so in [a, b, c] index 1 goes to c at 2 and then to an empty field at 3.
         */
        private void historyDown() {
            if (commandHistory.isEmpty()) return;
            if (historyIndex < 0) {
                historyIndex = commandHistory.size();
            }
            if (historyIndex < commandHistory.size() - 1) {
                historyIndex++;
                String v = commandHistory.get(historyIndex);
                commandField.setText(v);
                commandField.setCaretPosition(v.length());
            } else {
                historyIndex = commandHistory.size();
                commandField.setText("");
            }
        }

        /**
         * Reads the volatile writer once so the null check and the writes use the same object; the
         * write runs on the calling event thread, and failures are reported in the pane instead of
         * being thrown.
         */
        private void send(String line) {
            try {
                BufferedWriter o = out;
                if (o == null) {
                    append("[logconsole] not connected\n");
                    return;
                }
                o.write(line);
                o.write("\n");
                o.flush();
            } catch (Exception e) {
                append("[logconsole] send failed: " + e.getMessage() + "\n");
            }
        }
    }
}
