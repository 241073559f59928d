import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back on the job board returns to the main menu, whose list menu (item 2) then works. */
public class BoardBackTest {
    /** Back on the board: the main menu with the session over; item 2's list then answers (sound toggle). */
    static void backToMainMenuThenList() {
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("sessionLoaded"));
        // Waits out the main menu's slide-in, so the key presses land on its items.
        Game.pause(1500);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE); // item 2: the list menu
        Game.waitUntil("menu 1", () -> Game.currentMenu() == 1);
        Game.pause(1000); // it slides in (the board's handler took its events and the game thread died)
        byte[] options = (byte[]) Game.get("optionRecord");
        int sound = options[0];
        Game.tap(120, 175); // the sound toggle
        // Checked straight after the tap: option 0 flips between 0 and 1 at once.
        assertEquals("the toggle answers", 1 - sound, options[0]);
    }

    @Test
    public void backAfterPlay() {
        Game.board();
        backToMainMenuThenList();
    }
}
