package unnamed;

import static org.junit.Assert.fail;

import game.SSMidlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs game.SSMidlet in MicroEmulator's headless device inside the test JVM and drives it through
 * its keys, as a player does. Reads what the program keeps, private fields by reflection.
 *
 * The track comes from the tests' own img128x128/game, where every section holds the same cells
 * (row from the bottom / column from the left), so that every level meets the same objects:
 * lane C, the start x 64: enemy 0/4, hearts 2/3 and 3/4, money 4/3, bottle 5/4, bomb 6/3, tree
 * 14/4, rock 15/3, and a tree at 8/5 for the bomb; lane R, x 116 at the right edge: enemy 0/7,
 * upper tree 1/7, ramp 12/7, tree 14/7; lane L, x 12 at the left edge: enemy 1/0, heart 10/0.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = Canvas.KEY_STAR;

    static SSMidlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet the first time, restarts it in the same emulator after it has exited. */
    static void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.SSMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        final SSMidlet old = midlet;
        midlet = waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof SSMidlet && MIDletBridge.getCurrentMIDlet() != old
                ? (SSMidlet) MIDletBridge.getCurrentMIDlet() : null);
        canvas = waitFor(() -> (GameCanvas) Display.getDisplay(midlet).getCurrent());
    }

    /** Starts the MIDlet and waits until the splash has given way to the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        waitFor(() -> !(Boolean) get(menu(), "splashActive"));
    }

    static MenuController menu() { return (MenuController) get(midlet, "menu"); }
    static GameLoop game() { return (GameLoop) get(midlet, "game"); }
    static int menuType() { return (Integer) get(menu(), "menuType"); }
    static String label() { return ((String[]) get(menu(), "labels"))[(Integer) get(menu(), "selected")]; }
    static String[] lines() { return (String[]) get(menu(), "lines"); }
    static Object musicPlayer() { return get(ResourceManager.class, "musicPlayer"); }

    /** A key pressed and let go at once, as the menus take it. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key) { canvas.keyPressed(key); }

    /**
     * Keeps pressing a key until the condition holds. The game forgets a held key when the rider
     * lands after a crash, so a player presses again.
     */
    static void keepPressing(int key, Callable<Boolean> done) throws Exception {
        try {
            waitFor(() -> {
                canvas.keyPressed(key);
                return done.call();
            });
        } finally {
            release();
        }
    }

    static void release() { canvas.keyReleased(0); }

    /** Holds a key until the condition holds: the game loop polls keys, so a short press may pass unseen. */
    static void holdUntil(int key, Callable<Boolean> done) throws Exception {
        hold(key);
        try {
            waitFor(done);
        } finally {
            release();
        }
    }

    /** Pauses the game with * and returns on the pause menu. */
    static void pause() throws Exception {
        holdUntil(STAR, () -> canvas.getListener() != null && menuType() == 1);
    }

    /**
     * Leaves the result page with fire and returns on the records page that follows it, once that
     * page takes keys (state 1 is set after the page's menu type).
     */
    static void leaveResult() throws Exception {
        holdUntil(FIRE, () -> canvas.getListener() != null && menuType() == 6 && (Integer) get(menu(), "state") == 1);
    }

    /** Presses right in a menu until the item shows. */
    static void choose(String item) {
        for (int i = 0; i < 8 && !label().equals(item); i++) press(RIGHT);
        if (!label().equals(item)) fail("no menu item " + item);
        press(FIRE);
    }

    /**
     * Leaves whatever game or page is showing for the main or pause menu, then chooses in the mode
     * menu "ТРЕНИРОВКА", "ПУТЕШЕСТВИЕ" or a level "УРОВЕНЬ n" of the race. Returns on the character
     * screen.
     */
    static GameLoop chooseMode(String mode) throws Exception {
        if (canvas.getListener() == null) {
            if ((Boolean) get(GameLoop.class, "resultVisible")) {
                leaveResult();
            } else {
                pause();
            }
        }
        for (int i = 0; i < 4 && menuType() != 0 && menuType() != 1; i++) press(FIRE);
        choose(menuType() == 0 ? "НАЧАТЬ" : "НАЧАТЬ СНАЧАЛА");
        if (mode.startsWith("УРОВЕНЬ")) {
            choose("ГОНКА");
        }
        final GameLoop old = game();
        choose(mode);
        return waitFor(() -> game() != old && GameLoop.gamePhase == 1 && get(GameLoop.class, "menuCursor") != null ? game() : null);
    }

    /** Starts a game with the character 0 turtle, 1 fish, 2 octopus or 3 turkey; returns with the rider on the track and the HUD up. */
    static GameLoop newGame(String mode, int character) throws Exception {
        GameLoop game = chooseMode(mode);
        while ((Integer) get(GameLoop.class, "menuChoice") != character) {
            final Object before = get(GameLoop.class, "menuChoice");
            holdUntil(RIGHT, () -> !before.equals(get(GameLoop.class, "menuChoice")));
        }
        final long started = System.currentTimeMillis();
        holdUntil(FIRE, () -> GameLoop.gamePhase == 2 && get(GameLoop.class, "time") != null
                && ((Sprite) get(GameLoop.class, "time")).time >= started);
        return game;
    }

    /** How many sprites the pool can still give. */
    static int freeSprites() { return (Sprite.poolTail - Sprite.poolHead + 100) % 100; }

    static Sprite player() { return (Sprite) get(GameLoop.class, "player"); }
    static int life() { return (Integer) get(GameLoop.class, "life"); }
    static int altitude() { return (Integer) get(GameLoop.class, "altitude"); }
    static int speed() { return (Integer) get(GameLoop.class, "scrollSpeed"); }
    static int score() { return ((Sprite) get(GameLoop.class, "score")).kind; }
    static Sprite[] objects(String pool) { return (Sprite[]) get(GameLoop.class, pool); }

    /** The first sprite in the pool with one of the images, at x from x0 to x1, or null. */
    static Sprite find(String pool, int x0, int x1, int... images) {
        for (Sprite s : objects(pool)) {
            if (s == null || s.x < x0 || s.x > x1) continue;
            for (int image : images) if (s.imageId == image) return s;
        }
        return null;
    }

    static boolean holds(String pool, Sprite sprite) {
        for (Sprite s : objects(pool)) if (s == sprite) return true;
        return false;
    }

    /** Steers while standing still until the rider stops at the edge. */
    static void steerToEdge(int key) throws Exception {
        int x;
        hold(key);
        do {
            x = player().x;
            Thread.sleep(300);
        } while (x != player().x);
        release();
    }

    /** Polls until the call gives true or a value, for at most two minutes. */
    static <T> T waitFor(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        fail("timed out waiting");
        return null;
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Class<?> type, Object arg) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
