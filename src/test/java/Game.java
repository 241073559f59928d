import java.lang.reflect.Field;
import java.lang.reflect.Method;


/**
 * Test helper: starts the game as MicroEmulator's headless host starts DeviceHolder, and drives it
 * with the key codes and pointer events a player sends.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    /** Starts the MIDlet (once per test JVM) and waits until the game thread shows its first screen. */
    static void start() {
        // The system class loader makes the game's classes the same ones this helper reads by
        // reflection; the in-memory record store means every run starts with no saves, and the
        // 240x320 screen is what all tap coordinates assume.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "DeviceHolder"});
        waitUntil("the start-up prompt", () -> noticePhase() == 2);
    }

    /** Answers the start-up prompt and waits until the main menu has settled (it slides in). */
    static void mainMenu() {
        key(LEFT_SOFT);
        // startupPrompt must also be false, or keys would still go to the prompt.
        waitUntil("the main menu", () -> currentMenu() == 0 && !(Boolean) get("startupPrompt"));
        // 1500 ms lets the menu finish sliding in before any key or tap.
        pause(1500);
    }

    /** From a fresh start: Play, slot 0 and its intro (its first visit), then waits for the job board (2205). */
    static void board() {
        start();
        mainMenu();
        key(FIRE);
        // The first Fire picks Play, the second picks slot 0 in character selection.
        key(FIRE);
        waitUntil("the slot intro", () -> state() == 2301 && noticePhase() == 2);
        key(FIRE);
        // boardPhase 3 is the card list at rest.
        waitUntil("the board", () -> state() == 2205 && (Integer) get("boardPhase") == 3);
    }

    static GameScreen canvas() {
        // Casting whatever DeviceHolder made current; this throws if another Displayable is shown.
        return (GameScreen) DeviceHolder.display.getCurrent();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void key(int code) {
        canvas().keyPressed(code);
        // The pauses between press, release and the next call let the game thread run frames and
        // see both events.
        pause(120);
        canvas().keyReleased(code);
        pause(250);
    }

    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        pause(120);
        canvas().pointerReleased(x, y);
        pause(250);
    }

    /** The menu on top of the menu stack, -1 when none is open. */
    static int currentMenu() {
        int depth = (Integer) get("menuTop");
        return depth < 0 ? -1 : ((int[]) get("menuStack"))[depth];
    }

    /** Phase of the notice in front of the ring (1 opening, 2 shown, 3 closing), 0 when none is queued. */
    static int noticePhase() {
        int head = (Integer) get("noticeHead");
        // Head equal to tail means the ring is empty.
        return head == (Integer) get("noticeTail") ? 0 : ((Actor[]) get("noticeRing"))[head].phase;
    }

    /** The id (variant) of the notice in front of the ring, -1 when none is queued. */
    static int notice() {
        int head = (Integer) get("noticeHead");
        return head == (Integer) get("noticeTail") ? -1 : ((Actor[]) get("noticeRing"))[head].variant;
    }

    /** The item ids of a menu, as the menu table holds them. */
    static int[] menuItems(int menu) {
        short[] table = (short[]) get("shortData");
        // table[1523 + menu] is the menu's offset into the block at 1459; entry 2 there is the
        // item count and the item ids follow from entry 3.
        int offset = table[1523 + menu];
        int[] items = new int[table[1459 + offset + 2]];
        for (int i = 0; i < items.length; i++) {
            items[i] = table[1459 + offset + 3 + i];
        }
        return items;
    }

    static int state() {
        int depth = (Integer) get("stateDepth");
        // stateDepth counts entries, so the top is at depth - 1; 0 means no state.
        return depth <= 0 ? -1 : ((int[]) get("stateStack"))[depth - 1];
    }

    /** Sets a field while the game loop is held between frames. */
    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // Held before writing, so the field never changes in the middle of a frame.
            hold(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Released in finally, also when the lookup throws, so the loop is never left held.
            hold(false);
        }
    }

    /** Holds the game loop between frames (it only sleeps while the suspended flag is up), or lets it go. */
    private static void hold(boolean on) {
        GameScreen.loopSuspended = on;
        if (on) {
            // 250 ms lets a frame in progress finish before the caller touches the game's state.
            pause(250);
        }
    }

    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // Only static fields: the field is read with a null instance.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of the game while the game loop is held between frames. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                // Matches by name and argument count only; the first such method found is the one
                // called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    hold(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            hold(false);
        }
        // Reached only when no method matched; the finally has already released the loop.
        throw new IllegalArgumentException(name);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition c) {
        // Every wait gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
