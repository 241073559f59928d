/*
 * Down is pressed once to settle the focus, then seven more times; the focused node is recorded
 * before each press. Seven distinct ids, with the eighth landing on the first again, show the list
 * holds exactly seven focusable entries and wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Arrow keys move the focus through a list menu (options) and back to its first entry. */
public class FocusTest {
    @Test
    public void downWalksTheOptionsList() {
        Game.start();
        Game.mainMenu();
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitUntil("the options menu", () -> Game.currentMenu() == 1);
        // Lets the menu finish sliding in before any key is sent.
        Game.pause(800);
        Game.key(Game.DOWN);
        int first = (Integer) Game.get("focusNode");
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 7; i++) {
            seen.add((Integer) Game.get("focusNode"));
            Game.key(Game.DOWN);
        }
        // Seven presses giving seven different nodes means no entry was visited twice before the
        // wrap.
        assertEquals("every entry of the list was reached", 7, seen.size());
        assertEquals("the focus wraps to the first entry", first, Game.get("focusNode"));
        Game.key(Game.UP);
        // Up from the first entry must move the focus to another entry.
        assertNotEquals(first, Game.get("focusNode"));
    }
}
