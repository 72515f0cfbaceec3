/*
 * Checks the save record that MonkeyGameScreen.saveData writes when given true and loads when
 * given false. The tests run in name order because the first one needs an empty store. The second
 * writes known values and reads the raw 16-byte record to check their offsets: byte 1 is the
 * language, the ints at 2, 6 and 10 are score, moves and time, and byte 15 is the level. It then
 * wipes the buffer and the fields and loads them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first test needs the record store still empty.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRecordTest {
    @BeforeClass
    public static void start() {
        Game.startStopped();
    }

    @Test
    public void a_loadingWithNoRecordSetsLanguageMinusOne() {
        MonkeyGameScreen.s_language = 2;
        MonkeyGameScreen.saveData(false);
        assertEquals(-1, MonkeyGameScreen.s_language);
    }

    @Test
    public void b_savedFieldsComeBackFromTheRecord() throws Exception {
        // The first save adds the record, the second overwrites it.
        MonkeyGameScreen.saveData(true);
        MonkeyGameScreen.s_language = 2;
        LevelManager.savedScore = 70123;
        MonkeyGameScreen.s_totalMoves = 300;
        // 3 * 65536 + 7 sets bits above the low 16, so the whole four-byte int is written and read
        // back.
        MonkeyGameScreen.s_totalTime = 65536 * 3 + 7;
        LevelManager.level = 43;
        MonkeyGameScreen.saveData(true);

        RecordStore store = RecordStore.openRecordStore("/aero_monkey.sav", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(16, record.length);
        assertArrayEquals(new int[] {2, 70123, 300, 65536 * 3 + 7, 43}, new int[] {record[1],
            BaseCanvas.readInt(record, 2), BaseCanvas.readInt(record, 6), BaseCanvas.readInt(record, 10), record[15]});

        // Loading must read the record, not what the buffer still holds.
        Arrays.fill(MonkeyGameScreen.s_saveBuffer, (byte) 0);
        MonkeyGameScreen.s_language = 0;
        LevelManager.savedScore = 0;
        MonkeyGameScreen.s_totalMoves = 0;
        MonkeyGameScreen.s_totalTime = 0;
        MonkeyGameScreen.s_savedLevel = 0;
        // The level comes back in s_savedLevel, not in the LevelManager.level that was saved.
        MonkeyGameScreen.saveData(false);
        assertArrayEquals(new int[] {2, 70123, 300, 65536 * 3 + 7, 43}, new int[] {MonkeyGameScreen.s_language,
            LevelManager.savedScore, MonkeyGameScreen.s_totalMoves, MonkeyGameScreen.s_totalTime, MonkeyGameScreen.s_savedLevel});
    }
}
