import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Slots 0 and 1 maxed unlock slot 2; "Yes" to notice 49 starts the maxed slot over and goes to its board. */
public class MaxedSlotsTest {
    @Test
    public void yesToStartOverResetsTheSlot() {
        Game.start();
        Game.mainMenu();
        int[] levels = (int[]) Game.get("slotLevels");
        levels[0] = 3;
        levels[1] = 3;
        // 3 sets bits 0 and 1: slots 0 and 1 maxed.
        Game.set("maxedSlots", 3); // both maxed bits, as the level-up sets them
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        // With slots 0 and 1 maxed, slot 2 opens too.
        assertEquals("three open slots", 3, Game.get("unlockedSlots"));
        // Fire on slot 0, which is maxed, asks notice 49 instead of choosing it.
        Game.key(Game.FIRE);
        Game.waitUntil("the start-over question", () -> Game.notice() == 49 && Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("slot 0 chosen", () -> (Integer) Game.get("activeSlot") == 0 && Game.currentMenu() == 8);
        assertEquals("level 0 again", 0, levels[0]);
        // Only the chosen slot starts over; slot 1 keeps level 3.
        assertEquals(3, levels[1]);
    }
}
