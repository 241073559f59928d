import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From a new save, the tutorial, begun after character selection and the slot intro, has Skip tutorial and no Quit. */
public class NewSaveTutorialTest {
    @Test
    public void pauseMenuOffersSkipTutorial() throws Exception {
        Game.start();
        Game.mainMenu();
        Game.tap(121, 205); // item 2: the list menu
        Game.waitUntil("menu 1", () -> Game.currentMenu() == 1);
        Game.tap(120, 70); // item 17: Tutorial; with no character, character selection comes first
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        Game.key(Game.FIRE);
        Game.waitUntil("the slot intro", () -> Game.state() == 2301 && Game.noticePhase() == 2);
        Game.key(Game.FIRE);
        for (int hint = 1; hint <= 2; hint++) {
            // Each hint comes up in demo mode and is answered by the left soft key.
            Game.waitUntil("tutorial hint " + hint, () -> Game.noticePhase() == 2 && (Boolean) Game.get("demoMode"));
            Game.key(Game.LEFT_SOFT);
        }
        // Scene 23 is the tutorial's board, where the pause menu is tested.
        Game.waitUntil("the tutorial's board", () -> (Integer) Game.get("tutorialScene") == 23);
        PauseTest.iconify();
        Game.pause(1000); // it slides in
        Game.key(Game.DOWN); // the board's pause menu: Resume, Skip tutorial, Options (it held Options, Quit)
        Game.key(Game.FIRE);
        // Skipping leaves demo mode and goes to the game's menu 8.
        Game.waitUntil("the game's menu 8", () -> Game.currentMenu() == 8 && !(Boolean) Game.get("demoMode"));
        short[] table = (short[]) Game.get("shortData");
        // Item i's entry starts at 1536 + i * 4; its entry 2 reads 0 while the item is shown and 2
        // while it is hidden.
        assertEquals("Quit (item 10) shown again", 0, table[1536 + 10 * 4 + 2]);
        assertEquals("Skip tutorial (item 19) hidden", 2, table[1536 + 19 * 4 + 2]);
    }
}
