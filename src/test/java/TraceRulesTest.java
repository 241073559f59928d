import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 4 full gauges are mistakes (notice 276+row), the 5th or running past 2x par fails the job (294+row) or, by its right soft key, starts the drawing again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TraceRulesTest {
    /** Waits for the failed-job notice of the job's row; left soft fails the job and shows the board. */
    static void failAndLeave() {
        Game.waitUntil("the failed job", () -> TraceTest.i("tracingPhase") == 6 && Game.noticePhase() == 2
                && Game.notice() == 294 + TraceTest.i("currentJob"));
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the board", () -> Game.state() == 2205);
    }

    /**
     * Name order runs this test first. b_ starts from the board it leaves.
     */
    @Test
    public void a_fifthMistakeEndsTheRun() throws Exception {
        TraceTest.enterTracing();
        ((byte[]) Game.get("optionRecord"))[19] = 1; // hints off: no 219/220 before the notices
        // The right arrow stays held through all five fills so the pen keeps moving. Each fill
        // then comes on its next move.
        Game.canvas().keyPressed(Game.RIGHT);
        for (int mistake = 1; mistake <= 4; mistake++) {
            Game.set("gauge", 599); // the next move fills the gauge
            Game.waitUntil("a mistake", () -> Game.noticePhase() == 2);
            assertEquals(276 + TraceTest.i("currentJob"), Game.notice());
            assertEquals(mistake, TraceTest.i("mistakes"));
            Game.key(Game.LEFT_SOFT);
            Game.canvas().keyPressed(Game.RIGHT);
            Game.waitUntil("the pen again", () -> Game.noticePhase() == 0);
        }
        Game.set("gauge", 599);
        // The fifth fill brings the failed-job notice instead of a mistake.
        failAndLeave();
        // The arrow held since the start is released last.
        Game.canvas().keyReleased(Game.RIGHT);
    }

    @Test
    public void b_runningPastTwiceParEndsTheRun() throws Exception {
        // the board again: the next card, its design already bought
        TraceTest.fromBoard(1);
        assertEquals("par time from the data", 30000, TraceTest.i("parTime"));
        // 59900 is 100 ms short of 2 × 30000, so the time-out comes almost at once.
        Game.set("runTime", 59900);
        Game.waitUntil("the time-out", () -> TraceTest.i("tracingPhase") >= 3);
        assertTrue((Boolean) Game.get("runTimedOut"));
        Game.waitUntil("the failed job", () -> TraceTest.i("tracingPhase") == 6 && Game.noticePhase() == 2);
        Game.key(Game.RIGHT_SOFT); // its other answer: the drawing again
        Game.waitUntil("a new run", () -> TraceTest.i("tracingPhase") == 2 && Game.noticePhase() == 0);
        // Under 5000 shows the restart reset runTime from 59900.
        assertTrue("the run's time starts again", TraceTest.i("runTime") < 5000);
        Game.set("runTime", 59900);
        failAndLeave();
    }
}
