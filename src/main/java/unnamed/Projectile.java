package unnamed;

/**
 * A shot that flies on from its owner's attack and hits the first enemy of the other side it
 * touches; list holds the shots in flight.
 */
final class Projectile {

    static Projectile[] list = new Projectile[8];
    Enemy owner;
    int action;
    int facing;
    int x, y;

    /** Same reach as a blow: in front of the shot, within 20 pixels of depth. */
    final boolean hits(Enemy target) {
        return Math.abs(target.x - x) < 30 && Math.abs(target.y - y) < 20;
    }
}
