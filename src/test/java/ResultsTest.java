import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end notice of a traced job leads to the results (2300), the pay-out and the first awards. */
public class ResultsTest {
    /** Traces and wipes by keys; the end notice's left soft key shows the results. */
    static void finishJob() {
        TraceTest.traceByKeys();
        TraceTest.wipeByKeys();
        // Notice 27 in phase 2 is the end notice. Its left soft key leads to state 2300.
        Game.waitUntil("the end notice", () -> Game.noticePhase() == 2 && Game.notice() == 27);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the results", () -> Game.state() == 2300);
    }

    @Test
    public void endNoticeLeadsToPaidResults() {
        TraceTest.enterTracing();
        finishJob();
        assertEquals("base pay 50 on the 0 left after buying two designs", 50, ((int[]) Game.get("moneyBySlot"))[0]);
        // The progress count sits above bit 10, so >> 10 reads it. One step is 1 << 10 = 1024.
        assertEquals("progress +1", 1, ((int[]) Game.get("progressBySlot"))[0] >> 10);
        byte[] options = (byte[]) Game.get("optionRecord");
        // In optionRecord, byte 4 counts finished jobs and byte 8 holds the first-job award.
        assertEquals("one job finished", 1, options[4]);
        assertEquals("award: first job", 1, options[8]);
    }
}
