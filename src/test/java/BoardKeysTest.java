import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: Right and Left on the job board slide the card strip one card over and back. */
public class BoardKeysTest {
    @Test
    public void arrowsSlideTheCards() {
        Game.start();
        Game.mainMenu();
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitUntil("the slot intro", () -> Game.state() == 2301 && Game.noticePhase() == 2);
        Game.key(Game.FIRE);
        Game.waitUntil("the board", () -> Game.state() == 2205 && (Integer) Game.get("columnEnd") == 3);
        int strip = (Integer) Game.get("columnStart");
        Game.key(Game.RIGHT);
        Game.pause(1500);
        assertEquals("the second card", -240, Game.call("getInterpolatedX", strip));
        Game.key(Game.LEFT);
        Game.pause(1500);
        assertEquals("the first card", 0, Game.call("getInterpolatedX", strip));
        assertEquals(2205, Game.state());
    }
}
