package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the stage: the player (team 0, type 0) or an enemy. It walks in four
 * directions inside the room, attacks, guards, is hurt, stunned and dies; enemies follow the
 * ai_*.data tables. Drawn with character table 23 (GameData slot 1), image row = imageIndex.
 */
public class Enemy extends BaseSprite {

    // action ids (damageTable index is type * 29 + action - 10)
    static final int ACT_STAND = 0, ACT_WALK = 1, ACT_HURT = 2, ACT_DOWN = 3, ACT_DEAD = 4,
            ACT_GUARD = 9, ACT_ATTACK = 10, ACT_FINISH = 14;
    // state values
    static final int ST_IDLE = 0, ST_WALK = 1, ST_ATTACK = 3, ST_GUARD = 4, ST_HURT = 5, ST_STUNNED = 9;
    private static final int ATTACK_FRAMES = 12, COMBO_FRAMES = 6;

    /** Skill flags: [id] 1 once learned; [2] and [3] lower the damage rate by 20. */
    static byte[] flags = new byte[32];
    /** Character frame table shared by all characters; null makes it reload. */
    static short[][] sharedFrames = null;
    /** Stat indexes listed when a weapon is gained; -1 is skipped. */
    static byte[] attributeSlots = {0, 1, 2, 3, 4, 5, 6};
    /** Stat points pending on the status screen, per stat. */
    static byte[] pendingGains = new byte[7];
    /** Spirit the pending points cost. */
    static int requiredSpirit = 0;
    /** Snapshot taken when the status screen opened. */
    static int savedSnapshot = 0;

    private final GameCanvas canvas;

    /** Character type: 0 player; enemy type otherwise (ai tables, damage table, image row). */
    byte imageIndex;
    /** 0 for the player; enemies above 0 can be finished on screen 35. */
    int team;
    int variant;
    byte element;

    int hp = 100;
    int maxHp = 100;
    int atk = 10;
    int def = 0;
    int attack = 10;
    int defense = 0;
    int state = ST_IDLE;
    /** 0 normal; 1 player beside a stunned enemy (finisher ready); 2 dying; 9 stunned. */
    int mode = 0;
    int action = ACT_STAND;
    /** Frames spent in the current state. */
    int count = 0;
    /** Frames counted while dying (the caller counts them). */
    int dyingFrames = 0;
    int stunTimer = 0;
    int hitStop = 0;
    /** AI wait before the next attack. */
    int recoverTime = 0;
    /** Frames since this enemy was stunned (revive timer). */
    int timer = 0;
    int special = -1;
    int specialType = 0;
    int skillId = 0;
    boolean busy = false;
    short[][] skills = new short[16][];
    int ammo = -1;
    int height = 60;
    Enemy target = null;
    BaseSprite attachment = null;
    Sprite[] buffIcons = new Sprite[4];

    // progression (player)
    /** Weapon tier 0..4; only the upgrade screen, the weapon card and the SMS purchase change it. */
    int weaponTier = 0;
    /** The stage's level value from tableData (resetCamera sets it); the status page shows it. */
    int level = 0;
    /** Character level (+5 by purchase, up to 99). */
    int charLevel = 1;
    int exp = 0;
    int coins = 0;
    int gems = 0;
    int saved = 0;
    int spirit = 0;
    int total = 0;
    int snapshot = 0;
    /** [0..6] stat levels, [7..13] their maximums, [14..20] the top maximums. */
    byte[] levels = new byte[21];
    byte[] weaponIds = {0, 1, 2, 3, 4};
    int strength, agility, intellect, endurance;
    int[] stock = new int[2];
    /** Inventory slots of the equipped items (-1 none): 51..53 left, 54..56 right. */
    int leftSlot = -1;
    int rightSlot = -1;
    boolean timerRunning = false;
    long remainingMs = 0L;
    int remainingSec = 0;

    private int moveX, moveY, moveTicks, guardTicks, stepTick, frameTick, attackSerial;
    private boolean comboQueued, dizzied;
    private Enemy hitBy;
    private int hitSerial;
    private int markedSnapshot;

