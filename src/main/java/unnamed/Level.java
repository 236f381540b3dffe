package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A stage's map: the rooms of one area (LevelData records), the enemies, objects and pickups of
 * the current room, the enemy waves of the arena stages, and the factory of Items.
 */
final class Level {

    /** Room settings of the current room, copied by LevelData.applyConfig. */
    static short fadeA = 0;
    static short fadeB = 0;
    static short roomLeft = 0;
    static short roomRight = 0;
    static short roomTop = 0;
    static short roomBottom = 0;

    /** Pixel width of the current room; the camera stays within it. */
    static short width = 320;

    /** Top and bottom walking limits of the current room. */
    static int limitY = 0;
    static int floorY = 0;

    /** 0 while the player stays in the area, 1 once an exit leads out of it. */
    static int phase = 0;

    /** Sheet (atlas page) of the Items drawn from character set 2. */
    static int itemBase = 24;

    /** Vertical shift of each animation set of character set 2; no shipped set is shifted. */
    static short[] yOffsets = new short[128];

    /** Items of these types are picked up when the player touches them. */
    static final int COIN = 57;
    static final int GEM = 58;

    final GameCanvas canvas;
    LevelData[] rooms = null;
    Enemy[] actors = null;
    Item[] objects = null;
    Item[] pickups = null;

    private int area = -1;
    private int current = 0;
    private short[][] waves = null;
    private boolean[] visited = null;
    private Enemy[][] roomActors = null;
    private Item[][] roomObjects = null;
    private Item[][] roomPickups = null;
    private int focusX = 0;
    private int focusY = 0;

    Level(GameCanvas canvas) {
        this.canvas = canvas;
    }

    static boolean isTransitioning() {
        return phase == 1;
    }

    /**
     * Reads /lv/<id>.dat (ResourceLoader.readShortRows): row 0 holds the room count and the wave
     * count; then five rows per room (enemies, sprites, items, config, exits); then one row of
     * enemy records per wave.
     */
    final void load(int id, int room) {
        phase = 0;
        area = id;
        canvas.areaId = id;
        short[][] rows = ResourceLoader.readShortRows(getClass().getResourceAsStream(
                new StringBuffer().append("/lv/").append(id).append(".dat").toString()));
        int roomCount = rows[0][0];
        int waveCount = rows[0][1];
        rooms = new LevelData[roomCount];
        for (int i = 0; i < roomCount; i++) {
            rooms[i] = new LevelData(this);
            rooms[i].enemyData = rows[1 + i * 5];
            rooms[i].spriteData = rows[2 + i * 5];
            rooms[i].itemData = rows[3 + i * 5];
            rooms[i].configData = rows[4 + i * 5];
            rooms[i].exitData = rows[5 + i * 5];
        }
        waves = new short[waveCount][];
        for (int i = 0; i < waveCount; i++) {
            waves[i] = rows[1 + roomCount * 5 + i];
        }
        visited = new boolean[roomCount];
        roomActors = new Enemy[roomCount][];
        roomObjects = new Item[roomCount][];
        roomPickups = new Item[roomCount][];
        loadRoom(room < roomCount ? room : 0);
    }

    /**
     * Makes a room current. Its enemies and items are built on the first visit only, so the
     * defeated and the taken stay gone. A room number past the last room leaves the area.
     */
    final void loadRoom(int room) {
        if (rooms == null || room < 0) {
            return;
        }
        if (room >= rooms.length) {
            phase = 1;
            return;
        }
        current = room;
        canvas.roomIndex = (short) room;
        LevelData data = rooms[room];
        data.applyConfig();
        width = data.configData[2];
        limitY = roomTop;
        floorY = roomBottom;
        if (!visited[room]) {
            visited[room] = true;
            roomActors[room] = data.createEnemies();
            Item[] placed = data.createItems();
            int taken = 0;
            for (int i = 0; i < placed.length; i++) {
                // Field 2 of an item record is its amount.
                placed[i].count = data.itemData[i * 11 + 2] > 0 ? data.itemData[i * 11 + 2] : 1;
                if (placed[i].type == COIN || placed[i].type == GEM) {
                    taken++;
                }
            }
            roomPickups[room] = new Item[taken];
            roomObjects[room] = new Item[placed.length - taken];
            int p = 0;
            int o = 0;
            for (int i = 0; i < placed.length; i++) {
                if (placed[i].type == COIN || placed[i].type == GEM) {
                    roomPickups[room][p++] = placed[i];
                } else {
                    roomObjects[room][o++] = placed[i];
                }
            }
        }
        actors = roomActors[room];
        objects = roomObjects[room];
        pickups = roomPickups[room];
    }

    /** Exit test of the current room (LevelData.checkHit). */
    final boolean findExit(int x, int y, int offsetX, int offsetY, short[] result, int type) {
        if (rooms == null) {
            return false;
        }
        return rooms[current].checkHit(x, y, offsetX, offsetY, result, type);
    }

    /** Enemies of wave number wave (from 1), or null when that wave is empty or missing. */
    final Enemy[] spawnWave(int wave) {
        if (waves == null || wave < 1 || wave > waves.length) {
            return null;
        }
        LevelData records = new LevelData(this);
        records.enemyData = waves[wave - 1];
        Enemy[] list = records.createEnemies();
        actors = list;
        if (roomActors != null) {
            roomActors[current] = list;
        }
        return list;
    }

    /** Follows the player; takePickup tests the pickups against this point. */
    final void scrollTo(int x, int y) {
        focusX = x;
        focusY = y;
    }

    /** Animates the pickups and takes the first one at the player: {type, amount}, or null. */
    final int[] takePickup() {
        if (pickups == null) {
            return null;
        }
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].update();
            }
        }
        for (int i = 0; i < pickups.length; i++) {
            Item item = pickups[i];
            if (item != null && Math.abs(item.x - focusX) < 24 && Math.abs(item.y - focusY) < 16) {
                pickups[i] = null;
                return new int[]{item.type, item.count};
            }
        }
        return null;
    }

    /** Sprites of one layer of the current room. */
    final void drawLayer(int layer, int cameraX, int cameraY) {
        if (rooms != null) {
            rooms[current].drawSprites(layer, cameraX, cameraY);
        }
    }

    /** Exit arrows of the current room; drawPointer applies the camera itself. */
    final void drawOverlay(int cameraX, int cameraY) {
        if (rooms != null) {
            rooms[current].drawExitPointers();
        }
    }

    /** Drops the area's rooms and frees the sprite images its rooms drew. */
    final void release(int area) {
        if (rooms != null && area == this.area) {
            Image[] bank = GameCanvas.images[GameCanvas.gameData.areaData[area * 6]];
            for (int r = 0; r < rooms.length; r++) {
                short[] sprites = rooms[r].spriteData;
                for (int k = 0; k + 11 <= sprites.length; k += 11) {
                    if (bank != null && sprites[k + 7] >= 0 && sprites[k + 7] < bank.length) {
                        bank[sprites[k + 7]] = null;
                    }
                }
            }
        }
        rooms = null;
        actors = null;
        objects = null;
        pickups = null;
        waves = null;
        visited = null;
        roomActors = null;
        roomObjects = null;
        roomPickups = null;
    }

    final Item createItem(int id, int x, int y) {
        return new Item(this, itemBase, id, x, y);
    }

    /** Animation set of an atlas page, e.g. the world map (page 24). */
    final SpriteAnimation createMenu(int page, int set, int x, int y) {
        return new SpriteAnimation(this, page, set, x, y);
    }
}
