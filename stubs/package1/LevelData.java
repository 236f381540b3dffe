package package1;

/**
 * Stand-in for the "more games" promotion/download service, which does not exist here.
 * active stays true until the game leaves through its exit page; open and select reach no
 * download service and only record what was asked.
 */
public class LevelData {

    public boolean active = true;
    /** The promoted game last chosen (0..2), -1 before any. */
    public int selected = -1;
    /** Times the "more games" entry of the title menu was opened. */
    public int opened;

    public void open() {
        opened++;
    }

    public void select(int game) {
        selected = game;
    }
}
