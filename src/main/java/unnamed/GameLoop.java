/*
 * Runs the game on its own thread: a main menu whose choice sets the character and a perk, then a
 * scrolling track where the player steers, changes height and fires a hook. The track lives in a
 * 256-cell ring of 8-column rows, refilled one 128-cell half at a time, and each row entering the
 * screen spawns sprites into lower, upper, moving and decoration arrays. run polls keys through
 * tick and calls updateState every 50 ms, while the static paint reads the same static fields.
 * Removed sprites are queued and paint releases them under the class lock, and showResult and
 * endGame hand control back to the menu.
 */
package unnamed;

import game.SSMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Игровой цикл.
 */
public final class GameLoop extends Thread {
  
  /**
   * Shared by enemy steering, section choice and decoration placement; it is seeded with the
   * current time.
   */
  private static Random random = new Random( System.currentTimeMillis() );
  
  /**
   * Вспомогательные переменные для синхронизации
   */
  private long lastTickTime;
  /**
   * Time of the last 50 ms step; run and runMenu compare it with the clock to pace updates
   * separately from key polling.
   */
  private long lastStepTime;

  /**
   * Milliseconds between tick calls in run: 30 normally and 90 during a swing, which slows key
   * polling while airborne.
   */
  private static int frameDelay;
  /**
   * Player height in pixels above the bottom edge, kept between 10 and half the canvas height;
   * heightToSpeed turns it into scrollSpeed.
   */
  private static int altitude;
  /**
   * Player x in pixels; canMoveX keeps it more than 8 pixels from either side.
   */
  private static int playerX;
  /**
   * World scroll position modulo 512, which is 32 rows of 16 pixels, the 256-cell map at 8 cells
   * per row. Tiles are placed from scrollY - altitude, so changing both by the same amount leaves
   * the ground still.
   */
  private static int scrollY;
  /**
   * First image id of the chosen character: baseFrame is riding, +3 swinging, +5 crashed or
   * stopped.
   */
  private static int baseFrame;
  /**
   * Pixels the world moves per update step; 0 means the player is stopped.
   */
  private static int scrollSpeed = 2;
  /**
   * Multiplier in heightToSpeed; with 8, the top altitude gives a speed of 8.
   */
  private static int speedScale;
  /**
   * Pixels per key tick for height and sideways moves; an active bonus adds 2 to each.
   */
  private static int verticalStep;
  private static int horizontalStep;

  /**
   * Upward pixels per step for the hook: 4, or 8 with menu choice 1.
   */
  private static int hookSpeed;
  /**
   * Update steps a swing lasts before landing is checked: 15, or 20 with menu choice 3.
   */
  private static int holdTicks;
  
  /**
   * Очки
   */
  private static Sprite score;
  
  /**
   * Время
   */
  private static Sprite time;
  
  /**
   * Жизни
   */
  private static Sprite[] lives = new Sprite[25];
  /**
   * Number of lives; lives[0] to lives[life - 1] hold their icons, and changeLives adds only while
   * the count is below 5.
   */
  private static int life;
  
  /**
   * Бонусы
   */
  private static Sprite bonusImg;
  /**
   * bonusImg and bonusText exist only while bonus is true; hideBonus releases them and takes back
   * the step increase.
   */
  private static Sprite bonusText;
  private static boolean bonus;
  
  /**
   * Карта трассы: старший байт - код объекта, младший - номер тайла фона
   */
  private static int[] map = new int[256];

  /**
   * Игровой холст
   */
  private static GameCanvas canvas = null;
  
  /**
   * Selects the row sets, section count and enemy limit; levels 0 and 7 also get their own result
   * titles.
   */
  public int level = 0;

  /**
   * Флаг включения музыки
   */
  public boolean soundEnabled = true;

  /**
   * Игровое меню
   */
  private MenuController menu = null;
  
  /**
   * Указатель на мидлет
   */
  private SSMidlet midlet = null;
  
  /**
   * Cleared by endGame and showResult; run then only yields until resumeGame sets it again.
   */
  private boolean running = true;
  
  /**
   * Главное меню игры
   */
  private static int menuChoice;
  /**
   * One item per character at x = 20 + 30*i; the selected one shows its image id + 3.
   */
  private static Sprite[] menuItems = new Sprite[4];
  /**
   * Placed by tick at the selected item's x and bobbed by one pixel every 180 ms in runMenu.
   */
  private static Sprite menuCursor;
  /**
   * True only inside runMenu; paint then draws menu items and menu text instead of the player and
   * HUD.
   */
  private static boolean menuMode;
  
  /**
   * Объекты нижнего слоя поля
   */
  private static Sprite[] lowerObjects = new Sprite[25];

  /**
   * Объекты верхнего слоя поля
   */
  private static Sprite[] upperObjects = new Sprite[25];
  
  /**
   * Подвижные объекты поля
   */
  private static Sprite[] movingObjects = new Sprite[25];
  
  /**
   * Вспомогательные счетчики подвижных объектов
   */
  private int[] objectTimers = new int[ 25 ];
  
  /**
   * Декоративные объекты
   */
  private static Sprite[] decorSprites = new Sprite[25];
  
  private static Sprite[] effectSprites = new Sprite[25];
  
  /**
   * Игрок
   */
  private static Sprite player = Sprite.obtain();
  
  /**
   * 0 on the ground layer, 1 during a swing; it picks lowerObjects or upperObjects for collisions
   * and is the player's draw layer.
   */
  private static int airTime = 0;
  /**
   * Set by tryMove when an enemy is hit during a swing with an object under the player; when the
   * swing ends, true makes it a crash through landPlayer and false a plain resetPlayer.
   */
  private static boolean landReady = true;
  /**
   * swingCounter counts the steps left in a swing; swingDirection is the sideways pixels per step:
   * -scrollSpeed, 0 or +scrollSpeed.
   */
  private int swingCounter;
  private int swingDirection;

  /**
   * 0 riding, 1 swinging, 3 falling after a crash, 4 falling after meeting an object on the way
   * down, 5 stopped, 6 riding off after the finish.
   */
  private int playerState = 0;
  
  /**
   * Крюк
   */
  private static Sprite hook = null;

  /**
   * airTime at the moment of firing: 0 checks lowerObjects, 1 upperObjects, and it is also the
   * hook's draw layer.
   */
  private static int hookLayer = 0;
  
  // коллекция индексов объектов потенциально столкнувшихся с панелью
  private static int[] hitIndices = new int[ 25 ];
  /**
   * Entries of hitIndices filled so far; callers reset it to 0 before collectHits appends to it.
   */
  private static int hitCount = 0;
  
  /**
   * Очередь объектов на освобождение
   */
  private static Sprite[] recycleQueue = new Sprite[ 100 ];
  /**
   * Count of queued sprites, guarded by the GameLoop class lock that recycle, paint and runMenu
   * all take.
   */
  private static int recycleCount = 0;
  
  /**
   * Флаг необходимости перерисовки фона
   */
  private static boolean backgroundDirty = true;
  
  /**
   * Надписи на пунктах главного меню
   */
  private static String[] menuLines = null;
  
  /**
   * Какая половина карты загружается следующей
   */
  private boolean bufferHalf = true;
  
  /**
   * Наборы номеров участков трассы для текущего уровня
   */
  private int[] gameRowSet;
  private int[] backRowSet;
  
  /**
   * Сколько участков трассы осталось загрузить до финиша
   */
  private int sectionsLeft;
  
  /**
   * Загружен финишный участок трассы
   */
  private boolean endPending;
  
  /**
   * Фаза игры <br>
   * 1-главное меню<br>
   * 2-игра<br>
   * 3-выход из фазы<br>
   * 4-падение после столкновения<br>
   * 5-остановка
   */
  public static int gamePhase = 2;
  
  
  /**
   * Время начала паузы игры
   */
  private long pauseStart;
  
  /**
   * Текстовые строки итоговой таблицы игры
   */
  private static String[] resultLines = new String[10];
  
  /**
   * Результат записан как рекорд - показываем картинку
   */
  private static boolean resultHasImage = false;
  
  /**
   * Смещение картинки для эффекта покачивания
   */
  private static int bobOffset = 1;
  
  /**
   * Флаг видимости итоговой таблицы
   */
  private static boolean resultVisible;
  
