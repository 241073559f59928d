import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** A design that misses the job costs a try; a miss with no try left fails the job and leaves the screen. */
public class DesignTriesTest {
    static void confirmAndClose(int notice) {
        Game.tap(119, 202);
        Game.waitUntil("notice " + notice, () -> Game.noticePhase() == 2);
        // noticeHead indexes the notice in front of the ring; its variant is the notice id.
        assertEquals(notice, ((Actor[]) Game.get("noticeRing"))[(Integer) Game.get("noticeHead")].variant);
        Game.tap(15, 229);
        Game.pause(500);
    }

    @Test
    public void missesUseTriesThenFail() {
        DesignTest.enterDesign();
        int row = (Integer) Game.get("currentJob");
        int[] jobs = (int[]) Game.get("jobStats");
        // the data lets every design match; make design 0 miss this job in every field
        jobs[row * 6 + 1] = ((byte[]) Game.get("designFeatures"))[0] ^ 0x55;
        // Each job row holds 6 ints; entry 3 counts the tries left and drops by one per miss.
        int tries = jobs[row * 6 + 3];
        Game.tap(119, 202); // buy the shown design
        Game.tap(119, 202); // buy the first design, shown after the purchase
        for (int i = 0; i < tries; i++) {
            // Miss notices are 327 plus the row.
            confirmAndClose(327 + row); // missed, try again
            assertEquals(tries - 1 - i, jobs[row * 6 + 3]);
            assertEquals(4400, Game.state());
        }
        // Job-failed notices are 294 plus the row.
        confirmAndClose(294 + row); // out of tries: the job failed
        assertNotEquals(4400, Game.state());
        for (int i = 0; i < 3; i++) {
            // Only the first 3 entries of offeredJobs are cards on the board.
            assertNotEquals("the failed job left the board", row, ((int[]) Game.get("offeredJobs"))[i]);
        }
    }
}
