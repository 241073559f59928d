import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: loading, the start-up sound prompt, then the main menu. */
public class StartTest {
    @Test
    public void promptLeadsToMainMenu() {
        Game.start();
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0);
        assertEquals(0, Game.currentMenu());
    }
}
