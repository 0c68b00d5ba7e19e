package unnamed;

import game.SSMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Menu flow controller: shows the menus and starts the game.
 */
public final class MenuController implements Runnable {

    private GameLoop game = null;
    private boolean gamePaused = false;
    /**
     * Static, so the setting is shared by every controller; it stays true when the store cannot be
     * opened.
     */
    private static boolean soundOn = true;
    /**
     * State 3 is the splash image, 0 a selectable menu drawn by drawMenu, 1 a text page drawn by
     * drawPage; paint and keyPressed dispatch on it.
     */
    private int state = 3;
    private String[] labels;
    private String[] lines = null;
    private int selected = 0;
    /**
     * 0 main, 1 pause, 2 help pages, 3 settings, 4 game mode, 5 levels, 6 records; set by each
     * call to setMenu.
     */
    private int menuType;
    private SSMidlet midlet = null;
    private GameCanvas canvas = null;
    private Thread thread = null;
    private ScoreStore saveData;
    private int helpPage;
    private long startTime;
    private boolean splashActive = true;

    /**
     * The thread started here shows the splash once the canvas is visible. A record store that
     * can't be opened leaves the records in memory and sound on.
     */
    public MenuController(SSMidlet app, GameCanvas canvas) {
        this.canvas = canvas;
        canvas.setListener(this);
        ResourceManager.getInstance().loadMenu();
        try {
            saveData = new ScoreStore();
            soundOn = saveData.soundOn;
        } catch (Exception e) {
        }
        if (soundOn) {
            ResourceManager.getInstance().playMusic();
        }
        thread = new Thread(this);
        thread.start();
        midlet = app;
    }

    /**
     * helpPage must be 0..2; each value picks one help page, and any other value leaves the menu
     * labels null.
     */
    public final void showHelp() {
        String[] temp = null;
        switch (helpPage) {
            // Shows info screens
            case 0:
                temp = new String[]{"[ДАЛЕЕ]"};
                lines = new String[]{"SPINSTRIKE", "", "СУМАСШЕДШИЕ ГОНКИ!", "ПОТРЕНИРУЙСЯ В ТРЕНИ-", "РОВКЕ, ПРОЙДИ НА", "СКОРОСТЬ ВСЕ УРОВНИ,", "ИЛИ ПРИМИ УЧАСТИЕ В", "БЕСКОНЕЧНОМ", "ПУТЕШЕСТВИИ!"};
                break;
            case 1:
                temp = new String[]{"[ДАЛЕЕ]"};
                lines = new String[]{"УПРАВЛЕНИЕ: КУРСОР", "СТРЕЛЬБА: 5", "", "ЧЕМ ВЫШЕ ТЫ НА ЭКРАНЕ", "ТЕМ БЫСТРЕЕ ТВОЕ", "ДВИЖЕНИЕ"};
                break;
            case 2:
                temp = new String[]{"МЕНЮ"};
                lines = new String[]{"ОБ АВТОРАХ", " ", "РАЗРАБОТКА:", "NORTHWIND GAMES", "WAP.NORTHWIND.EXAMPLE", " ", " ", "(C) 2006"};
                break;
        }
        // Type 2 pages are text pages; handleHelpKey moves to the next helpPage on any key.
        setMenu(temp, 2);
        state = 1;
        canvas.repaint(); // Refresh screen
    }

    private void showSettings() {
        String[] temp = new String[]{"ЗВУК ВКЛЮЧЕН", "СБРОСИТЬ РЕКОРД", "НАЗАД"};
        if (soundOn) {
            temp[0] = "ЗВУК ВКЛЮЧЕН";
        } else {
            temp[0] = "ЗВУК ВЫКЛЮЧЕН";
        }
        // setMenu resets the selection to 0, so after a toggle the cursor stays on the sound item.
        setMenu(temp, 3);
    }

    /**
     * Layout uses a fixed 128x128 screen regardless of the canvas size.
     */
    public final int getScreenHeight() {
        return 128;
    }

    public final int getScreenWidth() {
        return 128;
    }

