package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A crate on the field. Kinds 0-4 each hold a cow; kind 5 is the crate dropped when time runs out,
 * which slides by itself and turns when blocked.
 */
final class Crate {

    /**
     * Kind, column and row per crate of the current stage.
     */
    static int[] crateData = new int[0];
    private static Image[] images = new Image[6];
    boolean active;
    /**
     * False once smashed: the crate still fills its cell until its smash effect has played.
     */
    boolean visible;
    boolean moving;
    private int kind;
    private int column;
    private int row;
    private int direction;
    private int offset;
    private Effect effect;

    static void loadImage(int kind) {
        images[kind] = AssetStore.loadImage(3, (new StringBuffer()).append("crate").append(kind).toString());
    }

    static void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    void spawn(int kind, int column, int row) {
        this.kind = kind;
        this.column = column;
        this.row = row;
        direction = 1;
        offset = 0;
        active = true;
        visible = true;
        moving = kind == 5;
    }

    /**
     * The crate filling a cell: its own, and the one it is sliding into.
     */
    static Crate crateAt(int column, int row) {
        for (int i = 0; i < CrateGameCanvas.crates.length; i++) {
            Crate crate = CrateGameCanvas.crates[i];
            if (crate.active && (crate.column == column && crate.row == row
                    || crate.offset > 0 && crate.column + Hazard.DX[crate.direction] == column && crate.row + Hazard.DY[crate.direction] == row)) {
                return crate;
            }
        }
        return null;
    }

    /**
     * A crate can slide into a cell inside the field that holds no crate or hole.
     */
    static boolean isFree(int column, int row) {
        return Hazard.inside(column, row) && crateAt(column, row) == null && !Hazard.isHole(column, row);
    }

    void push(int direction) {
        this.direction = direction;
        moving = true;
    }

    /**
     * Frees the cow (score), plays the smash effect and throws out debris.
     */
    void smash() {
        visible = false;
        moving = false;
        effect = Effect.spawn(0, x(), y());
        Particle.burst(x() + Hazard.CELL / 2, y() + Hazard.CELL / 2);
        if (kind < 5) {
            CrateGameCanvas.addScore(100);
        }
    }

    /**
     * Moves every crate. When no crate of kind 0-4 is left the stage is clear: the time bonus is
     * added and shown, and Hazard.clearDelay holds the next stage back.
     */
    static void updateCrates() {
        boolean cowsLeft = false;
        for (int i = 0; i < CrateGameCanvas.crates.length; i++) {
            Crate crate = CrateGameCanvas.crates[i];
            if (crate.active) {
                crate.update();
                cowsLeft |= crate.active && crate.kind < 5;
            }
        }

        if (!cowsLeft && !CrateGameCanvas.levelClearPending) {
            CrateGameCanvas.levelClearPending = true;
            PlayerAvatar.busy = true;
            CrateGameCanvas.bonusAmount += CrateGameCanvas.timeLeft * 10;
            CrateGameCanvas.addScore(CrateGameCanvas.timeLeft * 10);
            CrateGameCanvas.bonusShown = true;
            CrateGameCanvas.bonusTimer = 30;
            Hazard.clearDelay = 40;
        }
    }

    /**
     * Slides 8 px a frame. A pushed crate stops before the edge, a crate or a hole; kind 5 turns
     * right, left or back instead. A moving crate crushes the enemies it meets.
     */
    private void update() {
        if (!visible) {
            if (!effect.visible) {
                active = false;
            }
            return;
        }

        if (!moving) {
            return;
        }

        if (offset == 0) {
            int heading = kind == 5 ? Hazard.turn(column, row, direction) : isFree(column + Hazard.DX[direction], row + Hazard.DY[direction]) ? direction : -1;
            if (heading < 0) {
                moving = kind == 5;
                return;
            }

            direction = heading;
        }

        offset += 8;
        if (offset >= Hazard.CELL) {
            column += Hazard.DX[direction];
            row += Hazard.DY[direction];
            offset = 0;
        }

        for (int i = 0; i < Enemy.enemies.length; i++) {
            Enemy enemy = Enemy.enemies[i];
            if (enemy.alive && Hazard.touches(x(), y(), enemy.x(), enemy.y())) {
                enemy.alive = false;
                Effect.spawn(1, enemy.x(), enemy.y());
                CrateGameCanvas.addScore(200);
            }
        }
    }

    int x() {
        return Hazard.x(column, direction, offset);
    }

    int y() {
        return Hazard.y(row, direction, offset);
    }

    void draw(Graphics g) {
        g.drawImage(images[kind], x(), y(), 20);
    }
}
