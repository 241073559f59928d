import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Tutorial from the options list shows its hints; Skip tutorial in the pause menu ends it into the game, hints off. */
public class TutorialTest {
    @Test
    public void tutorialHintsThenSkip() throws Exception {
        Game.start();
        Game.mainMenu();
        // The character is chosen directly, so the menus below start with slot 0 active.
        Game.call("selectSlot", 0, false);
        Game.tap(121, 205); // item 2: the list menu holding the main menu's overflow items
        Game.waitUntil("menu 1", () -> Game.currentMenu() == 1);
        Game.tap(120, 70); // item 17: Tutorial
        Game.waitUntil("the first hint", () -> Game.noticePhase() == 2 && (Boolean) Game.get("demoMode"));
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the second hint", () -> Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT);
        // The two hints lead to scene 23, the tutorial's board.
        Game.waitUntil("the next scene", () -> (Integer) Game.get("tutorialScene") == 23);
        Game.pause(500);
        Game.key(Game.RIGHT_SOFT); // Back on the tutorial's board is refused (notice 232), as its leave in handleInput is
        Game.waitUntil("the refusal", () -> Game.notice() == 232 && Game.noticePhase() == 2);
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("the refusal closed", () -> Game.noticePhase() == 0);
        assertEquals("still the board", 2205, Game.state());
        assertEquals(8, Game.currentMenu());
        Game.tap(120, 120); // the job's card: the tutorial goes on to tracing (scene 40) with three hints
        for (int hint = 214; hint <= 216; hint++) {
            // The lambda needs a final copy; it cannot capture the changing loop variable.
            final int text = hint;
            Game.waitUntil("tracing hint", () -> Game.notice() == text && Game.noticePhase() == 2);
            Game.key(Game.LEFT_SOFT);
        }
        Game.waitUntil("the tracing scene", () -> (Integer) Game.get("tutorialScene") == 43);
        PauseTest.back();
        Game.tap(120, 108); // item 19: Skip tutorial (third row in the tutorial)
        // the tutorial session ends; the main menu hands over to menu 8 and the game, as Play does with a character
        Game.waitUntil("the game's menu 8", () -> Game.currentMenu() == 8 && (Boolean) Game.get("gameMode"));
        // Skipping sets byte 19 to 1, the same value TraceRulesTest sets to turn hints off.
        assertEquals("hints off", 1, ((byte[]) Game.get("optionRecord"))[19]);
        assertFalse((Boolean) Game.get("demoMode"));
        // State 2301 with a notice open is the slot intro. Fire closes it.
        Game.waitUntil("the slot intro", () -> Game.state() == 2301 && Game.noticePhase() == 2);
        Game.key(Game.FIRE);
        Game.waitUntil("the board", () -> Game.state() == 2205 && (Integer) Game.get("boardPhase") == 3);
        Game.key(Game.RIGHT_SOFT); // Back: the main menu (the skip's pending start used to reopen the board)
        // Back must reach the main menu with the session unloaded, not reopen the board.
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("sessionLoaded"));
    }
}