  /**
   * Конструктор
   * @param midlet
   * @param menu
   * @param canvas
   */
  public GameLoop( SSMidlet midlet, MenuController menu, GameCanvas canvas ) {
    // The canvas goes into a static field because paint and the other draw methods are static and
    // use it.
    this.menu = menu;
    this.midlet = midlet;
    GameLoop.canvas = canvas;
    running = true;
    resultVisible = false;
  }
  
  /**
   * Инициализация графических объектов счёта, времени и жизней
   */
  private void initHud() {
    // The previous game's HUD goes back to the pool before this game takes its own.
    disposeAll( lives );
    // score and time are created together, so a non-null score means both remain from a previous
    // game.
    if( score != null ) {
      score.release();
      time.release();
    }
    if( bonus ) {
      bonusImg.release();
      bonusText.release();
    }
    for( int i = 0; i < life; i++ ) {
      lives[ i ] = Sprite.obtain();
      lives[ i ].initSprite( 10 + i * 10, 10, 34, 0 );
    }
    // The score number is kept in score.kind; drawHud writes it into score.text on every frame.
    score = Sprite.obtain();
    score.text = "0";
    score.initSprite( 64, 10, -1, 0 );
    score.kind = 0;
    time = Sprite.obtain();
    // resetTime marks the start time that drawHud and showResult subtract from the clock.
    time.resetTime();
    time.text = "0:0";
    time.initSprite( 100, 10, -1, 0 );
    bonus = false;
  }
  
  /**
   * Начальная инициализация уровня<br>
   * @param choice выбранный пункт меню
   */
  private void startLevel( int choice ) {
    // начальные параметры таймера
    long newTime = System.currentTimeMillis();
    lastTickTime = newTime;
    lastStepTime = newTime;

    holdTicks = 15;

    hookSpeed = 4;
    speedScale = 8;

    verticalStep = 3;
    horizontalStep = 4;

    life = 3;
    
    // Each menu choice adds one perk to the base values: 0 an extra life, 1 a hook speed of 8, 2
    // steps of 5 and 6, 3 a swing of 20 steps.
    switch( choice ) {
      case 0:
        life++;
        break;
      case 1:
        hookSpeed = 8;
        break;
      case 2:
        verticalStep += 2;
        horizontalStep += 2;
        break;
      case 3:
        holdTicks = 20;
        break;
    }

    // Row sets hold 1-based section numbers; loadNextSection subtracts 1 when loading.
    gameRowSet = ResourceManager.getInstance().getGameRowSet( level );
    backRowSet = ResourceManager.getInstance().getBackRowSet( level );
    sectionsLeft = ResourceManager.getInstance().getSectionCount( level );
    
    endPending = false;
    bufferHalf = true;
    // Only one half is filled here, at offset 0 because startLevel has just set bufferHalf; later
    // sections come from loadNextSection as the scroll reaches a half boundary.
    loadSection( 21, 40 );

    // At altitude 10 heightToSpeed gives 0, so a level starts stopped until the player rises: on a
    // 160-pixel canvas, 8*10/70 - 80/70 = 1 - 1 = 0.
    frameDelay = 30;
    altitude = 10;
    scrollSpeed = heightToSpeed( altitude );

    playerX = canvas.getWidth() / 2;
    scrollY = altitude;

    // Both the player's frames here and the hook image in fireHook follow from baseFrame.
    baseFrame = 60 + choice * 6;
    player.initSprite( playerX, canvas.getHeight() - altitude, 60 + choice * 6, 0 );
    gamePhase = 2;
    // The player is registered with animationDelay(scrollSpeed), the same formula that resetPlayer
    // and moveVertical later store in player.kind.
    EffectManager.getInstance().addTimed( player, animationDelay( scrollSpeed ) );

    initHud();

    backgroundDirty = true;
  }
  
  /**
   * Главное меню
   */
  private int runMenu() {
    // direction flips every duration ms, moving the cursor one pixel up or down.
    int direction = 1, duration = 180;
    long t = System.currentTimeMillis();

    menuChoice = 0;
    menuMode = true;
    menuCursor = Sprite.obtain();

    // основное меню
    gamePhase = 1;

    backgroundDirty = true;
    // Two calls fill both halves with the menu section, so the whole ring scrolls as menu
    // background; loadNextSection keeps reloading it while gamePhase is 1.
    bufferHalf = true;
    loadSection( 20, 40 );
    loadSection( 20, 40 );

    altitude = 3;
    scrollY = 3;

    menuCursor.initSprite( 20, 100, 53, 0 );

    for( int i = 0; i < 4; i++ ) {
      menuItems[ i ] = Sprite.obtain();
      menuItems[ i ].initSprite( 20 + i * 30, 120, 60 + i * 6, 0 );
      EffectManager.getInstance().addTimed( menuItems[ i ], 180 );
    }
    // Highlights item 0 to match menuChoice 0; tick later moves the +3 from the old item to the
    // new one.
    menuItems[ 0 ].setImageId( menuItems[ 0 ].imageId + 3 );

    for( ;; ) {
      long currentTime;

      // обработка нажатий
      if( ( currentTime = System.currentTimeMillis() ) - lastTickTime >= 30L ) {
        // The menu polls keys at a fixed 30 ms, without frameDelay.
        tick();
        lastTickTime = currentTime;
      }

      // мигаем курсором выбора пункта
      if( currentTime - t >= duration ) {
        direction = -direction;
        menuCursor.y = menuCursor.y + direction;
        t = currentTime;
      }

      boolean updateNeeded = false;
      // Every 50 ms effects advance and the background scrolls 3 pixels while still in the menu.
      if( currentTime - lastStepTime >= 50 ) {
        updateNeeded = true;
        lastStepTime = currentTime;
      }

      if( updateNeeded ) {
        EffectManager.getInstance().update();
        if( gamePhase == 1 ) {
          scrollWorld( 3 );
        }
        repaintCanvas();
      }

      Thread.yield();
      
      // tick sets gamePhase to 3 when action 4 confirms an item, which ends this loop.
      if(gamePhase != 1) {
        break;
      }
    }

    // Everything the menu created goes back to the pool before the level starts, including sprites
    // still waiting in the recycle queue.
    menuMode = false;
    disposeAll( menuItems );
    menuCursor.release();
    EffectManager.getInstance().reset();
    disposeAll( lowerObjects );
    disposeAll( upperObjects );
    disposeAll( movingObjects );
    disposeAll( decorSprites );
    disposeAll( effectSprites );
    
    // Same lock as recycle and paint, so the queue is never flushed by two threads at once.
    synchronized( GameLoop.class ) {
      for( int i = 0; i < recycleCount; i++)
        recycleQueue[ i ].release();
      recycleCount = 0;
    }

    return menuChoice;
  }

  /**
   * Удалить все объекты
   */
  public static final void disposeAll( Sprite[] disposeList ) {
    // Each non-null entry is released and its slot cleared, so the array can be refilled by
    // addToArray or by index.
    for( int i = 0; i < disposeList.length; i++ ) {
      if( disposeList[ i ] != null ) {
        disposeList[ i ].release();
        disposeList[ i ] = null;
      }
    }
  }

  /**
   * Shows the menu once, starts the chosen level, then loops for the thread's lifetime. While
   * running is false the outer loop only yields; endGame and showResult clear it and resumeGame
   * sets it.
   */
  public final void run() {
    // главное меню игры
    try {
      startLevel( runMenu() );
    } catch( Exception e ) {
      e.printStackTrace();
    }
    
    Thread.yield();

    while( true ) {
      Thread.yield();

      while( running ) {
        long currentTime;
        // обработка нажатий
        if( ( currentTime = System.currentTimeMillis() ) - lastTickTime >= frameDelay ) {
          // tick runs at most once per frameDelay ms and the update step at most once per 50 ms,
          // both measured from the same clock read.
          tick();
          lastTickTime = currentTime;
        }

        // tick may have called endGame, so running is checked again before updating.
        if( running ) {
          boolean updateNeeded = false;
          if( currentTime - lastStepTime >= 50 ) {
            updateNeeded = true;
            lastStepTime = currentTime;
          }

          if( updateNeeded ) {
            // An exception in one update or repaint is dropped and the loop goes on to the next
            // step.
            try {
              updateState();
              repaintCanvas();
            } catch( Exception e ) {
            }
          }

          Thread.yield();

          // приостановить если не видна
          if( !canvas.isShown() ) {
            // Called on every pass of the loop while the canvas is not shown.
            midlet.pauseApp();
          }
        }
      }
    }
  }

