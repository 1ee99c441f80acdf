package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short frame strip played once at a place: kind 0 a smash, kind 1 a death.
 */
final class Effect {

    static Effect[] effects = new Effect[10];
    /**
     * Four 24-px frames side by side per kind.
     */
    private static Image[] strips = new Image[2];
    boolean visible;
    boolean finished;
    private int kind;
    private int x;
    private int y;
    private int ticks;

    static void loadResources() {
        for (int i = 0; i < strips.length; i++) {
            strips[i] = AssetStore.loadImage(3, (new StringBuffer()).append("effect").append(i).toString());
        }
    }

    static void releaseResources() {
        for (int i = 0; i < strips.length; i++) {
            strips[i] = null;
        }
    }

    /**
     * Takes a free slot, or the first one when all play.
     */
    static Effect spawn(int kind, int x, int y) {
        Effect effect = effects[0];
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].visible) {
                effect = effects[i];
                break;
            }
        }

        effect.kind = kind;
        effect.x = x;
        effect.y = y;
        effect.ticks = 0;
        effect.visible = true;
        effect.finished = false;
        return effect;
    }

    /**
     * One frame every 3 ticks; finished after the fourth.
     */
    static void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            Effect effect = effects[i];
            if (effect.visible && !effect.finished && ++effect.ticks >= 12) {
                effect.finished = true;
            }
        }
    }

    static void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].finished) {
                effects[i].visible = false;
                effects[i].finished = false;
            }
        }
    }

    /**
     * The effects, then the crate debris as small squares.
     */
    static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            Effect effect = effects[i];
            if (effect.visible) {
                AssetStore.drawSprite(g, Math.min(effect.ticks / 3, 3) * Hazard.CELL, 0, Hazard.CELL, Hazard.CELL, effect.x, effect.y, strips[effect.kind]);
            }
        }

        g.setColor(0x8B5A2B);
        for (int i = 0; i < Particle.particles.length; i++) {
            if (Particle.particles[i].alive) {
                g.fillRect(Particle.particles[i].x, Particle.particles[i].y, 3, 3);
            }
        }
    }
}
