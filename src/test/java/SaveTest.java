import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Choosing a character saves the progress in the record "ink"; the start-up loader (initLevelTables)
 * restores the same values. The options record "ropt" keeps the 20-byte layout that run() reads.
 */
public class SaveTest {
    /**
     * Reads record 1 of an existing store. openRecordStore with false throws if the store is
     * absent.
     */
    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void chosenCharacterIsSavedAndRestored() throws Exception {
        Game.start();
        Game.mainMenu();
        // Opens the options menu, the same tap as in SettingsTest.
        Game.tap(121, 209);
        Game.waitUntil("options menu", () -> Game.currentMenu() == 1);
        Game.pause(500);
        Game.tap(120, 214);
        byte[] options = record("ropt");
        assertEquals("run() takes only a 20-byte ropt", 20, options.length);
        assertArrayEquals("vibration off, volume kept", (byte[]) Game.get("optionRecord"), options);
        assertEquals(0, options[1]);
        Game.key(Game.RIGHT_SOFT); // after a tap the first key only brings back key focus
        Game.key(Game.RIGHT_SOFT);
        Game.waitUntil("main menu", () -> Game.currentMenu() == 0);
        Game.pause(1000);
        Game.key(Game.FIRE);
        Game.waitUntil("character selection", () -> Game.state() == 2100);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitUntil("slot 1 chosen", () -> (Integer) Game.get("activeSlot") == 1);
        Game.pause(1000);
        byte[] saved = record("ink");
        // The ink record starts with the active slot as an int.
        assertEquals("saved slot", 1, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
        assertEquals("money of slot 1", 100, ((int[]) Game.get("moneyBySlot"))[1]);
        // What a restart finds: every saved field lost, nothing loaded yet (loadedResources 0), then the loader reads "ink".
        for (String name : "activeSlot maxedSlots currentJob tracingInProgress jobPay bonusB progressGain levelTier hintsShown progressAtStart".split(" ")) {
            Game.set(name, 77);
        }
        for (String name : "criterionRewards ownedDesigns progressBySlot moneyBySlot slotLevels ownedJobTypes lastPickedItems tourLevels dealCountBySlot grantedJobsBySlot jobStats criterionStars offeredJobs cardCounts chosenItems".split(" ")) {
            Arrays.fill((int[]) Game.get(name), 77);
        }
        Game.set("loadedResources", 0);
        Game.call("initLevelTables");
        assertEquals(1, Game.get("activeSlot"));
        assertEquals(100, ((int[]) Game.get("moneyBySlot"))[1]);
        Game.call("saveState");
        // Writing the restored values back must give the same bytes, so every saved field
        // round-trips.
        assertArrayEquals("restored values write the same record", saved, record("ink"));
    }
}