  /**
   * Обновить состояние крюка (если он существует)
   */
  private void updateHook() {
    // The hook collides only with the layer it was fired in, then with moving objects if that
    // layer had no hit.
    if( hook != null ) {
      // проверка попадания в объекты
      Sprite[] pool = ( hookLayer == 0 ? lowerObjects : upperObjects );
      // stopped decides whether the hook is recycled; hits that are neither barrier nor tree leave
      // it flying.
      boolean stopped = false;

      // проверка смещается на скорость крюка
      hitCount = 0;
      // The else-if below reuses hitCount without resetting it, which works because this call
      // added nothing when it returned false.
      if( collectHits( hook, pool, hook.velX, hook.velY ) ) {
        for( int i = 0; i < hitCount; i++ ) {
          Sprite object = pool[ hitIndices[ i ] ];
          // Barriers stop the hook but stay; trees are destroyed with it.
          if( object.isBarrierKind() ) {
            stopped = true;
            EffectManager.getInstance().startSnow( hook.x, hook.y );
            continue;
          }
          if( object.isTreeKind() ) {

            EffectManager.getInstance().startSnow( hook.x, hook.y );
            EffectManager.getInstance().addSpark( hook.x, hook.y, 0 );
            recycleAt( pool, hitIndices[ i ] );
            stopped = true;
            continue;
          }
        }
        if( stopped ) {
          // Queued, so the hook is released only after the next paint.
          recycle( hook );
          hook = null;
        }

      } else if( collectHits( hook, movingObjects, hook.velX, hook.velY ) ) {
        // проверка попадания в подвижные объекты
        for( int i = 0; i < hitCount; i++ ) {
          Sprite p = movingObjects[ hitIndices[ i ] ];
          // Image 26 objects stop the hook but stay; any other moving object is destroyed together
          // with the hook.
          if( p.imageId == 26 ) {
            stopped = true;
            EffectManager.getInstance().startSnow( hook.x, hook.y );
            continue;
          }
          EffectManager.getInstance().startSnow( hook.x, hook.y );
          EffectManager.getInstance().addSpark( hook.x, hook.y, 0 );
          recycleAt( movingObjects, hitIndices[ i ] );
          stopped = true;
        }
        
        if( stopped ) {
          recycle( hook );
          hook = null;
        }
      }

      // A hook that met nothing stopping it moves on by its velocity, upward at hookSpeed, and is
      // released once more than 12 pixels off screen.
      if( !stopped ) {
        hook.applyVelocity();

        if( isOffScreen( hook ) ) {
          // крюк улетел за экран
          hook.release();
          hook = null;
        }
      }
    }
  }

  /**
   * Управление скроллингом <br>
   * сдвигаются объекты, при переходе на новую строку тайлов создаются её
   * объекты <br>
   */
  private void scrollWorld( int speed ) {
    final int screenHeight = canvas.getHeight();

    // Row index of the world position at the top screen edge, before and after the move. With a
    // 160-pixel canvas, scrollY 10 and altitude 10: (512 + 10 - 10 + 160) % 512 = 160, row 10;
    // after speed 2 it is 162, still row 10, so nothing spawns.
    int rowBefore = tileIndex( ( 512 + scrollY - altitude + screenHeight ) % 512 );

    scrollY = ( scrollY + speed ) % 512;

    int rowAfter = tileIndex( ( 512 + scrollY - altitude + screenHeight ) % 512 );

    // Objects move down by the same speed, so they stay fixed to the ground tiles.
    scrollObjects( 0, speed );

    // сдвигаем временные спецэффекты
    EffectManager.getInstance().shiftEffects( speed );

    if( rowAfter != rowBefore ) {
      // Rows 0 and 16 begin a 128-cell half, so crossing into one loads the next section, or ends
      // the track if the finish section was loaded at the previous boundary.
      if( ( rowAfter % 16 ) == 0 ) {
        if( endPending ) {
          enterFinish();
          // Returning here skips spawnRow for this row.
          return;
        } else {
          loadNextSection();
        }
      }
      spawnRow( rowAfter );
    }
  }

  /**
   * Обновить фазу игры согласно состояния игрока
   */
  private void updateState() {
    // Hook, enemies and effects advance even while the player is stopped.
    updateHook();

    updateEnemies();

    EffectManager.getInstance().update();

    // With gamePhase 5 the player waits here until tick turns it into 3 on a key press; only then
    // does the state 5 case below run and resume play.
    if( gamePhase == 5 ) {
      // полный стоп
      return;

    }
    switch( playerState ) {
      case 0:
        // Checks one step ahead; when tryMove reports the way blocked, including a crash, this
        // step does not scroll, while a ramp starts a swing and scrolling goes on.
        if( tryMove( 0, scrollSpeed ) ) {
          return;
        }

        scrollWorld( scrollSpeed );
        break;
      case 1:

        // The swing moves sideways by swingDirection each step while canMoveX allows; reaching a
        // side zeroes the counter and ends the swing early.
        swingCounter--;

        if( tryMove( swingDirection, scrollSpeed ) ) {
          return;

        }
        if( canMoveX( swingDirection ) ) {
          playerX += swingDirection;
          player.move( swingDirection, 0 );
        } else {
          swingCounter = 0;
        }

        scrollWorld( scrollSpeed );

        // At the end of a swing the player stays airborne while a tree or barrier lies below,
        // rechecking each step; otherwise landReady picks a crash or a normal landing.
        if( swingCounter <= 0 ) {
          if( hitsLowerLane( 0, 0 ) ) {
            return;

          } else {
            if( landReady ) {
              landPlayer();
            } else {
              resetPlayer();
            }
          }
        }
        break;

      case 3:
        // Descends by the scroll speed, or by 2 more when stopped so a fall at speed 0 still ends;
        // e.g. altitude 40 at speed 3 reaches 10 after 10 steps.
        if( altitude > 10 ) {
          int extraFall = 0;
          if( scrollSpeed == 0 ) {
            extraFall = 2;
          }
          // An object below the falling player switches to state 4, which drops 3 pixels a step
          // while scrolling objects.
          if( collectHits( player, lowerObjects, 0, -scrollSpeed - extraFall ) ) {
            playerState = 4;

            return;

          }

          altitude -= scrollSpeed + extraFall;
          // scrollY drops with altitude, so scrollY - altitude and the ground stay put while the
          // player sinks on screen.
          scrollY = ( 512 + scrollY - scrollSpeed - extraFall ) % 512;

          player.move( 0, scrollSpeed + extraFall );
          break;
        }

        // On the ground the player stops: state 5 with gamePhase 5 holds until a key press.
        playerState = 5;
        scrollSpeed = 0;
        player.setImageId( baseFrame + 5 );
        player.kind = animationDelay( scrollSpeed );
        gamePhase = 5;
        canvas.clearAction();

        break;
      case 4:

        // scrollY stays while altitude drops by 3, so the ground scrolls 3 pixels and
        // scrollObjects moves the objects with it.
        if( altitude > 10 ) {
          scrollObjects( 0, 3 );
          altitude -= 3;

          player.move( 0, 3 );
          break;
        }

        // The fall ends at speed 0 with the player riding again.
        scrollSpeed = 0;
        resetPlayer();
        gamePhase = 2;
        canvas.clearAction();

        return;

      case 5:

        gamePhase = 2;
        resetPlayer();

        return;

      case 6:
        // After the finish the player moves up by scrollSpeed each step without scrolling, and the
        // result shows once it is more than 12 pixels past an edge.
        player.move( 0, -scrollSpeed );

        if( isOffScreen( player ) ) {
          showResult( false );
          break;
        }

        break;
    }
  }