    /**
     * Level 7 keeps the highest total score; levels 1..6 keep the lowest time with its score;
     * level 0 is never recorded. Returns true when a record improved, even if saving then fails.
     */
    public final boolean recordResult(int level, int score, int time) {
        boolean better = false;
        if (level == 7 && saveData.totalScore < score) {
            better = true;
            saveData.totalScore = score;

        } else if (level != 0 && level != 7 && saveData.getTime(level) > time) {
            // Set current value
            better = true;
            saveData.setTime(level, time);
            saveData.setScore(level, score);
        }

        if (better) {
            try { // Save records
                saveData.save();
            } catch (Exception e) {
            }
        }
        return better;

    }

    private void showRecords() {
        String[] temp = new String[]{"МЕНЮ"};
        lines = new String[12];

        lines[0] = "ЛУЧШИЕ РЕЗУЛЬТАТЫ";
        lines[1] = "";
        String total = String.valueOf(saveData.totalScore);
        // Left-pads to four characters: 7 becomes "   7"; four or more digits stay as they are.
        if (total.length() == 1)
            total = "   " + total;
        else if (total.length() == 2)
            total = "  " + total;
        else if (total.length() == 3)
            total = " " + total;

        lines[2] = "ПУТЕШЕСТВИЕ:     " + total;

        for (int i = 1; i < 7; i++) {
            int time = saveData.getTime(i);
            // Times are seconds shown as mm:ss: 125 gives "02:05"; 100 minutes or more print three
            // digits.
            int part = time % 60;
            String seconds = "";
            if (part < 10) {
                seconds += "0" + part;
            } else {
                seconds += "" + part;
            }
            String minutes = "";
            part = time / 60;
            if (part < 10) {
                minutes += "0" + part;
            } else {
                minutes += "" + part;
            }
            String score = String.valueOf(saveData.getScore(i));

            if (score.length() == 1)
                score = "   " + score;
            else if (score.length() == 2)
                score = "  " + score;
            else if (score.length() == 3)
                score = " " + score;

            // Rows 4..9 hold levels 1..6; row 3 and rows 10..11 are left unset.
            lines[3 + i] = "УРОВЕНЬ " + i + ":" + minutes + ":" + seconds + "  " + score;
        }
        // Type 6 makes any key leave the records page.
        setMenu(temp, 6);

        state = 1;
        canvas.repaint();
    }

    private void showLevels() {
        setMenu(new String[]{"УРОВЕНЬ 1", "УРОВЕНЬ 2", "УРОВЕНЬ 3", "УРОВЕНЬ 4", "УРОВЕНЬ 5", "УРОВЕНЬ 6", "НАЗАД"}, 5);
    }

    private void showModes() {
        setMenu(new String[]{"ТРЕНИРОВКА", "ГОНКА", "ПУТЕШЕСТВИЕ", "НАЗАД"}, 4);
    }

    /**
     * Shows the main menu.
     */
    public final void showMainMenu() {
        setMenu(new String[]{"НАЧАТЬ", "ПОМОЩЬ", "РЕКОРДЫ", "НАСТРОЙКИ", "ВЫХОД"}, 0);
    }


    public final void finishGame(int level, int time, int score) {
        canvas.clearAction();
        // Takes key input back from the game.
        canvas.setListener(this);
        // With gamePaused false, the records page returns to the main menu instead of the pause
        // menu.
        gamePaused = false;

        if (soundOn)
            ResourceManager.getInstance().playMusic();

        showRecords();
        canvas.repaint(); // Show results
    }


    public final void showPauseMenu() {
        canvas.setListener(this);
        // While true, Back items return to this pause menu instead of the main menu.
        gamePaused = true;

        setMenu(new String[]{"ПРОДОЛЖИТЬ", "НАЧАТЬ СНАЧАЛА", "ПОМОЩЬ", "РЕКОРДЫ", "НАСТРОЙКИ", "ВЫХОД"}, 1);
    }

    /**
     * Every list switch starts at the first item and shows as a selectable menu (state 0).
     */
    private void setMenu(String[] arr, int type) {
        state = 0;
        labels = arr;
        selected = 0;
        menuType = type;
        canvas.repaint(); // Refresh screen
    }

