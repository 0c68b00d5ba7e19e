/*
 * Walks the main menu and the pages it leads to in one running MIDlet, started once in startPhone.
 * The methods run in name order and share its menu position and its stored records. choose steps
 * right through up to eight items, so a test need not reset the cursor. It does need the menu type
 * its predecessor left, which is mostly 0, the main menu. recordResult writes to the same store
 * that ScoreStore reads, which is how the settings and records pages are checked. job05 resets
 * that store, and recordResultKeepsTheBetterResult reads the stored total rather than assuming it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 5 and 7: the start and the menus, from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Only start is called, not startToMainMenu, because job01 must still see the splash
        // (state 3).
        start();
    }

    @Test
    public void job01SplashThenMainMenuWithTheTheme() throws Exception {
        assertEquals(3, get(menu(), "state"));
        // Keys during the splash do not move the menu out of state 3.
        press(RIGHT);
        press(FIRE);
        assertEquals(3, get(menu(), "state"));
        assertNotNull(musicPlayer());
        waitFor(() -> !(Boolean) get(menu(), "splashActive"));
        assertEquals(0, get(menu(), "state"));
        assertEquals(0, menuType());
        assertEquals("НАЧАТЬ", label());
    }

    @Test
    public void job02MainMenuWrapsBothWays() {
        // Six labels for five items: the sixth step wraps back to the first.
        String[] seen = new String[6];
        for (int i = 0; i < 6; i++) {
            seen[i] = label();
            press(RIGHT);
        }
        assertArrayEquals(new String[] {"НАЧАТЬ", "ПОМОЩЬ", "РЕКОРДЫ", "НАСТРОЙКИ", "ВЫХОД", "НАЧАТЬ"}, seen);
        // After the loop the cursor is on "ПОМОЩЬ"; two lefts go to "НАЧАТЬ" and then wrap to
        // "ВЫХОД".
        press(LEFT);
        press(LEFT);
        assertEquals("ВЫХОД", label());
        // Right wraps back to "НАЧАТЬ", leaving the cursor where the next test expects it.
        press(RIGHT);
    }

    @Test
    public void job03HelpHasThreePagesThenTheMenu() {
        choose("ПОМОЩЬ");
        // Menu type 2 is the help page; fire on its last page goes back to the main menu (type 0).
        assertEquals(2, menuType());
        press(UP);
        assertEquals("УПРАВЛЕНИЕ: КУРСОР", lines()[0]);
        press(Canvas.KEY_NUM1);
        assertEquals("ОБ АВТОРАХ", lines()[0]);
        press(FIRE);
        assertEquals(0, menuType());
    }

    @Test
    public void job04RecordsShowBestTimesAndTheJourneyTotal() {
        // Level 2 gets score 120 and time 125, shown as 02:05 with the score right-aligned.
        menu().recordResult(2, 120, 125);
        menu().recordResult(7, 1234, 10);
        choose("РЕКОРДЫ");
        assertEquals(6, menuType());
        assertEquals("ПУТЕШЕСТВИЕ:     1234", lines()[2]);
        // Level 1 was not touched and shows the defaults: time 600 as 10:00 and score 0.
        assertEquals("УРОВЕНЬ 1:10:00     0", lines()[4]);
        assertEquals("УРОВЕНЬ 2:02:05   120", lines()[5]);
        press(LEFT);
        assertEquals(0, menuType());
    }

    @Test
    public void job05SettingsSaveTheSoundAndResetRecords() throws Exception {
        // This gives the reset below a record to clear.
        menu().recordResult(3, 50, 100);
        choose("НАСТРОЙКИ");
        assertEquals("ЗВУК ВКЛЮЧЕН", label());
        press(FIRE);
        assertEquals("ЗВУК ВЫКЛЮЧЕН", label());
        assertNull(musicPlayer());
        // A fresh ScoreStore reads the store, so the toggle was saved at once.
        assertFalse(new ScoreStore().soundOn);

        // The reset brings level 3 back to time 600 and score 0 and the total to 0, but keeps
        // sound off.
        choose("СБРОСИТЬ РЕКОРД");
        ScoreStore stored = new ScoreStore();
        assertEquals(0, stored.getScore(3));
        assertEquals(600, stored.getTime(3));
        assertEquals(0, stored.totalScore);
        assertFalse(stored.soundOn);

        // Left goes back to the sound item; fire turns it on again, which restarts the music and
        // saves.
        press(LEFT);
        press(FIRE);
        assertEquals("ЗВУК ВКЛЮЧЕН", label());
        assertNotNull(musicPlayer());
        assertTrue(new ScoreStore().soundOn);
        choose("НАЗАД");
        assertEquals(0, menuType());
    }

    @Test
    public void job07ModesAndLevels() throws Exception {
        choose("НАЧАТЬ");
        assertArrayEquals(new String[] {"ТРЕНИРОВКА", "ГОНКА", "ПУТЕШЕСТВИЕ", "НАЗАД"}, (String[]) get(menu(), "labels"));
        choose("ГОНКА");
        assertArrayEquals(new String[] {"УРОВЕНЬ 1", "УРОВЕНЬ 2", "УРОВЕНЬ 3", "УРОВЕНЬ 4", "УРОВЕНЬ 5", "УРОВЕНЬ 6", "НАЗАД"},
                (String[]) get(menu(), "labels"));
        choose("НАЗАД");
        // Back from the level list lands on the mode menu (type 4), and back again on the main
        // menu.
        assertEquals(4, menuType());
        choose("НАЗАД");
        assertEquals(0, menuType());
        // The race levels map to 1 to 6, the journey to level 7 and training to level 0.
        assertEquals(3, newGame("УРОВЕНЬ 3", 0).level);
        int free = freeSprites();
        assertEquals(7, newGame("ПУТЕШЕСТВИЕ", 0).level);
        // The rider stands at speed 0 in both: the first game's HUD is back in the pool.
        assertEquals(free, freeSprites());
        assertEquals(0, newGame("ТРЕНИРОВКА", 0).level);
    }

    @Test
    public void recordResultKeepsTheBetterResult() throws Exception {
        MenuController menu = menu();
        // The shorter time wins: 95 loses to 90 despite score 999, and 80 wins despite score 10.
        assertTrue(menu.recordResult(4, 300, 90));
        assertFalse(menu.recordResult(4, 999, 95));
        assertTrue(menu.recordResult(4, 10, 80));
        ScoreStore stored = new ScoreStore();
        assertEquals(80, stored.getTime(4));
        assertEquals(10, stored.getScore(4));

        int total = stored.totalScore;
        // The journey is judged on the total alone: total + 1 is a record, and an equal total is
        // not.
        assertTrue(menu.recordResult(7, total + 1, 500));
        assertFalse(menu.recordResult(7, total, 1));
        // Level 0, training, is never recorded.
        assertFalse(menu.recordResult(0, 999, 1));
        stored = new ScoreStore();
        assertEquals(total + 1, stored.totalScore);
        // Level 1 still holds the defaults left by job05's reset.
        assertEquals(600, stored.getTime(1));
        assertEquals(0, stored.getScore(1));
    }
}
