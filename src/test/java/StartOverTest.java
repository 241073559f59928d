import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: a maxed slot asks whether to start over (notice 49). */
public class StartOverTest {
    /** Notice 49 asks whether a maxed slot starts over; "No" keeps the slot and the selection goes on. */
    @Test
    public void noToStartOverKeepsTheSelection() {
        Game.start();
        Game.mainMenu();
        ((int[]) Game.get("cursorPath"))[0] = 3;
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        Game.key(Game.FIRE);
        Game.waitUntil("the start-over question", () -> CharacterSelectTest.frontNoticeText() == 49 && Game.noticePhase() == 2);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the question to close", () -> Game.noticePhase() == 0 && (Integer) Game.get("cursorStep") == 0);
        assertEquals(3, ((int[]) Game.get("cursorPath"))[0]);
        assertEquals(2100, Game.state());
    }
}
