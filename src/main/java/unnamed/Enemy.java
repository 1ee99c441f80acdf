package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy walking cell to cell, turning where the edge, a crate or a hole blocks it.
 */
final class Enemy {

    static Enemy[] enemies = new Enemy[4];
    /**
     * Two 24-px walking frames side by side.
     */
    private static Image frames;
    boolean alive;
    private int column;
    private int row;
    private int direction;
    private int offset;

    /**
     * Loads the frames only, since resume from the in-game menu runs this on a live field.
     */
    static void loadFrames() {
        frames = AssetStore.loadImage(3, "enemy");
    }

    static void releaseFrames() {
        frames = null;
    }

    void spawn(int column, int row) {
        this.column = column;
        this.row = row;
        direction = 1;
        offset = 0;
        alive = true;
    }

    static void updateAll() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                enemies[i].update();
            }
        }
    }

    /**
     * Walks 2 px a frame, choosing at each cell the way ahead, else right, left or back.
     */
    private void update() {
        if (offset == 0) {
            int heading = Hazard.turn(column, row, direction);
            if (heading < 0) {
                return;
            }

            direction = heading;
        }

        offset += 2;
        if (offset >= Hazard.CELL) {
            column += Hazard.DX[direction];
            row += Hazard.DY[direction];
            offset = 0;
        }
    }

    int x() {
        return Hazard.x(column, direction, offset);
    }

    int y() {
        return Hazard.y(row, direction, offset);
    }

    static void drawAll(Graphics g) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                AssetStore.drawSprite(g, CrateGameCanvas.frameMod(10) < 5 ? 0 : Hazard.CELL, 0, Hazard.CELL, Hazard.CELL, enemies[i].x(), enemies[i].y(), frames);
            }
        }
    }
}
