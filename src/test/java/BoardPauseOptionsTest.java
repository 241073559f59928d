import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu over the job board: Fire (the centre key) chooses its options entry, then a toggle of the
 * options list, once a press; the list works (the volume slider's event used to reach the board).
 */
public class BoardPauseOptionsTest {
    @Test
    public void optionsOverPausedBoard() throws Exception {
        Game.board();
        Game.pause(500);
        // Hiding the app pauses the board and opens its pause menu.
        PauseTest.iconify();
        Game.pause(1000);
        Game.key(Game.DOWN); // Resume, options
        Game.key(Game.FIRE);
        Game.waitUntil("the options list", () -> Game.currentMenu() == 1);
        // Waits out the list's slide-in before any key press.
        Game.pause(1000);
        byte[] options = (byte[]) Game.get("optionRecord");
        int sound = options[0];
        int vibration = options[1];
        Game.key(Game.DOWN);
        Game.key(Game.DOWN); // sound, vibration
        Game.key(Game.FIRE);
        // Exactly one flip shows that one Fire press was handled once.
        assertEquals("vibration toggled once", 1 - vibration, options[1]);
        // Sound unchanged shows that the press reached only the vibration entry.
        assertEquals(sound, options[0]);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the pause menu again", () -> Game.currentMenu() == 2);
        Game.pause(1000);
        Game.key(Game.LEFT_SOFT); // Resume
        // Resume returns to the board, 2205, with game mode on again.
        Game.waitUntil("the board", () -> Game.state() == 2205 && (Boolean) Game.get("gameMode"));
    }
}
