import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Down from Play puts the hover on More games (item 14); fire requests the JAD's X-Mrg-GMG-URL, then the game quits. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensUrlAndQuits() {
        Game.start();
        Game.mainMenu();
        // The JAD property the game requests; the test's game.jad points it at localhost.
        assertEquals("http://localhost/games",
                ((javax.microedition.midlet.MIDlet) Game.get("midlet")).getAppProperty("X-Mrg-GMG-URL"));
        Game.key(Game.DOWN);
        Game.pause(500);
        // Flag byte 1 of the focused node holds its item id.
        assertEquals(14, Game.call("getNodeFlagByte", Game.get("focusNode"), 1));
        Game.key(Game.FIRE);
        // After the request the game quits, which ends its thread.
        Game.waitUntil("the game thread ends", () -> Game.get("gameThread") == null);
    }
}
