/*
 * Checks leaving and restarting the game by driving it with Phone's key helpers, plus ScoreStore's
 * handling of its "SST SCORE" record store. The methods run in name order. Each of the first four
 * calls startToMainMenu and ends by choosing "ВЫХОД", so the next one finds the MIDlet gone and
 * starts it again in the same emulator. Records and the sound setting written before an exit must
 * still be there after the restart. One test swaps the emulator's RecordStoreManager for a proxy
 * whose openRecordStore always throws. The last test drives ScoreStore directly, with stores that
 * hold the wrong number or size of records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import game.SSMidlet;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Jobs 6 and 18: leaving the game and starting it again, then the record store's own rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    @Test
    public void job06aExitFromTheMainMenu() throws Exception {
        startToMainMenu();
        // From "НАЧАТЬ", the first item, left wraps to the last item, "ВЫХОД", so choose presses
        // fire without stepping.
        press(LEFT);
        choose("ВЫХОД");
        // Exiting must both end the MIDlet and leave ResourceManager with no music player.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SSMidlet);
        assertNull(musicPlayer());
    }

    @Test
    public void job06bExitFromThePauseMenuClosesTheStore() throws Exception {
        startToMainMenu();
        newGame("ТРЕНИРОВКА", 0);
        pause();
        // The store is read through the menu's saveData before the exit, so the reference outlives
        // the MIDlet and can be probed afterwards.
        RecordStore store = (RecordStore) get(get(menu(), "saveData"), "store");
        choose("ВЫХОД");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SSMidlet);
        assertNull(musicPlayer());
        try {
            // A closed RecordStore answers with RecordStoreNotOpenException; getting a count here
            // means the exit left it open.
            store.getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException e) {
        }
    }

    @Test
    public void job18RecordsAndSoundKeptAfterARestart() throws Exception {
        startToMainMenu();
        choose("НАСТРОЙКИ");
        // The first settings item is the sound toggle, and fire turns the sound off.
        press(FIRE);
        choose("НАЗАД");
        // Level 5, score 77, time 200 beats the empty defaults (time 600, score 0), so
        // recordResult reports a new record.
        assertTrue(menu().recordResult(5, 77, 200));
        press(LEFT);
        choose("ВЫХОД");

        // This restarts in the same emulator, whose "--rms memory" store keeps what the first run
        // wrote.
        startToMainMenu();
        ScoreStore kept = (ScoreStore) get(menu(), "saveData");
        assertFalse(kept.soundOn);
        assertEquals(200, kept.getTime(5));
        assertEquals(77, kept.getScore(5));
        // The stored sound-off setting takes effect at start, so no music player is made.
        assertNull(musicPlayer());
        choose("НАСТРОЙКИ");
        assertEquals("ЗВУК ВЫКЛЮЧЕН", label());
        choose("НАЗАД");
        press(LEFT);
        choose("ВЫХОД");
    }

    @Test
    public void recordsKeptInMemoryWhenTheStoreCannotOpen() throws Exception {
        startToMainMenu();
        press(LEFT);
        choose("ВЫХОД");
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager real = phone.getRecordStoreManager();
        // Every call except openRecordStore is passed to the real manager, so only opening fails,
        // with RecordStoreFullException.
        phone.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore")) throw new RecordStoreFullException();
                    return method.invoke(real, args);
                }));
        try {
            startToMainMenu();
            choose("РЕКОРДЫ");
            assertEquals(6, menuType());
            // Level 1 shows the default 600 seconds, printed as 10:00.
            assertTrue(lines()[4].startsWith("УРОВЕНЬ 1:10:00"));
            press(FIRE);
            // Even with no store, the result is kept: 70 seconds later shows as 01:10.
            assertTrue(menu().recordResult(1, 50, 70));
            choose("РЕКОРДЫ");
            assertTrue(lines()[4].startsWith("УРОВЕНЬ 1:01:10"));
            press(FIRE);
            press(LEFT);
            choose("ВЫХОД");
            assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SSMidlet);
        } finally {
            // This is done in finally so that later runs open the real store even when an
            // assertion fails.
            phone.setRecordStoreManager(real);
        }
    }

    @Test
    public void scoreStoreSavesLoadsResetsAndFallsBack() throws Exception {
        ScoreStore saved = new ScoreStore();
        saved.setScore(2, 40);
        saved.setTime(2, 95);
        saved.totalScore = 300;
        saved.soundOn = false;
        saved.save();
        ScoreStore loaded = new ScoreStore();
        assertEquals(40, loaded.getScore(2));
        assertEquals(95, loaded.getTime(2));
        assertEquals(300, loaded.totalScore);
        assertFalse(loaded.soundOn);

        // The reset puts scores, times and the total back to their defaults but keeps sound off,
        // as the next ScoreStore reads it.
        loaded.reloadAndClear();
        ScoreStore cleared = new ScoreStore();
        assertEquals(0, cleared.getScore(2));
        assertEquals(600, cleared.getTime(2));
        assertEquals(0, cleared.totalScore);
        assertFalse(cleared.soundOn);

        // Two records: defaults in their place.
        RecordStore store = RecordStore.openRecordStore("SST SCORE", true);
        // With ScoreStore's single record, this makes two records.
        store.addRecord(new byte[69], 0, 69);
        assertEquals(2, store.getNumRecords());
        // Two records are not read: the defaults, with sound on, come back.
        assertTrue(new ScoreStore().soundOn);
        // Loading also leaves the store with one record again.
        assertEquals(1, RecordStore.openRecordStore("SST SCORE", true).getNumRecords());

        // One short record: defaults as well.
        store = RecordStore.openRecordStore("SST SCORE", true);
        store.closeRecordStore();
        // Deleting empties the store, so the 10-byte record added next is its only one.
        RecordStore.deleteRecordStore("SST SCORE");
        store = RecordStore.openRecordStore("SST SCORE", true);
        store.addRecord(new byte[10], 0, 10);
        ScoreStore fallen = new ScoreStore();
        assertTrue(fallen.soundOn);
        assertEquals(600, fallen.getTime(2));
        assertEquals(0, fallen.getScore(2));
    }
}
