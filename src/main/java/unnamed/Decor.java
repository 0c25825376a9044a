/*
 * Adds static decor sprites to GameCanvas.sprites and shares one image per decor id through a
 * static cache that is filled on first use. Each sprite is drawn with its flip only when some part
 * of it lies on the 240x320 screen.
 */
package unnamed;

import com.evvonix.util.GameUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decor extends MapObject {
    public static Hashtable images = new Hashtable();
    int flip;
    Integer id;

    public static void addDecor(int i, int x, int y, int flip) {
        Integer iid = new Integer(i);
        Image image;
        // The image is loaded once per id, and later decor and render reuse the same cache entry.
        if (!images.containsKey(iid)) {
            image = GameUtils.loadBinImage(new StringBuffer().append("/map/cell/").append(i).toString());
            images.put(iid, image);
        } else {
            image = (Image) images.get(iid);
        }
        // y is stored as the bottom edge: y 100 with a 32-pixel image stores 132, and render
        // subtracts the height again.
        Decor decor = new Decor(iid, x, y + image.getHeight(), flip);
        GameCanvas.sprites.addElement(decor);
    }

    private Decor(Integer id, int x, int y, int flip) {
        this.x = x;
        this.y = y;
        this.flip = flip;
        this.id = id;
    }

    public final void update() {
    }

    public final void render(Graphics g) {
        Image image;
        if ((image = (Image) images.get(id)) != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int sx = this.x - GameCanvas.map.cameraX;
            int sy = this.y - GameCanvas.map.cameraY - height;
            // The sprite is skipped only when it lies wholly off the screen.
            if (sx + width > 0 && sy + height > 0 && sx < 240 && sy < 320) {
                GameUtils.drawTransformedRegion(g, image, sx, sy, 0, 0, width, height, flip);
            }

        }
    }
}
