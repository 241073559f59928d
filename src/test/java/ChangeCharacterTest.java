import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back from the board, Up on the main menu reaches item 16 and Fire opens character selection again. */
public class ChangeCharacterTest {
    @Test
    public void upFromPlayReachesCharacterItem() {
        Game.board();
        // Back on the board leaves for the main menu.
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0);
        // Waits out the slide-in before Up.
        Game.pause(1500);
        Game.key(Game.UP); // the board's text-scroll keys are gone with the board
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        // Menu 7 is the one character selection shows.
        assertEquals(7, Game.currentMenu());
    }
}
