package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds 15 item slots. Only the first 10 appear in the grid of 5 columns spaced 40 pixels apart.
 */
public final class Inventory {

    private int capacity;
    public Item[] slots;
    private int occupiedSlots;
    private final GameCanvas canvas;

    public Inventory(GameCanvas canvas) {
        this.canvas = canvas;
        capacity = 15;
        slots = new Item[capacity];
        occupiedSlots = 0;

        slots = new Item[15];
    }

    final void drawLeftSlot() {
        if (canvas.player.leftSlot == -1) {
            return;
        }
        // The left item must be of type 51 to 53 and the right item of type 54 to 56. Each type
        // maps to a fixed sprite frame.
        GameCanvas.drawFrame(44, (new int[]{28, 29, 12})[slots[canvas.player.leftSlot].type - 51], 160, 220, 0, 3);
        // Draws the fixed number 7, not the item count.
        GameCanvas.drawNumber(7, 165, 208);
    }

    final void drawRightSlot() {
        if (canvas.player.rightSlot == -1) {
            return;
        }
        GameCanvas.drawFrame(44, (new int[]{27, 17, 18})[slots[canvas.player.rightSlot].type - 54], 200, 220, 0, 3);
        GameCanvas.drawNumber(9, 205, 208);
    }

    public final boolean addItem(Item itemToAdd) {
        // Counts filled slots from the front and stops at the first empty one.
        occupiedSlots = 0;

        for (int i = 0; i < capacity; i++) {
            if (slots[i] == null) {
                break;
            }
            occupiedSlots++;
        }

        // if the inventory is empty then put the item into the first slot
        if (occupiedSlots == 0) {
            slots[0] = itemToAdd;
            slots[0].count = 1;
            return true;
        }

        // if there are empty slots then add the item into one of them
        for (int i = 0; i < 15; i++) {
            Item slotItem = slots[i];
            if (slots[i] == null) {
                slots[i] = itemToAdd;
                slots[i].count = 1;
                return true;
            }

            // or increase the count of that item if there's already a matching item in the slot
            if (slotItem.type == itemToAdd.type && slotItem.count < 99) {
                if (slotItem.type == itemToAdd.type && slotItem.count < 99) {
                    slotItem.count++;
                    return true;
                }
            }
        }

        // every slot is filled and none can stack the item: it is not stored
        return false;
    }

    // -1 and -2 refer to the left and right equipped slots
    final boolean consume(int i) {
        // -1 and -2 need the matching equipped index to be set. Reaching zero returns false, but
        // the slot is not cleared here.
        if (i == -1) {
            slots[canvas.player.leftSlot].count--;
            if (slots[canvas.player.leftSlot].count == 0) {
                return false;
            }
            return true;
        }
        if (i == -2) {
            slots[canvas.player.rightSlot].count--;
            if (slots[canvas.player.rightSlot].count == 0) {
                return false;
            }
            return true;
        }
        // An empty slot returns false and nothing changes.
        if (slots[i] == null) {
            return false;
        }
        if (slots[i] != null) {
            slots[i].count--;
            if (slots[i].count == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first slot holding the type is used. Healing uses integer division: maxHp 95 with
     * type 37 adds 28. hp is then capped at maxHp.
     */
    final boolean applyItem(int itemType) {
        // this method takes an item type as its parameter
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].type == itemType) {
                // if we've found a matching item then heal the player based on the type
                if (slots[i].type == 36) {
                    canvas.player.hp += canvas.player.maxHp * 10 / 100;
                }
                if (slots[i].type == 37) {
                    canvas.player.hp += canvas.player.maxHp * 30 / 100;
                }
                if (slots[i].type == 38) {
                    canvas.player.hp += canvas.player.maxHp * 50 / 100;
                }
                canvas.player.hp = canvas.player.hp < canvas.player.maxHp ? canvas.player.hp : canvas.player.maxHp;
                slots[i].count--;
                if (slots[i].count == 0) {
                    slots[i] = null;
                    // if slot is now empty then move items into the empty slot
                    compact();

                    // if we removed a slot then account for where the equipped weapons are
                    if (canvas.player.rightSlot > i) {
                        canvas.player.rightSlot--;
                    }
                    if (canvas.player.leftSlot > i) {
                        canvas.player.leftSlot--;
                    }

                    return true;
                }
                return true;
            }
        }
        // if matching item isn't found then don't do anything
        return false;
    }

    final void compact() {
        // compresses the items in the inventory to fill empty slots
        for (int i = 0; i < slots.length - 1; i++) {
            if (slots[i] == null) {
                Item holder = slots[i + 1];
                slots[i + 1] = slots[i];
                slots[i] = holder;
            }
        }
    }

