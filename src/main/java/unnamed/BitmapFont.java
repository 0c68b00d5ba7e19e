package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font renderer with 4 rows of glyphs
// Supports: 0-9, A-Z, А-Я, special chars, space
public final class BitmapFont {
    private static Image fontImage = ResourceManager.getInstance().getFontSheet();
    /**
     * The sheet is 4 glyph rows stacked. Each glyph is one pixel narrower than its row is tall.
     * Example: a 44-pixel sheet gives 11-pixel rows and 10-pixel-wide glyphs.
     */
    private static int glyphSize = (ResourceManager.getInstance().getFontSheet().getHeight() / 4) - 1;
    private static int fontRow = 0;

    public static final int getGlyphStep() {
        return glyphSize + 1;
    }

    public static final void drawText(Graphics g, String msg, int x, int y, int alignFlags) {
        int glyphH = fontImage.getHeight() / 4;
        int glyphW = glyphH - 1;
        int tx = x;
        int ty = y;
        if (msg == null) return;

        int savedClipH = g.getClipHeight();
        int savedClipW = g.getClipWidth();
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();

        // HCENTER | VCENTER centres the text on (x, y), TOP | RIGHT puts its right edge at x, and
        // any other value draws top-left from (x, y). Example: 5 glyphs 10 wide centred at 64
        // start at 39.
        if (alignFlags == (Graphics.HCENTER | Graphics.VCENTER)) { tx = x - ((msg.length() * glyphW) / 2); ty = y - (glyphH / 2); }
        if (alignFlags == (Graphics.TOP | Graphics.RIGHT)) tx = x - (msg.length() * glyphW);

        for (int i = 0; i < msg.length(); i++) {
            int gi;
            // Clipping to one cell hides the rest of the sheet.
            g.setClip(tx, ty, glyphW, glyphH);
            // Must run before the draw below, since it sets fontRow.
            gi = glyphIndex(msg.charAt(i));
            // Shifting the whole sheet left and up lands the wanted cell at (tx, ty).
            g.drawImage(fontImage, tx - (gi * glyphW), ty - (fontRow * glyphH), Graphics.TOP | Graphics.LEFT);
            tx += glyphW;
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Returns the glyph column and sets fontRow to the glyph's row
    private static int glyphIndex(char c) {
        // Row 0 holds Latin capitals, 1 Cyrillic capitals, 2 digits, 3 space and punctuation. Only
        // upper-case letters match.
        if (c >= '0' && c <= '9') { fontRow = 2; return c - '0'; }
        if (c >= 'A' && c <= 'Z') { fontRow = 0; return c - 'A'; }
        if (c >= '\u0410' && c <= '\u042F') { fontRow = 1; return c - '\u0410'; }
        fontRow = 3;
        if (c == ' ') return 28;
        // Position in this string is the column in row 3. A character not in it yields -1.
        return "`!@#$%^&*()-+|,.\"';:[]!!\\/<> {}".indexOf(String.valueOf(c));
    }
}
