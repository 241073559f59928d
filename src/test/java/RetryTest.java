import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5/6: the failed-run notice (294+row) has a second answer, its right soft key: the drawing again. */
public class RetryTest {
    @Test
    public void rightSoftOnFailedRunStartsTheDrawingAgain() {
        PauseTest.enterTracing();
        Game.waitUntil("the pen", () -> TraceTest.i("cameraBoundsY") == 2);
        Game.set("animEnd", 59900); // past twice the par time: the run fails
        Game.waitUntil("the failed job", () -> TraceTest.i("cameraBoundsY") == 6 && Game.noticePhase() == 2);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("a new run", () -> TraceTest.i("cameraBoundsY") == 2 && Game.noticePhase() == 0);
        assertEquals(4200, Game.state());
        assertTrue("the run's time starts again", TraceTest.i("animEnd") < 5000);
    }
}
