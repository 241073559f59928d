import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The design screen (4400): buying takes the price from the character's money, short money buys nothing, a match leads to tracing. */
public class DesignTest {
    /** The board path of BoardTest, then the first card's start button; waits for the swing to settle. */
    static int enterDesign() {
        Game.board();
        return openDesign();
    }

    /** From the board: the first card and its start button, by taps. */
    static int openDesign() {
        Game.tap(120, 120);
        Game.tap(50, 214);
        // designState 0 means the design view has stopped swinging and takes taps.
        Game.waitUntil("the design screen at rest", () -> Game.state() == 4400 && (Integer) Game.get("designState") == 0);
        // Slot 0's money before any purchase, the base for the price checks.
        return ((int[]) Game.get("moneyBySlot"))[0];
    }

    static int money() {
        return ((int[]) Game.get("moneyBySlot"))[0];
    }

    @Test
    public void buyThenMatchLeadsToTracing() {
        int money = enterDesign();
        Game.tap(119, 202); // buy the shown design: middle column, 50
        // The price comes off at once, before the next frame.
        assertEquals(money - 50, money());
        Game.tap(119, 202); // the view is back on the first design: buy it too
        assertEquals(money - 100, money());
        Game.tap(187, 118); // right arrow: the next design, not bought
        Game.pause(500);
        Game.tap(119, 202);
        assertEquals("short money buys nothing", money - 100, money());
        // The newest queued message is at messageCount - 1.
        assertEquals("not enough money", 201, ((Animation[]) Game.get("messageQueue"))[(Integer) Game.get("messageCount") - 1].textId);
        Game.waitUntil("the messages play out", () -> (Integer) Game.get("messageCount") == 0);
        Game.tap(53, 118); // back to the bought first design
        Game.pause(500);
        Game.tap(119, 202); // confirm: every design matches a job in the data
        Game.waitUntil("the match notice", () -> Game.noticePhase() == 2);
        // (15, 229) is in the bottom-left corner, where the left soft key is drawn.
        Game.tap(15, 229); // its left soft key
        // Tracing is state 4200.
        Game.waitUntil("tracing", () -> Game.state() == 4200);
    }
}
