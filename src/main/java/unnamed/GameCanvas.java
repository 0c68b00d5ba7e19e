/*
 * Holds the game's fixed 128×128 drawing surface and turns key presses into small action codes.
 * Each paint renders a frame into the static back buffer, through the loading screen, the current
 * listener or GameLoop, and then copies that buffer onto the real screen. The buffer sits at an
 * offset that centres it on the display. needsRepaint is static and shared, so any caller of
 * requestRepaint makes the next paint fill the whole screen first.
 */
package unnamed;

import game.SSMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Основной игровой холст
 */
public final class GameCanvas extends Canvas {
    /**
     * Last key's action code (RIGHT 0, UP 1, LEFT 2, DOWN 3, FIRE 4, pound or 0 gives 7, star
     * gives 8); -1 after keyReleased or clearAction.
     */
    public int action = -1;
    private static Image backBuffer;
    private int offsetX;
    private int offsetY;
    private static MenuController listener = null;
    private static boolean needsRepaint;
    public boolean showLoading = false;

    static {
        // Every frame is composed here at 128×128 and copied to the screen in one drawImage call.
        backBuffer = Image.createImage(128, 128);
    }

    public GameCanvas(SSMidlet midlet) {
        setFullScreenMode(true);
        int screenW = super.getWidth();
        int screenH = super.getHeight();
        int surfH = getHeight();
        int surfW = getWidth();
        // super.getWidth and super.getHeight give the real screen, while this class's own getWidth
        // and getHeight always return 128. Example: a 176×208 screen gives an offset of (24, 40).
        // A screen narrower than 124 snaps oX to 0.
        int oX = (screenW / 2) - (surfW / 2);
        int oY = (screenH / 2) - (surfH / 2);
        if (screenW + 4 < surfW) oX = 0;
        if (screenH + 4 < surfH) oY = 0;
        offsetX = oX;
        offsetY = oY;
        needsRepaint = true;
    }

    public final MenuController getListener() { return listener; }
    public final void setListener(MenuController l) { listener = l; }

    public final int getHeight() { return 128; }
    public final int getWidth() { return 128; }

    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public final void paintBackdrop(Graphics g) {
        g.setColor(0x511F02);
        g.fillRect(0, 0, super.getWidth() + 50, 480);
    }

    public static final Graphics getBufferGraphics() {
        return backBuffer.getGraphics();
    }

    private void applyOffset(Graphics g) {
        g.setClip(offsetX, offsetY, getWidth(), getHeight());
        g.translate(offsetX, offsetY);
    }

    public static final void requestRepaint() { needsRepaint = true; }

    public final void paint(Graphics g) {
        // The area outside the 128×128 surface is only filled once after each requestRepaint, not
        // on every frame.
        if (needsRepaint) {
            paintBackdrop(g);
            needsRepaint = false;
        }
        try {
            applyOffset(g);
            if (backBuffer == null) return;
            // showLoading wins over a listener, and a listener wins over GameLoop.
            if (showLoading) {
                GameLoop.drawLoading(getBufferGraphics());
            } else if (listener != null) {
                listener.paint(getBufferGraphics());
            } else {
                GameLoop.paint(getBufferGraphics());
            }
            // EffectManager's offset moves the whole frame inside the translated clip.
            g.drawImage(backBuffer, EffectManager.getInstance().offsetX, EffectManager.getInstance().offsetY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
    }

    public final void clearAction() { action = -1; }

    public final void keyPressed(int keyCode) {
        boolean unhandled = false;
        switch (getGameAction(keyCode)) {
            case Canvas.UP: action = 1; break;
            case Canvas.LEFT: action = 2; break;
            case Canvas.RIGHT: action = 0; break;
            case Canvas.DOWN: action = 3; break;
            case Canvas.FIRE: action = 4; break;
            default: unhandled = true; break;
        }
        // Number keys are only used when the key has no game action
        if (unhandled) {
            switch (keyCode) {
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0: action = 7; break;
                case Canvas.KEY_STAR: action = 8; break;
                case Canvas.KEY_NUM2: action = 1; break;
                case Canvas.KEY_NUM4: action = 2; break;
                case Canvas.KEY_NUM5: action = 4; break;
                case Canvas.KEY_NUM6: action = 0; break;
                case Canvas.KEY_NUM8: action = 3; break;
                default: break;
            }
        }
        // A key with no matching case leaves action unchanged, and that earlier value is still
        // passed to the listener.
        if (listener != null) listener.keyPressed(action);
    }

    /**
     * Any release clears the action, whichever key it was.
     */
    public final void keyReleased(int keyCode) { action = -1; }
}
