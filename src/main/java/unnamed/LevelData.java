/*
 * Holds one level's raw short tables and turns them into enemies, items, drawn background sprites,
 * exit pointers and exit hit tests. Enemy, sprite and item tables are read as 11-short records.
 * Exit tables are read as 9-short records, with an exit's type at [8] and its two payload values
 * at [6] and [7]. applyConfig copies config entries into static Level fields that checkHit and
 * drawSprites read, so it should run before them. Every table starts null and must be assigned
 * before the method that reads it is called.
 */
package unnamed;

final class LevelData {

    /** 所属关卡对象引用 */
    private final Level owner;

    /** 敌人刷怪数据 */
    short[] enemyData;

    /** 背景精灵数据 */
    short[] spriteData;

    /** 物品刷出数据 */
    short[] itemData;

    /** 关卡配置数据 (fadeA/B, 触发条件等) */
    short[] configData;

    /** 动态事件数据 */
    short[] exitData;

    //========================================================
    // 构造与初始化
    //========================================================

    LevelData(Level owner) {
        // All five tables start null, so calling a method before its table is assigned throws
        // NullPointerException.
        this.owner = owner;
        enemyData = null;
        spriteData = null;
        itemData = null;
        configData = null;
        exitData = null;
    }

    //========================================================
    // 关卡配置应用
    //========================================================

    /** 应用关卡配置到触发条件和渐变系统 */
    final void applyConfig() {
        // configData needs at least 11 entries, and entries 2 to 6 are not read here. The room
        // edges written here are the exact coordinates that checkHit compares against.
        Level.fadeA = configData[0];
        Level.fadeB = configData[1];
        Level.roomLeft = configData[7];       // A列触发条件
        Level.roomRight = configData[8];       // B列触发条件
        Level.roomBottom = configData[9];       // B行触发条件
        Level.roomTop = configData[10];      // A行触发条件
    }

    //========================================================
    // 事件触发检测
    //========================================================

    /** 检测坐标是否触发指定类型的事件
     *
     * @param x X 坐标
     * @param y Y 坐标
     * @param offsetX 类型3事件的 X 偏移
     * @param offsetY 类型1事件的 Y 偏移
     * @param result 输出参数：[0]、[1] 为命中事件的附加数据
     * @param type 事件类型 (0~3)
     */
    final boolean checkHit(int x, int y, int offsetX, int offsetY, short[] result, int type) {
        int targetX = 0, targetY = 0;
        boolean hit = false;
        // Integer division drops a trailing partial record. Only records whose type at [8] equals
        // type are tested, and the first one that hits wins.
        for (int k = 0; k < this.exitData.length / 9; k++) {
            if (type == this.exitData[k * 9 + 8]) {
                switch (this.exitData[k * 9 + 8]) {
                    case 0:
                        // Types 0 and 1 shift the record's x left by 5 before the range test.
                        targetX = this.exitData[k * 9] - 5;
                        targetY = this.exitData[k * 9 + 1];
                        break;
                    case 1:
                        targetX = this.exitData[k * 9] - 5;
                        targetY = this.exitData[k * 9 + 1] - offsetY;
                        // In chapter 10, type 1 targets are raised by a further 40.
                        if (this.owner.canvas.chapter == 10) targetY -= 40;
                        break;
                    case 2:
                        targetX = this.exitData[k * 9];
                        targetY = this.exitData[k * 9 + 1];
                        break;
                    case 3:
                        targetX = this.exitData[k * 9] - offsetX;
                        targetY = this.exitData[k * 9 + 1];
                        break;
                }
                // Types 0 and 1 need y exactly on the top or bottom edge and x strictly within 35
                // of targetX. Types 2 and 3 need x exactly on the left or right edge and y
                // strictly within 35 of targetY. Example: a type 0 record at x 100 gives targetX
                // 95, so any x from 61 to 129 hits when y equals roomTop.
                hit = false;
                switch (this.exitData[k * 9 + 8]) {
                    case 0:
                        if (y == Level.roomTop && x > targetX - 35 && x < targetX + 35)
                            hit = true;
                        break;
                    case 1:
                        if (y == Level.roomBottom && x > targetX - 35 && x < targetX + 35)
                            hit = true;
                        break;
                    case 2:
                        if (x == Level.roomLeft && y > targetY - 35 && y < targetY + 35)
                            hit = true;
                        break;
                    case 3:
                        if (x == Level.roomRight && y > targetY - 35 && y < targetY + 35)
                            hit = true;
                        break;
                }
                if (hit) {
                    // result needs room for two entries and is written only on a hit; on a miss it
                    // keeps whatever the caller put there.
                    result[0] = this.exitData[k * 9 + 6];
                    result[1] = this.exitData[k * 9 + 7];
                    return true;
                }
            }
        }
        return false;
    }

