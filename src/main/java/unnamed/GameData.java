/*
 * GameData holds the game's lookup tables, read from classpath resources through ResourceLoader
 * and MovReader into package-visible fields. Every field starts null and is filled only by the
 * loader that names it, so a loader must run before its fields are read. loadAllData fills most
 * tables in one fixed sequence and patches a few entries after reading. loadSprites fills the
 * three character resource sets, and loadFlopData swaps a single table on demand.
 */
package unnamed;

public final class GameData {
    // Core game data
    byte[] recommendations = null;
    /**
     * Like every array field here, this stays null until loadAllData assigns it, and a second call
     * replaces it with a newly read array.
     */
    short[] weaponData      = null;
    short[] shopData        = null;
    byte[] bossAwardData   = null;
    /**
     * Both movie tables are row arrays that MovReader builds from the .mov files, one table per
     * file.
     */
    short[][] movie1        = null;
    short[][] movie0        = null;
    byte[] triggers        = null;
    /**
     * headData0 is read as a byte matrix, while headData1 below is read from its own file as a
     * flat byte array.
     */
    byte[][] headData0   = null;
    byte[] loadingData     = null;
    short[] gameValues     = null;
    byte[] criticalData    = null;
    byte[] actData         = null;
    short[][] chapterScripts = null;
    short[][] eventScripts = null;
    byte[] headData1 = null;
    String[] textLines6     = null;
    /**
     * moveDataRight is read as a byte matrix from moveR.data, while moveData is a flat short table
     * from move.data.
     */
    byte[][] moveDataRight = null;
    short[] moveData       = null;
    byte[] respawnData     = null;
    short[] damageTable    = null;
    short[] attackEffectMagicData = null;
    short[] attackEffectBurstData = null;
    byte[] attackEffectPaletteData = null;
    short[] questData      = null;
    short[] enemyGraphicData = null;
    byte[] speedData       = null;
    short[] bonusRewardData = null;
    short[] needData       = null;
    short[] areaData       = null;
    short[] tableData      = null;
    short[] valueData      = null;
    short[] enemyData      = null;
    byte[] aiMoveData     = null;
    byte[] aiAttackData   = null;
    short[] atlasData      = null;

    // Character/environment resources
    short[][] charPieceData   = null;
    /**
     * These four fields are indexed by character set 0 to 2 and are filled only by loadSprites.
     */
    short[][] charFrameData   = null;
    /**
     * Each set's frames are read from the same .frm file as charFrameData, but parsed as separate
     * rows.
     */
    short[][][] charFrames    = null;
    short[][][] charActions   = null;
    /**
     * After reading, loadAllData clears entries 11, 14 and 21.
     */
    byte[] musicList       = null;
    /**
     * loadFlopData sets this field, and each successful call replaces the previous table.
     */
    byte[] flopData        = null;
    short[] actionSetData  = null;
    String[] textLines4     = null;

    // AI-related data
    byte[] aiTargetData    = null;
    byte[] aiQuickData     = null;
    byte[] aiSkillData     = null;
    byte[] aiRetreatData   = null;
    byte[] aiSpecialData   = null;

    // Sprite data
    short[] sprite54       = null;
    short[] sprite43       = null;
    short[] sprite26       = null;
    short[] sprite27      = null;
    short[] sprite36       = null;
    short[] sprite67      = null;
    short[] sprite44    = null;

    static byte entrySize = 4;
    static byte largeSize = 8;

    /**
     * Builds three parallel sets, so set i of every array comes from files numbered i + 22. For
     * example, set 0 uses /char/22.mou, /char/22.frm and /char/22.act, and set 2 uses the files
     * numbered 24.
     */
    final void loadSprites() {
        charPieceData = new short[3][];
        charFrameData = new short[3][];
        charFrames = new short[3][][];
        charActions = new short[3][][];

        // The loop bound comes from charPieceData, which is allocated with length 3 just above, so
        // all four arrays are filled for the same indexes.
        for (int i = 0; i < charPieceData.length; i++) {
            charPieceData[i] = ResourceLoader.readShortArray(getClass(),
                "/char/" + (i + 22) + ".mou");
            charFrameData[i] = ResourceLoader.readJoinedRows(getClass(),
                "/char/" + (i + 22) + ".frm");
            // This opens a new stream on the .frm file that readJoinedRows already read by path,
            // so the two readers each get their own stream.
            charFrames[i] = ResourceLoader.readFrameRows(
                getClass().getResourceAsStream("/char/" + (i + 22) + ".frm"));
            charActions[i] = ResourceLoader.readShortMatrixStream(
                getClass().getResourceAsStream("/char/" + (i + 22) + ".act"));
        }
    }

