import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fire (the centre key) chooses the focused entry of a list menu, once a press: the pause menu's options, then a toggle. */
public class ListFireTest {
    @Test
    public void fireChoosesPauseEntryAndToggle() {
        TraceTest.enterTracing();
        PauseTest.back();
        Game.pause(1000); // it slides in
        Game.key(Game.DOWN);
        Game.key(Game.DOWN); // Resume, Restart, options
        Game.key(Game.FIRE);
        Game.waitUntil("the options list", () -> Game.currentMenu() == 1);
        Game.pause(800);
        byte[] options = (byte[]) Game.get("resourceData");
        int sound = options[0];
        int vibration = options[1];
        Game.key(Game.DOWN);
        Game.key(Game.DOWN); // sound, vibration
        Game.key(Game.FIRE);
        assertEquals("vibration toggled once", 1 - vibration, options[1]);
        assertEquals(sound, options[0]);
    }
}
