package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The penguin, walking cell to cell. Keys 1..4 are up, down, left and right.
 */
final class PlayerAvatar {

    /**
     * One strip per character: four 24-px frames facing up, right, down and left.
     */
    static Image[] avatarFrames = new Image[3];
    static int[] spawnPoint = new int[2];
    /**
     * Set while a cleared stage waits: keys are ignored.
     */
    static boolean busy;
    /**
     * 3 while on the field, 4 while the death effect plays.
     */
    int state;
    private int character;
    private int column;
    private int row;
    private int direction;
    private int offset;
    private boolean walking;
    private Effect deathEffect;

    static void loadFrames(int character) {
        avatarFrames[character] = AssetStore.loadImage(3, (new StringBuffer()).append("player").append(character).toString());
    }

    void spawn(int character, int column, int row) {
        this.character = character;
        this.column = column;
        this.row = row;
        direction = 2;
        offset = 0;
        walking = false;
        state = 3;
    }

    /**
     * Toward the next cell: a crate there is pushed when the cell beyond is free, else smashed. A
     * hole or an empty cell is walked to.
     */
    void handleKey(int key) {
        if (state != 3 || busy || walking || key < 1 || key > 4) {
            return;
        }

        direction = key == 1 ? 0 : key == 2 ? 2 : key == 3 ? 3 : 1;
        int dx = Hazard.DX[direction];
        int dy = Hazard.DY[direction];
        if (!Hazard.inside(column + dx, row + dy)) {
            return;
        }

        Crate crate = Crate.crateAt(column + dx, row + dy);
        if (crate == null) {
            walking = true;
        } else if (crate.visible && !crate.moving) {
            if (Crate.isFree(column + 2 * dx, row + 2 * dy)) {
                crate.push(direction);
            } else {
                crate.smash();
            }
        }
    }

    /**
     * Walks 4 px a frame. A hole, an enemy or a moving crate kills; once the death effect has
     * played a life is lost.
     */
    void tick() {
        if (state == 4) {
            if (!deathEffect.visible) {
                CrateGameCanvas.lifeCount--;
                if (CrateGameCanvas.lifeCount <= 0) {
                    state = 0;
                    CrateGameCanvas.changeState((byte) 15);
                } else {
                    spawn(character, spawnPoint[0], spawnPoint[1]);
                }
            }
            return;
        }

        if (state != 3) {
            return;
        }

        if (walking) {
            offset += 4;
            if (offset >= Hazard.CELL) {
                column += Hazard.DX[direction];
                row += Hazard.DY[direction];
                offset = 0;
                walking = false;
                if (Hazard.isHole(column, row)) {
                    die();
                    return;
                }
            }
        }

        for (int i = 0; i < Enemy.enemies.length; i++) {
            if (Enemy.enemies[i].alive && Hazard.touches(x(), y(), Enemy.enemies[i].x(), Enemy.enemies[i].y())) {
                die();
                return;
            }
        }

        for (int i = 0; i < CrateGameCanvas.crates.length; i++) {
            Crate crate = CrateGameCanvas.crates[i];
            if (crate.active && crate.moving && Hazard.touches(x(), y(), crate.x(), crate.y())) {
                die();
                return;
            }
        }
    }

    private void die() {
        state = 4;
        walking = false;
        deathEffect = Effect.spawn(1, x(), y());
    }

    int x() {
        return Hazard.x(column, direction, offset);
    }

    int y() {
        return Hazard.y(row, direction, offset);
    }

    void draw(Graphics g) {
        AssetStore.drawSprite(g, direction * Hazard.CELL, 0, Hazard.CELL, Hazard.CELL, x(), y(), avatarFrames[character]);
    }
}
