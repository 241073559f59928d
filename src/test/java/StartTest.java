import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Loading, the start-up sound prompt (sound off until answered), then the main menu with more games. */
public class StartTest {
    @Test
    public void promptLeadsToMainMenuWithMoreGames() {
        Game.start();
        byte[] options = (byte[]) Game.get("optionRecord");
        // Sound stays off until the prompt is answered. The left soft key is yes.
        assertEquals("sound is off at start", 0, options[0]);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("startupPrompt"));
        assertEquals("yes turns sound on", 1, options[0]);
        int[] items = Game.menuItems(0);
        // menuItems(0) lists item ids in the order they are shown.
        assertEquals(1, items[0]);
        assertEquals("more games after item 1", 14, items[1]);
    }
}
