import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: the awards picture on the main menu opens the strip of 11 panels with the earned flags. */
public class AwardsTest {
    @Test
    public void awardsStripShowsEarnedFlags() {
        Game.start();
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the main menu", () -> Game.currentMenu() == 0 && !(Boolean) Game.get("creditsShown"));
        byte[] options = (byte[]) Game.get("resourceData");
        options[8] = 2; // first job award, already seen
        Game.pause(800);
        Game.tap(40, 160); // item 15
        Game.waitUntil("the awards menu", () -> Game.currentMenu() == 6);
        byte[] flags = (byte[]) Game.get("levelFlags");
        assertEquals(2, flags[0]);
        assertEquals(0, flags[1]);
        int[] panels = (int[]) Game.get("eventQueue2");
        assertEquals("FAME 10", Game.call("getNodeName", panels[10]));
    }
}
