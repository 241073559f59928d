/*
 * Drives the options menu by taps and a pointer drag, then checks the in-memory option bytes and
 * the ropt record store. Byte 0 holds sound, 1 vibration and 2 the volume; the array is read once,
 * and later asserts see each tap's change in it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Options menu (item 2): sound and vibration toggles saved in ropt, the volume slider in steps of 8. */
public class SettingsTest {
    @Test
    public void togglesAndSliderChangeSavedOptions() throws Exception {
        Game.start();
        // Left soft answers the start-up sound prompt.
        Game.key(Game.LEFT_SOFT);
        Game.pause(1000);
        Game.tap(121, 209);
        Game.waitUntil("options menu", () -> Game.currentMenu() == 1);
        Game.pause(500);
        byte[] options = (byte[]) Game.get("optionRecord");
        assertEquals("opening the menu keeps the volume", 48, options[2]);
        Game.tap(120, 175);
        Game.tap(120, 214);
        assertEquals("sound off", 0, options[0]);
        assertEquals("vibration off", 0, options[1]);
        Game.tap(120, 229);
        Game.tap(120, 229);
        Game.tap(140, 201);
        // The tap at x 140 gives 32, four steps of 8.
        assertEquals("slider step 4", 32, options[2]);
        Game.canvas().pointerPressed(140, 201); // the knob, dragged past the track's right end
        for (int x = 150; x <= 220; x += 10) {
            Game.pause(100);
            Game.canvas().pointerDragged(x, 201);
        }
        Game.pause(200);
        Game.canvas().pointerReleased(220, 201);
        // The pause lets the release settle before the value is read.
        Game.pause(250);
        assertEquals("the track's right end is the top step", 64, options[2]);
        // Reading the record back shows both toggles reached ropt, not only memory.
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(0, saved[0]);
        assertEquals(0, saved[1]);
    }
}
