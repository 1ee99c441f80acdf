package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * State 0: the logo, for about 3 s or until any key.
 */
final class TitleScene {

    private int frames;

    void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(AssetStore.images[0], 120, 160, 3);
    }

    /**
     * 60 frames of 50 ms make about 3 s.
     */
    void update() {
        if (++frames >= 60) {
            CrateGameCanvas.changeState((byte) 1);
        }
    }

    void handleKey(int key) {
        if (key != 0) {
            CrateGameCanvas.changeState((byte) 1);
        }
    }
}