  /**
   * Сдвинуть подвижные объекты и проверить их столкновение с игроком
   */
  private void updateEnemies() {
    Sprite[] list = movingObjects;
    Sprite enemy;

    for( int i = 0; i < list.length; i++ ) {
      if( ( enemy = list[ i ] ) == null ) {
        continue;
      }

      // Contact is checked only while riding (state 0), against the enemy's next position.
      if( playerState == 0 && overlaps( enemy, player, enemy.velX, enemy.velY ) ) {
        EffectManager.getInstance().startSnow( enemy.x, enemy.y );

        // An image 26 object hurts only a player on the ground layer; any other enemy hurts always
        // and is removed.
        if( enemy.imageId != 26 || airTime <= 0 ) {
          playerState = 3;
          gamePhase = 4;
          airTime = 0;

          // объекты 26 не удаляем
          if( enemy.imageId != 26 ) {
            recycleAt( list, i );
          }

          // The last life is not spent: the crash frame is shown and showResult blocks this thread
          // until action 4.
          if( life > 1 ) {
            changeLives( -1 );
          } else {
            player.setImageId( baseFrame + 5 );
            showResult( true );
          }
        }
      } else {
        // Expired timers re-aim enemies other than 26; image 26 objects keep the velocity set at
        // spawn.
        if( objectTimers[ i ] <= 0 ) {
          if( enemy.imageId != 26 ) {
            respawnEnemy( i, false );
          }
        }

        enemy.applyVelocity();

        if( isOffScreen( enemy ) ) {
          recycleAt( list, i );
        }

        // The timer counts down every step; resetEnemy sets it again when a new enemy takes the
        // slot.
        objectTimers[ i ]--;
      }
    }
  }

  /**
   * Выпустить крюк
   */
  private void fireHook() {
    // Only one hook exists at a time; firing again is ignored until it is gone.
    if( hook != null ) {
      return;
    }

    int hookImage = -1;
    
    // baseFrame is 60, 66, 72 or 78 for menu choices 0 to 3, and each gets its own hook image.
    switch( baseFrame ) {
      case 60:
      	hookImage = 45;
      	break;
      case 66:
      	hookImage = 48;
      	break;
      case 72:
      	hookImage = 47;
        break;
      case 78:
      	hookImage = 46;
      	break;
    }
    
    hook = Sprite.obtain();
    hook.initSprite( player.x, player.y, hookImage, 0 );
    hook.setVelocity( 0, -hookSpeed );
    
    // A hook fired during a swing flies in the upper layer and is drawn there.
    hookLayer = airTime;
  }

  /**
   * Сдвинуть "врага" в начальное положение
   */
  private void resetEnemy( Sprite enemy ) {
    // Looks the sprite up by reference; spawnRow has already put it into movingObjects before
    // calling.
    final int enemyIndex = indexOf( movingObjects, enemy );
    respawnEnemy( enemyIndex, true );
  }

  /**
   * Задать "врагу" новое направление движения и время до следующей смены
   */
  private void respawnEnemy( int enemyIndex, boolean center ) {
    final Sprite observedEnemy = movingObjects[ enemyIndex ];
    
    // скорость базовая
    int speed = Math.abs( random.nextInt() ) % 4 + 2;
    
    // speed is 2 to 5. When centred, an image 26 object in column 0 moves right and one in column
    // 7 left, each for width/speed steps (128/4 = 32); in columns 1 to 6 it moves down for
    // height/speed steps. Other enemies move down for half the height.
    if( center ) {
      if( observedEnemy.imageId == 26 ) {

        int orientation = blockIndex( observedEnemy.x );

        if( orientation == 0 ) {

          observedEnemy.setVelocity( speed, 0 );

        } else if( orientation != 7 ) {

          observedEnemy.setVelocity( 0, speed );
          objectTimers[ enemyIndex ] = canvas.getHeight() / speed;
          return;
        } else {
          observedEnemy.setVelocity( -speed, 0 );
        }
        objectTimers[ enemyIndex ] = canvas.getWidth() / speed;
      } else {
        objectTimers[ enemyIndex ] = ( canvas.getHeight() / 2 ) / speed;
        observedEnemy.setVelocity( 0, speed );
      }
    } else {
      // Within 26 pixels of the bottom edge the enemy just heads down for 10 steps.
      if( observedEnemy.y >= ( canvas.getHeight() ) - 10 - 16 ) {
        // у нижнего края просто опускаем вниз
        observedEnemy.setVelocity( 0, speed );

        objectTimers[ enemyIndex ] = 10;
      } else {
        // dx is a magnitude of 2 to 5 and dy takes it with a random sign as the horizontal
        // velocity; speed is the vertical velocity, negated with a chance of one in four.
        int dx = Math.abs( random.nextInt() ) % 4 + 2;
        int dy = ( random.nextInt() > 0 ? dx : -dx );
        // определяем вектор скорости случайно
        if( random.nextInt() < 0 ) {
          speed = ( random.nextInt() > 0 ? speed : -speed );
        }

        // число шагов до края экрана по каждой оси
        int x, y;

        // x and y are steps until the enemy leaves along each axis. At x 40 on a 128-pixel canvas
        // with dy 3, x = 88/3 = 29; at y 60 with speed -4, y = 15; the timer is then a random
        // value below 15.
        if( dy > 0 ) {
          x = ( ( canvas.getWidth() - observedEnemy.x ) / dy );
        } else {
          x = ( -observedEnemy.x / dy );
        }
        if( speed > 0 ) {
          y = ( ( canvas.getHeight() - observedEnemy.y ) / speed );
        } else {
          y = ( -observedEnemy.y / speed );
        }
        int lifeTime = 0;

        // A non-positive step count, with the enemy at or past an edge, parks it for one step so
        // the next respawn picks again.
        if( ( lifeTime = Math.min( x, y ) ) > 0 ) {
          lifeTime = Math.abs( random.nextInt() ) % ( lifeTime );
        } else {
          speed = 0;
          lifeTime = 1;
          dy = 0;
        }

        objectTimers[ enemyIndex ] = lifeTime;
        observedEnemy.setVelocity( dy, speed );
      }
    }
  }

  /**
   * Начать подпрыгивать
   * @param delta
   */
  private void beginSwing( int code ) {
    // code is the ramp code from tryMove: 3 goes straight, 5 left and 6 right, sideways at the
    // current scroll speed.
    playerState = 1;

    airTime = 1;
    player.setImageId( baseFrame + 3 );

    // Key polling slows to every 90 ms during the swing.
    frameDelay = 90;
    swingCounter = holdTicks;

    if( code == 3 ) {
      swingDirection = 0;
    } else if( code == 5 ) {
      swingDirection = -scrollSpeed;
    } else {
      swingDirection = scrollSpeed;
    }

    landReady = false;
  }

  /**
   * Начать падать
   */
  private void landPlayer() {
    // Crash: state 3 lowers the player to altitude 10 in updateState and a life is lost; with one
    // life left the result screen shows instead.
    playerState = 3;

    gamePhase = 4;

    airTime = 0;
    player.setImageId( baseFrame );

    frameDelay = 30;

    if( life > 1 ) {
      changeLives( -1 );
      return;
    }

    player.setImageId( baseFrame + 5 );
    showResult( true );
  }

  /**
   * Сбросить всё до базовых настроек
   */
  private void resetPlayer() {
    // Back to riding on the ground layer; player.kind gets the animation delay for the current
    // speed.
    airTime = 0;
    playerState = 0;
    frameDelay = 30;
    player.kind = animationDelay( scrollSpeed );
    player.setImageId( baseFrame + 0 );
  }

  /**
   * Конец трассы: игрок уезжает за экран без управления
   */
  private void enterFinish() {
    // resetPlayer sets state 0, which state 6 then replaces so updateState runs the ride-off.
    resetPlayer();
    playerState = 6;
    gamePhase = 3;
  }

