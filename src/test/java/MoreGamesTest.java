import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: item 14 requests the JAD's X-Mrg-GMG-URL through platformRequest, then the game quits. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensUrlAndQuits() {
        Game.start();
        Game.key(Game.LEFT_SOFT);
        Game.pause(1000);
        assertEquals("http://localhost/games",
                ((javax.microedition.midlet.MIDlet) Game.get("midlet")).getAppProperty("X-Mrg-GMG-URL"));
        Game.call("activateItem", 14, 1);
        Game.waitUntil("the game thread ends", () -> Game.get("gameThread") == null);
    }
}
