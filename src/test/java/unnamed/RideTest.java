package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 to 11 and 13, the character screen and the ride, with the rules they rest on. */
public class RideTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        startToMainMenu();
    }

    @Test
    public void job08CharacterScreen() throws Exception {
        chooseMode("ТРЕНИРОВКА");
        Sprite[] items = (Sprite[]) get(GameLoop.class, "menuItems");
        // Moving the cursor changes the items' image ids and swaps menuLines to the selected
        // character's text table.
        assertEquals(63, items[0].imageId);
        waitFor(() -> get(GameLoop.class, "menuLines") == ResourceManager.getInstance().getTextTable(0));
        // Right moves to character 1, and the table becomes 1.
        holdUntil(RIGHT, () -> items[1].imageId == 69);
        assertEquals(60, items[0].imageId);
        waitFor(() -> get(GameLoop.class, "menuLines") == ResourceManager.getInstance().getTextTable(1));
        holdUntil(LEFT, () -> items[0].imageId == 63);
        // A second left wraps from character 0 to character 3, and the table becomes 3.
        holdUntil(LEFT, () -> items[3].imageId == 81);
        waitFor(() -> get(GameLoop.class, "menuLines") == ResourceManager.getInstance().getTextTable(3));
        holdUntil(RIGHT, () -> items[0].imageId == 63);
        holdUntil(FIRE, () -> GameLoop.gamePhase == 2);
        // The turtle starts with 4 lives on image 60; job09's octopus starts with 3.
        assertEquals(4, life());
        assertEquals(60, player().imageId);
    }

    @Test
    public void job09RideClimbAndSteer() throws Exception {
        newGame("ТРЕНИРОВКА", 2);
        assertEquals(64, player().x);
        assertEquals(10, altitude());
        assertEquals(0, speed());
        assertEquals(3, life());
        steerToEdge(LEFT);
        // The octopus stops at x 10 on the left and x 118 on the right.
        assertEquals(10, player().x);
        steerToEdge(RIGHT);
        assertEquals(118, player().x);
        steerToEdge(LEFT);

        int scroll = (Integer) get(GameLoop.class, "scrollY");
        hold(UP);
        waitFor(() -> altitude() == 60);
        Thread.sleep(300);
        release();
        assertEquals(60, altitude());
        // The rider's y is the 128-pixel screen height less its altitude: 128 - 60 = 68.
        assertEquals(128 - 60, player().y);
        // At altitude 60, heightToSpeed gives 7.
        assertEquals(7, speed());
        waitFor(() -> (Integer) get(GameLoop.class, "scrollY") != scroll);
        // Descending cuts the speed: at altitude 30 or less it falls below 4, since 37 already
        // gives 4.
        holdUntil(DOWN, () -> altitude() <= 30);
        assertTrue(speed() < 4);
        assertEquals("0", ((Sprite) get(GameLoop.class, "score")).text);
        // The time text runs as minutes:seconds and must show some seconds past 0:0.
        waitFor(() -> ((Sprite) get(GameLoop.class, "time")).text.matches("0:[1-9]\\d*"));
    }

    @Test
    public void job10HookDestroysEnemiesAndTreesNotRocks() throws Exception {
        newGame("УРОВЕНЬ 1", 0);
        hold(UP);
        // Climbing to 25 gets the rider moving before it meets the lane C enemy.
        waitFor(() -> altitude() >= 25);
        release();
        Sprite enemy = waitFor(() -> find("movingObjects", 0, 128, 16));
        fire();
        waitFor(() -> !holds("movingObjects", enemy));
        // A destroyed target leaves a spark (image 50) in EffectManager's static effects.
        assertNotNull(spark());

        // Image 8 at x 72 is the tree; image 10 at x 56 is the rock.
        Sprite tree = waitFor(() -> find("lowerObjects", 72, 72, 8));
        fire();
        waitFor(() -> !holds("lowerObjects", tree));
        assertNotNull(spark());

        Sprite rock = waitFor(() -> find("lowerObjects", 56, 56, 10));
        Sprite hook = fire();
        int[] lastY = new int[1];
        waitFor(() -> {
            // The hook's last y is noted each poll; a y above 0 when the hook goes shows it ended
            // before the screen's top.
            if (get(GameLoop.class, "hook") != null) lastY[0] = hook.y;
            return get(GameLoop.class, "hook") == null;
        });
        assertTrue(lastY[0] > 0);
        assertTrue(holds("lowerObjects", rock));
    }

    @Test
    public void job11CrashIntoTreeThenRock() throws Exception {
        newGame("ТРЕНИРОВКА", 1);
        // A new hook moves up 8 pixels per step.
        assertEquals(-8, fire().velY);
        hold(UP);
        waitFor(() -> altitude() == 64);
        release();
        Sprite tree = waitFor(() -> find("lowerObjects", 72, 72, 8));
        int lives = life();
        // Hitting the tree puts the game in phase 5, takes a life and drops the rider to altitude
        // 10 or less.
        waitFor(() -> GameLoop.gamePhase == 5);
        assertEquals(lives - 1, life());
        assertTrue(altitude() <= 10);
        assertFalse(holds("lowerObjects", tree));
        Sprite rock = find("lowerObjects", 56, 56, 10);
        // The crash halt stays until a key is pressed.
        Thread.sleep(500);
        assertEquals(5, GameLoop.gamePhase);

        // Up ends the halt; holding it again runs into the rock, which costs a second life.
        holdUntil(UP, () -> GameLoop.gamePhase != 5);
        hold(UP);
        waitFor(() -> life() == lives - 2);
        release();
        // The rock survives the crash, while the tree did not.
        assertTrue(holds("lowerObjects", rock));
    }

    @Test
    public void job13Bonuses() throws Exception {
        newGame("ТРЕНИРОВКА", 0);
        hold(UP);
        waitFor(() -> altitude() == 64);
        release();
        // The money adds 10, and a heart brings the turtle from 4 lives to 5.
        waitFor(() -> score() == 10);
        assertEquals(5, life());
        waitFor(() -> text("10") != null);

        waitFor(() -> (Boolean) get(GameLoop.class, "bonus"));
        // While the bonus lasts, the steps are 6 and 5; afterwards they fall back to 4 and 3.
        assertEquals(6, get(GameLoop.class, "horizontalStep"));
        assertEquals(5, get(GameLoop.class, "verticalStep"));
        // The bonus text counts down and shows 10 or 9 when it is read here.
        assertTrue(((Sprite) get(GameLoop.class, "bonusText")).text.matches("10|9"));

        Sprite tree = waitFor(() -> find("lowerObjects", 88, 88, 7));
        // The bomb shakes the screen (a non-zero offsetX) and takes the tree with image 7 at x 88.
        waitFor(() -> EffectManager.getInstance().offsetX != 0);
        assertFalse(holds("lowerObjects", tree));

        waitFor(() -> !(Boolean) get(GameLoop.class, "bonus"));
        assertEquals(4, get(GameLoop.class, "horizontalStep"));
        assertEquals(3, get(GameLoop.class, "verticalStep"));
        // Training has no enemies, though every section has enemy cells.
        assertNull(find("movingObjects", 0, 128, 16, 18, 20));
    }

    @Test
    public void moreMoneyAndTreesThanTheEffectsHoldKeepTheGameGoing() throws Exception {
        newGame("ТРЕНИРОВКА", 2);
        // Two batches of money under the standing rider, more than the 30 texts at once; when the
        // texts are gone, all their sprites are back.
        int free = freeSprites(), score = score(), money = 0;
        for (int i = 0; i < 2; i++) {
            pause();
            money += place("lowerObjects", 16, 28, player().x, player().y).size();
            choose("ПРОДОЛЖИТЬ");
            // Each money sprite is worth 10 points.
            final int expected = score + 10 * money;
            waitFor(() -> score() == expected);
        }
        waitFor(() -> freeSprites() == free);
        // A bomb among 31 trees: more sparks than 30 and more releases than 25 in one step.
        pause();
        // Up to 25 trees go in the upper pool and the rest of the 31 in the lower, all at x 8, y
        // 40.
        List<Sprite> trees = place("upperObjects", 25, 7, 8, 40);
        trees.addAll(place("lowerObjects", 31 - trees.size(), 7, 8, 40));
        // The bomb (image 37) lies under the standing rider.
        Sprite bomb = place("lowerObjects", 1, 37, player().x, player().y).get(0);
        choose("ПРОДОЛЖИТЬ");
        waitFor(() -> !holds("lowerObjects", bomb));
        for (Sprite tree : trees) assertFalse(holds("lowerObjects", tree) || holds("upperObjects", tree));
        // The check is >= because sprites from earlier effects may also have gone back to the
        // pool.
        waitFor(() -> freeSprites() >= free);
    }

    @Test
    public void airborneRiderMeetsOnlyTheUpperLayer() throws Exception {
        GameLoop game = newGame("ТРЕНИРОВКА", 3);
        steerToEdge(RIGHT);
        // The turkey stops at x 116 on the right, the x of lane R and its ramp.
        assertEquals(116, player().x);
        hold(UP);
        // playerState 1 is the rider in the air after the ramp.
        waitFor(() -> (Integer) get(game, "playerState") == 1);
        assertTrue((Integer) get(game, "swingCounter") > 15);
        assertEquals(0, get(game, "swingDirection"));
        assertEquals(1, get(GameLoop.class, "airTime"));
        int lives = life();
        // The upper tree with image 7 at x 120 must be the one that costs the life.
        Sprite upper = waitFor(() -> find("upperObjects", 120, 120, 7));
        waitFor(() -> life() < lives);
        release();
        // The lower tree two rows after the ramp came first: had it counted in the air, a life
        // would have gone while the upper tree three rows further on was still there.
        assertEquals(lives - 1, life());
        assertFalse(holds("upperObjects", upper));
    }

    @Test
    public void speedGrowsWithHeightUpToHalfTheScreen() throws Exception {
        // Any running game will do, since only the pure height-to-speed rule is called.
        GameLoop game = game() != null ? game() : newGame("ТРЕНИРОВКА", 0);
        int[] heights = {5, 10, 16, 37, 64, 100};
        int[] speeds = new int[heights.length];
        for (int i = 0; i < heights.length; i++) speeds[i] = (Integer) call(game, "heightToSpeed", int.class, heights[i]);
        // Speed is 0 up to altitude 10, 1 at 16 and 4 at 37, and holds at 8 from 64, half the
        // 128-pixel screen, upwards.
        assertArrayEquals(new int[] {0, 0, 1, 4, 8, 8}, speeds);
    }

    static Sprite fire() throws Exception {
        // Waiting for the old hook to go makes the returned sprite the new shot.
        waitFor(() -> get(GameLoop.class, "hook") == null);
        holdUntil(FIRE, () -> get(GameLoop.class, "hook") != null);
        return (Sprite) get(GameLoop.class, "hook");
    }

    /** Sets up to n sprites with the image at x, y into the free slots of a pool; returns them. */
    static List<Sprite> place(String pool, int n, int image, int x, int y) {
        // Filled slots are skipped, so fewer than n come back when the pool runs out of free
        // slots.
        List<Sprite> placed = new ArrayList<>();
        Sprite[] slots = objects(pool);
        for (int i = 0; i < slots.length && placed.size() < n; i++) {
            if (slots[i] != null) continue;
            slots[i] = Sprite.obtain();
            slots[i].initSprite(x, y, image, 0);
            placed.add(slots[i]);
        }
        return placed;
    }

    static Sprite spark() {
        // Image 50 is the spark left by a hook hit.
        for (Sprite s : (Sprite[]) get(EffectManager.getInstance(), "staticEffects")) if (s != null && s.imageId == 50) return s;
        return null;
    }

    static Sprite text(String text) {
        // Looks up a floating text effect by its text, such as "10" for money.
        for (Sprite s : (Sprite[]) get(EffectManager.getInstance(), "textEffects")) if (s != null && text.equals(s.text)) return s;
        return null;
    }
}