    final void loadAllData() {
        // This method loads all game data files
        gameValues = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/_value.data"));
        weaponData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/weap.gl"));
        ResourceLoader.readLines(
            this.getClass().getResourceAsStream("/txt1/loading.txt"));
        recommendations = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/caution.gl"));
        atlasData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/atlas.gl"));
        ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/maward.gl"));
        bossAwardData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/baward.gl"));
        triggers = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/cc.gl"));
        headData0 = ResourceLoader.readByteMatrix(
            this.getClass().getResourceAsStream("/dat/d_head0.gl"));
        loadingData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/loading.data"));

        // The sprite tables are read with readShortArray, which takes the class and a path instead
        // of a stream, the same way loadSprites reads the .mou files.
        this.sprite43 = ResourceLoader.readShortArray(this.getClass(), "/mimg/43.mou");
        this.sprite26 = ResourceLoader.readShortArray(this.getClass(), "/mimg/26.mou");
        this.sprite27 = ResourceLoader.readShortArray(this.getClass(), "/mimg/27.mou");
        this.sprite36 = ResourceLoader.readShortArray(this.getClass(), "/mimg/36.mou");
        this.sprite67 = ResourceLoader.readShortArray(this.getClass(), "/mimg/67.mou");
        this.sprite44 = ResourceLoader.readShortArray(this.getClass(), "/mimg/44.mou");
        this.sprite54 = ResourceLoader.readShortArray(this.getClass(), "/mimg/54.mou");

        ResourceLoader.readShorts(
                this.getClass().getResourceAsStream("/dat/debuff.data"));
        movie1 = MovReader.read(
            this.getClass().getResourceAsStream("/dat/1.mov"));
        movie0 = MovReader.read(
            this.getClass().getResourceAsStream("/dat/0.mov"));
        aiSkillData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_s.data"));
        aiMoveData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_m.data"));
        aiAttackData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_a.data"));
        aiTargetData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_t.data"));
        aiQuickData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_q.data"));
        aiRetreatData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_r.data"));
        aiSpecialData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/ai_ygj.data"));
        bonusRewardData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/bx_reward.data"));
        needData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/need.data"));
        // Index 1 is overwritten with 150 right after reading, so the file's own value there has
        // no effect. The table must have at least two entries, or this store throws
        // ArrayIndexOutOfBoundsException.
        needData[1] = 150;
        shopData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/shop.gl"));
        criticalData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/cri.data"));
        ResourceLoader.readLines(
            this.getClass().getResourceAsStream("/txt/map.txt"));
        textLines4 = ResourceLoader.readLines(
            this.getClass().getResourceAsStream("/txt/4.txt"));
        enemyData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/enemy.data"));
        valueData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/value.data"));
        musicList = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/music/mlist.data"));

        // Entries 14, 11 and 21 are forced to zero whatever mlist.data holds. The array must
        // therefore hold at least 22 bytes, or these stores throw.
        musicList[14] = 0;
        musicList[11] = 0;
        musicList[21] = 0;

        actData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/act.data"));
        // chapterScripts and eventScripts are read as rows of shorts, giving one short array per
        // row.
        chapterScripts = ResourceLoader.readShortRows(
            this.getClass().getResourceAsStream("/dat/eve1.gl"));
        eventScripts = ResourceLoader.readShortRows(
            this.getClass().getResourceAsStream("/dat/deve.gl"));
        headData1 = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/d_head1.gl"));
        textLines6 = ResourceLoader.readLines(
            this.getClass().getResourceAsStream("/txt/6.txt"));
        moveData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/move.data"));
        moveDataRight = ResourceLoader.readByteMatrix(
            this.getClass().getResourceAsStream("/dat/moveR.data"));
        respawnData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/resp.data"));
        // damageTable and the three tables after it are read from the a_e data files, two as
        // shorts, one more as shorts and the last as bytes.
        damageTable = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/a_e.data"));
        attackEffectMagicData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/a_e_m.data"));
        attackEffectBurstData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/a_e_b.data"));
        attackEffectPaletteData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/a_e_p.data"));
        ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/h1.gl"));
        // questData is read from eve2.gl as one flat short table, unlike chapterScripts, which is
        // read row by row from eve1.gl.
        questData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/eve2.gl"));
        ResourceLoader.readBlock(
            this.getClass().getResourceAsStream("/dat/base.gl"));
        ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/attri.gl"));
        enemyGraphicData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/enemy.gl"));
        actionSetData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/as.gl"));
        areaData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/area.gl"));
        speedData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/speed.gl"));
        tableData = ResourceLoader.readShorts(
            this.getClass().getResourceAsStream("/dat/t.gl"));
    }

    /**
     * Builds the resource path from the index, for example 5 gives /dat/flop5.data. Index 13
     * returns at once and leaves flopData unchanged, so it keeps the table from the previous call,
     * or null if none was loaded.
     */
    final void loadFlopData(int flopIndex) {
        if (flopIndex == 13) {
            return;
        }
        // This assignment replaces any table loaded earlier, so callers must read flopData again
        // after each call.
        flopData = ResourceLoader.readBytes(
            this.getClass().getResourceAsStream("/dat/flop" + flopIndex + ".data"));
    }
}
