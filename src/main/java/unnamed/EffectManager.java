package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton holding frame-timed sprites, floating texts, static effects, one snowfall and a screen
 * shake. Removed sprites are pooled and released only at the end of render.
 */
public final class EffectManager {

    private static EffectManager instance = null;
    private Sprite[] pool;
    private int poolCount;
    private Sprite[] staticEffects;
    private Sprite[] textEffects;
    private Snowfall snow;
    private boolean snowDone;
    private Sprite[] active;
    private int activeCount;
    public int offsetX;
    public int offsetY;
    private long shakeStart;

    public EffectManager() {
        // At most 30 texts and 30 static effects live at once; further ones are not shown. The
        // pool holds as many sprites as Sprite's own, so recycles between renders can't overflow
        // it.
        pool = new Sprite[100];
        poolCount = 0;

        staticEffects = new Sprite[30];
        textEffects = new Sprite[30];
        snow = null; // Sets snow to empty

        active = new Sprite[30];
        activeCount = 0;
    }

    public static final EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * Only static effects follow the vertical offset.
     */
    public final void shiftEffects(int offset) {
        Sprite temp;
        for (int i = 0; i < staticEffects.length; ++i) {
            temp = staticEffects[i]; // effect from array
            if (temp == null) {
                continue;
            }
            temp.move(0, offset); // Move each effect
        }
    }

    public final synchronized void reset() {
        for (int i = 0; i < activeCount; ++i) {
            active[i] = null;
        }
        activeCount = 0;

        GameLoop.disposeAll(textEffects); // Delete all effects
        GameLoop.disposeAll(staticEffects);
        stopShake();
        snow = null; // Delete snowfall effect

        for (int i = 0; i < poolCount; ++i) {
            pool[i].release(); // Delete objects in pool
        }
        poolCount = 0;
    }

    public final void update() {
        Sprite temp;
        long currentTime = System.currentTimeMillis(); // Current time in milliseconds
        for (int i = 0; i < activeCount; ++i) { // For each effect
            temp = active[i];
            // kind is the frame interval in ms, set by addTimed.
            if ((currentTime - temp.time) >= temp.kind) { // If the frame interval has passed then switch to the next frame
                temp.nextFrame();
                temp.resetTime();
            }
        }

        // Move each effect counting the difference between start time and current time
        for (int i = 0; i < textEffects.length; ++i) {
            temp = textEffects[i];
            if (temp == null) {
                continue;
            }
            // Texts live 1500 ms and move by their velocity on each update.
            if ((currentTime - temp.time) >= 1500) { // If effect exists for 1500 ms
                recycle(temp); //  Release object
                textEffects[i] = null; // Delete from effects
            } else {
                temp.applyVelocity(); // Else move effect
            }
        }

        // Similarly with static effects
        for (int i = 0; i < staticEffects.length; ++i) {
            temp = staticEffects[i];
            if (temp == null) {
                continue;
            }
            // Static effects advance every 180 ms and are recycled one interval after their last
            // frame is reached.
            if ((currentTime - temp.time) >= 180) {
                temp.resetTime();
                if (temp.isLastFrame()) {
                    recycle(temp);
                    staticEffects[i] = null;
                } else {
                    temp.nextFrame();
                }
            }
        }

        // Perform snowfall translation if exists
        if (snow != null) {
            // startTime is the creation time, so a snowfall lasts 400 ms; clearing is left to render
            // so update and render agree.
            if ((System.currentTimeMillis() - snow.startTime) >= 400) {
                snowDone = true; // Snowfall is removed on next render

            } else {
                snow.step();
            }
        }

        // Shake ends after 2500 ms, otherwise the offsets flip direction
        if (currentTime - shakeStart >= 2500) {
            // shakeStart starts at 0, so without a shake this branch runs on every update and
            // requests a repaint each time.
            stopShake();
        } else {
            // The sign flips on each update, e.g. 1, -1, 1, so the view jitters around its rest
            // position.
            offsetX = -offsetX;
            offsetY = -offsetY;
        }
    }

    /**
     * Deferred release: render frees pooled sprites after the last draw of the frame.
     */
    private synchronized void recycle(Sprite effect) {
        pool[poolCount++] = effect; // add object to pool
    }

    public final void render(Graphics g) {
        if (snowDone) {
            snow = null;
        }
        Sprite temp;
        if (snow != null) { // Draw if exist
            snow.draw(g);
        }
        // Similarly draw all effects
        for (int i = 0; i < textEffects.length; ++i) {
            temp = textEffects[i];
            if (temp == null) {
                continue;
            }
            temp.drawText(g);
        }

        for (int i = 0; i < staticEffects.length; ++i) {
            temp = staticEffects[i];
            if (temp == null) {
                continue;
            }
            temp.drawScaled(g, 0);
        }

        // Release all objects in pool
        synchronized (this) {
            for (int i = 0; i < poolCount; ++i) {
                pool[i].release();
            }
            poolCount = 0;
        }
    }

    public final void addSpark(int x, int y, int variant) {
        int slot = findFreeSlot(staticEffects);
        if (slot == staticEffects.length) {
            return;
        }       // If all 30 slots are taken, no spark
        Sprite temp = Sprite.obtain();
        staticEffects[slot] = temp; //  add
        temp.initSprite(x, y, 50, 0);
        temp.resetTime();
    }

    public final void addFloatingText(String text, int x, int y) {
        int slot = findFreeSlot(textEffects);
        if (slot == textEffects.length) {
            return;
        }       // If all 30 slots are taken, no text
        Sprite label = Sprite.obtain(); // Take a sprite from the pool
        textEffects[slot] = label; // Add effect to array of effect
        label.initSprite(x, y, -1, 0);
        label.resetTime();
        label.text = text;
        label.setVelocity(0, -2);// Moving text up
    }

    private int findFreeSlot(Sprite[] slots) { // Returns the first empty slot in the array.
        int position = 0;
        while (position < slots.length && slots[position] != null) {
            ++position; // Find first empty space
        }

        return position;
    }

    public final void startSnow(int x, int y) {
        if (snow == null) {
            // Ten particles fit the 36-entry velocity tables; while a snowfall is running this
            // call does nothing.
            snow = new Snowfall(null, x, y, 100, 10, 10);
            snowDone = false;
        }
    }

    public final void addTimed(Sprite effect, int frameInterval) {
        if (active.length <= activeCount) {
            return;
        }       // If the array is full, then exit

        // Else add effect
        active[activeCount] = effect;
        effect.resetTime(); // start timer
        effect.kind = frameInterval; // store frame interval
        ++activeCount;
    }

    public final void removeTimed(Sprite effect) {

        int index = 0;
        while (index < activeCount && effect != active[index]) { // Find effect in array
            ++index;
        }

        if (index == activeCount) {
            return; // If effect is not found, return
        }

        // Removal swaps in the last entry, so order is not kept; an unknown sprite is ignored.
        active[index] = active[activeCount - 1];
        --activeCount;
    }

    public final void startShake() {
        offsetX = 1;
        offsetY = 1; // Initializing displacement by 1 point in each direction
        shakeStart = System.currentTimeMillis(); // start timer (milliseconds)
    }

    public final void stopShake() {
        offsetX = offsetY = 0;
        GameCanvas.requestRepaint();
    }
}
