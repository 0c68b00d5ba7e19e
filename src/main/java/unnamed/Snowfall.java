package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Particle burst effect. Spawns particles at an origin and moves each one
* by its own random velocity every step.
* Constructor arguments:
*   1. image (unused)
*   2. origin x
*   3. origin y
*   4. unused
*   5. particle count
*   6. unused
*/
public final class Snowfall {

    private int baseX;
    private int baseY;
    private int[] particleX;
    private int[] particleY;
    private int[] lastX;
    private int[] lastY;
    private int count;

    // creation time
    public long startTime = System.currentTimeMillis();
    // per-particle velocities, initialised with a sine/cosine table
    public int[] dxTable = {0, 5, 10, 14, 19, 22, 25, 28, 29, 30, 29, 28, 25, 22, 19, 14, 10, 5, 0, -5, -10, -15, -19, -22, -25, -28, -29, -30, -29, -28, -25, -22, -19, -15, -10, -5};
    public int[] dyTable = {30, 29, 28, 25, 22, 19, 15, 10, 5, 0, -5, -10, -14, -19, -22, -25, -28, -29, -30, -29, -28, -25, -22, -19, -15, -10, -5, 0, 5, 10, 15, 19, 22, 25, 28, 29};

    /**
     * particleCount must not exceed 36, the table length, because each particle overwrites its own
     * entry in dxTable and dyTable.
     */
    public Snowfall(Image bitmap, int x, int y, int spread, int particleCount, int turnSize) {
        Random rng = new Random();
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        lastX = new int[particleCount];
        lastY = new int[particleCount];

        count = particleCount;
        baseX = x;
        baseY = y;

        for (int i = 0; i < particleCount; ++i) {
            // Java's % keeps the sign, so velocities fall in -4..4; nextInt() of -7 gives -2, and
            // a particle can also stand still.
            dxTable[i] = rng.nextInt() % 5;
            dyTable[i] = rng.nextInt() % 5;
            particleX[i] = baseX;
            particleY[i] = baseY;
            // -10 marks a particle not yet drawn; draw() overwrites it with the real position.
            lastX[i] = -10;
            lastY[i] = -10;
        }
    }

    // runs movement of particles
    public final void step() {
        for (int i = 0; i < count; ++i) {
            particleY[i] += dyTable[i]; // vertical velocity
            particleX[i] += dxTable[i]; // horizontal velocity
        }
    }

    // Draws the particles
    public final void draw(Graphics g) {
        int prev = g.getColor();
        g.setColor(0xffffff); // white color of particles
        for (int i = 0; i < count; ++i) {
            // Each sprite is centred on its particle.
            g.drawImage(ResourceManager.getInstance().getSpriteImage(49, 0), particleX[i], particleY[i], Graphics.HCENTER | Graphics.VCENTER);
            lastX[i] = particleX[i];
            lastY[i] = particleY[i];
        }
        g.setColor(prev);

    }
}
