/*
 * Base for map sprites, holding a pixel position and a render and update pair; tileX and tileY
 * give the 16-pixel cell under that position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MapObject {
    protected int x;
    protected int y;
    protected int typeIndex;
    private int animFrame;

    protected abstract void render(Graphics g);

    protected abstract void update();

    /**
     * The counter runs from 0 to 20 and repeats every 21 calls.
     */
    protected final void animate() {
        if (this.animFrame++ >= 20) {
            this.animFrame = 0;
        }

    }

    protected final int tileX() {
        return this.x >> 4;
    }

    protected final int tileY() {
        return this.y >> 4;
    }
}
