import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: Back while tracing opens the pause menu; Resume, Restart and Quit (with its yes/no). */
public class PauseTest {
    static void set(String name, Object value) throws Exception {
        Game.set(name, value);
    }

    /** Main menu, a character picked by reflection, Play, then state 4200 pushed and the game entered. */
    static void enterTracing() throws Exception {
        Game.start();
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("creditsShown"));
        Game.call("selectLevel", 0, false);
        Game.key(Game.FIRE);
        Game.call("handleCommand", 4200);
        set("introDone", true);
        Game.waitUntil("tracing", () -> (Boolean) Game.get("isActive"));
    }

    static void back() {
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the pause menu", () -> Game.currentMenu() == 2 && !(Boolean) Game.get("isActive"));
    }

    @Test
    public void pauseResumeRestartQuit() throws Exception {
        enterTracing();
        back();
        Game.key(Game.LEFT_SOFT); // the focused first item: Resume
        Game.waitUntil("resumed", () -> (Boolean) Game.get("isActive") && Game.state() == 4200);
        Game.pause(500);
        back();
        Game.tap(120, 72); // Restart the drawing
        Game.waitUntil("restarted", () -> (Boolean) Game.get("isActive") && Game.state() == 4200);
        assertEquals("restart keeps the character", 0, Game.get("activeSlot"));
        back();
        Game.tap(120, 150); // Quit asks first
        Game.waitUntil("the yes/no question", () -> Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("active"));
        assertTrue(!(Boolean) Game.get("isActive"));
    }
}