    public Enemy(GameCanvas canvas, byte team, int variant) {
        this.canvas = canvas;
        this.team = team;
        this.variant = variant;
        for (int i = 0; i < 7; i++) {
            levels[i] = 1;
            levels[i + 7] = 5;
            levels[i + 14] = 10;
        }
        init();
        refresh();
        hp = maxHp;
    }

    /** Back to a standing, hittable, full-health character. */
    void init() {
        super.init();
        page = imageIndex;
        state = ST_IDLE;
        action = ACT_STAND;
        mode = 0;
        status = -1;
        count = dyingFrames = stunTimer = hitStop = recoverTime = timer = moveTicks = guardTicks = 0;
        special = -1;
        dizzied = false;
        hp = maxHp;
    }

    // ---------------------------------------------------------------- control

    final void setState(int s) {
        state = s;
        count = 0;
        if (s == ST_IDLE) {
            action = ACT_STAND;
        } else if (s == ST_WALK) {
            action = ACT_WALK;
        }
    }

    final void setMode(int m) {
        mode = m;
        if (m == 9) {
            setState(ST_STUNNED);
            stunTimer = 120;
            timer = 0;
        }
    }

    /** 0 stands; 1 and -1 walk right and left; 3 walks up; 4 walks down. */
    final void setWalk(int d) {
        if (hp <= 0 || mode == 2 || stunTimer > 0 && state == ST_HURT) {
            return;
        }
        if (d == 0) {
            moveTicks = 0;
            setState(ST_IDLE);
            return;
        }
        if (state != ST_WALK) {
            setState(ST_WALK);
        }
        moveX = moveY = 0;
        if (d == 1 || d == -1) {
            moveX = d;
            direction = d;
        } else if (d == 3) {
            moveY = -1;
        } else if (d == 4) {
            moveY = 1;
        }
        moveTicks = 2;
    }

    /** Aim of the second weapon while ammo is 0 or more; no shot here reads it. */
    final void setAim(int d) {
    }

    final void setPosition(int px, int py) {
        x = px;
        y = py;
        depth = py;
        clampToRoom();
    }

    final void setTarget(Enemy e) {
        target = e;
    }

    final void attack() {
        if (hp <= 0 || mode == 2 || stunTimer > 0 || busy) {
            return;
        }
        if (state == ST_ATTACK) {
            if (count >= COMBO_FRAMES && action < ACT_ATTACK + 2) {
                comboQueued = true;
            }
            return;
        }
        startAttack(ACT_ATTACK);
        if (leftSlot != -1) {
            special = canvas.inventory.slots[leftSlot].type;
            useCharm(-1);
        }
    }

    /** With a right charm equipped, 9 strikes with a special of type 1 instead of guarding. */
    final void guard() {
        if (hp <= 0 || mode == 2 || stunTimer > 0 || state == ST_ATTACK) {
            return;
        }
        if (rightSlot != -1) {
            startAttack(ACT_ATTACK);
            special = canvas.inventory.slots[rightSlot].type;
            specialType = 1;
            useCharm(-2);
            return;
        }
        if (state != ST_GUARD) {
            setState(ST_GUARD);
        }
        action = ACT_GUARD;
        guardTicks = 3;
    }

    private void startAttack(int a) {
        setState(ST_ATTACK);
        action = a;
        attackSerial++;
        comboQueued = false;
        moveTicks = 0;
        special = -1;
        specialType = 0;
    }

    /** Uses a charm of side -1 (left) or -2 (right); an emptied slot is freed, the next one equipped. */
    private void useCharm(int side) {
        int i = side == -1 ? leftSlot : rightSlot;
        if (canvas.inventory.consume(side)) {
            return;
        }
        canvas.inventory.slots[i] = null;
        canvas.inventory.compact();
        if (side == -1) {
            leftSlot = -1;
        } else {
            rightSlot = -1;
        }
        if (rightSlot > i) {
            rightSlot--;
        }
        if (leftSlot > i) {
            leftSlot--;
        }
        canvas.autoEquip(side);
    }

