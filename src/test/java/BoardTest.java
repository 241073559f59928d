import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The job board (2205): Fire opens the card's details, Back closes them (each time), Fire on
 * them (the start button) leads to the design screen (4400).
 */
public class BoardTest {
    @Test
    public void cardStartLeadsToDesignScreen() {
        Game.board(); // Play, slot 0, its intro closed
        Game.key(Game.RIGHT); // the arrow keys slide the card list (they used to kill the game thread)
        Game.key(Game.LEFT);
        Game.pause(1000);
        // Two rounds, so closing the details a second time must still leave the board and the
        // session.
        for (int round = 1; round <= 2; round++) { // the second Back used to leave for the main menu
            Game.key(Game.FIRE);
            // boardPhase 5 is the details view; 3 is the card list at rest.
            Game.waitUntil("details " + round, () -> (Integer) Game.get("boardPhase") == 5);
            Game.pause(1000);
            Game.key(Game.RIGHT_SOFT);
            Game.waitUntil("details closed " + round, () -> (Integer) Game.get("boardPhase") == 3);
            Game.pause(1000);
            assertEquals("still the board", 2205, Game.state());
            assertEquals("still in the game", true, Game.get("sessionLoaded"));
        }
        Game.key(Game.FIRE); // the card in view: details (description and hints) with start and close
        Game.pause(1500); // the same press also runs the board's OK: the details stay
        assertEquals("details shown", 5, Game.get("boardPhase"));
        int job = (Integer) Game.get("selectedJob");
        Game.key(Game.FIRE); // start, by keys (a tap on it is in TraceTest.enterTracing)
        // Checked at once: the start press switches to 4400 within the key's pauses.
        assertEquals(4400, Game.state());
        // The job picked on the board becomes the row the design screen works on.
        assertEquals("the chosen job is the active row", job, Game.get("currentJob"));
    }
}
