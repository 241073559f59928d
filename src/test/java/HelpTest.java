import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: item 3 opens the help list (menu 4); its items open the about text (3) and the paged text (5); Back returns. */
public class HelpTest {
    @Test
    public void helpListOpensTextMenus() {
        Game.start();
        Game.key(Game.LEFT_SOFT);
        Game.pause(1000);
        Game.tap(121, 209);
        Game.pause(800);
        Game.tap(120, 30);
        Game.waitUntil("help list", () -> Game.currentMenu() == 4);
        Game.pause(800);
        Game.tap(120, 30);
        Game.waitUntil("about text", () -> Game.currentMenu() == 3);
        assertEquals("S408\n\nS245", Game.get("currentText"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("help list again", () -> Game.currentMenu() == 4);
        Game.pause(500);
        Game.tap(120, 70);
        Game.waitUntil("paged text", () -> Game.currentMenu() == 5);
        assertEquals("S409", Game.get("currentText"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("help list after close", () -> Game.currentMenu() == 4);
    }
}
