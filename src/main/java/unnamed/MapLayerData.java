/*
 * Holds one map layer's records as flat short arrays and turns them into game state. Monster,
 * decoration and item records are 11 shorts each, and hotspot records are 9 shorts each.
 * applyConfig copies configuration values into MapConfig statics, which hitTest and
 * drawDecorations then read. createMonsters and createItems build entities from the records, while
 * drawDecorations and showHotspots draw them. The constructor leaves every array null, so each
 * array must be assigned before a method that reads it is called.
 */
package unnamed;

final class MapLayerData {
    short[] monsterData;
    short[] decorationData;
    short[] itemData;
    short[] configData;
    short[] hotspotData;
    private final MapConfig owner;
    
    MapLayerData(MapConfig owner) {
        this.owner = owner;
        this.monsterData = null;
        this.decorationData = null;
        this.itemData = null;
        this.configData = null;
        this.hotspotData = null;
    }
    
    /**
     * Copies fixed slots 0, 1 and 7–10 of configData into MapConfig statics, so configData needs
     * at least 11 entries; the edge lines set here are what hitTest compares positions against.
     */
    final void applyConfig() {
        MapConfig.scrollX = this.configData[0];
        MapConfig.scrollY = this.configData[1];
        MapConfig.leftEdge = this.configData[7];
        MapConfig.rightEdge = this.configData[8];
        MapConfig.midLine = this.configData[9];
        MapConfig.topLine = this.configData[10];
    }
    
