import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the end notice of a traced job leads to the results (2300), the pay-out and the first awards. */
public class ResultsTest {
    /**
     * The player's path into tracing: Play, slot 0 and its intro by keys; the board (it takes no keys) by taps on the
     * first card and its start; the design bought and confirmed (three taps on its button, as in the window); the match notice's
     * left soft key by tap (in key mode its OK only closes it: handleKeyEvent(4400) selects in pointer mode).
     */
    static void enterTracing() {
        Game.start();
        Game.mainMenu();
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitUntil("the slot intro", () -> Game.state() == 2301 && Game.noticePhase() == 2);
        Game.key(Game.FIRE);
        Game.waitUntil("the board", () -> Game.state() == 2205 && (Integer) Game.get("columnEnd") == 3);
        startFirstCard();
        Game.tap(119, 202);
        Game.tap(119, 202);
        Game.pause(500);
        Game.tap(119, 202);
        Game.waitUntil("the match notice", () -> Game.noticePhase() == 2);
        Game.tap(15, 229);
        Game.waitUntil("the pen", () -> TraceTest.i("cameraBoundsY") == 2);
    }

    static void startFirstCard() {
        Game.tap(120, 120);
        Game.tap(50, 214);
    }

    /** Traces and wipes by keys; the end notice's left soft key shows the results. */
    static void finishJob() {
        TraceTest.traceByKeys();
        TraceTest.wipeByKeys();
        Game.waitUntil("the end notice", () -> Game.noticePhase() == 2 && AwardsTest.notice() == 27);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the results", () -> Game.state() == 2300);
    }

    @Test
    public void endNoticeLeadsToPaidResults() {
        enterTracing();
        int money = ((int[]) Game.get("posYs"))[0];
        finishJob();
        assertEquals("base pay 50", money + 50, ((int[]) Game.get("posYs"))[0]);
        assertEquals("progress +1", 1, ((int[]) Game.get("colOffsets"))[0] >> 10);
        byte[] options = (byte[]) Game.get("resourceData");
        assertEquals("one job finished", 1, options[4]);
        assertEquals("award: first job", 1, options[8]);
    }
}