    /**
     * Drawing method.
     */
    public final void paint(Graphics g) {
        switch (state) {  
            // Depending on state call corresponding drawing method
            case 0:
                drawMenu(g);
                break;
            case 3:
                // Centres the splash image on the 128x128 screen.
                g.drawImage(ResourceManager.getInstance().getMenuImage(0), getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                drawPage(g);
                break;
        }
    }

    public final void keyPressed(int action) {
        if (splashActive) // splash means no controls
        {
            return;
        }
        switch (state) {
            case 0:
                handleMenuKey(action);
                break;
            case 1:
                handlePageKey(action);
                break;
        }
        if (canvas.getListener() != null) {
            canvas.repaint(); // Refresh screen
        }
    }

    private void drawMenu(Graphics g) {

        g.setColor(0x511f02); //background
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        g.drawImage(ResourceManager.getInstance().getMenuImage(1), getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x000000);
        // The current item always shows in angle brackets, even in a one-item list.
        BitmapFont.drawText(g, "<" + labels[selected] + ">", getScreenWidth() / 2, getScreenHeight() - 10, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawPage(Graphics g) {
        final int lineHeight = BitmapFont.getGlyphStep();

        g.setColor(0x511f02); //background
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      
      
        g.setColor(0x000000);
        GameLoop.drawLines(g, lines); //draws text area
        String temp = labels[selected]; //draws menu and <> around
        // Single-button pages show their label without brackets.
        if (labels.length > 1) {
            temp = "<" + temp + ">";
        }
        BitmapFont.drawText(g, temp, getScreenWidth() / 2, getScreenHeight() - lineHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Handle key press


    private void handleMenuKey(int action) {
        // Types 2 and 6 are text pages and are handled in handlePageKey instead.
        switch (menuType) {
            case 0:
                handleMainMenuKey(action);
                break;
            case 1:
                handlePauseMenuKey(action);
                break;
            case 4:
                handleModeKey(action);
                break;
            case 5:
                handleLevelsKey(action);
                break;
            case 3:
                handleSettingsKey(action);
                break;
        }
    }

    // Handles key press for menu with single button.
    private void handlePageKey(int action) {
        switch (menuType) {
            case 6:
                handleRecordsKey(action);
                break;
            case 2:
                handleHelpKey(action);
                break;
        }
    }

    private void handleSettingsKey(int action) {
        if (moveSelection(action)) {
            return; // Item in menu was turned
        }
        switch (action) { // depending on pressed key
            case 4: // SELECT KEY
                switch (selected) { // Depending on item chosen
                    case 0: // Item "sound" in menu
                        // The toggle is saved at once; if saving fails the new setting lasts for
                        // this session only.
                        soundOn = !soundOn;
                        try {
                            saveData.soundOn = soundOn;
                            saveData.save();
                        } catch (Exception e) {
                        }
                        showSettings();
                        if (soundOn) {
                            ResourceManager.getInstance().playMusic();
                        } else {
                            ResourceManager.getInstance().stopMusic();
                        }
                        break;

                    case 1: // Item "reset" in menu
                        try {
                            // The settings menu stays open after a reset.
                            saveData.reloadAndClear();
                        } catch (Exception e) {
                        }
                        break;
                    case 2: // Item "back" in menu
                        // gamePaused tells whether a game is paused behind the menus.
                        if (!gamePaused) {
                            showMainMenu();
                        } else {
                            showPauseMenu();
                        }
                        break;
                }
                break;
        }
    }

    // Game mode menu


    private void handleModeKey(int action) {
        if (moveSelection(action)) {
            return; // Item in menu was turned
        }
        switch (action) {  // depending on pressed key
            case 4:  // SELECT KEY
                switch (selected) { // Depending on the selected item
                    case 0: // Item "[training]" in menu
                        // Level 0 is training and 7 the journey; 1..6 come from the level menu.
                        startGame(0);
                        break;

                    case 1: // Item "[race]": show level menu
                        showLevels();
                        break;

                    case 2: // Item "[journey]" in menu
                        startGame(7);
                        break;

                    case 3: // Item "[back]" in menu
                        if (!gamePaused) {
                            showMainMenu();
                        } else {
                            showPauseMenu();
                        }
                        break;
                }

                break;
        }
    }

    // Game levels

    private void handleLevelsKey(int action) {
        if (!moveSelection(action)) { // If no new item was chosen
            if (action == 4) { // SELECT KEY
                if (selected == 6) { // Item "[back]" in level menu
                    showModes();
                } else { // Item "[level i]" in level menu.
                    // Items 0..5 map to levels 1..6.
                    startGame(selected + 1);
                }
            }
        }
    }

    // Pause menu


    private void handlePauseMenuKey(int action) {
        if (moveSelection(action)) {
            return; // Item in menu was turned
        }
        switch (action) { //depending on pressed key
            case 4: //SELECT KEY
                switch (selected) { //depending on chosen item
                    case 0: //Item "[continue]" in menu
                        // Relies on game having been created by startGame; resumes it instead of
                        // creating a new one.
                        game.soundEnabled = soundOn;
                        if (soundOn) {
                            ResourceManager.getInstance().stopMusic();
                        }
                        ResourceManager.getInstance().releaseMenu();
                        game.resumeGame();
                        break;

                    case 1: //Item "[restart]" in menu
                        // Restart goes through the mode menu; gamePaused stays true, so Back there
                        // returns to this pause menu.
                        showModes();
                        break;

                    case 2: //Item "[help]" in menu
                        helpPage = 0;
                        showHelp();
                        break;


                    case 3: //Item "[records]" in menu
                        showRecords();
                        break;
                    case 4: //Item "[settings]" in menu
                        showSettings();
                        break;

                    case 5: //Item "[exit]" in menu
                        try { //Save info
                            // The store is closed before destroyApp and notifyDestroyed; after
                            // notifyDestroyed the system does not call destroyApp again.
                            saveData.close();
                        } catch (Exception e) {
                        }
                        ResourceManager.getInstance().stopMusic();
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;

                }
                break;
        }
    }


    private void handleRecordsKey(int action) {
        // If not paused then show main menu
        if (!gamePaused) {
            showMainMenu();
        } else {
            showPauseMenu();
        }
    }

    private void handleHelpKey(int action) {
        if (menuType == 2) {
            // Help pages advance through helpPage 0..2 on any key; after the last one the menus
            // resume.
            if (helpPage < 2) {
                helpPage++;
                showHelp();
                return;
            }
        }

        // If not paused then show main menu
        if (!gamePaused) {
            showMainMenu();
        } else {
            showPauseMenu();
        }
    }

    private void handleMainMenuKey(int action) {
        if (moveSelection(action)) {
            return; // Item in menu was turned
        }
        switch (action) {  // depending on pressed key

            case 4: // SELECT KEY


                switch (selected) { // Depending on item chosen
                    case 0: // Item "[start]" in menu
                        showModes();
                        break;

                    case 1: // Item "[help]" in menu
                        helpPage = 0;
                        showHelp();
                        break;


                    case 2: // Item "[records]" in menu
                        showRecords();
                        break;
                    case 3:  // Item "[settings]" in menu
                        showSettings();
                        break;
                    case 4:  // Item "[exit]" in menu
                        try {
                            saveData.close();
                        } catch (Exception e) {
                        }
                        ResourceManager.getInstance().stopMusic();
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                }
                break;
        }
    }

    private boolean moveSelection(int action) {
        switch (action) { // Depending on pressed key
            case 0: // RIGHT KEY
                // Down wraps: with 5 items, index 4 goes to 0.
                selected = (selected + 1) % labels.length; // Move one menu item down
                return true;

            case 2: // LEFT KEY
                if (selected == 0) { // If before first we go to last
                    selected = labels.length - 1;
                } else {
                    selected = selected - 1; // Move up
                }
                return true;

            default:
                return false; // Menu item was not turned
        }
    }

    private void startGame(int levelNo) {
        // A new GameLoop each time; the midlet keeps it so pauseApp can end it.
        game = new GameLoop(midlet, this, canvas); // Create new game object
        midlet.setGame(game);   // Set game in midlet
        gamePaused = false;
        game.level = levelNo; // Set level game in proper level
        game.soundEnabled = soundOn;
        if (soundOn) {
            ResourceManager.getInstance().stopMusic();
        }
        // Menu resources are released and collected before the game runs, so their memory can be
        // reclaimed first.
        ResourceManager.getInstance().releaseMenu();
        System.gc();
        game.resumeGame();
    }

    /**
     * Busy-waits until startApp has shown the canvas.
     */
    public final void run() {
        while (!canvas.isShown()) Thread.yield();
        startTime = System.currentTimeMillis();
        canvas.repaint();
        // serviceRepaints forces the splash (state 3) to be painted before the timer starts.
        canvas.serviceRepaints(); // Enforce show screen

        // Spins for 2500 ms; keys are ignored until the main menu replaces the splash. The thread
        // then ends.
        while (splashActive) {
            if (System.currentTimeMillis() - startTime > 2500) {
                splashActive = false;
                showMainMenu();
            }
        }
    }
}