    //========================================================
    // 敌人创建
    //========================================================

    /** 根据敌人刷出数据创建敌人数组, 坐标偏移+62像素 */
    final Enemy[] createEnemies() {
        // An empty table gives null, not an empty array, so callers must handle null. Example: 22
        // shorts make two enemies, read from offsets 0 and 11.
        if (this.enemyData.length > 0) {
            Enemy[] enemies = new Enemy[this.enemyData.length / 11];
            for (int i = 0; i < enemies.length; ++i) {
                int base = i * 11;
                // Fields used: [0] x, [1] y, [2] variant, [3] facing, [4] image, [7] team.
                enemies[i] = new Enemy(this.owner.canvas, (byte) this.enemyData[base + 7], this.enemyData[base + 2]);
                // init runs before position, direction and image are set, so the values assigned
                // below are the ones that remain.
                enemies[i].init();
                enemies[i].x = this.enemyData[base];
                enemies[i].y = this.enemyData[base + 1] + 62;
                // A value of 1 faces left.
                if (this.enemyData[base + 3] == 1) {
                    enemies[i].direction = -1;
                } else {
                    enemies[i].direction = 1;
                }
                enemies[i].imageIndex = (byte) this.enemyData[base + 4];
            }
            return enemies;
        }
        return null;
    }

    //========================================================
    // 物品创建
    //========================================================

    /** 根据物品数据创建Item数组 */
    final Item[] createItems() {
        // Unlike createEnemies, an empty table gives a zero-length array here. Each item takes its
        // [7], [0] and [1] entries together with Level.itemBase.
        Item[] items = new Item[this.itemData.length / 11];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new Item(this.owner, Level.itemBase,
                    this.itemData[i * 11 + 7], this.itemData[i * 11], this.itemData[i * 11 + 1]);
        }
        return items;
    }

    //========================================================
    // 背景精灵绘制
    //========================================================

    /** 绘制指定图层的背景精灵
     *
     * @param layer 图层编号
     * @param cameraX 背景 X 偏移
     * @param cameraY 背景 Y 偏移
     */
    final void drawSprites(int layer, int cameraX, int cameraY) {
        int count = this.spriteData.length / 11;
        try {
            // If either fade value is exactly 100, only a black 240 by 320 outline at the origin
            // is drawn and no sprites are.
            if (Level.fadeB == 100 || Level.fadeA == 100) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawRect(0, 0, 240, 320);
                return;
            }
            for (int k = 0; k < count; k++) {
                // Sprites are filtered by their layer entry at [9], so each layer needs its own
                // call.
                if (layer != this.spriteData[k * 11 + 9]) {
                    continue;
                }
                // The image row comes from areaData at areaId times 6 and the column from the
                // sprite's [7], and null slots are skipped. The sprite is drawn top-left anchored
                // (anchor 20) at its [0] and [1] less the camera, with a further 80 taken off y.
                if (GameCanvas.images[GameCanvas.gameData.areaData[this.owner.canvas.areaId * 6]][this.spriteData[k * 11 + 7]] != null) {
                    GameCanvas.graphics.drawImage(GameCanvas.images[GameCanvas.gameData.areaData[this.owner.canvas.areaId * 6]][this.spriteData[k * 11 + 7]],
                            this.spriteData[k * 11] - cameraX,
                            this.spriteData[k * 11 + 1] - cameraY - 80, 20);
                }
            }
        } catch (Exception e) {
            // Any exception switches to screen 54 and keeps its text in canvas.debugText.
            GameCanvas.screenState = 54;
            this.owner.canvas.debugText = e.toString();
            e.printStackTrace();
        }
    }

    //========================================================
    // 事件生成
    //========================================================

    /** 生成动态事件到事件系统 */
    final void drawExitPointers() {
        // Draws one pointer per exit record at its coordinates and passes its type; type 1
        // pointers are raised by 30.
        for (int i = 0; i < this.exitData.length / 9; ++i) {
            short eventX = this.exitData[i * 9];
            int eventY = this.exitData[i * 9 + 1];
            if (this.exitData[i * 9 + 8] == 1) {
                eventY -= 30;
            }
            this.owner.canvas.drawPointer(this.exitData[i * 9 + 8], eventX, eventY);
        }
    }

}
