import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play on the main menu with no character chosen opens character selection (state 2100). */
public class PlayTest {
    @Test
    public void playWithoutCharacterOpensSelection() {
        Game.start();
        Game.mainMenu();
        // -1 in activeSlot means no character is chosen, so Play goes to selection, not the board.
        assertEquals("no character yet", -1, Game.get("activeSlot"));
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        // Menu 7 is character selection. One step right focuses slot 1.
        assertEquals(7, Game.currentMenu());
        Game.key(Game.RIGHT);
        assertEquals("the strip steps to slot 1", 1, Game.get("focusedSlot"));
    }
}
