/*
 * Loads and keeps every image, the level row data and the music player for the game, behind a
 * single lazily created instance. The constructor loads the font sheet and both row tables, so
 * BitmapFont's static fields can read the font as soon as the class exists. loadAll and releaseAll
 * load and drop the sprite strip, character and shadow images as a group, and loadMenu and
 * releaseMenu do the same for the menu images. The image arrays are static, so a released group
 * stays null until it is loaded again. Lookups such as getSpriteImage map a single id space onto
 * these arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Resource manager — loads sprites, shadows, map rows, audio
public final class ResourceManager {
    private static String[] fontFiles = {"cw_font.png"};

    // Sprite files
    public static String[] spriteFiles = {"sst_ground1.png", "sst_ground2.png", "sst_ground3.png", "sst_ground4.png",
        "sst_ground5.png", "sst_ground6.png", "sst_ground7.png", "sst_tree1.png",
        "sst_tree2.png", "sst_tree3.png", "sst_rock.png", "sst_wall.png",
        "sst_ice.png", "sst_platform1.png", "sst_platform3.png", "sst_platform2.png",
        "sst_bat_01.png", "sst_bat_02.png", "sst_bird_01.png", "sst_bird_02.png",
        "sst_wind_01.png", "sst_wind_02.png", "sst_fireball_01.png", "sst_fireball_02.png",
        "sst_cloud_01.png", "sst_cloud_02.png", "sst_cloud_01.png", "sst_cloud_02.png",
        "sst_bonus_money1.png", "sst_bonus_money2.png", "sst_bonus_money3.png",
        "sst_bonus_bottle1.png", "sst_bonus_bottle2.png", "sst_bonus_bottle3.png",
        "sst_bonus_heart1.png", "sst_bonus_heart2.png", "sst_bonus_heart3.png",
        "sst_bonus_bomb1.png", "sst_bonus_bomb2.png", "sst_bonus_bomb3.png",
        "sst_bush.png", "sst_grass.png", "sst_stone.png", "sst_flower.png",
        "sst_water.png", "sst_bulletstone.png", "sst_bulletfeather.png",
        "sst_bulletink,png", "sst_bulletneedle.png",
        "alp_bangsmall01.png", "alp_bangsmall02.png", "alp_bangsmall03.png",
        "sst_cursor.png"};

    // Character files — turtle, fish, calm, cock
    // Each: spin (3 frames) + fly (2 frames) + hurt (1 frame)
    private static String[] characterFiles = {"turtle_spin03.png", "turtle_spin02.png", "turtle_spin01.png",
        "turtle_fly01.png", "turtle_fly02.png", "turtle_hurt.png",
        "fish_spin01.png", "fish_spin02.png", "fish_spin03.png",
        "fish_fly01.png", "fish_fly02.png", "fish_hurt.png",
        "calm_spin01.png", "calm_spin02.png", "calm_spin03.png",
        "calm_fly01.png", "calm_fly02.png", "calm_hurt.png",
        "cock_spin01.png", "cock_spin02.png", "cock_spin03.png",
        "cock_fly01.png", "cock_fly02.png", "cock_hurt.png"};

    // Shadow files and record.png
    private static String[] shadowFiles = {"sst_shadow_01.png", "sst_shadow_02.png",
        "sst_shadow_03.png", "record.png"};

    private static ResourceManager instance = null;
    private static Image[] fontSheets = null;
    public static Image[] spriteImages = null;
    public static Image[] shadowImages = null;
    public static Image[] characterImages = null;
    private static String[] menuFiles = {"mlogo.png", "drunker.png"};
    private static Image[] menuImages = null;

    // Frame counts for character images, indexed by (id - 60) % 6
    public static final int[] frameCounts = {3, 2, 1, 2, 1, 1};
    // Frame counts for sprite images, indexed by id
    public static final int[] frameLengths = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1, 2,1,2,1,2,1,2,1,2,1,2,1,
                                               3,2,1,3,2,1,3,2,1,3,2,1,1,1,1,1,1,1,1,1,1,1,3,2,1,1};

    /**
     * Each stored row is 128 bytes. backRows holds up to 22 rows and gameRows up to 42, and both
     * are filled by the constructor.
     */
    private byte[][] backRows = new byte[22][];
    private byte[][] gameRows = new byte[42][];

    // Index arrays, looked up by set number
    private int[] trainingGameRows = {4, 5, 11, 17, 29, 30, 36, 38, 41};
    /**
     * Sets go in pairs by set number 0-7. Game-set values run from 1 to 41 and back-set values
     * from 1 to 21, so each one indexes inside gameRows (42) and backRows (22), and slot 0 is
     * never named.
     */
    private int[] trainingBackRows = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    private int[] level1GameRows = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private int[] level1BackRows = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    private int[] level2GameRows = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    private int[] level2BackRows = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private int[] level3GameRows = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
    private int[] level3BackRows = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private int[] level4GameRows = {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
    private int[] level4BackRows = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private int[] level5GameRows = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private int[] level5BackRows = {12, 13, 14, 15, 16, 17, 18, 19};
    private int[] level6GameRows = {25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
    private int[] level6BackRows = {14, 15, 16, 17, 18, 19, 20, 21};
    private int[] journeyBackRows = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    private int[] journeyGameRows = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40 };

    /**
     * Indexed 0-7 in step with the row sets. The last entry is -1.
     */
    private int[] sectionCounts = {8, 15, 25, 30, 35, 43, 56, -1};
    public static int[] enemyLimits = {0, 1, 2, 3, 4, 5, 6, 10};

    // Russian character description text tables
    private String[] turtleText = {"ЧЕРЕПАХА", "САМЫЙ ПРОЧНЫЙ ИЗ ВСЕХ", "ЕЕ ЗДОРОВЬЕ НА 1", "БОЛЬШЕ НОРМЫ"};
    private String[] fishText = {"РЫБА-ЕЖ", "ОПАСНЫЙ И СМЕРТЕЛЬНЫЙ", "ЕГО ПУЛИ ЛЕТЯТ В ДВА", "РАЗА БЫСТРЕЙ"};
    private String[] octopusText = {"ОСЬМИНОГ", "ЛОВКИЙ И ПОДВИЖНЫЙ", "БЫСТРЕЕ ВСЕХ РЕАГИ-", "РУЕТ НА КЛАВИШИ"};
    private String[] turkeyText = {"ИНДЮК", "МАСТЕР ЗАТЯЖНОГО", "ПРЫЖКА. ЛЕТИТ НА", "ТРАМПЛИНАХ ДАЛЬШЕ", "ВСЕХ"};

    /**
     * Static, so stopMusic reaches the player that playMusic created.
     */
    private static Player musicPlayer = null;

    /**
     * Built on the first call. BitmapFont's static initialisers call this, so the font and row
     * loads in the constructor run no later than the first text draw.
     */
    public static final ResourceManager getInstance() {
        if (instance == null) instance = new ResourceManager();
        return instance;
    }

    // 0-53: sprite images, 60-83: character images
    public final Image getSpriteImage(int id, int frame) {
        // Ids 0-53 index spriteImages straight away. Ids 60-83 are routed to characterImages. Any
        // other id falls through to spriteImages as well.
        if (id >= 0 && id <= 53) return spriteImages[id + frame];
        if (id >= 60 && id <= 83) return getCharacterImage(id, frame);
        return spriteImages[id + frame];
    }

    public final Image getShadowImage(int spriteH) {
        // Only heights 8, 12 and 16 are mapped. Every other height gets index 2, and entry 3
        // (record.png) is never returned here.
        int idx = 2;
        switch (spriteH) {
            case 8:  idx = 0; break;
            case 12: idx = 1; break;
            case 16: idx = 2; break;
        }
        return shadowImages[idx];
    }

    public final Image getCharacterImage(int id, int frame) {
        // Index 0 of characterImages is id 60.
        return characterImages[(id + frame) - 60];
    }

    public final int getFrameCount(int id) {
        // Characters use six images each, so (id - 60) % 6 picks the per-character slot. Example:
        // id 66 gives 0, which is a 3-frame spin. Sprite ids use their own entry, e.g. 16 gives 2.
        if (id >= 60) return frameCounts[(id - 60) % 6];
        return frameLengths[id];
    }

    private void loadRows(String filename, byte[][] dest) {
        try {
            // The stream starts with an int row count, followed by that many rows of 128 bytes
            // each.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
            int rowCount = dis.readInt();
            // A count larger than dest's length throws when the index runs past the end. The catch
            // ends loading, and rows already stored are kept.
            for (int i = 0; i < rowCount; i++) {
                dest[i] = new byte[128];
                readRow(dis, dest[i], 128);
            }
            dis.close();
        } catch (Exception ex) {
        }
    }

    private void readRow(DataInputStream dis, byte[] dest, int length) {
        int i = 0;
        try {
            // If the stream ends early, the rest of the row keeps its zero bytes, because the
            // exception is swallowed.
            while (length > 0) {
                dest[i] = dis.readByte();
                i++;
                length--;
            }
        } catch (Exception ex) {
        }
    }

    public final byte[] getBackRow(int index) { return backRows[index]; }
    public final byte[] getGameRow(int index) { return gameRows[index]; }

    /**
     * Only sets 0-7 exist, and anything else returns null. getBackRowSet is looked up by the same
     * set number.
     */
    public final int[] getGameRowSet(int setIdx) {
        switch (setIdx) {
            case 0: return trainingGameRows;
            case 1: return level1GameRows;
            case 2: return level2GameRows;
            case 3: return level3GameRows;
            case 4: return level4GameRows;
            case 5: return level5GameRows;
            case 6: return level6GameRows;
            case 7: return journeyGameRows;
            default: return null;
        }
    }

    public final int[] getBackRowSet(int setIdx) {
        switch (setIdx) {
            case 0: return trainingBackRows;
            case 1: return level1BackRows;
            case 2: return level2BackRows;
            case 3: return level3BackRows;
            case 4: return level4BackRows;
            case 5: return level5BackRows;
            case 6: return level6BackRows;
            case 7: return journeyBackRows;
            default: return null;
        }
    }

    public final int getSectionCount(int index) { return sectionCounts[index]; }

    public final String[] getTextTable(int tableIdx) {
        switch (tableIdx) {
            case 0: return turtleText;
            case 1: return fishText;
            case 2: return octopusText;
            case 3: return turkeyText;
            default: return null;
        }
    }

    public static final String getImageDirectory() { return "/img128x128/"; }

    private Image readImage(DataInputStream dis, int length) {
        byte[] buf = new byte[length];
        // A short read leaves zeros at the end of buf. Image.createImage then decodes what is
        // there or throws to the caller.
        try { dis.readFully(buf); } catch (Exception ex) {}
        return Image.createImage(buf, 0, buf.length);
    }

    // Image strip loader — reads length-prefixed image data
    private Image[] loadImageStrip(String filename) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
        Image[] result = null;
        try {
            // Layout: an int count, then count int byte lengths, then each image's encoded bytes
            // one after another. Any exception leaves result null if it comes before the array
            // exists, or holding nulls if it comes after.
            int stripCount = dis.readInt();
            int[] lengths = new int[stripCount];
            for (int i = 0; i < lengths.length; i++) lengths[i] = dis.readInt();
            result = new Image[lengths.length];
            for (int i = 0; i < result.length; i++) result[i] = readImage(dis, lengths[i]);
            dis.close();
        } catch (Exception ex) {}
        return result;
    }

    private Image[] loadImages(String[] filenames) {
        Image[] results = new Image[filenames.length];
        for (int i = 0; i < filenames.length; i++) {
            // A file that fails to load leaves a null at its index, so every other index stays in
            // line with the file list.
            try { results[i] = Image.createImage(getImageDirectory() + filenames[i]); }
            catch (Exception ex) {}
        }
        return results;
    }

    public final void releaseAll() {
        // Slots are nulled before the arrays themselves are dropped, and then loadAll rebuilds
        // each group.
        if (spriteImages != null) clearImages(spriteImages);
        if (characterImages != null) clearImages(characterImages);
        if (shadowImages != null) clearImages(shadowImages);
        spriteImages = null;
        characterImages = null;
        shadowImages = null;
    }

    public final void loadAll() {
        // Each group loads only while its array is null, so calling this again after a load costs
        // nothing.
        if (spriteImages == null) spriteImages = loadImageStrip(getImageDirectory() + "res");
        if (characterImages == null) characterImages = loadImages(characterFiles);
        if (shadowImages == null) shadowImages = loadImages(shadowFiles);
    }

    /**
     * fontSheets is set once in the constructor and never released.
     */
    public final Image getFontSheet() { return fontSheets[0]; }

    private ResourceManager() {
        // The font sheet is loaded before the rows because BitmapFont's static fields need it.
        if (fontSheets == null) fontSheets = loadImages(fontFiles);
        loadRows(getImageDirectory() + "back", backRows);
        loadRows(getImageDirectory() + "game", gameRows);
    }

    public final void loadMenu() {
        if (menuImages == null) menuImages = loadImages(menuFiles);
    }

    private void clearImages(Image[] arr) {
        for (int i = 0; i < arr.length; i++) arr[i] = null;
    }

    public final Image getMenuImage(int index) {
        // menuImages must already be loaded by loadMenu, because only the index is range-checked,
        // not the array.
        if (index >= 0 && menuImages.length > index) return menuImages[index];
        return null;
    }

    public final void releaseMenu() {
        if (menuImages != null) clearImages(menuImages);
        menuImages = null;
    }

    public final void stopMusic() {
        try {
            if (musicPlayer != null) {
                // Stop, deallocate and close run in that order, and the field is nulled
                // afterwards, so playMusic builds a new player each time.
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {}
    }

    // Plays the looping MIDI theme
    public final void playMusic() {
        try {
            InputStream is = getClass().getResourceAsStream("/musicMID/music.mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            // A loop count of 1000 makes the MIDI repeat 1000 times before the player stops.
            musicPlayer.setLoopCount(1000);
            musicPlayer.start();
        } catch (Exception ex) {}
    }
}
