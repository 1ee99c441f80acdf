package unnamed;

/**
 * Crate debris thrown out on a smash, falling under gravity.
 */
final class Particle {

    static Particle[] particles = new Particle[24];
    /**
     * Start speeds of the eight pieces of one smash, x then y.
     */
    private static final int[] SPEEDS = new int[]{-4, -6, -2, -8, 2, -8, 4, -6, -5, -2, 5, -2, -3, 0, 3, 0};
    boolean alive;
    int x;
    int y;
    private int speedX;
    private int speedY;
    private int life;

    /**
     * Throws eight pieces out from (x, y), in free slots.
     */
    static void burst(int x, int y) {
        int piece = 0;
        for (int i = 0; i < particles.length && piece < SPEEDS.length / 2; i++) {
            Particle particle = particles[i];
            if (!particle.alive) {
                particle.x = x;
                particle.y = y;
                particle.speedX = SPEEDS[piece * 2];
                particle.speedY = SPEEDS[piece * 2 + 1];
                particle.life = 12;
                particle.alive = true;
                piece++;
            }
        }
    }

    static void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            if (particle.alive) {
                particle.x += particle.speedX;
                particle.y += particle.speedY++;
                particle.alive = --particle.life > 0;
            }
        }
    }
}
