package unnamed;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

	GameHost host = null;
	static GameCanvas instance = null;
	int level = 1;
	private static int bonusItem = 0;
	private static int bonusTimer = 0;
	public static int gameState = 0;
	private String[] textLines = null;
	private Menu menu = null;
	private boolean[] flags = new boolean[18];
	static int animTick = 0;
	private int hp = 0;
	static int drawDepth = 0;
	int chapter = 0;
	short cursorIndex = 0;
	int chapter2 = 0;
	private static int completionTimer = -1;
	private short[] attributes = null;

	public static Image[][] images = new Image[85][];
	private Image background2 = null;

	static int phase = 0;
	public Enemy player = null;
	static Enemy[] enemies = null;
	private int activeCount = 0;
	static Level map = null;

	public static int cameraX;
	public static int cameraY = 6;

	private int choiceIndex = 0;
	static GameData gameData = null;

	// Enemy type that ends each chapter when defeated
	static byte[] costTable2 = { 0, 11, 17, 19, 20, 13, 29, 50, 30, 0, 11, 19, 29, 100 };

	private String title;
	private int textIndex;

	private static int lastAction = -1;
	static int colorIndex = 0;

	private int killCount;
	private int dropCount;
	private int critical;
	int lives;
	private int coinCount;
	private int gemCount;
	private int elapsedSeconds;
	private int pendingCount;
	private int animPhase2;
	private int[] killCounts;
	int gold2;
	static HudPanel hud = null;
	private int cameraTargetX;
	private int cameraTargetY;
	private int animFrame;
	static int menuState = 0;
	private int stepCount;
	private int[][] effects;
	private boolean firstVisit;
	private int iconId;

	private static int colA = 4;
	private static int colB = 7;
	private static int colC = 0;
	private static int colD = 0;
	public static int selectedSlot = -1;
	static int flashTimer = 0;

	int cursorX;
	int cursorY;
	int cursorState;

	private short[] queue;

	private int bestStreak;
	private int dialogLine;
	private int dialogTimer;
	private int lockD;
	private int dialogIndex;
	static int lastMapIndex = -1;
	static int lastRegion = -1;

	private SmsScene menu4;
	Inventory inventory;

	private void resetCounters() {
		killCount = 0;
		dropCount = 0;
		critical = 0;
		lives = 0;
		coinCount = 0;
		gemCount = 0;
		elapsedSeconds = 0;
		killCounts[0] = 0;
		killCounts[1] = 0;
		killCounts[2] = 0;
		animPhase2 = 0;
		colorIndex = 0;
	}

	final void clearStageCounts() {
		killCounts[0] = 0;
		killCounts[1] = 0;
		killCounts[2] = 0;
	}

	// Integer square root
	private static int isqrt(long value) {
		int root = 0;
		for (int bit = 1048576; bit != 0; bit >>= 2) {
			int trial = root + bit;
			root >>= 1;
			if (trial <= value) {
				value -= (long) trial;
				root += bit;
			}
		}
		return root;
	}

	private void updateEnemies() {
		if (drawDepth > 2 && drawDepth < 8)
			return;

		if (enemies != null)
			for (int i = 0; i < enemies.length; i++)
				if (enemies[i] != null) {
					{

						boolean flag = false;
						// A mode-2 enemy keeps updating while remaining counts up to 11. On the
						// next frame it falls through to the defeat handling once, and its slot is
						// nulled.
						if (enemies[i].mode != 2)
							flag = true;
						else {
							if (enemies[i].remaining > 10)
								flag = false;
							else {
								enemies[i].remaining++;
								flag = true;
							}

						}

						if (flag) {
							enemies[i].update(player);

						} else {
							player.addReward(enemies[i].getReward());
							enemies[i].onDefeated(player.health * 100 / player.maxHealth);
							switch (enemies[i].imageIndex) {
							case 0:
								killCounts[0]++;
								break;
							case 11:
							case 19:
							case 22:
							case 25:
							case 29:
							case 30:
							case 31:
								killCounts[1]++;
								break;
							case 7:
							case 8:
							case 14:
							case 16:
							case 17:
							case 20:
							case 23:
							case 24:
							case 26:
							case 32:
							case 33:
							case 34:
							case 50:
							case 51:
							case 52:
							case 53:
							case 54:
							case 58:
							case 59:
								killCounts[2]++;
								break;
							default:
								// killCounts needs at least four entries because unmatched types
								// are counted in index 3.
								killCounts[3]++;
								break;
							}
							if (enemies[i].imageIndex == 34) {
								queue[0] = -1;
								lockD++;
							}
							HudPanel hudPanel = hud;
							Enemy enemy = enemies[i];
							{
								HudPanel panel = hudPanel;
								for (int j = 0; j < panel.conditions.size(); j++) {
									Condition condition;
									switch ((condition = (Condition) panel.conditions.elementAt(j)).params[1]) {
									case 4:
										if (enemy.imageIndex == condition.params[4])
											panel.complete(j);
										break;
									case 8:
										if (enemy.imageIndex == 15)
											panel.counter++;
										break;
									case 16:
										if (panel.canvas.cursorIndex == condition.params[3]
												&& enemy.action == 12)
											panel.complete(j);
										break;
									case 12:
										switch (enemy.imageIndex) {
										case 2:
										case 3:
										case 4:
										case 6:
										case 16:
										case 24:
										case 25:
										case 26:
											panel.record(enemy.imageIndex);
											// Enemies must be defeated in a fixed order
											if (enemy.imageIndex == 26
													&& panel.sequenceStep == 0)
												panel.sequenceStep++;
											else if (enemy.imageIndex == 3
													&& panel.sequenceStep == 1)
												panel.sequenceStep++;
											else if (enemy.imageIndex == 6
													&& panel.sequenceStep == 2)
												panel.sequenceStep++;
											else if (enemy.imageIndex == 25
													&& panel.sequenceStep == 3)
												panel.complete(j);
											else {
												panel.fail(j);
												panel.canvas.startScene(43);
												// A non-negative lastMapIndex makes updateFrame skip
												// every trigger until it is reset to -1.
												lastMapIndex = 43;
											}
											break;
										}
										break;
									case 13:
										switch (enemy.imageIndex) {
										case 2:
										case 3:
										case 4:
										case 6:
										case 16:
										case 24:
										case 25:
										case 26:
											panel.record(enemy.imageIndex);
											if (panel.counter == 7)
												panel.complete(j);
											break;
										}
										break;
									}
								}
							}
							// chapter indexes costTable2, so it must stay within 0..13. In chapter
							// 9 the target type only counts with variant 4. Setting the timer to 0
							// ends the chapter 40 frames later.
							if (enemies[i].imageIndex == costTable2[chapter])
								if (chapter == 9) {
									if (enemies[i].variant == 4)
										completionTimer = 0;

								} else
									completionTimer = 0;

							enemies[i] = null;
						}
					}
				}
	}

	private void updateFrame() {
		SpriteFactory.refresh();

		map.scrollTo(player.x, player.y);

		// This amounts to drawDepth >= 10.
		if (drawDepth > 5 && gameState == 8 && drawDepth >= 10) {
			if (menuState == 0) {
				int length = gameData.triggers.length;
				// Triggers are 4-byte records of chapter, cursorIndex and kind, and the record
				// number i >> 2 is the scene. For example, i = 12 gives scene 3. A record only
				// fires when its scene is above lastRegion. Otherwise lastMapIndex goes back to -1
				// and the scan goes on.
				for (int i = 0; i < length; i += 4) {
					if (lastMapIndex != -1
							|| gameData.triggers[i] != chapter2
							|| gameData.triggers[i + 1] != cursorIndex)
						continue;
					byte kind = gameData.triggers[i + 2];
					boolean match = false;
					switch (kind) {
					case 0:
						match = true;
						break;
					case 4:
						if (activeCount == 0)
							match = true;
						break;
					}
					if (match) {
						if ((lastMapIndex = i >> 2) > lastRegion) {
							startScene(i >> 2);
							if (player.mode == 1)
								player.setMode((short) 0);

							break;
						}

						lastMapIndex = -1;
					}
				}
			}
			if (firstVisit) {
				firstVisit = false;
				startScene(59);
			}
		}
		int[] spawn;
		// A pickup is credited only when a free effect row (column 0 equal to 0) exists. With none
		// free it is neither shown nor counted. Only the first free row is used.
		if ((spawn = map.takePickup()) != null) {

			for (int i = 0; i < effects.length; i++) {
				if (effects[i][0] == 0) {
					effects[i][0] = spawn[0];
					effects[i][1] = player.x;
					effects[i][2] = player.y - 80;
					effects[i][3] = 0;
					effects[i][4] = 0;
					effects[i][5] = 0;
					int[] effect = effects[i];
					{
						int[] source = spawn;
						{
							switch (source[0]) {
							case 57:
								// Chapters 10 to 12 triple the amount in the pickup array itself.
								if (chapter == 10 || chapter == 11 || chapter == 12)
									source[1] *= 3;
								player.coins += source[1];
								effect[5] = source[1];
								break;
							case 58:
								if (chapter == 10 || chapter == 11 || chapter == 12)
									source[1] *= 3;
								player.gems += source[1];
								effect[5] = source[1];
								break;
							}
						}
						break;
					}
				}
			}
		}
		int count = 0;
		if (enemies != null)
			for (int i = 0; i < enemies.length; i++) {
				if (null != enemies[i])
					count++;
			}

		activeCount = count;
		if (gameState == 8 && menuState == 0) {
			if (completionTimer != -1)
				completionTimer++;
			if (completionTimer >= 40) {
				gameState = 12;
				animTick = 0;
				// level only rises to chapter + 1 for chapters below 9, so this never sets it
				// above 9.
				if (level < chapter + 1)
					if (chapter < 9)
						level = chapter + 1;
				iconId = -1;
				switch (chapter) {
				case 0:
					iconId = 46;
					break;
				case 1:
					iconId = 50;
					break;
				case 2:
					iconId = 54;
					break;
				case 3:
					iconId = 47;
					break;
				case 4:
					iconId = 54;
					break;
				case 5:
					iconId = 54;
					break;
				case 6:
					iconId = 49;
					break;
				case 7:
					iconId = 51;
					break;
				case 8:
					iconId = 48;
					break;
				case 9:
					iconId = 46;
					break;
				case 10:
					iconId = 54;
					break;
				case 11:
					iconId = 54;
					break;
				case 12:
					iconId = 54;
					break;
				}
				if (iconId == -1)
					SpriteFactory.popup = null;
				else {
					SpriteFactory.popup = SpriteFactory.createPopup(this, iconId, 50, 50);
					SpriteFactory.popup.start();
				}
			}
		}
		// Spawn the next wave once all enemies are gone
		if (gameState == 8) {
			// animPhase2 counts the waves already spawned, and waves are numbered from 1. Chapter
			// 9 has 5 waves and chapters 10 to 12 have 10. A new wave starts only when no enemy is
			// left.
			if (animPhase2 < 5 && countActiveEnemies() == 0 && chapter == 9) {
				enemies = map.spawnWave(animPhase2 + 1);
				animPhase2++;
			}
			if (animPhase2 < 10 && countActiveEnemies() == 0 && chapter == 10) {
				enemies = map.spawnWave(animPhase2 + 1);
				animPhase2++;
			}
			if (animPhase2 < 10 && countActiveEnemies() == 0 && chapter == 11) {
				enemies = map.spawnWave(animPhase2 + 1);
				animPhase2++;
			}
			if (animPhase2 < 10 && countActiveEnemies() == 0 && chapter == 12)
				if (animPhase2 < 10) {
					enemies = map.spawnWave(animPhase2 + 1);
					animPhase2++;
				}
		}
		int playerX = player.x;
		short levelWidth = Level.width;
		int slot = 0;

		// The camera is 320 wide and keeps the player at least 197 from either edge. It moves 11
		// per frame toward the facing side. For playerX = 500 that gives cameraX from 303 to 377,
		// then it is clamped to 0..levelWidth - 320.
		if (gameState == 8) {
			if (cameraX > playerX - 197 && player.facing == -1)
				cameraX -= 5 + 6;

			if (cameraX < playerX - 197)
				cameraX = playerX - 197;

			if (cameraX + 320 < playerX + 197 && player.facing == 1)
				cameraX += 5 + 6;

			if (cameraX > playerX + 197 - 320)
				cameraX = playerX + 197 - 320;

			if (cameraX < 0)
				cameraX = 0;

			if (cameraX + 320 > levelWidth)
				cameraX = levelWidth - 320;
		}

		if (player.health <= 0 && gameState != 41) {
			player.health = 0;
			// gold2 counts frames since health reached zero. At 30 the scene is entered and at 40
			// play rests.
			gold2++;

			if (gold2 == 30)
				menu4.enter(1);

			if (gold2 == 40)
				enterRest();
		}

		if (++bonusTimer > 20) {
			bonusTimer = 0;
			bonusItem = 0;
		}

		// lockD becomes the first queue entry that is not -1, or -1 when every entry is -1.
		if (chapter <= 9) {
			lockD = -1;
			for (int i = 0; i < queue.length; i++) {
				if (queue[i] != -1) {
					lockD = queue[i];
					break;
				}
			}
		}

		updateTimers();

		// Screen shake offsets
		if (colorIndex == 38 || colorIndex == 35)
			cameraTargetY = cameraY - 6;
		else if (lastAction != -1) {
			// lastAction counts down each frame, so each pair of values holds one offset for two
			// frames. Starting at 7 gives +4/-6, -4/-6, -4/0 and +4/0, then the shake stops at -1.
			switch (lastAction) {
			case 0:
			case 1:
				cameraTargetX = cameraX + 4;
				cameraTargetY = cameraY;
				break;
			case 3:
			case 2:
				cameraTargetX = cameraX - 4;
				cameraTargetY = cameraY;
				break;
			case 5:
			case 4:
				cameraTargetX = cameraX - 4;
				cameraTargetY = cameraY - 6;
				break;
			case 7:
			case 6:
				cameraTargetX = cameraX + 4;
				cameraTargetY = cameraY - 6;
				break;
			default:
				cameraTargetX = cameraX;
				cameraTargetY = cameraY;
				break;
			}

			if (lastAction >= 0)
				lastAction--;
			else
				colorIndex = 0;
		} else {
			cameraTargetX = cameraX;
			cameraTargetY = cameraY;
		}

		HudPanel hudPanel = hud;
		if (hudPanel.conditions.size() != 0)
			for (int i = 0; i < hudPanel.conditions.size(); i++) {

				Condition condition;
				switch ((condition = (Condition) hudPanel.conditions.elementAt(i)).params[1]) {
				case 2:
					// maxHealth must not be zero, since every health percentage here divides by
					// it.
					hudPanel.healthPercent = hudPanel.canvas.player.health * 100
							/ hudPanel.canvas.player.maxHealth;
					if (hudPanel.healthPercent < condition.params[2])
						hudPanel.fail(i);
					if (gameState == 12)
						hudPanel.complete(i);
					break;
				case 3:
					if (gameState == 8) {
						hudPanel.countdown -= hudPanel.canvas.host.frameTime();
						if (hudPanel.countdown < 0L)
							hudPanel.fail(i);
						if (hudPanel.canvas.cursorIndex == condition.params[3]
								&& drawDepth >= 15)
							hudPanel.complete(i);
					}
					break;
				case 4:
					hudPanel.limitTimer -= hudPanel.canvas.host.frameTime();
					if (hudPanel.limitTimer < 0L)
						hudPanel.fail(i);
					break;
				case 5:
					// params[3] indexes enemies here, so enemies must exist and be long enough.
					if (hudPanel.canvas.cursorIndex == condition.params[5]
							&& enemies[condition.params[3]] == null)
						if (hudPanel.canvas.player.health * 100
								/ hudPanel.canvas.player.maxHealth <= condition.params[2])
							hudPanel.complete(i);
						else
							hudPanel.fail(i);
					break;
				case 6:
					if (hudPanel.progress >= condition.params[2])
						hudPanel.complete(i);
					if (hudPanel.progress < condition.params[2] && gameState == 12)
						hudPanel.fail(i);
					break;
				case 7:
					if (gameState == 8) {
						hudPanel.countdown -= hudPanel.canvas.host.frameTime();
						if (hudPanel.healthPercent < condition.params[3])
							hudPanel.fail(i);
						else if (hudPanel.countdown <= 0L)
							hudPanel.complete(i);
					}
					break;
				case 8:
					if (hudPanel.counter > condition.params[2])
						hudPanel.fail(i);
					if (hudPanel.canvas.cursorIndex == 7 && drawDepth >= 15)
						hudPanel.complete(i);
					break;
				case 10:
					if (gameState == 8) {
						// This condition counts time up instead of down. It fails once more than
						// 120000 has passed.
						hudPanel.countdown += hudPanel.canvas.host.frameTime();
						if (hudPanel.canvas.cursorIndex == condition.params[3]
								&& hudPanel.countdown <= 120000L
								&& drawDepth >= 15)
							hudPanel.complete(i);
						if (hudPanel.countdown > 120000L)
							hudPanel.fail(i);
					}
					break;
				case 11:
					if (gameState == 8) {
						hudPanel.countdown -= hudPanel.canvas.host.frameTime();
						if (gameState == 12)
							hudPanel.complete(i);
						if (hudPanel.countdown < 0L)
							hudPanel.fail(i);
					}
					break;
				case 14:
					if (gameState == 8) {
						hudPanel.surviveTimer -= hudPanel.canvas.host.frameTime();
						if (hudPanel.canvas.cursorIndex == condition.params[3]
								&& drawDepth >= 20)
							hudPanel.complete(i);
						if (hudPanel.surviveTimer < 0L)
							hudPanel.fail(i);
					}
					break;
				}
			}

		// Use a healing item automatically when health is low
		for (int i = 0; i < 3; i++) {
			if (player.health < player.maxHealth / 5)
				if (inventory.applyItem(38 - i)) {
					for (slot = 0; slot < effects.length; slot++) {
						if (effects[slot][0] == 0) {
							effects[slot][0] = 100;
							effects[slot][1] = player.x;
							effects[slot][2] = player.y - 80;
							effects[slot][3] = 0;
							effects[slot][4] = 0;
							effects[slot][5] = 0;
							return;
						}
					}

					return;
				}
		}
	}

	/**
	 * Chapter 0 never auto-equips. A filled slot is kept, and otherwise the highest item id in the
	 * range wins: 51..53 for -1 and 54..56 for -2.
	 */
	public final void autoEquip(int i) {
		if (chapter == 0)
			return;
		switch (i) {
		case -1: {
			if (player.primarySlot == -1) {
				for (int j = 0; j < inventory.slots.length; j++) {
					if (inventory.slots[j] != null)
						if (inventory.slots[j].itemId >= 51 && inventory.slots[j].itemId <= 53) {
							if (player.primarySlot == -1)
								player.primarySlot = j;
							else if (inventory.slots[j].itemId > inventory.slots[player.primarySlot].itemId)
								player.primarySlot = j;
						}
				}
			}
			break;
		}
		case -2: {
			if (player.secondarySlot == -1) {
				for (int j = 0; j < inventory.slots.length; j++) {
					if (inventory.slots[j] != null)
						if (inventory.slots[j].itemId >= 54 && inventory.slots[j].itemId <= 56) {
							if (player.secondarySlot == -1)
								player.secondarySlot = j;
							else if (inventory.slots[j].itemId > inventory.slots[player.secondarySlot].itemId)
								player.secondarySlot = j;
						}
				}
			}
			break;
		}
		}
	}

	public final void tick() {
		// drawDepth advances only in phase 0 during gameState 8. It gates enemy updates, triggers
		// and stage-end checks.
		if (phase == 0 && gameState == 8)
			drawDepth++;
		// Any nonzero menuState freezes the whole update.
		if (menuState == 0)
			;
		else
			return;
		switch (phase) {
		case 0:
		case 4: {
			switch (menuState) {
			case 42:
				break;
			default:
				updateInput();
				player.update(null);
				updateEnemies();
				if (map.objects != null)
					for (int i = 0; i < map.objects.length; i++) {
						if (map.objects[i] != null)
							map.objects[i].update();
						else
							break;
					}

				updateCombat();
				updateFrame();
				break;
			}

			break;
		}
		case 1:
			player.update(null);
			updateCombat();
			updateFrame();
			SpriteFactory.refresh();
			break;
		case 3:
			switch (selectedSlot) {
			// colD stays within -80..0 in steps of colB, and colC within 0..80 in steps of colA. A
			// step can overshoot for one tick before the clamp, e.g. colD -77, -84, then -80.
			case 0:
				if (colD <= -80)
					colD = -80;
				else
					colD -= colB;
				break;
			case 1:
				if (colD >= 0)
					colD = 0;
				else
					colD += colB;
				break;
			case 2:
				if (colC <= 0)
					colC = 0;
				else
					colC -= colA;
				break;
			case 3:
				if (colC >= 80)
					colC = 80;
				else
					colC += colA;
				break;
			}

			break;
		}

	}

	private static int countActiveEnemies() {
		int count = 0;
		if (enemies != null)
			for (int i = 0; i < enemies.length; i++) {
				if (null != enemies[i])
					count++;
			}

		return count;
	}

	final void reset() {
		drawDepth = 0;

		hp = 0;
	}

	private void clearMenuState() {
		menu4.mode = 0;
		menu4.sprites[0] = null;
		menu4.sprites[1] = null;
	}

	final void resetTimers() {
		// The timers are reset only in gameState 1.
		if (gameState != 1)
			return;
		dialogTimer = 0;
		dialogIndex = -1;
		lastMapIndex = -1;
		lastRegion = -1;
		dialogLine = 0;
		bestStreak = 0;
	}
}