  /**
   * Попытка сдвинуть игрока с проверкой столкновений
   */
  private boolean tryMove( int dx, int dy ) {
    Sprite[] pool = null;
    int c = 0, blockCode = 0;

    // Only the player's own layer is checked: lower while riding, upper during a swing.
    hitCount = 0;
    pool = lowerObjects;
    if( airTime > 0 ) {
      pool = upperObjects;
    }

    boolean blocked = collectHits( player, pool, dx, dy );
    Sprite obj;

    if( blocked ) {
      // blockCode keeps the last hit's code, except that a ramp sets it only while nothing else
      // has: 1 barrier, 2 tree, 3, 5 and 6 ramps (images 13, 14, 15), 4 enemy. Bonuses are applied
      // and removed without blocking.
      for( c = 0; c < hitCount; c++ ) {
        obj = pool[ hitIndices[ c ] ];
        if( obj.isBonusKind() ) {
          applyPickup( obj );
          recycleAt( pool, hitIndices[ c ] );

        } else if( obj.isBarrierKind() ) {
          blockCode = 1;

        } else if( obj.isTreeKind() ) {
          blockCode = 2;
          // Trees are destroyed only when the player runs into them moving forward, not sideways.
          if( dy > 0 ) {
            recycleAt( pool, hitIndices[ c ] );
          }
        } else {
          if( obj.isRampKind() ) {
            // Ramps have no effect while the player is stopped.
            if( blockCode == 0 && scrollSpeed != 0 ) {
              switch( obj.imageId ) {
                case 13:
                  blockCode = 3;
                  break;
                case 14:
                  blockCode = 5;
                  break;
                case 15:
                  blockCode = 6;
                  break;
              }
            }
          }
        }
      }
    }

    pool = movingObjects;
    hitCount = 0;
    blocked = collectHits( player, pool, dx, dy );
    
    if( blocked ) {
      for( c = 0; c < hitCount; c++ ) {
        obj = pool[ hitIndices[ c ] ];
        // An image 26 object counts as an enemy only for a player on the ground layer and is never
        // removed here; other moving objects are removed on contact.
        if( obj.imageId == 26 ) {
          if( airTime <= 0 ) {
            blockCode = 4;
          }
        } else {
          blockCode = 4;
          recycleAt( pool, hitIndices[ c ] );
        }
      }
    }

    // A sideways move into a barrier, tree or ramp is refused with no crash.
    if( dy == 0 && ( ( blockCode >= 1 && blockCode <= 3 ) || blockCode == 5 || blockCode == 6 ) ) {
      return true;
    }

    // An enemy hit during a swing: with any lower-layer object under the player, landReady is set
    // and the counter zeroed so the swing ends; otherwise the move is refused and the swing goes
    // on.
    if( playerState == 1 && blockCode == 4 ) {
      hitCount = 0;
      EffectManager.getInstance().startSnow( player.x, player.y - 8 );
      
      if( collectHits( player, lowerObjects, 0, 0 ) ) {
        landReady = true;
        swingCounter = 0;

        return false;
      }
      return true;
    }

    // Touching an enemy while stopped only holds the player in state 5, without losing a life.
    if( scrollSpeed == 0 && blockCode == 4 ) {
      playerState = 5;
      gamePhase = 5;

      EffectManager.getInstance().startSnow( player.x, player.y - 8 );

      return false;
    }

    // A ramp met moving forward starts a swing and does not block the move.
    if( blockCode == 3 || blockCode == 5 || blockCode == 6 ) {
      beginSwing( blockCode );

      return false;
    }

    // A barrier, tree or enemy met head-on is a crash.
    if( blockCode == 1 || blockCode == 4 || blockCode == 2 ) {
      landPlayer();

      EffectManager.getInstance().startSnow( player.x, player.y - 8 );

      return true;
    }

    return ( blockCode == 0 ? false : true );
  }

  /**
   * Уничтожить врагов и разрушаемые объекты на всех полосах
   */
  private void disposeLanes() {
    removeBreakable( lowerObjects );
    removeBreakable( upperObjects );
    removeBreakable( movingObjects );
  }

  /**
   * Удалить активные объекты
   */
  private void removeBreakable( Sprite[] pool ) {
    // Enemies and trees in the array are destroyed with a spark; other objects stay.
    Sprite obj;
    for( int c = 0; c < pool.length; c++ ) {
      if( ( obj = pool[ c ] ) == null ) {
        continue;
      }
      
      if( obj.isEnemyKind() || obj.isTreeKind() ) {
        EffectManager.getInstance().addSpark( obj.x, obj.y, 0 );
        recycleAt( pool, c );
      }
    }
  }

  /**
   * Добавить очки
   */
  private void addScore( int points ) {
    score.kind += points;
  }

  /**
   * Встряска экрана и уничтожение объектов на трассе
   */
  private void explodeBomb() {
    EffectManager.getInstance().startShake();
    disposeLanes();
  }

  /**
   * Добавить/убавить жизни
   */
  private void changeLives( int dl ) {
    // Adding stops at 5 lives and places the icon 10 pixels right of the previous one. Removing
    // queues the last icon; the callers shown only remove while life is above 1.
    if( dl > 0 && life < 5L ) {

      lives[ life ] = Sprite.obtain();
      lives[ life ].initSprite( 10 + life * 10, 10, 34, 0 );
      life++;

    } else if( dl < 0 ) {
      recycle( lives[ life - 1 ] );
      lives[ life - 1 ] = null;
      life--;
    }
  }

  /**
   * Включить таймер бонусов
   */
  private void showBonus() {
    // A second bonus while one is active only restarts the 10-second countdown; the +2 step
    // increase is applied once and taken back by hideBonus.
    if( bonus ) {
      bonusText.text = String.valueOf( 10L );
      bonusText.resetTime();

    } else {

      bonusText = Sprite.obtain();
      bonusText.text = String.valueOf( 10L );

      bonusText.initSprite( 25, 25, -1, 0 );
      bonusText.resetTime();
      bonusImg = Sprite.obtain();
      bonusImg.initSprite( 10, 25, 31, 0 );

      EffectManager.getInstance().addTimed( bonusImg, 180 );
      bonus = true;
      horizontalStep += 2;
      verticalStep += 2;
    }
  }

  /**
   * Called from drawHud once 10 seconds have passed since bonusText's start time.
   */
  private static void hideBonus() {
    EffectManager.getInstance().removeTimed( bonusImg );

    recycle( bonusImg );
    recycle( bonusText );
    bonusImg = null;
    bonusText = null;
    bonus = false;
    horizontalStep -= 2;
    verticalStep -= 2;
  }

  /**
   * Применить подобранный бонус
   */
  private void applyPickup( Sprite pickup ) {
    // Image 28 gives 10 points with floating text, 37 a bomb that clears enemies and trees, 34 a
    // life and 31 the timed step bonus; other images do nothing.
    if( pickup.imageId == 28 ) {
      EffectManager.getInstance().addFloatingText( String.valueOf( 10 ), pickup.x, pickup.y );

      addScore( 10 );
    } else {
      if( pickup.imageId == 37 ) {

        explodeBomb();
      } else if( pickup.imageId == 34 ) {

        changeLives( 1 );
      } else if( pickup.imageId == 31 ) {

        showBonus();
      }
    }
  }

  /**
   * Проверить столкновение игрока с непроходимыми предметами нижней полосы
   * @param offsetX
   * @param offsetY
   */
  private boolean hitsLowerLane( int offsetX, int offsetY ) {
    Sprite object = null;

    // Only trees and barriers count; bonuses, ramps and other lower objects don't block.
    hitCount = 0;

    if( collectHits( player, lowerObjects, offsetX, offsetY ) ) {
      for( int c = 0; c < hitCount; c++ ) {
        object = lowerObjects[ hitIndices[ c ] ];
        if( object.isTreeKind() || object.isBarrierKind() ) {
          return true;

        }
      }
    }
    return false;
  }

  /**
   * Собрать в hitIndices индексы объектов массива, с которыми столкнётся
   * активный объект при сдвиге (вертикальный сдвиг берётся с обратным знаком)
   */
  private boolean collectHits( Sprite active, Sprite[] pool, int offsetX, int offsetY ) {
    // Appends after the current hitCount instead of restarting and reports only whether this call
    // added anything. The vertical offset is negated because the world moves down the screen, so a
    // forward check of dy pixels tests the player dy pixels higher.
    final int startCount = hitCount;

    for( int i = 0; i < pool.length; i++ ) {
      if( pool[ i ] != null && overlaps( active, pool[ i ], offsetX, -offsetY ) ) {
        hitIndices[ hitCount++ ] = i;
      }
    }

    if( hitCount == startCount ) {
      return false;
    }
    return true;
  }

  /**
   * Проверка столкновения объектов
   * @param active
   * @param target
   * @param offsetX
   * @param offsetY
   * @return
   */
  private boolean overlaps( Sprite active, Sprite target, int offsetX, int offsetY ) {
    // Each sprite counts as a circle with radius half its image height plus one, centred on its x
    // and y.
    final int activeX = active.x + offsetX;
    final int activeY = active.y + offsetY;

    if( circlesOverlap( target.x, target.y, target.imageHeight / 2 + 1, activeX, activeY, active.imageHeight / 2 + 1 ) ) {
      
      return true;
    }
    return false;
  }

  /**
   * Проверка пересечения двух окружностей
   */
  private boolean circlesOverlap( int x1, int y1, int r1, int x2, int y2, int r2 ) {
    // The squared distance is compared with r1² + r2²; for two radii of 9 the limit is 162, so
    // centres 12 apart overlap (144) and 13 apart don't (169).
    int dx = x1 - x2;
    int dy = y1 - y2;

    if( ( dx * dx + dy * dy ) < ( r1 * r1 + r2 * r2 ) ) {
      return true;
    }
    
    return false;
  }