    /** The action to show next: the queued combo hit once the current one is over. */
    final int nextAction() {
        if (state == ST_ATTACK && comboQueued && count >= ATTACK_FRAMES - 2) {
            return action + 1;
        }
        return action;
    }

    final void updateAction(int a) {
        if (a != action && state == ST_ATTACK && a >= ACT_ATTACK) {
            startAttack(a);
        }
    }

    // ---------------------------------------------------------------- per frame

    /** Logic of one tick; enemies chase and attack target, the player follows its commands. */
    final void update(Enemy target) {
        depth = y;
        if (hitStop > 0) {
            hitStop--;
            return;
        }
        count++;
        if (busy && count > 30) {
            busy = false;
        }
        if (mode == 2 || hp <= 0) {
            action = ACT_DEAD;
            return;
        }
        if (state == ST_STUNNED) {
            timer++;
            action = ACT_DOWN;
            if (stunTimer <= 0) {
                setState(ST_IDLE);
                mode = 0;
            }
        } else if (state == ST_HURT) {
            action = ACT_HURT;
            if (stunTimer <= 0) {
                setState(ST_IDLE);
                status = -1;
            }
        } else if (state == ST_ATTACK) {
            if (count >= ATTACK_FRAMES) {
                if (comboQueued && action < ACT_ATTACK + 2) {
                    startAttack(action + 1);
                } else {
                    setState(ST_IDLE);
                    special = -1;
                }
            }
        } else if (state == ST_GUARD) {
            if (--guardTicks <= 0) {
                setState(ST_IDLE);
            }
        } else if (state == ST_WALK) {
            if (moveTicks > 0) {
                moveTicks--;
                int speed = isPlayer() ? 6 : aiValue(GameCanvas.gameData == null ? null : GameCanvas.gameData.aiMoveData, 2);
                x += moveX * speed;
                y += moveY * (speed * 2 / 3 + 1);
                clampToRoom();
            } else {
                setState(ST_IDLE);
            }
        }
        if (recoverTime > 0) {
            recoverTime--;
        }
        if (target != null && !isPlayer()) {
            think(target);
            animate();
        }
        if (isPlayer()) {
            updateEngage();
        }
        depth = y;
    }

