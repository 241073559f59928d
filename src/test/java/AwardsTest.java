import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The awards picture opens the strip of 11 panels; moving to a panel shows its notice 262+i. */
public class AwardsTest {
    @Test
    public void awardsStripShowsPickedPanel() {
        Game.start();
        Game.mainMenu();
        ((byte[]) Game.get("optionRecord"))[8] = 2; // first job award, already seen
        Game.tap(40, 160); // item 15
        Game.waitUntil("the awards menu", () -> Game.currentMenu() == 6);
        byte[] flags = (byte[]) Game.get("awardStates");
        // The award set above reads 2 here and an award not won reads 0.
        assertEquals(2, flags[0]);
        assertEquals(0, flags[1]);
        // Panel 10 is the last of the 11 panels.
        assertEquals("FAME 10", Game.call("getNodeName", ((int[]) Game.get("awardPanels"))[10]));
        Game.waitUntil("notice 262", () -> Game.noticePhase() == 2 && Game.notice() == 262);
        // drag the strip left by one panel while the caption is shown
        Game.canvas().pointerPressed(200, 100);
        // Moves of 10 px every 30 ms, 140 px in all from 200 to 60, make a drag of one panel to
        // the left.
        for (int x = 190; x >= 60; x -= 10) {
            Game.pause(30);
            Game.canvas().pointerDragged(x, 100);
        }
        Game.canvas().pointerReleased(60, 100);
        Game.waitUntil("notice 263", () -> Game.noticePhase() == 2 && Game.notice() == 263);
        // A right key press also steps one panel, to the next notice.
        Game.key(Game.RIGHT);
        Game.waitUntil("notice 264", () -> Game.noticePhase() == 2 && Game.notice() == 264);
    }
}
