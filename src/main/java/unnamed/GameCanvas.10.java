package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    GameMidlet midlet = null;
    static GameCanvas instance = null;   // 游戏画布实例
    public int score = 0;
    int level = 1;
    public static int screenState = 0;
    private int menuIndex = 0;
    private String[] labels = null;
    private MapMenu menu3 = null;
    private boolean[] collectTask = new boolean[18];
    static int animTick = 0;
    private static int frameTick = 0;
    static int drawDepth = 0;
    int chapter = 0;
    short chapter3 = 0;
    int chapter2 = 0;
    private short[] tableData = null;
    public static Image[][] images = new Image[85][];                  // 图片资源
    static int phase = 0;
    public static byte[] bestScores = new byte[48];
    private Vector messages = new Vector<>();
    public Player player = null;
    static Builder map = null;
    public static int cameraX;
    public static int cameraY = 6;
    private int actionTimer = 0;
    public SoundPlayer battle = null;
    static GameData gameData = null;
    public SaveManager menu = null;
    private Image background3 = null;
    public static Graphics graphics;
    static int[] counters = new int[7];
    private boolean[] achievementFlags = {false, false, false};
    private Image headImage = null;
    private String[] textLines;
    private String loadingText;
    static int globalCounter = 0;
    private int totalRating;
    private int killCount;
    private int gemRating;
    private int critical;
    int lives;
    private int coinCount;
    private int gemCount;
    private int elapsedSeconds;
    private int alpha;
    private int animPhase2;
    private int posX2;
    private int posX;
    private int pendingCount;
    private int targetPosY;
    private int[] cooldowns;
    int page;
    private int cameraTargetX;
    private int cameraTargetY;
    private String[] dialogLines;
    private Image[] sprites;
    static int menuCursor = 0;
    static int menuTop = 0;
    private int dialogId;
    static int stateFlag = 0;
    private short[] mapLayout;
    private byte difficulty;
    private byte[] bytes;
    private boolean gameOver;
    private int endTicks;
    private short[] attributes;
    private long startTime;
    private int tipIndex;
    private MapSprite cursor;
    private MapSprite enemySprite;
    private boolean firstVisit;
    private int characterType;
    private static int mapOffsetX = 0;
    private static int mapOffsetY = 0;
    public static int selectedSlot = -1;
    private static short[][] buttonTexts = null;
    private static int bonusIndex;
    static int entryMode;
    int bgColor;
    int highlightColor;
    private int questIndex;
    EntityList inventory;                                           // 背包

    private void renderCurrentScreen() {
        switch (phase) {
            case 0:
                renderWorld(cameraTargetX, cameraTargetY);
                drawPanel();
                return;
            case 1:
                renderWorld(cameraTargetX, cameraTargetY);
                drawDialog2();
                return;
            case 3:
            {
                // map screen: rooms as framed rectangles, markers for own and target position
                drawBackground();
                if (chapter > 9) {
                    graphics.setColor(16776960);
                    graphics.drawString("\u6b64\u5904\u65e0\u5730\u56fe", 160, 100, 17);
                    graphics.drawString("\u63090\u952e\u8fd4\u56de\u6e38\u620f", 160, 140, 17);
                    return;
                }
                // Each room is one record of difficulty shorts: type, then x, y, width and height
                // in map units. The three passes must run in this order, since each paints over
                // the one before to leave a light frame around a dark border.
                for (int j = 0; j < mapLayout.length; j += difficulty) {
                    switch (mapLayout[j]) {
                        case 0:
                        case 1:
                        case 2:
                            fillRect(scaleToWidth(mapLayout[j + 1]) + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]), scaleToHeight(mapLayout[j + 4]), 16316624);
                            break;
                        default:
                            break;
                    }
                }
                for (int j = 0; j < mapLayout.length; j += difficulty) {
                    switch (mapLayout[j]) {
                        case 0:
                        case 1:
                        case 2:
                            fillRect(scaleToWidth(mapLayout[j + 1]) + 1 + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + 1 + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]) - 2, scaleToHeight(mapLayout[j + 4]) - 2, 13668684);
                            break;
                        default:
                            break;
                    }
                }
                // Type 0 gets its inside refilled on all sides. Type 1 keeps its full width, so
                // its left and right edges stay open. Type 2 keeps its full height, so its top and
                // bottom edges stay open.
                for (int j = 0; j < mapLayout.length; j += difficulty) {
                    switch (mapLayout[j]) {
                        case 0:
                            fillRect(scaleToWidth(mapLayout[j + 1]) + 2 + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + 2 + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]) - 4, scaleToHeight(mapLayout[j + 4]) - 4, 16316624);
                            break;
                        case 1:
                            fillRect(scaleToWidth(mapLayout[j + 1]) + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + 2 + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]), scaleToHeight(mapLayout[j + 4]) - 4, 16316624);
                            break;
                        case 2:
                            fillRect(scaleToWidth(mapLayout[j + 1]) + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]) - 4, scaleToHeight(mapLayout[j + 4]), 16316624);
                            break;
                        default:
                            break;
                    }
                }
                // Start of the current room's record, e.g. difficulty 5 and chapter3 3 give 15, so
                // its x sits at 16. Anchor 3 centres the marker on the room.
                int current = chapter3 * difficulty;
                graphics.drawImage(images[80][1], scaleToWidth(mapLayout[current + 1]) + scaleToWidth(mapLayout[current + 3]) / 2 + mapOffsetX,
                        scaleToHeight(mapLayout[current + 2]) + scaleToHeight(mapLayout[current + 4]) / 2 + mapOffsetY, 3);
                // Quest records are 12 shorts long: field 3 is compared with chapter2 and field 4
                // with chapter3. A questIndex of -1 means no target marker.
                if (questIndex != -1 && chapter2 == gameData.questData[questIndex * 12 + 3]) {
                    if (gameData.questData[questIndex * 12 + 4] == chapter3) {
                        // target in the current room: blink the marker
                        if (animTick / 6 % 3 == 0) {
                            graphics.drawImage(images[80][0], scaleToWidth(mapLayout[current + 1]) + scaleToWidth(mapLayout[current + 3]) / 2 + mapOffsetX,
                                    scaleToHeight(mapLayout[current + 2]) + scaleToHeight(mapLayout[current + 4]) / 2 + mapOffsetY, 3);
                        }
                    } else {
                        int target = gameData.questData[questIndex * 12 + 4] * difficulty;
                        graphics.drawImage(images[80][0], scaleToWidth(mapLayout[target + 1]) + scaleToWidth(mapLayout[target + 3]) / 2 + mapOffsetX,
                                scaleToHeight(mapLayout[target + 2]) + scaleToHeight(mapLayout[target + 4]) / 2 + mapOffsetY, 3);
                    }
                }
                graphics.setColor(0);
                graphics.drawImage(images[80][1], 20, 210, 3);
                graphics.drawString("\u6211\u7684\u4f4d\u7f6e", 30, 220, 36);
                graphics.drawImage(images[80][0], 320 - graphics.getFont().stringWidth("\u76ee\u6807\u4f4d\u7f6e") - 20, 210, 3);
                graphics.drawString("\u76ee\u6807\u4f4d\u7f6e",
                        320 - graphics.getFont().stringWidth("\u76ee\u6807\u4f4d\u7f6e") - 5, 225, 36);
                TextDrawer.drawText("\u63090\u952e\u8fd4\u56de\u6e38\u620f", 160, 220, 3, 0);
                graphics.drawString("\u63092,4,6,8\u952e\u79fb\u52a8\u5730\u56fe", 160, 20, 17);
                return;
            }
            case 4:
                renderWorld(cameraTargetX, cameraTargetY);
                drawPanel();
                break;
            default:
                break;
        }
    }

    private void loadMapLayout() {
    	try
    	{
	        if(chapter > 10)
	            return;
	        // recordSize is copied right after each read, so each file keeps its own stride even
	        // though both reads go through the same field.
	        short[] mapData = ResourceUtil.readShorts(getClass().getResourceAsStream("/dat/m1.gl"));
	        difficulty = ResourceUtil.recordSize;
	        short[] boundaryData = ResourceUtil.readShorts(getClass().getResourceAsStream("/dat/m2.gl"));
	        byte b = ResourceUtil.recordSize;
	        // The m2 row for chapter2 holds the first record and the record count. The copy stops
	        // early if m1 runs out, and any remaining records stay zero.
	        mapLayout = new short[boundaryData[b * chapter2 + 1] * difficulty];
	        for(int j = 0; j < mapLayout.length && boundaryData[b * chapter2] * difficulty + j < mapData.length; j++)
	            mapLayout[j] = mapData[boundaryData[b * chapter2] * difficulty + j];

	        if(images[80] == null)
	        {
	            images[80] = new Image[2];
	            images[80][0] = ResourceUtil.loadImage("/img/80/0.png");
	            images[80][1] = ResourceUtil.loadImage("/img/80/1.png");
	        }
    	}
    	catch(Exception e)
    	{
    		// On failure the error is only printed, and mapLayout keeps whatever it held before.
    		e.printStackTrace();
    	}
    }

    private static int scaleToWidth(int i)
    {
        // Map units to screen pixels: 176 maps to 240 and 88 to 120, with the fraction dropped.
        return (i * 240) / 176;
    }

    private static int scaleToHeight(int i)
    {
        // 208 maps to 320 and 104 to 160, with the fraction dropped.
        return (i * 320) / 208;
    }

    private void loadPaletteEntry(int i)
    {
        // The file is read again on every call. Entry i takes three bytes from 3*i, so i = 2 reads
        // 6..8. bytes must already hold at least three elements.
        byte[] temp = ResourceUtil.readBytes(getClass().getResourceAsStream("/dat/ding.gl"));
        bytes[0] = temp[i * 3];
        bytes[1] = temp[i * 3 + 1];
        bytes[2] = temp[i * 3 + 2];
    }

    /**
     * Keeps messages sorted by ascending depth. An item whose depth equals one already stored goes
     * before the first such item, so among equal depths the newest comes first.
     */
    private void addSortedSprite(DrawItem sprite) {
        if(messages.size() == 0)
        {
            messages.addElement(sprite);
            return;
        }
        // Fast path: the item is deeper than everything stored, so it goes at the end.
        if(((DrawItem)messages.elementAt(messages.size() - 1)).depth < sprite.depth)
        {
            messages.addElement(sprite);
            return;
        }
        for(int j = 0; j < messages.size(); j++)
            if(((DrawItem)messages.elementAt(j)).depth >= sprite.depth)
            {
                messages.insertElementAt(sprite, j);
                return;
            }
    }
    
    private void drawTextScroll(String[] string) {
        int height = graphics.getFont().getHeight();
        int count = string.length * height;
        // endTicks is the scroll offset in pixels. Once every line has passed it is clamped and
        // gameOver is set.
        if(endTicks > count)
        {
            endTicks = count;
            gameOver = true;
        }
        // Lines start at y 195 and move up. The clip keeps them inside 30..200.
        graphics.setClip(0, 30, 320, 170);
        graphics.setColor(0);
        for(int i = 0; i < string.length; i++)
            if(i == 0)
                graphics.drawString("\u674e\u5143\u9738\u7684\u52c7\u529b", 160, 195 + i * height - endTicks, Graphics.TOP | Graphics.HCENTER);
            else
                graphics.drawString(string[i], 160, 195 + i * height - endTicks, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * i must not be negative. The result has at most seven digits, so 12345678 keeps only its low
     * seven.
     */
    private static byte[] toDigits(int i)
    {
        byte len = 7;
        if(i == 0)
            len = 1;
        else
        {
            // One digit is dropped for each power of ten above i: 345 stops at k = 100 with len 3.
            for(int k = 1000000; i < k; k /= 10)
                len--;

        }
        byte[] bytes = new byte[len];
        for(int i2 = bytes.length - 1; i2 >= 0; i2--)
        {
            bytes[i2] = (byte)(i % 10);
            i /= 10;
        }
        return bytes;
    }

    /**
     * Digit d is frame 24 + d of group 26, with 9 pixels per digit, so 345 spans 27 pixels. The
     * digit count is returned so callers can place what follows.
     */
    static int drawNumber(int i, int j, int k) {
        byte[] bytes = toDigits(i);
        for(int l = 0; l < bytes.length; l++)
            drawFrame(26, bytes[l] + 24, j + l * 9, k, 0, 20);

        return bytes.length;
    }

    private static void drawImageIfPresent(Image image, int xIncrement, int yIncrement, int anchor){
    	if(image != null)
    		graphics.drawImage(image, xIncrement, yIncrement, anchor);
    }

    private void initStageScreen()
    {
        headImage = null;
        screenState = 3;
        animTick = 0;
        labels = ResourceUtil.readLines(getClass().getResourceAsStream("/txt/1.txt"));
        if(images[36] == null)
        {
            images[36] = new Image[1];
            images[36][0] = ResourceUtil.loadImage("/img/36.png");
        }
    }

    private static void drawDirectionArrow(int i, int j2, int dir)
    {
        // frameTick / 2 % 2 bobs the arrow by one pixel every two ticks in its own direction: -1
        // left, 1 right, 3 up, 4 down. Any other value draws nothing.
        switch(dir)
        {
        case -1: 
            drawFrame(27, 10, i - frameTick / 2 % 2, j2, 0, 20);
            drawFrame(26, 38, i - frameTick / 2 % 2 + 4, j2 + 4, 0, 20);
            break;
        case 1: 
        	drawFrame(27, 12, i + frameTick / 2 % 2, j2, 0, 20);
        	drawFrame(26, 40, i + frameTick / 2 % 2 + 2, j2 + 4, 0, 20);
            break;
        case 3: 
        	drawFrame(27, 11, i, j2 - frameTick / 2 % 2, 0, 20);
        	drawFrame(26, 36, i + 5, j2 - frameTick / 2 % 2 + 6, 0, 20);
            break;
        case 4: 
        	drawFrame(27, 13, i, j2 + frameTick / 2 % 2, 0, 20);
        	drawFrame(26, 42, i + 5, j2 + frameTick / 2 % 2 + 3, 0, 20);
            break;
        }
    }

    public final void drawPointer(int mode, int x, int y)
    {
        // images[27] must already be loaded, since only its first frame is tested. Positions are
        // world coordinates, turned into screen coordinates by subtracting the camera and 80
        // pixels.
        if(images[27][0] != null)
            switch(mode)
            {
            case 0: // '\0'
                // Modes 0 and 2 are hidden in chapter 0.
                if(chapter == 0)
                    return;
                drawFrame(27, 43, x - cameraX, y - cameraY + frameTick / 2 % 2 + -80, 0, 20);
                return;

            case 2: // '\002'
                if(chapter == 0)
                    return;
                drawFrame(27, 42, x - cameraX + frameTick / 2 % 2, y - cameraY + -80, 0, 20);
                return;

            case 1: // '\001'
            	drawFrame(27, 45, x - cameraX, y + -80 - cameraY - frameTick / 2 % 2, 0, 36);
                break;

            case 3: // '\003'
            	drawFrame(27, 44, x - cameraX - frameTick / 2 % 2, y + 0 - cameraY - 80, 0, 24);
                break;
            }
    }

    public final void drawBackground()
    {
        // The offset wraps every 176 pixels, and three copies at that spacing cover the 320-pixel
        // width while scrolling.
        int scroll = frameTick % 176;
        try{
        	if(background3 == null)
                background3 = Image.createImage("/img/100.png");
        }catch (IOException e)
        {
        e.printStackTrace();
        }

        for(int tile = 0; tile < 3; tile++)
        {
            drawImageIfPresent(background3, tile * 176 - scroll, 0, 20);
            drawImageIfPresent(background3, tile * 176 - scroll, 166, 20);
        }

        int i = frameTick % 70;
        // Six copies 70 pixels apart, starting one step left of the screen, keep the strip
        // gap-free as i runs from 0 to 69.
        for(int j = 0; j < 5 + 1; j++)
        {
        	drawFrame(27, 32, (j - 1) * 70 + i, 0, 0, 20);
        	
        	drawFrame(27, 32, (j - 1) * 70 + i, 224, 0, 20);
        }
    }

    private void drawCaption(int x, int y, int width, int height, int color, int skillid) {
        drawBox(115, 1 + y, 120, 26, color);
        drawFrame(27, 4 + skillid, 95, y, 0, 20);
    }

    final void drawLeftPanel() {
        int rect[] = {
            260, 210, 55, 30
        };
        drawBox(rect[0], rect[1], rect[2], rect[3] - 3, 5);
        drawFrame(27, 6, (rect[0] + attributes[0]) - 17, rect[1], 2, 20);
        drawFrame(43, 67, rect[0] + 5, rect[1] + 5, 0, 20);
        drawFrame(43, 68, rect[0] + 25, rect[1] + 5, 0, 20);
    }

    final void drawRightPanel() {
        int rect[] = {
            5, 210, 55, 30
        };
        drawBox(rect[0], rect[1], rect[2], rect[3] - 3, 5);
        drawFrame(27, 6, rect[0] - 5, rect[1], 0, 20);
        drawFrame(43, 69, 15, rect[1] + 5, 0, 20);
        drawFrame(43, 70, 35, rect[1] + 5, 0, 20);
    }
    
    public final void startLevel(int width)
    {
        if(sprites != null)
        {
            sprites = null;
        }
        screenState = 1;
        images[0] = null;
        animTick = 0;
        menuIndex = 8;
        images[42] = new Image[28];
        images[42][0] = ResourceUtil.loadImage("/img/42/0.png");
        ResourceUtil.readLines(getClass().getResourceAsStream("/txt/tips.txt"));
        ResourceUtil.random(14);
        labels = ResourceUtil.readLines(getClass().getResourceAsStream("/txt/1.txt"));
        playScreenMusic(screenState);	/*音乐*/
        // loadingData holds pairs, and the second of each pair names the head image: tipIndex 3
        // uses loadingData[7]. loading.txt needs at least loadingData.length / 2 lines.
        tipIndex = ResourceUtil.random(gameData.loadingData.length / 2);
        loadingText = ResourceUtil.readLines(getClass().getResourceAsStream("/txt1/loading.txt"))[tipIndex];
        startTime  = System.currentTimeMillis();
        headImage = ResourceUtil.loadImage(new StringBuffer().append("/img/42/").append(gameData.loadingData[(tipIndex << 1) + 1]).append(".png").toString());
    }

    private void playScreenMusic(int screen) {
        if(battle.enabled)
            battle.play(gameData.musicList[screen]);
    }

    private void enterHelpScreen() {
        if(images[36] == null)
        {
            images[36] = new Image[1];
            images[36][0] = ResourceUtil.loadImage("/img/36.png");
        }
        screenState = 4;
        animTick = 0;
        labels = ResourceUtil.readLines(getClass().getResourceAsStream("/txt/3.txt"));
        if(score == 0)
        {
            actionTimer = 0;
        } else
        {
            actionTimer = 1;
        }
        playScreenMusic(screenState);
    }

    private void enterStage2(int width) {
        images[56] = null;
        enterStage(0);
        // A score of 0 marks the first run. It is set to 1 and saved before stage 31 is shown, so
        // the intro plays only once. Later runs load the save instead.
        if(score == 0)
        {
            score = 1;
            menu.save();
            enterStage(31);
            firstVisit = true;
        }
        else {
        	menu.load();
        }
	    screenState = 21;
	    animTick = 0;
	    // A width of 4 or more selects mode 3 with a bonus index, e.g. 6 gives bonus 2. Smaller
	    // values give mode width - 1.
	    if (width >= 4) {
	      entryMode = 3;
	      bonusIndex = (width - 4);
	    }
	    else {
	      entryMode = (width - 1);
	    }

        if(chapter == 0)
            chapter = 1;

        // Each of these stages plays once per save flag, and at most one of them plays per call.
        if(level == 3 && chapter == 2 && !achievementFlags[0])
        {
            enterStage(26);
            achievementFlags[0] = true;
        } else
        if(level == 5 && chapter == 4 && !achievementFlags[1])
        {
            enterStage(27);
            achievementFlags[1] = true;
        } else
        if(level == 8 && chapter == 7 && !achievementFlags[2])
        {
            enterStage(28);
            achievementFlags[2] = true;
        }
        map = new Builder(this);
        int mapLevel = level > 9 ? 9 : level;
        menu3 = map.createMenu(24, mapLevel - 1, 114, 55);
        // atlasData has six shorts per chapter, with x and y at offsets 0 and 1.
        cursor = map.createSprite(59, gameData.atlasData[chapter * 6], gameData.atlasData[chapter * 6 + 1]);
        // Levels without a case leave the marker at -100, -100 and set characterType to -1.
        short markerX = -100;
        short markerY = -100;
        switch(level)
        {
        default:
            characterType = -1;
            break;

        case 1: // '\001'
            if(firstVisit)
            {
                // Record 13 (13 * 6 = 78) is used on the first visit.
                markerX = gameData.atlasData[78];
                markerY = gameData.atlasData[79];
                characterType = 13;
            } else
            {
                markerX = gameData.atlasData[6];
                markerY = gameData.atlasData[7];
                characterType = 1;
            }
            break;

        case 3: // '\003'
            if(counters[6] == 0)
            {
                // Record 10 (10 * 6 = 60) is used while counters[6] is 0.
                markerX = gameData.atlasData[60];
                markerY = gameData.atlasData[61];
                characterType = 10;
            } else
            {
                markerX = gameData.atlasData[level * 6];
                markerY = gameData.atlasData[level * 6 + 1];
                characterType = level;
            }
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            markerX = gameData.atlasData[level * 6];
            markerY = gameData.atlasData[level * 6 + 1];
            characterType = level;
            break;
        }
        enemySprite = map.createSprite(63, markerX, markerY);
        // The cursor position is taken before refresh().
        posX = cursor.x;
        pendingCount = cursor.y;
        cursor.refresh();
        loadImageGroup(68);
        loadImageGroup(73);
        labels = ResourceUtil.readLines(getClass().getResourceAsStream("/txt/4.txt"));
        buttonTexts = ResourceUtil.readShortTable(getClass().getResourceAsStream("/dat/img/map.txt"));
        TextDrawer.loadTable(getClass().getResourceAsStream("/dat/img/d_map.txt"), (byte) 3, TextDrawer.tables[0]);
        playScreenMusic(screenState);
    }

    private void finishStage()
    {
        if(chapter == 0)
        {
            player.targetIndex = -1;
            player.targetSlot = -1;
            for(int i = 0; i < inventory.items.length; i++)
            {
                if(inventory.items[i] == null || inventory.items[i].id != 53 && inventory.items[i].id != 56)
                	continue;
                inventory.items[i] = null;
                inventory.compact();
                // compact() shifts the remaining items, so the scan restarts from 0 and no item is
                // skipped.
                i = -1;
            }

        }
        if(chapter <= 9)
        {
            if(chapter > 0)
            {
                // ratings are clamped to 20..100 and the best per chapter is kept
                coinCount = cooldowns[0] + cooldowns[1] + cooldowns[2] + cooldowns[3];
                // drawDepth is scaled by 60/1000: 1000 gives 60 seconds.
                elapsedSeconds = (drawDepth * 60) / 1000;
                // Reaching a fifth of the chapter's target already earns 100: with a target of 50,
                // collecting 10 gives 100.
                killCount = (coinCount * 500) / gameData.actionSetData[chapter << 2];
                gemRating = (gemCount * 500) / gameData.actionSetData[(chapter << 2) + 1];
                // Each two seconds over the chapter's par time costs one point.
                critical = 100 - (elapsedSeconds - gameData.actionSetData[(chapter << 2) + 2]) / 2;
                killCount = killCount <= 100 ? killCount : 100;
                killCount = killCount >= 20 ? killCount : 20;
                gemRating = gemRating <= 100 ? gemRating : 100;
                gemRating = gemRating >= 20 ? gemRating : 20;
                critical = critical <= 100 ? critical : 100;
                critical = critical >= 20 ? critical : 20;
                lives = lives <= 100 ? lives : 100;
                lives = lives >= 20 ? lives : 20;
                totalRating = (killCount + gemRating + critical + lives) / 4 + 1;
                totalRating = totalRating <= 100 ? totalRating : 100;
                totalRating = totalRating <= 100 ? totalRating : 100;
                totalRating = totalRating >= 20 ? totalRating : 20;
                // Five bytes per chapter. Chapters 1..9 use 45 of the 48 entries, and clamped
                // values up to 100 fit in a byte.
                bestScores[(chapter - 1) * 5] = (byte)((bestScores[(chapter - 1) * 5] >= killCount ? (int)bestScores[(chapter - 1) * 5] : killCount));
                bestScores[(chapter - 1) * 5+1] = (byte)((bestScores[(chapter - 1) * 5 + 1] >= gemRating ? (int)bestScores[(chapter - 1) * 5 + 1] : gemRating));
                bestScores[(chapter - 1) * 5+2] = (byte)((bestScores[(chapter - 1) * 5 + 2] >= critical ? (int)bestScores[(chapter - 1) * 5 + 2] : critical));
                bestScores[(chapter - 1) * 5+3] = (byte)((bestScores[(chapter - 1) * 5 + 3] >= lives ? (int)bestScores[(chapter - 1) * 5 + 3] : lives));
                bestScores[(chapter - 1) * 5+4] = (byte)((bestScores[(chapter - 1) * 5 + 4] >= totalRating ? (int)bestScores[(chapter - 1) * 5 + 4] : totalRating));
            } else
            if(chapter == 0)
            {
                // Chapter 0 gets full ratings and stores no best scores. lives is left unchanged.
                killCount = 100;
                gemRating = 100;
                critical = 100;
                totalRating = 100;
            }
        }
        // The save comes after the best scores are updated and before the stage is closed.
        menu.save();
        map.closeStage(chapter2);
        screenState = 20;
        animTick = 0;
        enterStage(30);
    }
}