  /**
   * Сдвинуть объекты трассы, удаляя ушедшие за экран
   */
  private void scrollObjects( int dx, int speed ) {
    // Static layers and decoration move with the ground; among moving objects only image 26 ones
    // are carried, the rest move by their own velocity in updateEnemies.
    scrollArray( lowerObjects, 0, speed );
    scrollArray( upperObjects, 0, speed );
    scrollArray( decorSprites, 0, speed );

    Sprite obj;

    for( int c = 0; c < movingObjects.length; c++ ) {
      if( ( obj = movingObjects[ c ] ) == null ) {
        continue;
      }
      
      if( obj.imageId == 26 ) {

        if( isOffScreen( obj ) ) {
          EffectManager.getInstance().removeTimed( obj );
          obj.release();
          movingObjects[ c ] = null;
        } else {
          obj.move( dx, speed );
        }
      }
    }
  }

  private void scrollArray( Sprite[] pool, int dx, int speed ) {
    for( int i = 0; i < pool.length; i++ ) {
      if( pool[ i ] == null ) {
        continue;
      }
      
      // An object more than 12 pixels off screen is dropped from timed effects and released
      // instead of moved.
      if( isOffScreen( pool[ i ] ) ) {
        EffectManager.getInstance().removeTimed( pool[ i ] );
        pool[ i ].release();
        pool[ i ] = null;
        continue;

      }
      
      pool[ i ].move( dx, speed );
    }
  }

  /**
   * Проверить что спрайт вышел за границу экрана
   */
  private boolean isOffScreen( Sprite obj ) {
    final int x = obj.x;
    final int y = obj.y;

    if( ( x < 0 && -x > 12 ) || ( x > canvas.getWidth() && x - canvas.getWidth() > 12 ) || ( y < 0 && -y > 12 )
        || ( y > canvas.getHeight() && y - canvas.getHeight() > 12 ) ) {
      return true;

    }
    return false;
  }

  /**
   * Создать объекты строки карты
   */
  private void spawnRow( int row ) {
    // Places the row's centre within half a tile of the top edge: with the top edge at world
    // position 165, row 10 gives 10*16 + 8 - 165 = 3.
    final int top = row * 16 + 8 - ( 512 + scrollY - altitude + canvas.getHeight() ) % 512;
    // Each row is 8 consecutive cells, so row r starts at cell 8r.
    int index = row * 8;
    int blockStart = index;

    for( int c = 0; c < 8; c++ ) {
      // The code comes from the high byte of the map cell. Enemy cells are skipped once
      // movingObjects already holds enemyLimits[level] objects.
      int blockCode = map[ index ] / 256;

      // пустая клетка или подвижных объектов уже достаточно
      if( blockCode == 0 || ( Sprite.isEnemyCode( blockCode ) && countObjects( movingObjects ) == ResourceManager.enemyLimits[ level ] ) ) {

        index = ( index + 1 ) % map.length;
        continue;
      }

      final Sprite obj = Sprite.obtain();
      Sprite[] pool = null;

      // Enemies go to movingObjects; codes above 50 go to the upper layer with image id code - 50;
      // codes 1 to 50 go to the lower layer.
      if( Sprite.isEnemyCode( blockCode ) ) {
        pool = movingObjects;

        EffectManager.getInstance().addTimed( obj, 180 );

      } else if( blockCode > 50 ) {
        pool = upperObjects;
        blockCode -= 50;
      } else if( blockCode > 0 ) {
        pool = lowerObjects;

      }

      obj.initSprite( c * 16 + 8, top, blockCode, 0 );

      if( !addToArray( pool, obj ) ) {
        // Если не хватило места уходим.
        obj.release();

      } else if( Sprite.isEnemyCode( blockCode ) ) {
        // resetEnemy gives a new enemy its first velocity and timer using the centred rules.
        resetEnemy( obj );
        
      } else if( Sprite.isBonusCode( blockCode ) ) {
        EffectManager.getInstance().addTimed( obj, 180 );
      }

      index = ( index + 1 ) % map.length;
    }

    // With a 40 percent chance one random column of the row gets decoration image 40 to 43, but
    // only if its map cell holds no object.
    if( Math.abs( random.nextInt() ) % 100 < 40 ) {
      int coord = Math.abs( random.nextInt() ) % 8;

      if( map[ blockStart + coord ] / 256 != 0 )
        // клетка занята
        return;

      Sprite obj = Sprite.obtain();

      obj.initSprite( coord * 16 + 8, top, 40 + ( Math.abs( random.nextInt() ) % 4 ), 0 );

      if( !addToArray( decorSprites, obj ) ) {
        obj.release();
      }
    }
  }

  /**
   * Подсчитать объекты в массиве
   *
   * @param pool
   * @return
   */
  private int countObjects( Sprite[] pool ) {
    int objectsLeft = 0;
    for( int c = 0; c < pool.length; c++ ) {
      if( pool[ c ] != null )
        objectsLeft++;
    }
    return objectsLeft;
  }

