package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 12 and 14 to 17: enemies, the end of a game, pause and halt. */
public class RaceTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        startToMainMenu();
    }

    @Test
    public void job12EnemiesUpToTheLevelsCountCostALife() throws Exception {
        // The fish in level 2 goes to the right lane and climbs to altitude 64 before release.
        newGame("УРОВЕНЬ 2", 1);
        steerToEdge(RIGHT);
        hold(UP);
        waitFor(() -> altitude() == 64);
        release();
        int lives = life();
        // A one-cell array lets the polling lambda keep the highest count of enemies seen at once.
        int[] most = new int[1];
        waitFor(() -> {
            most[0] = Math.max(most[0], count("movingObjects"));
            return life() < lives;
        });
        assertEquals(lives - 1, life());
        // Level 2 puts up to two enemies on the track at once.
        assertEquals(2, most[0]);
    }

    @Test
    public void job14FinishRecordsABetterRaceTime() throws Exception {
        newGame("УРОВЕНЬ 1", 0);
        steerToEdge(LEFT);
        // keepPressing is used rather than hold because the game forgets a held key when the rider
        // lands after a crash.
        keepPressing(UP, () -> (Boolean) get(GameLoop.class, "resultVisible"));
        String[] result = (String[]) get(GameLoop.class, "resultLines");
        assertEquals("ГОНКА УРОВЕНЬ 1", result[0]);
        assertTrue(result[8].matches("ВРЕМЯ: \\d+:\\d+"));
        assertEquals("ОЧКИ: " + score(), result[9]);
        assertTrue((Boolean) get(GameLoop.class, "resultHasImage"));
        // A finished race must beat the default 600 seconds in the store.
        assertTrue(new ScoreStore().getTime(1) < 600);

        leaveResult();
        assertEquals(6, menuType());
        // "УРОВЕНЬ 1:0" means the stored time is under ten minutes.
        assertTrue(lines()[4].startsWith("УРОВЕНЬ 1:0"));
        press(FIRE);
        assertEquals(0, menuType());
    }

    @Test
    public void job15GameOverRecordsAHigherJourneyTotal() throws Exception {
        newGame("ПУТЕШЕСТВИЕ", 1);
        keepPressing(UP, () -> (Boolean) get(GameLoop.class, "resultVisible"));
        assertEquals("ПУТЕШЕСТВИЕ ЗАВЕРШЕНО", ((String[]) get(GameLoop.class, "resultLines"))[0]);
        assertEquals(1, life());
        assertTrue(score() > 0);
        // The journey's final score has become the stored total.
        assertEquals(score(), new ScoreStore().totalScore);
        leaveResult();
        assertEquals(6, menuType());
    }

    @Test
    public void job16PauseMenuAndResume() throws Exception {
        GameLoop game = newGame("ТРЕНИРОВКА", 0);
        pause();
        assertFalse((Boolean) get(game, "running"));
        // The time sprite's start mark is noted so that the pause can be checked against it after
        // resuming.
        long started = ((Sprite) get(GameLoop.class, "time")).time;
        choose("РЕКОРДЫ");
        press(FIRE);
        // Each page opened from the pause menu returns to it (type 1), not to the main menu.
        assertEquals(1, menuType());
        choose("НАСТРОЙКИ");
        choose("НАЗАД");
        assertEquals(1, menuType());
        choose("ПОМОЩЬ");
        // Three fires walk through the three help pages.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(1, menuType());
        choose("НАЧАТЬ СНАЧАЛА");
        choose("НАЗАД");
        assertEquals(1, menuType());
        Thread.sleep(1000);
        choose("ПРОДОЛЖИТЬ");
        assertTrue((Boolean) get(game, "running"));
        assertEquals(null, canvas.getListener());
        // The start mark moves forward by at least the second spent paused, so paused time does
        // not count.
        assertTrue(((Sprite) get(GameLoop.class, "time")).time >= started + 1000);

        // A system pause through MIDletAccess puts the game on the pause menu and stops the loop.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(1, menuType());
        assertFalse((Boolean) get(game, "running"));
    }

    @Test
    public void job17EnemyMeetingTheStandingRiderHaltsTheGame() throws Exception {
        GameLoop game = newGame("УРОВЕНЬ 1", 1);
        assertEquals(0, speed());
        // Enemies turn at random, so one is set down beside the standing rider, still and on a long
        // timer; the rider then steers into it.
        Sprite enemy = Sprite.obtain();
        // The enemy is set 14 pixels left of the rider with image 16, the enemy image that
        // RideTest looks for, and put in slot 0, whose timer is set to 1000.
        enemy.initSprite(player().x - 14, player().y, 16, 0);
        enemy.setVelocity(0, 0);
        ((int[]) get(game, "objectTimers"))[0] = 1000;
        objects("movingObjects")[0] = enemy;
        int lives = life();
        holdUntil(LEFT, () -> GameLoop.gamePhase == 5);
        Thread.sleep(500);
        assertEquals(5, GameLoop.gamePhase);
        // A halt keeps the game in phase 5 without taking a life.
        assertEquals(lives, life());
        // Steering away lets the game go on (phase 2) with playerState back at 0.
        holdUntil(RIGHT, () -> GameLoop.gamePhase == 2);
        assertEquals(0, get(game, "playerState"));
    }

    /**
     * Counts the slots of a pool that hold a sprite.
     */
    static int count(String pool) {
        int n = 0;
        for (Sprite s : objects(pool)) if (s != null) n++;
        return n;
    }
}