    final void paint(Graphics g, int gridX, int gridY, int index) {
        int baseX = 65;
        int slotY = 55;
        int i;
        for (i = 0; i < 10; i++) {
            // Slot backgrounds fill two rows of five: x is 65 plus 40 per column, and y is 55,
            // then 95.
            canvas.drawFrame(baseX + (i % 5) * 40, slotY, 30, 30, canvas.normalColor);
            if (i % 5 == 4) {
                slotY += 40;
            }
        }

        int itemY = 55;
        // draw items here
        int limit;
        if (slots.length > 10) {
            limit = 10;
        } else {
            limit = slots.length;
        }
        for (i = 0; i < limit; i++) {
            if (slots[i] != null) {
                // sets the item's position
                slots[i].x = (i % 5) * 40 + 80;
                slots[i].y = (i / 5) * 40 + 80;
                if (canvas.iconIds[slots[i].type] != -1) {
                    GameCanvas.drawFrame(44, canvas.iconIds[slots[i].type], slots[i].x, slots[i].y - 10, 0, 3);
                }
                // draws the item counts
                g.setColor(0);
                GameCanvas.drawNumber(slots[i].count, baseX + (i % 5) * 40, itemY + 25);
                if (i % 5 == 4) {
                    itemY += 40;
                }

            }
        }

        int baseY = 55;
        baseX = 65;
        if (canvas.player.rightSlot != -1) { // if a weapon is equipped on the right side
            // Image 81 marks an equipped slot at that slot's top-left corner.
            g.drawImage(GameCanvas.images[81][0], baseX + (canvas.player.rightSlot % 5) * 40, baseY + (canvas.player.rightSlot / 5) * 40, 0);
        }
        if (canvas.player.leftSlot != -1) { // if a weapon is equipped on the left side
            g.drawImage(GameCanvas.images[81][0], baseX + (canvas.player.leftSlot % 5) * 40, baseY + (canvas.player.leftSlot / 5) * 40, 0);
        }
        int baseY2;

        int i2;
        int labelIndex;

        if (index >= 0) { // if an item slot is selected
            // draws a highlight around the selected slot
            baseX = 65;
            baseY2 = 55;
            i2 = 0;
            // Runs over all 15 indices. A selection from 10 to 14 lands in a third row at y 135.
            while (i2 < 15) {
                // draws the outer rectangle
                if (i2 == index) {
                    // 0xFF0000 red outer frame, with a 0xFFFF00 yellow inner frame.
                    g.setColor(16711680);
                    g.drawRoundRect(baseX + (i2 % 5) * 40, baseY2, 30, 30, 6, 6);
                    // draws the inner rectangle
                    g.setColor(16776960);
                    g.drawRoundRect(baseX + (i2 % 5) * 40 + 1, baseY2 + 1, 28, 28, 6, 6);
                    // blinking corner markers
                    if (((GameCanvas.animTick >> 1) & 1) == 0) {
                        GameCanvas.drawFrame(67, 4, baseX + (i2 % 5) * 40 - 1, baseY2 - 1, 0, 0);
                        GameCanvas.drawFrame(67, 4, baseX + (i2 % 5) * 40 + 25, baseY2 + 25, 3, 0);
                        GameCanvas.drawFrame(67, 5, baseX + (i2 % 5) * 40 - 1, baseY2 + 21, 0, 0);
                        GameCanvas.drawFrame(67, 5, baseX + (i2 % 5) * 40 + 21, baseY2 - 1, 3, 0);
                    }
                }
                if (i2 % 5 == 4) {
                    baseY2 += 40;
                }
                i2++;
            }

            labelIndex = 0;
            i2 = index;

            // draws description
            if (i2 < slots.length && slots[i2] != null) {
                // Labels 0 to 2 describe the heal items and 3 to 8 describe types 51 to 56. Any
                // other type shows label 0.
                switch (slots[i2].type) {
                    case 51:
                        labelIndex = 3;
                        break;
                    case 52:
                        labelIndex = 4;
                        break;
                    case 53:
                        labelIndex = 5;
                        break;
                    case 54:
                        labelIndex = 6;
                        break;
                    case 55:
                        labelIndex = 7;
                        break;
                    case 56:
                        labelIndex = 8;
                        break;
                    case 36: // heal 10%
                        labelIndex = 0;
                        break;
                    case 37: // heal 30%
                        labelIndex = 1;
                        break;
                    case 38: // heal 50%
                        labelIndex = 2;
                        break;
                }

                TextRenderer.drawClippedText(GameCanvas.graphics, canvas.itemDescriptions[labelIndex], 60, 155, 200, 30, TextRenderer.colorPalette[0]);
            }

        }
    }

    /**
     * Draws the icon of shop row shopIndex at (80, y); x is not read.
     */
    final void drawIcon(int x, int y, int shopIndex) {
        GameCanvas.drawFrame(44, canvas.iconIds[canvas.shopItemTypes[shopIndex]], 80, y, 0, 3);
    }
}
