package package1;

/**
 * Stand-in for the "more games" promotion/download service, which does not exist here.
 * It keeps only active, true until the game leaves through its exit page; open and select
 * reach no download service and do nothing.
 */
public class LevelData {

    public boolean active = true;

    public void open() {
    }

    public void select(int game) {
    }
}
