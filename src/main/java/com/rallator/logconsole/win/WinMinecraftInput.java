/*
 * Posts Win32 mouse-button and key messages to the game window through a JNA binding of user32, so
 * the input is queued to that window rather than injected as system-wide input. The target handle
 * comes from CACHED_HWND, which updateFromMinecraftClient fills by reflection, or else from the
 * GLFW context current on the calling thread. Calling the updater first lets threads without a
 * GLFW context, such as the clicker threads, still find the window. mouseButton and key map a text
 * name to a message and post it, while clickCount, autoClickSeconds and pressAndAutoRelease3Ticks
 * run timed press-and-release sequences on new threads and report through LogConsoleFrame.
 */
package com.rallator.logconsole.win;

import com.rallator.logconsole.LogConsoleFrame;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWin32;

/**
 * Simple Win32 message-based input sender.
 *
 * <p>Sends messages to the Minecraft window to emulate key/mouse changes.</p>
 */
public final class WinMinecraftInput {

    /**
     * Evaluated once at class load as a case-insensitive "win" match in os.name; when false,
     * handle lookup yields null and the cache is never filled.
     */
    private static final boolean IS_WIN = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /**
     * volatile because it is set on the thread calling updateFromMinecraftClient and read by the
     * clicker threads.
     */
    private static volatile WinDef.HWND CACHED_HWND;

    private WinMinecraftInput() {
    }

    private interface User32 extends Library {
        /**
         * Loaded the first time User32 is used, which only happens after the Windows check has
         * passed.
         */
        User32 INSTANCE = Native.load("user32", User32.class);

        boolean PostMessageW(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);

        boolean GetCursorPos(POINT lpPoint);

        boolean ScreenToClient(WinDef.HWND hWnd, POINT lpPoint);
    }

    /**
     * The field order must match the native POINT layout, x then y, because JNA fills the
     * structure in place.
     */
    @Structure.FieldOrder({"x", "y"})
    public static final class POINT extends Structure {
        public int x;
        public int y;
    }

