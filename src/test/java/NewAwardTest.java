/*
 * Drives a full first job by keys through TraceTest, answers the end notice (27) and the results
 * notice, then checks each newly won award in turn. Option bytes 8 and 12 hold 1 once won and 2
 * once shown. Since AwardsTest shows panel i as notice 262+i, byte 8 maps to notice 262 and byte
 * 12 to notice 266.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Awards won by a job are shown once, one by one, after its results (a menu, out of game mode); then the board comes back. */
public class NewAwardTest {
    @Test
    public void newAwardsShownOnceAfterResults() throws Exception {
        TraceTest.enterTracing();
        TraceTest.traceByKeys();
        TraceTest.wipeByKeys();
        Game.waitUntil("the end notice", () -> Game.noticePhase() == 2 && Game.notice() == 27);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the results", () -> Game.state() == 2300 && Game.noticePhase() == 2);
        // This same array reference is asserted again at the end, where both bytes must read 2.
        byte[] options = (byte[]) Game.get("optionRecord");
        assertEquals("first job award won", 1, options[8]);
        assertEquals("trace award won", 1, options[12]);
        // OK on the results opens the awards menu (6) out of game mode.
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the first new award", () -> Game.currentMenu() == 6 && !(Boolean) Game.get("gameMode")
                && Game.noticePhase() == 2 && Game.notice() == 262);
        assertTrue("shown as new", (Boolean) Game.get("showingNewAwards"));
        // Fire on the first new award moves on to the next one, not back to the board.
        Game.key(Game.FIRE);
        Game.waitUntil("the next new award", () -> Game.noticePhase() == 2 && Game.notice() == 266);
        Game.key(Game.FIRE);
        // After the last new award, Fire returns to the job board (2205) under menu 8.
        Game.waitUntil("back to the board", () -> Game.currentMenu() == 8 && Game.state() == 2205);
        assertEquals("the game again", true, Game.get("gameMode"));
        assertEquals("marked as shown", 2, options[8]);
        assertEquals(2, options[12]);
    }
}
