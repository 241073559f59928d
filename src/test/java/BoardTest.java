import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the job board (2205): a card tap opens its details, the start button leads to the design screen (4400). */
public class BoardTest {
    @Test
    public void cardStartLeadsToDesignScreen() {
        Game.start();
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0);
        Game.key(Game.FIRE); // Play: character selection
        Game.key(Game.FIRE); // slot 0
        Game.waitUntil("the hand-over menu", () -> Game.currentMenu() == 8);
        // Nothing on menu 8 enters the board yet, and the slot intro (2301) fails: enter 2205 with the intro seen.
        ((byte[]) Game.get("resourceData"))[6] = 1;
        Game.call("resetTimer", 2205);
        Game.pause(1500);
        Game.tap(120, 120); // the first card: details with start and close
        assertEquals(2205, Game.state());
        assertEquals("details shown", 5, Game.get("columnEnd"));
        int job = (Integer) Game.get("fadeStep");
        Game.tap(50, 214); // start
        assertEquals(4400, Game.state());
        assertEquals("the chosen job is the active row", job, Game.get("activeRow"));
    }
}
