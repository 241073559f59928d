import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play with a character already chosen goes straight to the job board (2205), without the slot intro. */
public class SavedCharacterTest {
    @Test
    public void playLeadsToBoard() {
        Game.board(); // Play, slot 0 and its intro
        Game.key(Game.RIGHT_SOFT); // back: the board slides out to the main menu
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0);
        Game.pause(1000);
        Game.key(Game.FIRE); // Play with the chosen character
        // Both state 2205 and boardPhase 3 are required. Menu 8 is the board's menu.
        Game.waitUntil("the board", () -> Game.state() == 2205 && (Integer) Game.get("boardPhase") == 3);
        assertEquals(8, Game.currentMenu());
        // activeSlot stays 0 because Play did not ask for a character again.
        assertEquals(0, Game.get("activeSlot"));
    }
}
