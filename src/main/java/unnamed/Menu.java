package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saves and loads the game through RMS. Record store "save" holds two records:
 * 1 = progress (saveFlag, level, chapter, counters, achievementFlags, player, inventory),
 * 2 = chapter records (bestScores). Each is written with DataOutputStream:
 * progress: byte version, int saveFlag, int level, int chapter, byte n + n ints counters,
 * byte n + n booleans achievementFlags, player ints coins, weaponTier, charLevel,
 * exp, gems, spirit, leftSlot, rightSlot,
 * byte n + n bytes levels, byte n + n (short type or -1, short count) inventory slots;
 * records: byte version, byte n + n bytes bestScores.
 */
public final class Menu {

    private static final String STORE = "save";
    private static final int PROGRESS = 1;
    private static final int RECORDS = 2;
    private static final int VERSION = 1;

    private final GameCanvas canvas;
    private RecordStore store;

    public Menu(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Opens the store and makes sure both records exist. */
    final void init() {
        RecordStore rs = open();
        if (rs == null) {
            return;
        }
        try {
            while (rs.getNextRecordID() <= RECORDS) {
                rs.addRecord(new byte[0], 0, 0);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Reads the saved progress, if there is one, into the game. */
    final void load() {
        DataInputStream in = read(PROGRESS);
        if (in == null) {
            return;
        }
        try {
            canvas.saveFlag = in.readInt();
            canvas.level = in.readInt();
            canvas.chapter = in.readInt();
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                int v = in.readInt();
                if (i < GameCanvas.counters.length) {
                    GameCanvas.counters[i] = v;
                }
            }
            n = in.readByte();
            for (int i = 0; i < n; i++) {
                boolean v = in.readBoolean();
                if (i < canvas.achievementFlags.length) {
                    canvas.achievementFlags[i] = v;
                }
            }
            Enemy p = canvas.player;
            p.coins = in.readInt();
            p.weaponTier = in.readInt();
            p.charLevel = in.readInt();
            p.exp = in.readInt();
            p.gems = in.readInt();
            p.spirit = in.readInt();
            p.leftSlot = in.readInt();
            p.rightSlot = in.readInt();
            n = in.readByte();
            for (int i = 0; i < n; i++) {
                byte v = in.readByte();
                if (i < p.levels.length) {
                    p.levels[i] = v;
                }
            }
            Item[] slots = canvas.inventory.slots;
            n = in.readByte();
            for (int i = 0; i < n; i++) {
                int type = in.readShort();
                int count = in.readShort();
                if (i >= slots.length) {
                    continue;
                }
                slots[i] = null;
                if (type >= 0 && GameCanvas.map != null) {
                    slots[i] = GameCanvas.map.createItem(type, 0, 0);
                    slots[i].count = count;
                }
            }
            p.refresh();
            p.hp = p.maxHp;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads the chapter records (start-up, after load). */
    final void setup() {
        refresh();
    }

    /** Re-reads the chapter records (bestScores) shown by the records screen. */
    final void refresh() {
        DataInputStream in = read(RECORDS);
        if (in == null) {
            return;
        }
        try {
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                byte v = in.readByte();
                if (i < GameCanvas.bestScores.length) {
                    GameCanvas.bestScores[i] = v;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the progress and the records. */
    final void save() {
        init();
        write(PROGRESS, progressBytes());
        write(RECORDS, recordBytes());
    }

    /** Screen 5 (new game over a save): the progress starts over and the save is cleared. */
    final void resetProgress() {
        canvas.saveFlag = 0;
        canvas.level = 1;
        canvas.chapter = 0;
        canvas.areaId = 0;
        canvas.roomIndex = 0;
        // counters[0] is the paid activation, which a new game keeps.
        for (int i = 1; i < GameCanvas.counters.length; i++) {
            GameCanvas.counters[i] = 0;
        }
        for (int i = 0; i < canvas.achievementFlags.length; i++) {
            canvas.achievementFlags[i] = false;
        }
        canvas.player = null; // so that the new one is built as the player
        canvas.player = new Enemy(canvas, (byte) 0, 1);
        canvas.inventory = new Inventory(canvas);
        save();
    }

    /** After the first free entry to a training ground (counters[6] set). */
    final void saveUnlock() {
        save();
    }

    /** After paying the training-ground fee. */
    final void saveAfterPurchase() {
        save();
    }

    /** Game over and return from the status screen to the map: full health, then saved. */
    final void healAndSave() {
        canvas.player.hp = canvas.player.maxHp;
        save();
    }

    /** Closes the store during play; the next read or write opens it again. */
    final void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        store = null;
    }

    private byte[] progressBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(VERSION);
            out.writeInt(canvas.saveFlag);
            out.writeInt(canvas.level);
            out.writeInt(canvas.chapter);
            out.writeByte(GameCanvas.counters.length);
            for (int i = 0; i < GameCanvas.counters.length; i++) {
                out.writeInt(GameCanvas.counters[i]);
            }
            out.writeByte(canvas.achievementFlags.length);
            for (int i = 0; i < canvas.achievementFlags.length; i++) {
                out.writeBoolean(canvas.achievementFlags[i]);
            }
            Enemy p = canvas.player;
            out.writeInt(p.coins);
            out.writeInt(p.weaponTier);
            out.writeInt(p.charLevel);
            out.writeInt(p.exp);
            out.writeInt(p.gems);
            out.writeInt(p.spirit);
            out.writeInt(p.leftSlot);
            out.writeInt(p.rightSlot);
            out.writeByte(p.levels.length);
            for (int i = 0; i < p.levels.length; i++) {
                out.writeByte(p.levels[i]);
            }
            Item[] slots = canvas.inventory.slots;
            out.writeByte(slots.length);
            for (int i = 0; i < slots.length; i++) {
                out.writeShort(slots[i] == null ? -1 : slots[i].type);
                out.writeShort(slots[i] == null ? 0 : slots[i].count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    private byte[] recordBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(VERSION);
            out.writeByte(GameCanvas.bestScores.length);
            out.write(GameCanvas.bestScores);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    private RecordStore open() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(STORE, true);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return store;
    }

    /** The record's data after its version byte, or null when it is empty or of another version. */
    private DataInputStream read(int id) {
        RecordStore rs = open();
        if (rs == null) {
            return null;
        }
        try {
            byte[] data = rs.getRecord(id);
            if (data == null || data.length == 0 || data[0] != VERSION) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readByte();
            return in;
        } catch (RecordStoreException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private void write(int id, byte[] data) {
        RecordStore rs = open();
        if (rs == null) {
            return;
        }
        try {
            rs.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
