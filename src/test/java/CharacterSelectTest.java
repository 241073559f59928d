/*
 * Each step waits on game state read through Game's helpers before the next key, so presses never
 * land during a transition: Fire on the main menu opens selection (state 2100), and the locked
 * slot's notice must be fully closed before the arrows move the focus back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Three slots; the third is locked (notice 48) while slots 0 and 1 are not maxed; slot 0 can be chosen. */
public class CharacterSelectTest {
    @Test
    public void lockedSlotGivesNoticeThenFirstSlotIsChosen() {
        Game.start();
        Game.mainMenu();
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        // The focus index is zero-based, so 2 is the third, locked slot.
        assertEquals(2, Game.get("focusedSlot"));
        Game.key(Game.FIRE);
        Game.waitUntil("the locked notice", () -> Game.notice() == 48 && Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT);
        // Both must hold: an empty notice ring (phase 0) and slotPickMode back at 0.
        Game.waitUntil("the notice to close", () -> Game.noticePhase() == 0 && (Integer) Game.get("slotPickMode") == 0);
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitUntil("slot 0 chosen", () -> (Integer) Game.get("activeSlot") == 0);
        // Menu 8 is the one left up once a slot is taken.
        assertEquals("selection left for the game", 8, Game.currentMenu());
    }
}
