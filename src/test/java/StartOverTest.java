import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A maxed slot asks whether to start over (notice 49). */
public class StartOverTest {
    /** Notice 49 asks whether a maxed slot starts over; "No" keeps the slot and the selection goes on. */
    @Test
    public void noToStartOverKeepsTheSelection() {
        Game.start();
        Game.mainMenu();
        ((int[]) Game.get("slotLevels"))[0] = 3;
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        Game.key(Game.FIRE);
        Game.waitUntil("the start-over question", () -> Game.notice() == 49 && Game.noticePhase() == 2);
        // The right soft key answers No.
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the question to close", () -> Game.noticePhase() == 0 && (Integer) Game.get("slotPickMode") == 0);
        assertEquals(3, ((int[]) Game.get("slotLevels"))[0]);
        assertEquals(2100, Game.state());
        // A saved maxed character: Play leads through its board back to 2100 in game mode, where a Fire not
        // taken by the focus also runs the state's OK; the question it opened must wait for its answer.
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0);
        Game.set("activeSlot", 0);
        ((byte[]) Game.get("optionRecord"))[6] |= 1; // its intro was shown
        Game.pause(1500);
        Game.key(Game.FIRE);
        Game.waitUntil("character selection in game mode", () -> Game.state() == 2100 && (Boolean) Game.get("gameMode"));
        Game.pause(1000);
        Game.key(Game.FIRE);
        Game.waitUntil("the start-over question", () -> Game.notice() == 49 && Game.noticePhase() == 2);
        Game.pause(500);
        // Half a second after the question opens, the level must still be 3: the same Fire did not
        // also answer it.
        assertEquals("not started over", 3, ((int[]) Game.get("slotLevels"))[0]);
    }
}
