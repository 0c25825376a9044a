/*
 * Animated map actor: update restarts track 0 of its animation set, and render draws that track at
 * the actor's position minus the camera.
 */
package unnamed;

import com.evvonix.action.AnimationSet;

import javax.microedition.lcdui.Graphics;

public final class Actor extends MapObject {
    AnimationSet action;

    public final void update() {
        if (this.action != null) {
            this.action.startTrack(0, -1);
        }

    }

    public Actor(String actionName, int col, int row) {
        this.action = new AnimationSet(actionName);
        // Places the actor at the centre of its cell: column 3 gives 3*16+8 = 56.
        this.x = (col << 4) + 8;
        this.y = (row << 4) + 8;
    }

    public final void render(Graphics g) {
        if (this.action != null) {
            this.action.drawTrack(0, g, this.x - GameCanvas.map.cameraX, this.y - GameCanvas.map.cameraY);
        }

    }
}