    private static WinDef.HWND getMinecraftHwnd() {
        if (!IS_WIN) return null;

        // Fast path
        WinDef.HWND cached = CACHED_HWND;
        if (cached != null) return cached;

        // Otherwise: native window of the current GLFW context
        try {
            // glfwGetCurrentContext is per-thread, so on a thread with no current context this is
            // 0 and the lookup returns null; this fallback result is not cached.
            long window = GLFW.glfwGetCurrentContext();
            if (window == 0L) return null;
            long hwnd = GLFWNativeWin32.glfwGetWin32Window(window);
            if (hwnd == 0L) return null;
            return new WinDef.HWND(new Pointer(hwnd));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Updates HWND cache using the Minecraft client instance.
     * Looks for a net.minecraft.class_1041 (window) field or any field whose type name contains "window".
     */
    public static void updateFromMinecraftClient(Object client) {
        if (!IS_WIN || client == null) return;
        try {
            // Find a window-ish object by heuristics.
            Object windowObj = null;
            // Only fields declared directly on the client's runtime class are checked, not
            // inherited ones; the first non-null value whose class name matches wins, and fields
            // that cannot be read are skipped.
            for (Field f : client.getClass().getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(client);
                    if (v == null) continue;
                    String n = v.getClass().getName();
                    if (n.endsWith("class_1041") || n.toLowerCase(Locale.ROOT).contains("window")) {
                        windowObj = v;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (windowObj == null) return;

            // Take the first no-arg method returning a long handle.
            Method handleGetter = null;
            // getMethods lists only public methods, including inherited ones.
            for (Method m : windowObj.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() == long.class) {
                    handleGetter = m;
                    break;
                }
            }
            if (handleGetter == null) return;

            long glfwHandle = (long) handleGetter.invoke(windowObj);
            if (glfwHandle == 0L) return;
            long hwnd = GLFWNativeWin32.glfwGetWin32Window(glfwHandle);
            if (hwnd == 0L) return;
            // Only a complete success replaces the cache; any failure leaves the previous handle
            // in place.
            CACHED_HWND = new WinDef.HWND(new Pointer(hwnd));
        } catch (Throwable ignored) {
        }
    }

    // Win32 message constants
    private static final int WM_KEYDOWN = 0x0100;
    private static final int WM_KEYUP = 0x0101;

    private static final int WM_LBUTTONDOWN = 0x0201;
    private static final int WM_LBUTTONUP = 0x0202;
    private static final int WM_RBUTTONDOWN = 0x0204;
    private static final int WM_RBUTTONUP = 0x0205;
    private static final int WM_MBUTTONDOWN = 0x0207;
    private static final int WM_MBUTTONUP = 0x0208;

    /**
     * Puts x in the low 16 bits and y in the high 16 bits; x=100, y=50 gives 50*65536+100 =
     * 3276900, and a negative x such as -1 becomes 0xFFFF in the low word.
     */
    private static int packLParam(int x, int y) {
        return ((y & 0xFFFF) << 16) | (x & 0xFFFF);
    }

    /**
     * Returns the client-relative cursor position packed as an lParam, or 0 on failure.
     */
    private static int getClientCursorLParam(WinDef.HWND hwnd) {
        // Converts the screen cursor position into the window's client coordinates, which mouse
        // messages carry.
        try {
            POINT p = new POINT();
            if (!User32.INSTANCE.GetCursorPos(p)) return 0;
            if (!User32.INSTANCE.ScreenToClient(hwnd, p)) return 0;
            return packLParam(p.x, p.y);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static boolean mouseButton(String keyRaw, boolean down) {
        WinDef.HWND hwnd = getMinecraftHwnd();
        // The window check comes before the name check, so a missing window is logged even for an
        // unknown button name.
        if (hwnd == null) {
            LogConsoleFrame.appendLine("[logconsole] win-input: Minecraft window not found");
            return false;
        }
        // Null or blank names become "", which matches no button and returns false without
        // posting.
        String key = keyRaw == null ? "" : keyRaw.trim().toUpperCase(Locale.ROOT);

        int msg;
        if (key.equals("LB") || key.equals("LMB") || key.equals("LEFT") || key.equals("L")) {
            msg = down ? WM_LBUTTONDOWN : WM_LBUTTONUP;
        } else if (key.equals("RB") || key.equals("RMB") || key.equals("RIGHT") || key.equals("R")) {
            msg = down ? WM_RBUTTONDOWN : WM_RBUTTONUP;
        } else if (key.equals("MB") || key.equals("MMB") || key.equals("MIDDLE") || key.equals("M")) {
            msg = down ? WM_MBUTTONDOWN : WM_MBUTTONUP;
        } else {
            return false;
        }

        // When the cursor cannot be read, lp is 0, so the click is reported at the client origin.
        int lp = getClientCursorLParam(hwnd);
        // The result is whether PostMessageW queued the message, not whether the game acted on it.
        return User32.INSTANCE.PostMessageW(hwnd, msg, new WinDef.WPARAM(0), new WinDef.LPARAM(lp));
    }

    public static boolean key(String keyRaw, boolean down) {
        WinDef.HWND hwnd = getMinecraftHwnd();
        if (hwnd == null) {
            LogConsoleFrame.appendLine("[logconsole] win-input: Minecraft window not found");
            return false;
        }

        int vk = vk(keyRaw);
        // vk returns 0 for unknown names, so nothing is posted and false is returned.
        if (vk == 0) return false;

        int msg = down ? WM_KEYDOWN : WM_KEYUP;
        // A key-up carries the previous-state and transition bits (30, 31) and a repeat count of 1.
        long lp = down ? 0L : 0xC0000001L;
        return User32.INSTANCE.PostMessageW(hwnd, msg, new WinDef.WPARAM(vk), new WinDef.LPARAM(lp));
    }

    // High-level helpers
    public static void clickCount(boolean rightButton, long count) {
        // Each cycle holds the button for 20 ms and then waits 70 ms, about 90 ms per click, so
        // 100 clicks take roughly 9 seconds; interrupts are ignored.
        if (count <= 0) return;
        String key = rightButton ? "RB" : "LB";

        // The run is capped at 50000 clicks, and the start message reports the capped count.
        long max = Math.min(count, 50000);
        new Thread(() -> {
            LogConsoleFrame.appendLine("[logconsole] /click started: " + (rightButton ? "R" : "L") + " x" + max);
            for (long i = 0; i < max; i++) {
                mouseButton(key, true);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                mouseButton(key, false);
                try {
                    Thread.sleep(70);
                } catch (InterruptedException ignored) {
                }
            }
            LogConsoleFrame.appendLine("[logconsole] /click finished");
        }, "LogConsoleWinClick").start();
    }

    public static void autoClickSeconds(double seconds) {
        if (seconds <= 0) return;
        // The deadline is fixed on the caller's thread, truncating to whole milliseconds, so 2.5
        // seconds gives 2500 ms; it is checked only before each press, so the last click can end
        // about 90 ms late.
        long end = System.currentTimeMillis() + (long) (seconds * 1000.0);
        new Thread(() -> {
            while (System.currentTimeMillis() < end) {
                mouseButton("LB", true);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                mouseButton("LB", false);
                try {
                    Thread.sleep(70);
                } catch (InterruptedException ignored) {
                }
            }
            LogConsoleFrame.appendLine("[logconsole] /click finished");
        }, "LogConsoleWinAutoClick").start();
    }

    public static void pressAndAutoRelease3Ticks(String keyRaw) {
        // The press is posted at once on the calling thread and the release 150 ms later on a new
        // thread; because both go through mouseButton, only mouse-button names work, and a key
        // name such as "W" posts nothing.
        mouseButton(keyRaw, true);
        new Thread(() -> {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
            }
            mouseButton(keyRaw, false);
        }, "LogConsoleWinAutoRelease").start();
    }

    /**
     * Case-insensitive: "g" maps to 0x41 + 6 = 0x47, "7" to 0x37, and "F5" to 0x70 + 4 = 0x74; a
     * lone "F" is caught by the single-letter branch as 0x46, while "F25" or "FOO" falls through
     * to the named-key switch.
     */
    private static int vk(String raw) {
        String k = raw == null ? "" : raw.trim();
        if (k.isEmpty()) return 0;
        String u = k.toUpperCase(Locale.ROOT);

        // Single letters and digits
        if (u.length() == 1) {
            char c = u.charAt(0);
            if (c >= 'A' && c <= 'Z') return 0x41 + (c - 'A');
            if (c >= '0' && c <= '9') return 0x30 + (c - '0');
        }

        // Function keys: F1..F24
        if (u.startsWith("F")) {
            try {
                int n = Integer.parseInt(u.substring(1));
                if (n >= 1 && n <= 24) return 0x70 + (n - 1);
            } catch (Exception ignored) {
            }
        }

        // Any name not listed maps to 0, which callers treat as no key.
        return switch (u) {
            case "SPACE" -> 0x20;
            case "ENTER", "RETURN" -> 0x0D;
            case "SHIFT" -> 0x10;
            case "CTRL", "CONTROL" -> 0x11;
            case "ALT" -> 0x12;
            case "ESC", "ESCAPE" -> 0x1B;
            case "TAB" -> 0x09;
            case "BACKSPACE" -> 0x08;
            case "DELETE", "DEL" -> 0x2E;
            case "UP" -> 0x26;
            case "DOWN" -> 0x28;
            case "LEFT" -> 0x25;
            case "RIGHT" -> 0x27;
            default -> 0;
        };
    }
}