    /**
     * Scans hotspot records whose type (field 8) equals type and takes a target point from fields
     * 0 and 1, adjusted per type. Types 0 and 1 match when y lies exactly on topLine or midLine
     * and x is within 35 of the target. Types 2 and 3 match when x lies on leftEdge or rightEdge
     * and y is within 35. On the first match, fields 6 and 7 go into result[0] and result[1].
     * Example: a type 0 hotspot at x=100 gives targetX 95, so x from 61 to 129 matches.
     */
    final boolean hitTest(int x, int y, int offsetX, int offsetY, short[] result, int type) {
        int targetX = 0;
        int targetY = 0;
        
        for (int i = 0; i < this.hotspotData.length / 9; ++i) {
            if (type == this.hotspotData[i * 9 + 8]) {
                switch (this.hotspotData[i * 9 + 8]) {
                    case 0:
                        targetX = this.hotspotData[i * 9] - 5;
                        targetY = this.hotspotData[i * 9 + 1];
                        break;
                    case 1:
                        targetX = this.hotspotData[i * 9] - 5;
                        targetY = this.hotspotData[i * 9 + 1] - offsetY;
                        // For type 1 hotspots in level 10 only, the target is raised a further 40
                        // above the offsetY shift.
                        if (this.owner.level.levelId == 10) targetY -= 40;
                        break;
                    case 2:
                        targetX = this.hotspotData[i * 9];
                        targetY = this.hotspotData[i * 9 + 1];
                        break;
                    case 3:
                        targetX = this.hotspotData[i * 9] - offsetX;
                        targetY = this.hotspotData[i * 9 + 1];
                        break;
                }
                
                boolean match = false;
                
                switch (this.hotspotData[i * 9 + 8]) {
                    case 0:
                        match = y == MapConfig.topLine 
                            && x > targetX - 35 
                            && x < targetX + 35;
                        break;
                    case 1:
                        match = y == MapConfig.midLine 
                            && x > targetX - 35 
                            && x < targetX + 35;
                        break;
                    case 2:
                        match = x == MapConfig.leftEdge 
                            && y > targetY - 35 
                            && y < targetY + 35;
                        break;
                    case 3:
                        match = x == MapConfig.rightEdge 
                            && y > targetY - 35 
                            && y < targetY + 35;
                        break;
                }
                
                // result is written only on a match, so on a false return the caller's array keeps
                // its old contents.
                if (match) {
                    result[0] = this.hotspotData[i * 9 + 6];
                    result[1] = this.hotspotData[i * 9 + 7];
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Per 11-short record, fields 7 and 2 go to the constructor, fields 0 and 1 give the position
     * with y moved down 62, field 3 equal to 1 gives direction -1 (any other value gives 1), and
     * field 4 gives kind. An empty array returns null rather than an empty array, so callers must
     * check for null.
     */
    final Monster[] createMonsters() {
        if (this.monsterData.length > 0) {
            Monster[] monsters = new Monster[this.monsterData.length / 11];
            
            for (int i = 0; i < monsters.length; ++i) {
                monsters[i] = new Monster(this.owner.level, (byte) this.monsterData[i * 11 + 7], this.monsterData[i * 11 + 2]);
                monsters[i].init();
                monsters[i].x = this.monsterData[i * 11];
                monsters[i].y = this.monsterData[i * 11 + 1] + 62;
                
                if (this.monsterData[i * 11 + 3] == 1) {
                    ((Monster) monsters[i]).direction = -1;
                    monsters[i].lastDirection = ((Monster) monsters[i]).direction;
                } else {
                    ((Monster) monsters[i]).direction = 1;
                    monsters[i].lastDirection = ((Monster) monsters[i]).direction;
                }
                monsters[i].kind = (byte) this.monsterData[i * 11 + 4];
            }
            return monsters;
        }
        return null;
    }
    
    /**
     * Uses fields 7, 0 and 1 of each 11-short record; unlike createMonsters, an empty array yields
     * an empty array.
     */
    final Item[] createItems() {
        Item[] items = new Item[this.itemData.length / 11];
        
        for (int i = 0; i < items.length; ++i) {
            items[i] = new Item(this.owner, MapConfig.itemSheet, this.itemData[i * 11 + 7], this.itemData[i * 11], this.itemData[i * 11 + 1]);
        }
        
        return items;
    }
    
    /**
     * Draws only the records whose field 9 equals id, taking the image at index field 7 from the
     * image set chosen by tileMap.indices[stageId * 6]. Each image is shifted by the offsets and
     * culled against the 240x320 screen. Example: x=300 with offsetX=50 gives 250 > 240, so that
     * image is skipped.
     */
    final void drawDecorations(int id, int offsetX, int offsetY) {
        int count = this.decorationData.length / 11;
        
        // When either scroll value is 100, no decorations are drawn; only a black screen-sized
        // rectangle outline is.
        if (MapConfig.scrollY == 100 || MapConfig.scrollX == 100) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawRect(0, 0, 240, 320);
        } else {
            for (int i = 0; i < count; ++i) {
                if (id == this.decorationData[i * 11 + 9]) {
                    int width = GameCanvas.images[GameCanvas.tileMap.indices[this.owner.level.stageId * 6]][this.decorationData[i * 11 + 7]].getWidth();
                    int height = GameCanvas.images[GameCanvas.tileMap.indices[this.owner.level.stageId * 6]][this.decorationData[i * 11 + 7]].getHeight();
                    int x = this.decorationData[i * 11] - offsetX;
                    int y = this.decorationData[i * 11 + 1] - offsetY;
                    
                    if (x <= 240 && x + width >= 0 && y <= 320 && y + height >= 0) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's
                        // top-left corner.
                        GameCanvas.graphics.drawImage(GameCanvas.images[GameCanvas.tileMap.indices[this.owner.level.stageId * 6]][this.decorationData[i * 11 + 7]], x, y, 20);
                    }
                }
            }
        }
    }
    
    /**
     * Draws one marker per hotspot at its record position; type 1 markers are raised 30 pixels.
     */
    final void showHotspots() {
        for (int i = 0; i < this.hotspotData.length / 9; ++i) {
            short x = this.hotspotData[i * 9];
            int y = this.hotspotData[i * 9 + 1];
            
            if (this.hotspotData[i * 9 + 8] == 1) {
                y -= 30;
            }
            
            this.owner.level.drawMarker(this.hotspotData[i * 9 + 8], x, y);
        }
    }
}