  /**
   * Добавить объект в массив
   */
  private boolean addToArray( Sprite[] pool, Sprite obj ) {
    // Fills the first free slot; false when all slots are taken, and the caller then releases the
    // sprite.
    int index = 0;

    for( ; index < pool.length; index++ ) {
      if( pool[ index ] == null ) {
        break;

      }
    }

    if( index < pool.length ) {
      pool[ index ] = obj;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Получить номер элемента в массиве
   */
  private int indexOf( Sprite[] pool, Sprite obj ) {
    // Compares by reference; returns pool.length when the sprite is absent.
    int index = 0;
    for( ; index < pool.length; index++ ) {
      if( pool[ index ] == obj ) {
        break;
      }
    }
    return index;
  }

  /**
   * Поставить объект в очередь на освобождение
   */
  private static synchronized void recycle( Sprite obj ) {
    // The array is emptied only by paint or by the menu cleanup. A queued sprite is not back in
    // the pool of 100 until then, so it is queued once and the queue can't overflow.
    recycleQueue[ recycleCount++ ] = obj;
    EffectManager.getInstance().removeTimed( obj );
  }

  /**
   * Переработать объект по индексу
   */
  private void recycleAt( Sprite[] pool, int index ) {
    // The slot empties at once so the game logic stops seeing the sprite, while the release waits
    // for paint.
    recycle( pool[ index ] );
    pool[ index ] = null;
  }

  /**
   * Отрисовать кадр игры
   */
  public static final void paint( final Graphics g ) {
    // Layers are drawn back to front: tiles, shadows, decoration, lower objects and ground
    // enemies, the player or menu items, upper objects and flying enemies, the hook, effects, then
    // menu text, result table or HUD.
    try {

      // The full fill runs only when flagged: at menu and level start, on resume, and on every
      // pass of the result screen.
      if( backgroundDirty ) {
        canvas.fillBackground( g, 0x00A7A7A7 );
        backgroundDirty = false;
      }

      drawTiles( g );
      drawShadows( g );
      drawArray( g, decorSprites, -1, false );

      drawArray( g, lowerObjects, 0, false );
      drawEnemies( g, 0 );

      if( !menuMode ) {
        drawPlayer( g );
      } else {
        drawArray( g, menuItems, 0, false );

      }

      drawArray( g, upperObjects, 1, false );
      drawEnemies( g, 1 );

      if( hook != null ) {
        hook.drawScaled( g, hookLayer );

      }

      EffectManager.getInstance().render( g );

      if( menuMode ) {
        menuCursor.drawScaled( g, 0 );
        drawMenu( g );
      } else if( resultVisible ) {
        drawResult( g );
      } else {
        drawHud( g );
      }

      // освобождаем объекты, помеченные на удаление, после отрисовки кадра
      synchronized( GameLoop.class ) {
        for( int i = 0; i < recycleCount; i++ ) {
          if( recycleQueue[ i ] != null ) {
            recycleQueue[ i ].release();
          }
        }

        recycleCount = 0;
      }

    } catch( Exception e ) {
    }
  }

  /**
   * The text table is fetched every frame for the current choice, so it follows the cursor.
   */
  private static void drawMenu( Graphics g ) {
    menuLines = ResourceManager.getInstance().getTextTable( menuChoice );
    drawLines( g, menuLines );
  }

  private static void drawHud( Graphics g ) {
    final long now = System.currentTimeMillis();

    score.text = String.valueOf( score.kind );
    score.drawText( g );

    // Elapsed time shows as minutes:seconds without padding: 75,500 ms gives 1:15 and 65,000 ms
    // gives 1:5.
    final long dt = now - time.time;
    time.text = new StringBuffer().append( String.valueOf( dt / 60000L ) ).append( ":" ).append( String.valueOf( ( dt / 1000L ) % 60L ) ).toString();
    time.drawText( g );

    if( bonus ) {
      // The bonus lasts 10 seconds; with 3,400 ms gone the counter shows (10,000 - 3,400)/1,000 =
      // 6. Expiry runs hideBonus from paint.
      if( now - bonusText.time > 10000L ) {
        hideBonus();

      } else {
        bonusText.text = String.valueOf( ( 10000L - ( now - bonusText.time ) ) / 1000L );

        bonusText.drawText( g );
        bonusImg.drawScaled( g, 0 );
      }
    }

    for( int i = 0; i < life; i++ ) {
      lives[ i ].drawScaled( g, 0 );
    }
  }

  /**
   * Выложить все элементы поля
   */
  private static void drawShadows( Graphics g ) {
    // All shadows are drawn before any sprite, so sprites always cover them.
    drawArray( g, lowerObjects, 0, true );
    drawArray( g, upperObjects, 1, true );
    drawArray( g, movingObjects, 1, true );

    if( hook != null ) {
      hook.drawShadow( g );
    }

    if( !menuMode ) {
      player.drawShadow( g );
    }
  }

  private static void drawPlayer( Graphics g ) {
    // The draw layer is airTime, so a swinging player is drawn as the upper layer.
    player.drawScaled( g, airTime );
  }

  /**
   * layer goes to drawScaled; with shadows set only the shadows are drawn.
   */
  private static void drawArray( Graphics g, Sprite[] pool, int layer, boolean shadows ) {
    for( int i = 0; i < pool.length; i++ ) {
      if( pool[ i ] == null ) {
        continue;
      }
      
      if( shadows ) {
        pool[ i ].drawShadow( g );
      } else {
        pool[ i ].drawScaled( g, layer );
      }
    }
  }

  /**
   * Нарисовать подвижные объекты
   */
  private static void drawEnemies( Graphics g, int layer ) {
    // Layer 0 draws image 26 objects with the ground layer, layer 1 every other moving object with
    // the upper layer, each with its shadow.
    Sprite[] pool = movingObjects;
    Sprite obj = null;
    for( int c = 0; c < pool.length; c++ ) {
      if( ( obj = pool[ c ] ) == null ) {
        continue;
      }
      
      if( layer == 0 ) {
        if( obj.imageId == 26 ) {
          obj.drawShadow( g );
          obj.drawScaled( g, 0 );
        }
      } else if( obj.imageId != 26 ) {
        obj.drawShadow( g );
        obj.drawScaled( g, 1 );
      }
    }
  }

  /**
   * Рисует видимые тайлы фона
   */
  private static void drawTiles( Graphics g ) {
    // scrollOffset is the world position at the bottom edge. Rows go from the bottom up, 16 pixels
    // apart, using each cell's low byte; a 160-pixel canvas gets 10 + 2 = 12 rows.
    final int scrollOffset = ( 512 + scrollY - altitude ) % 512;
    final int firstRow = tileIndex( scrollOffset );
    // e.g. scrollOffset 20 is row 1 with centre 24, so that row is drawn 4 pixels above the bottom
    // edge.
    final int rowOffset = firstRow * 16 + 8 - scrollOffset;

    final int rows = canvas.getHeight() / 16 + 2;
    int x = 8;
    int y = canvas.getHeight() - rowOffset;
    int tileIndex = firstRow * 8;

    for( int row = 0; row < rows; row++ ) {
      for( int col = 0; col < 8; col++ ) {
        g.drawImage( ResourceManager.getInstance().getSpriteImage( map[ tileIndex ] % 256, 0 ), x, y, Graphics.HCENTER | Graphics.VCENTER );
        x += 16;
        tileIndex = ( tileIndex + 1 ) % map.length;
      }
      y -= 16;
      x = 8;
    }
  }

  /**
   * Рассчитать номер зоны
   */
  private static int blockIndex( int x ) {
    return ( x ) / 16;
  }

  /**
   * Рассчитать номер тайла
   */
  private static int tileIndex( int p ) {
    return ( p ) / 16;
  }

  /**
   * Загрузить очередную часть трассы
   */
  private void loadSection( int backIndex, int gameIndex ) {
    // Writes one 128-cell half, 16 rows of 8: the first half when bufferHalf is true, the second
    // otherwise, then flips the flag so calls alternate. Each cell is code*256 + tile, read back
    // by spawnRow with /256 and by drawTiles with %256.
    int offset = 0;

    if( !bufferHalf ) {
      offset = 128;
    }

    bufferHalf = !bufferHalf;

    byte[] gameRow = ResourceManager.getInstance().getGameRow( gameIndex );
    byte[] backRow = ResourceManager.getInstance().getBackRow( backIndex );

    for( int i = offset; i < offset + 128; i++ ) {
      map[ i ] = ( gameRow[ i - offset ] * 256 ) + backRow[ i - offset ];

    }
  }

  /**
   * Загрузить следующий участок трассы
   */
  private void loadNextSection() {
    if( gamePhase == 1 ) {
      // в меню просто загружаем фон меню
      loadSection( 20, 40 );

      return;
    }

    try {
      // While sections remain, a random background and object section come from the level's sets.
      // At zero the finish section is loaded and endPending set, so the next half boundary in
      // scrollWorld ends the track; sectionsLeft then goes below zero.
      int backIndex = Math.abs( random.nextInt() ) % backRowSet.length;
      int rowIndex = Math.abs( random.nextInt() ) % gameRowSet.length;

      if( sectionsLeft != 0 ) {
        loadSection( backRowSet[ backIndex ] - 1, gameRowSet[ rowIndex ] - 1 );
      } else {
        // финишный участок
        loadSection( 21, 41 );
        endPending = true;
      }

      sectionsLeft--;
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Обработка нажатий клавиш
   */
  public final void tick() {
    int oldPos;
    int nextPos;
    Sprite object;

    // Action 8 outside the menu opens the pause menu through endGame.
    if( canvas.action == 8 && gamePhase != 1 ) {
      endGame();
    }

    // главное меню игры
    if( gamePhase == 1 ) {
      // Actions 0 and 2 move the choice around 4 items, e.g. back from 0 gives (4 + 0 - 1) % 4 =
      // 3, and action 4 confirms. The action is cleared after each menu tick, so a press counts
      // once.
      oldPos = nextPos = menuChoice;

      switch( canvas.action ) {
        case 0:
          menuChoice = ( menuChoice + 1 ) % 4;
          nextPos = menuChoice;
          break;

        case 2:
          menuChoice = ( 4 + menuChoice - 1 ) % 4;
          nextPos = menuChoice;
          break;

        case 4:
          gamePhase = 3;
          break;
      }

      if( oldPos != nextPos ) {
        object = menuItems[ oldPos ];
        object.setImageId( object.imageId - 3 );

        object = menuItems[ nextPos ];
        object.setImageId( object.imageId + 3 );

        menuCursor.x = 20 + 30 * nextPos;
      }
      canvas.clearAction();
      return;
    }

    // In play the action is not cleared here, so it is applied again on each tick; action 3 lowers
    // height only while moving.
    if( gamePhase == 2 ) {
      switch( canvas.action ) {
        case 0:
          moveHorizontal( horizontalStep );
          break;

        case 1:
          moveVertical( verticalStep );
          break;

        case 2:
          moveHorizontal( -horizontalStep );
          break;

        case 3:
          if( scrollSpeed > 0 ) {
            moveVertical( -verticalStep );
          }
          break;

        case 4:
          fireHook();
          break;

        case 7:
          break;

        default:
          return;
      }
      return;
    }

    // Once stopped, any action other than -1 moves to phase 3, which lets the state 5 case in
    // updateState resume play.
    if( gamePhase == 5 && canvas.action != -1 ) {
      gamePhase = 3;
    }
  }

  /**
   * Изменение высоты игрока
   * @param delta
   */
  private void moveVertical( int delta ) {
    // Height can't change during a swing, above half the canvas height, or into a tree or barrier
    // on the lower layer.
    if( playerState == 1 ) {
      return;
    }

    if( altitude + delta > ( canvas.getHeight() / 2 ) ) {
      return;
    }

    if( hitsLowerLane( 0, delta ) ) {
      return;

    }

    if( delta == 0 ) {
      delta = 3;
    }

    // altitude and scrollY move together, so the ground stays put and only the player's screen y
    // and speed change.
    altitude += delta;
    scrollY += delta;

    player.y = canvas.getHeight() - altitude;
    // On a 160-pixel canvas altitude 45 gives 8*45/70 - 1 = 4 and altitude 80 gives 9 - 1 = 8; the
    // cap holds the speed at 8.
    scrollSpeed = heightToSpeed( altitude );

    if( scrollSpeed > 8 ) {
      scrollSpeed = 8;
    }

    player.kind = animationDelay( scrollSpeed );
  }

  /**
   * Перемещение пользователя по горизонтали<br>
   * предотвращение ухода за границу экрана
   * @param delta
   */
  private void moveHorizontal( int delta ) {
    // tryMove checks the sideways path first; it can refuse the move or, on an enemy, start a
    // crash.
    if( tryMove( delta, 0 ) ) {
      return;

    }

    // During a swing each sideways key moves only 2 pixels.
    if( playerState == 1 ) {
      if( delta > 0 ) {
        delta = 2;
      } else {
        delta = -2;

      }
    }

    if( canMoveX( delta ) ) {
      playerX += delta;
      player.x = playerX;
    }
  }

  /**
   * Возможно ли перемещение игрока по горизонтали в пределах экрана
   */
  private boolean canMoveX( int delta ) {
    // Keeps the player's centre more than 8 pixels inside each side: on a 128-pixel canvas the new
    // x must be 9 to 119.
    if( canvas.getWidth() > ( playerX + delta + 8 ) ) {
      if( 0 < ( playerX + delta - 8 ) ) {
        return true;
      }

      return false;
    }
    return false;
  }

  /**
   * Перевести высоту в скорость прокрутки
   */
  private int heightToSpeed( int altitude ) {
    // Altitude is clamped to 10 up to half the height and mapped onto 0 to speedScale with integer
    // division, each term rounded down separately.
    int maxAltitude = canvas.getHeight() / 2;
    int clamped = 0;

    if( maxAltitude <= altitude ) {
      clamped = maxAltitude;
    } else if( 10 >= altitude ) {
      clamped = 10;
    } else {
      clamped = altitude;
    }

    return ( speedScale * clamped / ( maxAltitude - 10 ) - speedScale * 10 / ( maxAltitude - 10 ) );
  }

  /**
   * Вычислить задержку анимации игрока
   */
  private int animationDelay( int speed ) {
    // Falls by 40 per unit of speed: 200 at speed 0, 120 at speed 2.
    return ( 200 - ( speed * 40 ) );
  }

  /**
   * Ставит в очередь на перерисовку
   */
  public static final void repaintCanvas() {
    canvas.repaint();
  }

  /**
   * Вывести текстовые строки
   */
  public static final void drawLines( Graphics g, String[] text ) {
    // Lines are centred on x 64 and spread around y 64: with 10 lines and a glyph step of 8, y0 =
    // 24 and line i is centred at 24 + 9i + 4.
    final int lineHeight = BitmapFont.getGlyphStep();
    final int y0 = 64 - lineHeight * ( text.length / 2 );

    for( int i = 0; i < text.length; i++ ) {
      BitmapFont.drawText( g, text[ i ], 64, y0 + i * ( lineHeight + 1 ) + lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER );

    }
  }
  
  /**
   * Stops updates, records when the pause began for resumeGame, and swaps game resources for the
   * menu's behind the loading screen.
   */
  public final void endGame() {
    running = false;

    pauseStart = System.currentTimeMillis();
    canvas.showLoading = true;

    canvas.repaint();

    if( soundEnabled ) {
      ResourceManager.getInstance().stopMusic();
    }

    ResourceManager.getInstance().releaseAll();

    System.gc();
    
    ResourceManager.getInstance().loadMenu();
    canvas.showLoading = false;
    showPauseMenu();
  }

  /**
   * Показать результаты
   */
  private void showResult( boolean gameOver ) {
    // Runs on the game thread from updateState, so the game loop waits in this method until action
    // 4; running is cleared so run does no further updates afterwards.
    final int curLevel = level;
    final int curScore = score.kind;
    final long playTime = System.currentTimeMillis() - time.time;

    resultHasImage = false;
    running = false;
    canvas.clearAction();

    // Level 7 and level 0 have their own titles; other levels show their number.
    if( curLevel == 7 ) {
      resultLines[ 0 ] = "ПУТЕШЕСТВИЕ ЗАВЕРШЕНО";

    } else if( curLevel == 0 ) {
      resultLines[ 0 ] = "ТРЕНИРОВКА ЗАВЕРШЕНА";

    } else {
      resultLines[ 0 ] = "ГОНКА УРОВЕНЬ " + curLevel;
    }

    resultLines[ 1 ] = " ";

    resultLines[ 8 ] = "ВРЕМЯ: " + ( ( playTime / 60000L ) + ":" + ( ( playTime / 1000L ) % 60L ) );
    resultLines[ 9 ] = "ОЧКИ: " + curScore;

    ResourceManager.getInstance().stopMusic();

    // A record is offered only when the track was finished or on level 7; a true return shows the
    // image in drawResult.
    if( !gameOver || level == 7 ) {
      resultHasImage = menu.recordResult( curLevel, curScore, (int) playTime / 1000 );
    }

    resultLines[ 2 ] = "";
    resultLines[ 4 ] = "";
    resultLines[ 5 ] = "";
    resultLines[ 6 ] = "";
    resultLines[ 7 ] = "";

    resultVisible = true;

    // Starting 180 ms back makes the first flip come almost at once.
    long timer = System.currentTimeMillis() - 180L;

    // ждём нажатия клавиши, покачивая картинку
    while( true ) {
      final int action = canvas.action;
      if( action == 4 ) {
        break;
      }
      
      // Set on every pass so each repaint clears the screen behind the table.
      backgroundDirty = true;
      repaintCanvas();

      if( System.currentTimeMillis() - timer > 180L ) {
        bobOffset = -bobOffset;
        timer = System.currentTimeMillis();
      } 
      Thread.yield();
    }

    canvas.showLoading = true;
    resultVisible = false;
    
    canvas.repaint();
    ResourceManager.getInstance().releaseAll();
    
    System.gc();
    
    ResourceManager.getInstance().loadMenu();
    canvas.showLoading = false;
    
    // The menu receives the level, the time in seconds and the score.
    menu.finishGame( curLevel, (int)playTime / 1000, curScore );
  }

  /**
   * Нарисовать итоговые таблицы
   */
  public static final void drawResult( Graphics g ) {
    // The image is centred and shifted by bobOffset, one pixel either way, which showResult flips
    // every 180 ms.
    if( resultHasImage ) {
      g.drawImage( ResourceManager.shadowImages[ 3 ], canvas.getWidth() / 2 + bobOffset, canvas.getHeight() / 2 + bobOffset, Graphics.HCENTER | Graphics.VCENTER );
    }

    // выводим текстовые строки с таблицами
    drawLines( g, resultLines );
  }

  private void showPauseMenu() {
    menu.showPauseMenu();
  }
  
  /**
   * Возобновить игру
   */
  public final void resumeGame() {
    // Reloads game resources behind the loading screen and drops pending input.
    canvas.setListener( null );

    canvas.showLoading = true;
    
    canvas.repaint();

    ResourceManager.getInstance().loadAll();

    if( soundEnabled ) {
      ResourceManager.getInstance().playMusic();
    }

    canvas.showLoading = false;

    // игнорировать все нажатия во избежании нарушения таймингов
    canvas.clearAction();
    
    // The first resume starts the thread; later ones move the clock's start by the pause length so
    // paused time isn't counted, e.g. a 30-second pause adds 30,000 ms.
    if( !isAlive() ) {
      start();
    } else if( time != null ) {
      time.addTime( System.currentTimeMillis() - pauseStart );
    }

    backgroundDirty = true;
    running = true;
  }

  public static final void drawLoading( final Graphics g ) {
    // Backdrop first, then the loading text centred on the canvas.
    canvas.paintBackdrop( g );
    g.setColor( 0x00511F02 );
    BitmapFont.drawText( g, "ЗАГРУЗКА...", canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
  }
}
