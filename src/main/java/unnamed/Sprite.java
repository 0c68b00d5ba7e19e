/*
 * A reusable game object with a position, a velocity, an image id with its current frame, optional
 * text and a time counter. Objects come from a fixed ring of 100 through obtain and go back to it
 * through release. Drawing and frame stepping look up images and frame counts in ResourceManager
 * by imageId, and the kind checks test imageId against ranges in the sprite file order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pooled sprite/object — returned from Sprite.obtain() factory
public final class Sprite {
    public int imageHeight;
    public int x;
    public int y;
    private int frame = 0;
    public int velX;
    public int velY;
    public int imageId;
    public int kind;
    public String text = null;
    public long time;

    // Shared object pool — 100 recycled Sprites
    private static Sprite[] pool;
    /**
     * poolHead is where the next obtain reads, and poolTail is where the next release writes. Both
     * wrap at 100.
     */
    public static int poolHead;
    public static int poolTail;
    private static boolean poolMissing = true;

    public final void addTime(long delta) { time += delta; }
    public final void resetTime() { time = System.currentTimeMillis(); }

    // Takes a Sprite from the pool; returns null when the pool is exhausted
    public static final Sprite obtain() {
        // The pool is built on the first obtain, and the flag stops it from being rebuilt later.
        if (poolMissing) {
            pool = new Sprite[100];
            poolHead = 0;
            poolTail = 99;
            for (int i = 0; i < 100; i++) pool[i] = new Sprite();
            poolMissing = false;
        }
        // Starting at head 0 and tail 99, at most 99 sprites can be out before one comes back, and
        // the 100th obtain returns null. Returned sprites keep their old field values.
        if (poolHead == poolTail) return null;
        Sprite s = pool[poolHead];
        poolHead = (poolHead + 1) % 100;
        return s;
    }

    public final void release() {
        // The ring slot at poolTail is overwritten with this sprite.
        pool[poolTail] = this;
        poolTail = (poolTail + 1) % 100;
    }

    public final void initSprite(int posX, int posY, int imgId, int frameIdx) {
        x = posX;
        y = posY;
        imageId = imgId;
        frame = frameIdx;
        // An id of -1 sets position and id but leaves imageHeight as it was.
        if (imgId == -1) return;
        try {
            // imageHeight later picks the shadow size in drawShadow.
            imageHeight = ResourceManager.getInstance().getSpriteImage(imageId, frame).getHeight();
        } catch (Exception ex) {
            System.out.println(imageId);
        }
    }

    public final void setImageId(int idx) {
        imageId = idx;
        frame = 0;
    }

    public final boolean isLastFrame() {
        // True when frame is the last index of the image's frame count. Example: frame 2 of a
        // 3-frame image.
        if (frame + 1 == ResourceManager.getInstance().getFrameCount(imageId)) return true;
        return false;
    }

    public final void nextFrame() {
        // The frame wraps to 0 after the last one, e.g. 0, 1, 2, 0 for a count of 3.
        frame = (frame + 1) % ResourceManager.getInstance().getFrameCount(imageId);
    }

    public final void drawScaled(Graphics g, int scaleFactor) {
        Image img = ResourceManager.getInstance().getSpriteImage(imageId, frame);
        try {
            // The point moves up-left by 2 + 4 × scaleFactor, e.g. 10 pixels for scale 2.
            g.drawImage(img, x - 2 - 4 * scaleFactor, y - 2 - 4 * scaleFactor, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception ex) {
            System.out.println(ResourceManager.spriteFiles[imageId]);
        }
    }

    public final void drawText(Graphics g) {
        BitmapFont.drawText(g, text, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void drawShadow(Graphics g) {
        Image shadow = ResourceManager.getInstance().getShadowImage(imageHeight);
        g.drawImage(shadow, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Classify enemy/bonus type
    public final boolean isBonusKind() { return isBonusCode(imageId); }
    /**
     * Ids 28-37 are the money, bottle and heart images and the first bomb image in spriteFiles
     * order.
     */
    public static final boolean isBonusCode(int code) {
        if (code >= 28 && code <= 37) return true;
        return false;
    }

    public final boolean isEnemyKind() { return isEnemyCode(imageId); }
    public static final boolean isEnemyCode(int code) {
        // Ids 16-26 are the bat, bird, wind and fireball images and the first three cloud entries.
        if (code >= 16 && code <= 26) return true;
        return false;
    }

    public final boolean isBarrierKind() {
        if (imageId < 10 || imageId > 12) return false;
        return true;
    }

    public final boolean isTreeKind() {
        if (imageId < 7 || imageId > 9) return false;
        return true;
    }

    public final boolean isRampKind() {
        if (imageId < 13 || imageId > 15) return false;
        return true;
    }

    public final void setVelocity(int dx, int dy) { velX = dx; velY = dy; }
    public final void applyVelocity() { move(velX, velY); }
    public final void move(int dx, int dy) { x += dx; y += dy; }
}
