package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each ResourceLoader reader on a shipped file it reads, with the shape its callers need. */
public class ResourceTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static InputStream in(String path) {
        InputStream s = ResourceTest.class.getResourceAsStream(path);
        assertNotNull(path, s);
        return s;
    }

    @Test
    public void readBytesMusicList() {
        assertTrue("a track per screen state up to 21", ResourceLoader.readBytes(in("/music/mlist.data")).length >= 22);
    }

    @Test
    public void readShortsAtlasKeepsRecordSize() {
        short[] atlas = ResourceLoader.readShorts(in("/dat/atlas.gl"));
        assertEquals(6, ResourceLoader.recordSize);
        assertTrue("records 0..13", atlas.length >= 84);
    }

    @Test
    public void readShortArrayFrameTable() {
        short[] frames = ResourceLoader.readShortArray(ResourceTest.class, "/mimg/43.mou");
        assertTrue("frames up to 73", frames.length >= 370 && frames.length % 5 == 0);
    }

    @Test
    public void readShortMatrixJoinsRows() {
        short[][] rows = ResourceLoader.readShortCube(in("/char/22.frm"));
        int total = 0;
        for (int i = 0; i < rows.length; i++) {
            total += rows[i].length;
        }
        assertTrue(total > 0);
        assertEquals(total, ResourceLoader.readShortMatrix(ResourceTest.class, "/char/22.frm").length);
    }

    @Test
    public void rowFilesGiveTheRowsTheirCallersIndex() {
        short[][] frames = ResourceLoader.readShortCube(in("/char/22.frm"));
        assertTrue("four shorts per part", frames.length > 0 && frames[0].length > 0 && frames[0].length % 4 == 0);
        short[][] acts = ResourceLoader.readShortMatrixStream(in("/char/22.act"));
        assertTrue("act ids up to 83", acts.length >= 84 && acts[83].length >= 4);
        assertTrue("chapters 0..9", ResourceLoader.readShortRows(in("/dat/eve1.gl")).length >= 10);
        short[][] names = ResourceLoader.loadTable(in("/dat/img/map.txt"));
        assertTrue("chapters 0..12", names.length >= 13 && names[12].length > 0);
    }

    @Test
    public void readByteMatrixDialogHeads() {
        byte[][] heads = ResourceLoader.readByteMatrix(in("/dat/d_head0.gl"));
        assertTrue(heads.length > 0 && heads[0].length > 2);
    }

    @Test
    public void readBlockBase() {
        assertEquals("u16 length 0", 0, ResourceLoader.readBlock(in("/dat/base.gl")).length);
    }

    @Test
    public void readLinesBriefings() {
        String[] lines = ResourceLoader.readLines(in("/txt1/war.txt"));
        assertTrue("chapters 0..12", lines.length >= 13);
        assertTrue(lines[12].length() > 0 && !lines[12].endsWith("\r"));
    }

    @Test
    public void readTextCaption() {
        assertTrue(ResourceLoader.readText(in("/txt/caption/0.txt")).length() > 0);
    }

    @Test
    public void loadImageAndLoadImages() {
        Image bar = ResourceLoader.loadImage("/img/76.png");
        assertTrue("drawn 140x51", bar.getWidth() >= 140 && bar.getHeight() >= 51);
        Image[] kept = GameCanvas.images[82];
        GameCanvas.images[82] = null;
        ResourceLoader.loadImages(82);
        assertNotNull(GameCanvas.images[82][0]);
        GameCanvas.images[82] = kept;
    }
}