    /** The player's mode is 1 while a stunned enemy is within finisher reach. */
    private void updateEngage() {
        if (mode == 2 || hp <= 0) {
            return;
        }
        Enemy[] list = GameCanvas.enemies;
        mode = 0;
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            Enemy e = list[i];
            if (e != null && e != this && e.state == ST_STUNNED && e.team > 0 && e.hp > 0
                    && Math.abs(e.x - x) < 100 && Math.abs(e.y - y) < 20) {
                mode = 1;
                return;
            }
        }
    }

    /** Animation step, once per rendered frame for the player. */
    final void update(int cameraX) {
        animate();
        if (isPlayer()) {
            requiredSpirit = pendingCost();
            updateEngage();
        }
    }

    private void think(Enemy t) {
        if (state == ST_STUNNED || state == ST_HURT || state == ST_ATTACK) {
            return;
        }
        if (t.hp <= 0 || t.mode == 2) {
            setState(ST_IDLE);
            return;
        }
        byte[] quick = GameCanvas.gameData == null ? null : GameCanvas.gameData.aiQuickData;
        if (count % aiValue(quick, 6) != 0 && state == ST_WALK) {
            moveTicks = 1;
            return;
        }
        int dx = t.x - x;
        int dy = t.y - y;
        int range = aiValue(GameCanvas.gameData == null ? null : GameCanvas.gameData.aiAttackData, 45);
        int retreat = aiValue(GameCanvas.gameData == null ? null : GameCanvas.gameData.aiRetreatData, 0);
        if (retreat > 0 && hp * 100 < maxHp * retreat && ResourceLoader.random(4) == 0) {
            setWalk(dx > 0 ? -1 : 1);
            return;
        }
        if (Math.abs(dx) <= range && Math.abs(dy) < 12) {
            direction = dx >= 0 ? 1 : -1;
            if (recoverTime <= 0) {
                startAttack(ACT_ATTACK);
                recoverTime = 30 + ResourceLoader.random(30);
            } else if (state != ST_IDLE) {
                setState(ST_IDLE);
            }
            return;
        }
        if (Math.abs(dy) >= 12 && Math.abs(dx) <= range * 2) {
            setWalk(dy > 0 ? 4 : 3);
        } else {
            setWalk(dx > 0 ? 1 : -1);
        }
    }

    private int aiValue(byte[] table, int fallback) {
        if (table == null || imageIndex < 0 || imageIndex >= table.length || table[imageIndex] <= 0) {
            return fallback;
        }
        return table[imageIndex];
    }

    private void animate() {
        short[][] acts = actions;
        if (acts == null || acts.length == 0) {
            return;
        }
        short[] steps = acts[action < acts.length && acts[action] != null && acts[action].length >= 4 ? action : 0];
        if (steps == null || steps.length < 4) {
            return;
        }
        int n = steps.length >> 2;
        if (stepTick >= n) {
            stepTick = 0;
        }
        currentFrame = steps[stepTick * GameData.entrySize];
        if (++frameTick >= steps[stepTick * GameData.entrySize + 3]) {
            frameTick = 0;
            stepTick = (stepTick + 1) % n;
        }
    }

    private void clampToRoom() {
        int left = Level.roomLeft;
        int right = Level.roomRight;
        if (right <= left) {
            left = 0;
            right = Level.width > 0 ? Level.width : 320;
        }
        int top = Level.roomTop;
        int bottom = Level.roomBottom;
        if (bottom <= top) {
            top = 140;
            bottom = 300;
        }
        x = x < left ? left : (x > right ? right : x);
        y = y < top ? top : (y > bottom ? bottom : y);
    }

    // ---------------------------------------------------------------- combat

    /** True once per attack when this character's attack reaches other. */
    final boolean hits(Enemy other) {
        if (other == null || other == this || state != ST_ATTACK || count < 3 || count > 8
                || other.hp <= 0 || other.mode == 2 || hp <= 0) {
            return false;
        }
        if (other.hitBy == this && other.hitSerial == attackSerial) {
            return false;
        }
        int reach = action == ACT_FINISH ? 80 : 55;
        int front = (other.x - x) * direction;
        if (front < -10 || front > reach || Math.abs(other.y - y) >= 20) {
            return false;
        }
        other.hitBy = this;
        other.hitSerial = attackSerial;
        return true;
    }

    /** Hit by an attacker's action with damage, stun frames, the attacker's facing and special. */
    final void takeHit(int byAction, int damage, int stun, int facing, int bySpecial) {
        if (hp <= 0 || mode == 2 || timerRunning) {
            return;
        }
        if (state == ST_GUARD && facing == -direction) {
            damage = damage / 4;
            stun = 0;
        }
        hp -= damage;
        if (facing != 0) {
            direction = -facing;
            x += facing * 6;
            clampToRoom();
        }
        if (hp > 0 && damage > 0 && !isPlayer()) {
            GameCanvas.setGauge(hp, maxHp, imageIndex, 0);
        }
        if (hp <= 0) {
            die();
            return;
        }
        if (!isPlayer() && !dizzied && hp * 4 <= maxHp) {
            dizzied = true;
            setMode(9);
            return;
        }
        if (stun > 0 && state != ST_STUNNED) {
            setState(ST_HURT);
            action = ACT_HURT;
            stunTimer = stun;
            status = isPlayer() ? 1 : -1;
        }
    }

    final void learnSkill(int id) {
        if (id >= 0 && id < flags.length) {
            flags[id] = 1;
        }
        busy = true;
        count = 0;
    }

    /** Skill record: id, action, power. */
    final short[] createSkill(int id) {
        return new short[]{(short) id, ACT_FINISH, (short) (10 + id)};
    }

    /** Stunned enemy stands up again. */
    final void revive() {
        stunTimer = 0;
        status = -1;
        setState(ST_IDLE);
    }

    /** Finisher of screen 35: every stunned enemy of the chosen team within reach falls. */
    final void finishStunned() {
        Enemy[] list = GameCanvas.enemies;
        startAttack(ACT_FINISH);
        special = 0;
        hitStop = 4;
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            Enemy e = list[i];
            if (e != null && e.team == team && e.state == ST_STUNNED && e.hp > 0
                    && Math.abs(e.x - x) < 100 && Math.abs(e.y - y) < 20) {
                e.die();
            }
        }
        mode = 0;
    }

    /** Health gone: dying (mode 2) until the stage removes it. */
    private void die() {
        hp = 0;
        setState(ST_IDLE);
        mode = 2;
        dyingFrames = 0;
        action = ACT_DEAD;
        status = 1;
        stunTimer = 0;
        moveTicks = 0;
    }

    /** Puts the player back at the checkpoint, standing with full health. */
    final void setCheckpoint(int s) {
        hp = maxHp;
        mode = 0;
        status = -1;
        stunTimer = 0;
        setState(s);
    }

    /** New play session: full health, no pending commands, no skills in use, at the room's left. */
    final void reset() {
        init();
        direction = 1;
        setPosition(Level.roomLeft + 60, (Level.roomTop + Level.roomBottom) / 2);
        moveTicks = guardTicks = 0;
        comboQueued = false;
        busy = false;
        timerRunning = false;
        target = null;
    }

    /** Restores every enemy of the stage and clears the pending stat points. */
    static void resetAll() {
        Enemy[] list = GameCanvas.enemies;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null) {
                    list[i].init();
                }
            }
        }
        for (int i = 0; i < pendingGains.length; i++) {
            pendingGains[i] = 0;
        }
        requiredSpirit = 0;
    }

    // ---------------------------------------------------------------- rewards and stats

    final void addGold(int n) {
        coins += n;
    }

    /** Experience and spirit from a defeated enemy. */
    final void addReward(int n) {
        exp += n;
        spirit += n;
    }

    /** Experience this enemy gives. */
    final int getReward() {
        short[] t = GameCanvas.gameData == null ? null : GameCanvas.gameData.enemyData;
        if (t != null && imageIndex >= 0 && imageIndex < t.length && t[imageIndex] > 0) {
            return t[imageIndex];
        }
        return 10 + variant * 5;
    }

    /** Called once when the defeated enemy leaves the stage. */
    final void onDefeated(int hpPercent) {
        target = null;
        attachment = null;
        status = 1;
        if (hpPercent < 20 && canvas.player != null && canvas.player.hp > 0) {
            canvas.player.hp += canvas.player.maxHp / 20;
        }
    }

    /** Stat value of stat k for a weapon tier and a stat level (weaponData: 14 per weapon). */
    final int computeStat(int k, int tier, int lvl) {
        short[] w = GameCanvas.gameData == null ? null : GameCanvas.gameData.weaponData;
        int id = weaponIds[tier < 0 ? 0 : (tier >= weaponIds.length ? weaponIds.length - 1 : tier)];
        int base = id * 14 + (k << 1);
        if (w == null || base + 1 >= w.length) {
            return lvl * 5;
        }
        return w[base] + lvl * w[base + 1];
    }

    /** Bonus of stat cat's j-th level for weapon tier t. */
    final int bonusFor(int t, int j, int cat) {
        return computeStat(cat, t, j + 1) - computeStat(cat, t, j);
    }

    /** Weapon tier t; the look tile of the part is not drawn here. */
    final void setWeaponTier(int t, int part, int tile) {
        weaponTier = t > 4 ? 4 : t;
        refresh();
    }

    final boolean canUpgrade() {
        return weaponTier < 4;
    }

    /** Weapon one tier up. */
    final void advance() {
        if (weaponTier < 4) {
            weaponTier++;
        }
    }

    /** Recomputes attack, defence, health and the shown stats; spends confirmed spirit. */
    final void refresh() {
        // The status screen rolls snapshot back to its baseline when it applies the points.
        if (isPlayer()) {
            if (snapshot < markedSnapshot) {
                spirit -= requiredSpirit;
                if (spirit < 0) {
                    spirit = 0;
                }
            }
            markedSnapshot = snapshot;
            requiredSpirit = pendingCost();
        }
        for (int i = 0; i < 7; i++) {
            if (levels[i] > levels[i + 7]) {
                levels[i] = levels[i + 7];
            }
        }
        strength = computeStat(0, weaponTier, levels[0]);
        agility = computeStat(1, weaponTier, levels[1]);
        intellect = computeStat(4, weaponTier, levels[4]);
        endurance = computeStat(3, weaponTier, levels[3]);
        attack = atk + strength + charLevel * 2;
        defense = def + agility + charLevel;
        int oldMax = maxHp;
        maxHp = 100 + charLevel * 10 + computeStat(2, weaponTier, levels[2]) + (isPlayer() ? 0 : variant * 20);
        if (maxHp <= 0) {
            maxHp = 1;
        }
        if (hp > maxHp || hp == oldMax) {
            hp = maxHp;
        }
        stock[0] = gems;
        stock[1] = exp;
    }

    private boolean isPlayer() {
        return canvas == null || canvas.player == null || canvas.player == this;
    }

    private int pendingCost() {
        int need = 0;
        for (int i = 0; i < 7; i++) {
            for (int p = 0; p < pendingGains[i]; p++) {
                need += pointCost(i, p);
            }
        }
        return need;
    }

    private int pointCost(int stat, int p) {
        return 10 * (levels[stat] + p + 1);
    }

    /** Adds a pending point to stat i on the status screen; a refused one opens popup 58 or 40. */
    final void addPendingPoint(int i) {
        if (i < 0 || i >= 7 || levels[i] + pendingGains[i] >= levels[i + 7]) {
            canvas.setPopup(58);
            return;
        }
        if (spirit - requiredSpirit < pointCost(i, pendingGains[i])) {
            canvas.setPopup(40);
            return;
        }
        requiredSpirit += pointCost(i, pendingGains[i]);
        pendingGains[i]++;
        snapshot++;
        markedSnapshot = snapshot;
    }

    /** Takes a pending point off stat i. */
    final void removePendingPoint(int i) {
        if (i < 0 || i >= 7 || pendingGains[i] <= 0) {
            return;
        }
        pendingGains[i]--;
        requiredSpirit -= pointCost(i, pendingGains[i]);
        snapshot--;
        markedSnapshot = snapshot;
    }

    /** The hero's portrait (speaker 0 of the dialogs), /img/42/<headData1[0]>.png. */
    final Image getPortrait() {
        // The head images are allocated by a stage load; the map's status page can come first.
        if (GameCanvas.images[42] == null) {
            GameCanvas.images[42] = new Image[28];
        }
        GameCanvas.loadPortrait(0);
        return GameCanvas.images[42][GameCanvas.gameData.headData1[0]];
    }

    /** Draws img with its top-left corner at (dx - sx, dy - sy). */
    final void drawPortrait(int sx, int sy, int dx, int dy, Image img) {
        if (img != null) {
            GameCanvas.graphics.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- drawing

    void draw(int cameraX, int cameraY) {
        GameData d = GameCanvas.gameData;
        if (d != null && d.charActions != null && d.charActions[1] != null) {
            if (sharedFrames == null) {
                sharedFrames = d.charFrames[1];
            }
            frameList = sharedFrames;
            srcRects = d.charPieceData[1];
            actions = d.charActions[1];
        }
        page = imageIndex;
        int sx = x - cameraX;
        int sy = y - cameraY - 80;
        drawParts(sx, sy);
    }

    /** The player's health bar in the HUD. */
    final void render() {
        Graphics g = GameCanvas.graphics;
        int w = maxHp > 0 ? 100 * hp / maxHp : 0;
        g.setColor(0x401010);
        g.fillRect(64, 14, 100, 6);
        g.setColor(hp * 5 < maxHp ? 0xff4040 : 0x40d040);
        g.fillRect(64, 14, w, 6);
    }
}
