import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Item 3 opens the help list (menu 4); its items open the about text (3), which scrolls a line per
 * up/down press, and the paged text (5), which the page keys (0x20012 next, 0x20010 previous) move to its end
 * and back; Back returns.
 */
public class HelpTest {
    /** Waits until the text box has come to rest on line {@code line}. */
    static void shownFrom(int line) {
        Game.waitUntil("text at line " + line, () -> (Integer) Game.get("scrollLine") == line
                && (Integer) Game.get("textScroll") == ((short[]) Game.get("lineTops"))[line] << 10);
    }

    @Test
    public void helpTextsScrollAndPage() {
        Game.start();
        Game.mainMenu();
        Game.tap(121, 209);
        Game.pause(800);
        Game.tap(120, 30);
        Game.waitUntil("help list", () -> Game.currentMenu() == 4);
        Game.pause(800);
        Game.tap(120, 30);
        Game.waitUntil("about text", () -> Game.currentMenu() == 3);
        assertTrue(((String) Game.get("menuText")).startsWith("S408 S408"));
        assertTrue(((String) Game.get("menuText")).endsWith("S408\n\nS245"));
        // At least two lines, so Down has somewhere to scroll.
        assertTrue("more lines than fit", (Integer) Game.get("scrollLineCount") > 1);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        shownFrom(2);
        Game.key(Game.UP);
        shownFrom(1);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("help list again", () -> Game.currentMenu() == 4);
        Game.pause(500);
        Game.tap(120, 70);
        Game.waitUntil("paged text", () -> Game.currentMenu() == 5);
        assertTrue(((String) Game.get("menuText")).startsWith("S409 S409"));
        int last = (Integer) Game.get("scrollLineCount") - 1;
        // last + 1 presses, one more than needed, so the text must stop at its last line.
        for (int i = 0; i <= last; i++) {
            Game.key(Game.DOWN);
        }
        shownFrom(last);
        Game.key(Game.UP);
        // Up from the end goes back exactly one line.
        shownFrom(last - 1);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("help list after close", () -> Game.currentMenu() == 4);
    }
}
