import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back on the main menu asks yes/no; yes (left soft key) destroys the MIDlet with its options saved. */
public class ExitTest {
    @Test
    public void backAsksThenYesQuits() {
        Game.start();
        Game.mainMenu();
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the question", () -> Game.noticePhase() == 2);
        assertTrue((Boolean) Game.get("confirmationOpen"));
        Game.key(Game.LEFT_SOFT);
        // gameThread turns null once the game has shut down.
        Game.waitUntil("the game thread ends", () -> Game.get("gameThread") == null);
        assertNull(Game.get("gameThread"));
        // Option 0 (sound) still reads 1 after the exit.
        assertEquals(1, ((byte[]) Game.get("optionRecord"))[0]);
    }
}
