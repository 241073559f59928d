import org.junit.Test;

/** Back on the board after a job that was paused and resumed still returns to the main menu. */
public class PausedBoardBackTest {
    @Test
    public void backAfterPausedJob() {
        TraceTest.enterTracing();
        // The pause and resume before the job are the point: the back from the board after it must
        // still reach the main menu.
        PauseTest.back();
        Game.key(Game.LEFT_SOFT); // Resume
        Game.waitUntil("resumed", () -> (Boolean) Game.get("gameMode") && Game.state() == 4200);
        ResultsTest.finishJob();
        LevelUpTest.answer(); // the results and the new awards
        Game.waitUntil("the board", () -> Game.state() == 2205 && (Boolean) Game.get("gameMode"));
        Game.pause(1500);
        BoardBackTest.backToMainMenuThenList();
    }
}
