import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back while tracing opens the pause menu; Resume, Restart and Quit (with its yes/no; No goes back to the menu). */
public class PauseTest {
    /**
     * Waits for menu 2 with game mode off, which this test takes as the pause menu. Callers must
     * be tracing when they call it.
     */
    static void back() {
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the pause menu", () -> Game.currentMenu() == 2 && !(Boolean) Game.get("gameMode"));
    }

    /** The window iconified and restored: MicroEmulator pauses the MIDlet and starts it again; the pause menu runs. */
    static void iconify() throws Exception {
        // pauseApp then startApp, in that order, is what the emulator does on iconify and restore.
        // The restart is what brings up the pause menu.
        org.microemu.MIDletAccess midlet = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        midlet.startApp();
        Game.waitUntil("the pause menu", () -> Game.currentMenu() == 2 && !(Boolean) Game.get("gameMode"));
    }

    @Test
    public void pauseResumeRestartQuit() throws Exception {
        TraceTest.enterTracing();
        // These pauses let an animation finish before the next key is sent.
        Game.pause(500);
        iconify();
        Game.pause(1000); // it slides in
        Game.key(Game.LEFT_SOFT); // the focused first item: Resume
        // Game mode on with state 4200 is what every resume in this test waits for.
        Game.waitUntil("resumed", () -> (Boolean) Game.get("gameMode") && Game.state() == 4200);
        Game.pause(500);
        back();
        Game.key(Game.RIGHT_SOFT); // Back on the pause menu resumes too
        Game.waitUntil("resumed", () -> (Boolean) Game.get("gameMode") && Game.state() == 4200);
        Game.pause(500);
        back();
        // A nonzero gauge lets the next assertion tell a reloaded stage from a kept one.
        Game.set("gauge", 77); // the drawing's progress, as if traced
        Game.tap(120, 72); // Restart the drawing
        Game.waitUntil("restarted", () -> (Boolean) Game.get("gameMode") && Game.state() == 4200);
        assertEquals("restart reloads the stage", 0, Game.get("gauge"));
        assertEquals("restart keeps the character", 0, Game.get("activeSlot"));
        back();
        Game.tap(120, 150); // Quit asks first; No closes the question and the menu answers again
        Game.waitUntil("the yes/no question", () -> Game.noticePhase() == 2);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the question closed", () -> Game.noticePhase() == 0);
        assertTrue("still the pause menu", Game.currentMenu() == 2 && !(Boolean) Game.get("gameMode"));
        Game.key(Game.LEFT_SOFT); // Resume
        Game.waitUntil("resumed", () -> (Boolean) Game.get("gameMode") && Game.state() == 4200);
        Game.pause(500);
        back();
        Game.tap(120, 150);
        Game.waitUntil("the yes/no question", () -> Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT);
        // Yes leaves for the main menu and unloads the session. Game mode must be off too.
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("sessionLoaded"));
        assertTrue(!(Boolean) Game.get("gameMode"));
    }
}
