/*
 * Checks the ResourceLoader readers that compute something beyond raw reading, each on a file
 * bundled on the test classpath. Phone.start runs first, so GameCanvas's static image table
 * exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ResourceLoader readers that do more than read: each on a shipped file. */
public class ResourceTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Fails with the path as the message when the resource is missing, instead of passing null to
     * a reader.
     */
    private static InputStream in(String path) {
        InputStream s = ResourceTest.class.getResourceAsStream(path);
        assertNotNull(path, s);
        return s;
    }

    @Test
    public void readShortsAtlasKeepsRecordSize() {
        ResourceLoader.readShorts(in("/dat/atlas.gl"));
        // readShorts leaves the record size of the file it read in a static field; for the atlas
        // this is 6.
        assertEquals(6, ResourceLoader.recordSize);
    }

    @Test
    public void readShortMatrixJoinsRows() {
        // The sum of the frame rows' lengths must equal the length of the joined array for the
        // same file.
        short[][] rows = ResourceLoader.readFrameRows(in("/char/22.frm"));
        int total = 0;
        for (int i = 0; i < rows.length; i++) {
            total += rows[i].length;
        }
        assertTrue(total > 0);
        assertEquals(total, ResourceLoader.readJoinedRows(ResourceTest.class, "/char/22.frm").length);
    }

    @Test
    public void readLinesBriefings() {
        String[] lines = ResourceLoader.readLines(in("/txt1/war.txt"));
        assertTrue("chapters 0..12", lines.length >= 13);
        assertTrue("one entry per line", lines[12].length() > 0);
    }

    @Test
    public void loadImages() {
        // Entry 82 is saved and cleared so that loadImages must really load it, then put back for
        // later tests.
        javax.microedition.lcdui.Image[] kept = GameCanvas.images[82];
        GameCanvas.images[82] = null;
        ResourceLoader.loadImages(82);
        assertNotNull(GameCanvas.images[82][0]);
        GameCanvas.images[82] = kept;
    }
}
