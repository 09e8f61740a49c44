/*
 * Runs the in-game screen as a state machine keyed by a byte state: setState builds the GUI screen
 * for a state and records previousState, handleInput dispatches each tick on that state, and
 * render draws the scene, the weapon and the GUI in seven timed phases. start loads the world in
 * steps while moving a load bar, then picks the opening state from gameMode and frameBonus. In
 * state 0, each tick scans for allies and shop spots near the player, turns key masks and touch
 * rectangles into player actions, advances enemies, pickups and the roulette, and moves to the
 * summary once enough enemies are counted. The menu states share listCursor/listOffset or
 * infoCursor/infoTop as cursor and window. Scripted events pass from checkEventDue to runTrigger
 * through pendingAction, which holds normal play back while an event runs.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Mesh;

import unnamed.Context;
import unnamed.Gauge;
import unnamed.MenuState;
import unnamed.SceneGroup;
import unnamed.ScrollBar;
import unnamed.TextBox;
import unnamed.Vec3;

/**
 * Adds state handling, input, drawing and menu logic on top of GameScreen2. That class supplies
 * the shared fields used here, such as gui, player, tables, sceneData, dialogType and state. Most
 * handlers check a pending dialog first and hand it to updateMessageBox before reading any other
 * input.
 */
public final class GameScreen extends GameScreen2 {

	/**
	 * Roulette-spot phase. It becomes 1 when the player first stands at spot 19 while the roulette
	 * is idle, which makes updateRoulette cycle the prize animation. It becomes 2 after a prize is
	 * handed out. Leaving the spot sets it back to 0 and restores the idle animation.
	 */
	private int dropState;
	/**
	 * Set when option 0 of the evolution dialog (type 5) is chosen. It makes the next confirm of
	 * dialog type 1 change the gun type instead of raising one upgrade level.
	 */
	private boolean upgradePending;
	/**
	 * Blink counter for the evolution cursor. It cycles 0 to 4, so one blink takes five ticks.
	 */
	private int blinkFrame;
	/**
	 * Tick counter that reveals summary rows one at a time. It runs to 26 on the death screen
	 * (state 2) and to 81 on the wave summary (state 10). Setting it to the end value shows
	 * everything at once.
	 */
	private int summaryTick;
	/**
	 * Set when the level-up dialog (type 3) closes while tutorial 7 has not started. While it is
	 * true, the next confirm on the summary starts tutorial 7 and checkEventDue(0) is held back.
	 */
	private boolean exitPending;
	/**
	 * Index into actors of the wounded ally in reach, or -1. It is recomputed on each play tick
	 * before useItem can read it.
	 */
	private int nearbyAlly;
	/**
	 * Shop-spot id from column 2 of a sceneData[6] row, or -1. Some spots set it back to -1 after
	 * showing their text, so useItem ignores them.
	 */
	private int nearbyItem;
	// start, end and duration of each render phase
	private long[] frameStart;
	private long[] frameEnd;
	/**
	 * Slot k belongs to phase k of render, with slot 6 timing drawScreen. Each slot holds only the
	 * most recent frame's value in milliseconds.
	 */
	private long[] frameCost;
	/**
	 * Step of the radar offer. Steps 0, 2 and 5 show the purchase panel, and steps 1 and 3 play
	 * speakTables[2] and speakTables[3]. updateRadarSms advances it through startRadarSpeech.
	 */
	private int radarNum;
	/**
	 * Highlighted row of the smsshop screen, from 0 to 2. Row 2 can be chosen only when
	 * radarBought is true, because only then are three offers listed.
	 */
	private int smsChoice;
	/**
	 * Row of the gun detail view, from 0 to 3. Row 0 is evolution and rows 1 to 3 are upgrades A,
	 * B and C. The value also feeds getLevelValue and the cursor position 159 + 37 * row.
	 */
	private byte cursorIndex;
	/**
	 * Index of the first visible row in whichever gun list is open. It is shared by the upgrade
	 * list (four rows), the sell list (four rows) and the quick list (three rows).
	 */
	private int listOffset;
	/**
	 * In state 7 it means the selected gun's detail view is open. In state 8 it means the gun list
	 * has slid in over the equipped view.
	 */
	private boolean listOpen;
	/**
	 * State to return to when the gun upgrade list or the smsshop screen is left. It is set only
	 * from the ready states (3, 5, 6) or from states below 17.
	 */
	private byte returnState;
	/**
	 * True while the quick screen slides between its two panels. handleQuickInput ignores other
	 * input until scrollOffset reaches 0 or 4.
	 */
	private boolean quickSwitching;
	/**
	 * Ready-menu variant: 0 when entered through state 3, 1 through state 6 and 2 through state 5.
	 * It decides whether "continue" replays the next wave in place or starts the next section.
	 */
	private int readyMode;
	/**
	 * Step counter for the victory sequence in updateYouWin. Some steps only wait one tick before
	 * moving on.
	 */
	private int winStep;
	/**
	 * True while the wave summary moves earned rankScore into progress, one point per tick.
	 */
	private boolean infoOpen;
	private int startDelay;
	/**
	 * Current stage of the flow started by state 23. setSmsStage sets it and updateSmsPoint reads
	 * it.
	 */
	private int smsStage;
	/**
	 * Roulette phase: 0 idle, 1 spinning up, 2 spinning down to the rolled prize, 3 showing the
	 * prize before handing it out.
	 */
	private int rouletteState;
	/**
	 * Row being shown on the roulette. In phase 2 the final value is the prize row of
	 * tables[10][worldIndex], and it also indexes rouletteAnims and is passed to new Gun.
	 */
	private int rouletteIndex;
	/**
	 * Roulette clock. It counts up from 0 to 25 while spinning up and back down to 0 while
	 * spinning down.
	 */
	private int rouletteTick;
	/**
	 * Tick at which the roulette next advances one row. Moving it further from or closer to
	 * rouletteTick makes the spin slow down or speed up.
	 */
	private int rouletteStep;
	/**
	 * Ticks left before the shown prize is handed out. Phase 3 starts it at 50.
	 */
	private int waitCounter;

	/**
	 * Both nearby fields start at -1, so useItem finds no ally and no shop spot until the first
	 * play tick has scanned.
	 */
	public GameScreen() {
		this.dropState = 0;
		this.summaryTick = 0;
		this.exitPending = false;
		this.nearbyAlly = -1;
		this.nearbyItem = -1;

		// Seven timing slots, one per measured phase of render.
		this.frameStart = new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
		this.frameEnd = new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
		this.frameCost = new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
	}

	/**
	 * Delegates to the superclass without adding anything.
	 */
	public final void clearScene() {
		super.clearScene();
	}

	// resetView has no body; the call in setState is kept.
	private void resetView() {
	}

	/**
	 * Builds the world and returns true. After the last of the eight build steps the bar stands at
	 * 160 or more and the target at 180; the bar then jumps to the screen width. For example, if
	 * loadResources leaves loadBarPos at 12, it is raised to 20 before the target moves to 40.
	 */
	public final boolean start() {
		// The load bar advances in steps of 20. After each step loadBarPos is raised to at least
		// the step's target, so a step that reported no progress still moves the bar.
		loadBarTarget = 20;
		loadResources();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		buildCharacter();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		buildParts();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		buildSlots();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		buildStation();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		buildChamber();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		setupCamera();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		initPool();
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		loadBarTarget += 20;
		// Cleared here, then set and cleared again around the purchase completion in
		// updateSmsPoint.
		pendingDecrement = false;
		gui.show("world", true);
		refreshHudLabels();
		updateStatus();
		// The prompts and the ally gauge start hidden. The proximity scan in handleInput shows
		// them again when the player comes within reach.
		for (int i = 1; i < 7; i++)
			gui.getScreen("world").getElement("st" + i).setVisible(false);
		gui.getScreen("world").getElement("st14").setVisible(false);
		for (int i = 9; i < 12; i++)
			gui.getScreen("world").getElement("st" + i).setVisible(false);

		gui.getScreen("world").getElement("gu0").setVisible(false);
		gui.getScreen("world").getElement("st18").setVisible(false);
		// Chooses the opening state. A gameMode 0 run with frameBonus above 0 resumes at a ready
		// menu. For example, frameBonus 5 gives state 5 when the next section begins at wave 6,
		// otherwise state 6 because 6 % 3 == 0. frameBonus 4 gives state 3. Any other case starts
		// play in state 0.
		if (gameMode == 0 && frameBonus != 0) {
			if (sectionIndex + 1 < sceneData[5].length && sceneData[5][sectionIndex + 1][0] == frameBonus + 1) {
				setState((byte) 5);
			} else if ((frameBonus + 1) % 3 == 0) {
				setState((byte) 6);
			} else {
				setState((byte) 3);
			}
		} else {
			setState((byte) 0);
		}
		// useDefaultStats is set by a world change, which keeps the carried-over stats. Otherwise
		// the slot's stats are read.
		if (useDefaultStats) {
			// The flag is used once, so the next start reads the saved progress again.
			useDefaultStats = false;
		} else {
			loadProgress();
		}
		if (loadBarPos < loadBarTarget) loadBarPos = loadBarTarget;
		// The last stretch of the bar runs to the full screen width, so the bar fills completely
		// once the music starts.
		loadBarTarget = getScreenWidth();
		// The music name is the prefix followed by the world number, for example "cj1" in world 1.
		playMusic("cj" + worldIndex);
		// Checks for a scripted event due at the start of this wave (phase 0). If one is due, play
		// stays in runTrigger until it ends.
		checkEventDue(0);
		loadBarPos = getScreenWidth();
		startDelay = 0;
		return true;
	}

	/**
	 * Sets up the GUI for newState, then stores it in state. previousState gets the old value
	 * first, so screens such as settings and sell can go back to where they came from. Cases 7 and
	 * 9 store state before calling refreshGunUpList, because that method sizes the scroll bar and
	 * shows the bomb row according to state. Values with no case only record the transition.
	 */
	private void setState(final byte newState) {
		// Inside the switch, "this.state" is still the old state. Cases 11 and 17 compare against
		// it to decide whether to reset their cursors.
		this.previousState = this.state;
		switch (newState) {
		case 0: {
			this.resetView();
			gui.show("world", true);
			this.refreshHudLabels();
			this.updateStatus();
			this.updateWorldStar();
			this.checkEventDue(0);
			break;
		}
		case 1: {
			// sectionIndex is incremented first and then points at the section about to play.
			// regionBase is where the previous section ended, so regionW is measured from
			// there.
			++this.sectionIndex;
			// Section 0 has no earlier section, so regionBase keeps its value there.
			if (this.sectionIndex > 0) {
				regionBase = sceneData[5][this.sectionIndex - 1][1];
			}
			regionW = sceneData[5][this.sectionIndex][1] - regionBase;
			// After the increment, sectionIndex - 1 is the row of the section just finished. Its
			// mesh in sceneData[1] column 4 is hidden and made unpickable.
			final Mesh mesh = (Mesh) world.find(sceneData[1][this.sectionIndex - 1][4]);
			mesh.setRenderingEnable(false);
			mesh.setPickingEnable(false);
			// Entering a new section also advances the wave counter.
			frameBonus++;
			gui.show("screen", true);
			gui.getScreen("screen").getElement("ta0").setColor(16711422);
			gui.getScreen("screen").getElement("ta0").setText("");
			gui.getScreen("screen").getElement("st1").setWidth((short) 304);
			gui.getScreen("screen").getElement("st1").setHeight((short) 207);
			gui.getScreen("screen").getElement("st1").setFrame(0, 201);
			gui.getScreen("screen").getElement("st1").setWidth((short) 294);
			gui.getScreen("screen").getElement("st1").setHeight((short) 214);
			gui.getScreen("screen").getElement("st1").setX((short) 172);
			gui.getScreen("screen").getElement("st1").setY((short) 35);
			gui.getScreen("screen").getElement("ta0").setHeight((short) 200);
			gui.getScreen("screen").getElement("ta0").setY((short) 83);
			gui.getScreen("screen").getElement("ta0").setColor(16711422);
			gui.getScreen("screen").getElement("st2").setText("");
			for (int i = 3; i < 5; ++i) {
				gui.getScreen("screen").getElement("st" + i).setVisible(false);
			}

			// Shows the teleporter groups for the new section. Sections 1 and 2 enable groups 0
			// and 1, section 3 also enables group 2, and other sections leave visibility as it is.
			if (groups != null) {
				if (sectionIndex != 1 && sectionIndex != 2) {
					if (sectionIndex == 3) {
						groups[0].visible = true;
						groups[1].visible = true;
						groups[2].visible = true;
					}
				} else {
					groups[0].visible = true;
					groups[1].visible = true;
				}
			}
			this.checkEventDue(0);
			break;
		}
		case 2: {
			// Restarting the counter lets handleInput reveal the death summary rows in pairs every
			// five ticks.
			this.summaryTick = 0;
			gui.show("world", false);
			gui.show("dead", true);
			gui.getScreen("dead").getElement("st1").setColor(15856113);
			gui.getScreen("dead").getElement("st13").setColor(10986917);
			for (int i = 3; i < 13; ++i) {
				gui.getScreen("dead").getElement("st" + i).setColor(13421772);
				gui.getScreen("dead").getElement("st" + i).setVisible(false);
			}
			// Coins spent count toward the wave quota alongside kills. The first figure is their
			// sum, and st11 below shows what is still left of waveEnemyCount.
			gui.getScreen("dead").getElement("st8").setText("" + (enemiesKilled + coinsSpent));
			gui.getScreen("dead").getElement("st9").setText("" + enemiesKilled);
			// A zero maxValue would divide by zero, so it is shown as 0%. Otherwise the integer
			// ratio is used. For example, 7 of 20 gives 35%.
			if (player.maxValue == 0) {
				gui.getScreen("dead").getElement("st10").setText("0%");
			} else {
				int percent = player.currentValue * 100 / player.maxValue;
				if (percent <= 0) {
					percent = 0;
				}
				gui.getScreen("dead").getElement("st10").setText(percent + "%");
			}
			gui.getScreen("dead").getElement("st12").setText("");
			gui.getScreen("dead").getElement("st11").setText("" + (waveEnemyCount - enemiesKilled - coinsSpent));
			gui.getScreen("dead").getElement("st7").setText("");
			gui.getScreen("dead").getElement("st6").setText("Осталось врагов: ");
			break;
		}
		case 3: {
			// All three ready states share one screen and differ only in readyMode. That value
			// later decides whether "continue" increments frameBonus or enters state 1.
			this.readyMode = 0;
			gui.show("info", false);
			gui.show("world", false);
			gui.show("ready", true);
			refreshReadyMenu();
			gui.getScreen("ready").getElement("st12").setVisible(false);
			break;
		}
		case 4: {
			gui.show("info", false);
			this.winStep = 0;
			gui.show("youwin", true);
			gui.getScreen("youwin").getElement("st2").setColor(13421772);
			gui.getScreen("youwin").getElement("st3").setColor(13421772);
			gui.getScreen("youwin").getElement("st4").setColor(13421772);
			// The clear reward depends on the world: 1000, 3000 or 5000 coins. Any other world
			// index pays nothing and leaves st4 unchanged.
			if (this.worldIndex == 0) {
				player.addCoins(1000);
				gui.getScreen("youwin").getElement("st4").setText("1000 денег");
			} else if (this.worldIndex == 1) {
				player.addCoins(3000);
				gui.getScreen("youwin").getElement("st4").setText("3000 денег");
			} else if (this.worldIndex == 2) {
				player.addCoins(5000);
				gui.getScreen("youwin").getElement("st4").setText("5000 денег");
			}
			gui.getScreen("youwin").getElement("st2").setFrame(0, 236);
			gui.getScreen("youwin").getElement("st1").setX((short) (-60));
			for (int i = 2; i < 7; ++i) {
				gui.getScreen("youwin").getElement("st" + i).setVisible(false);
			}
			break;
		}
		case 5: {
			this.readyMode = 2;
			gui.show("info", false);
			gui.show("world", false);
			gui.show("ready", true);
			gui.getScreen("ready").getElement("st12").setVisible(false);
			refreshReadyMenu();
			break;
		}
		case 6: {
			this.readyMode = 1;
			gui.show("info", false);
			gui.show("world", false);
			gui.show("ready", true);
			refreshReadyMenu();
			gui.getScreen("ready").getElement("st12").setVisible(false);
			break;
		}
		case 7: {
			// The detail view reopens only when coming back from the purchase state 19. Any other
			// entry resets the list to the first gun.
			if (this.previousState != 19) {
				listOpen = false;
			}
			if (listOpen) {
				gui.getScreen("gunup").getElement("st11").setVisible(true);
				refreshGunDetail();
			} else {
				this.cursorIndex = 0;
				this.listCursor = 0;
				listOffset = 0;
				this.upgradePending = false;
				selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
				gui.show("gunup", true);
				gui.getScreen("gunup").getElement("st11").setVisible(false);
				gui.getScreen("gunup").getElement("st14").drawText(28, "" + player.coins, 9, 14);
				gui.getScreen("gunup").getElement("st7").setFrame(0, 29);
				// Stored early so refreshGunUpList sees state 7. That adds the bomb row and makes
				// the scroll bar count allGuns.size() + 1.
				this.state = newState;
				refreshGunUpList();
			}
			// Only the ready states are remembered. A return from purchase state 19 keeps the
			// earlier returnState, so back still leads to the ready menu.
			if (this.previousState == 5 || this.previousState == 6 || this.previousState == 3) {
				this.returnState = this.previousState;
			}
			break;
		}
		case 8: {
			gui.show("world", false);
			// The quick screen always opens on the equipped view, with slot 0 selected and no
			// slide in progress.
			listOpen = false;
			this.quickSwitching = false;
			scrollOffset = 0;
			quickSlot = 0;
			this.listCursor = 0;
			listOffset = 0;
			selectedGun = Gun.equippedGuns[quickSlot];
			gui.show("quick", true);
			// HP is shown as current/max text and mirrored in gauge gu0.
			gui.getScreen("quick").getElement("st10").drawText(36, (int) player.getValue((byte) 0) + "/" + player.getMaxHp(), 9, 14);
			((Gauge) gui.getScreen("quick").getElement("gu0")).setMax((long) player.getMaxHp());
			((Gauge) gui.getScreen("quick").getElement("gu0")).setValue((long) player.getValue((byte) 0));
			gui.getScreen("quick").getElement("st13").setColor(16750899);
			gui.getScreen("quick").getElement("st13").setText(this.getText(player.getLevelParam()));
			// The level gauge below measures progress within the current level. The thresholds in
			// tables[6] column 1 are scaled by 100. For example, thresholds 3 and 5 with progress
			// 420 give max 200 and value 120.
			gui.getScreen("quick").getElement("st12").setFrame(0, player.getLevelParam());
			((Gauge) gui.getScreen("quick").getElement("gu1")).setMax((long) (tables[6][player.levelIndex + 1][1] * 100 - tables[6][player.levelIndex][1] * 100));
			((Gauge) gui.getScreen("quick").getElement("gu1")).setValue(player.progress - tables[6][player.levelIndex][1] * 100);
			this.refreshGunStats("quick", "st17");
			// The gun list panel starts one screen width to the right. The slide in
			// handleQuickInput moves it 160 pixels per tick.
			gui.getScreen("quick").getElement("st16").setX(this.getScreenWidth());
			this.refreshQuickDetail();
			break;
		}
		case 9: {
			this.cursorIndex = 0;
			this.listCursor = 0;
			listOffset = 0;
			this.upgradePending = false;
			selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
			gui.show("gunup", true);
			gui.getScreen("gunup").getElement("st11").setVisible(false);
			gui.getScreen("gunup").getElement("st14").drawText(28, "" + player.coins, 9, 14);
			gui.getScreen("gunup").getElement("st7").setFrame(0, 15);
			this.state = newState;
			this.refreshGunUpList();
			break;
		}
		case 10: {
			// Wave summary. The score is computed for wave number worldIndex * 30 + frameBonus.
			// The label shows that number plus one, so world 1 with frameBonus 4 reads wave 35.
			this.hideMenu(false);

			hudScene.getElement("st2").setY((short) 338);
			hudScene.getElement("st2").startEffect();
			hudScene.getElement("st2").setFrame(0, 31);
			hudScene.getElement("st2").setFrame(1, -1);
			hudScene.getElement("st3").setFrame(0, -1);
			cursorRow = 0;
			player.computeScore(worldIndex * 30 + frameBonus);
			infoOpen = true;
			// Rows st3 to st19 and gu0 are styled here and then hidden. handleInfoInput reveals
			// them as summaryTick advances.
			gui.show("info", true);
			for (int i = 4; i < 18; ++i) {
				if (i != 12 && i != 16) {
					gui.getScreen("info").getElement("st" + i).setColor(16748878);
				}
			}
			gui.getScreen("info").getElement("st0").setFrame(0, 106);
			gui.getScreen("info").getElement("st3").setColor(16717591);
			gui.getScreen("info").getElement("st5").setText("" + waveEnemyCount);
			gui.getScreen("info").getElement("st7").setText("" + enemiesKilled);
			// A percentage of zero or less is shown as 1%.
			int percent = player.currentValue * 100 / player.maxValue;
			if (percent <= 0) {
				percent = 1;
			}
			gui.getScreen("info").getElement("st9").setText(percent + "%");
			gui.getScreen("info").getElement("st11").setText("");
			gui.getScreen("info").getElement("st10").setText("");
			gui.getScreen("info").getElement("st14").setText("" + player.rankScore);
			gui.getScreen("info").getElement("st17").setText("" + player.progress);
			gui.getScreen("info").getElement("st3")
					.setText("Волна: " + (worldIndex * 30 + frameBonus + 1) + " Зомби ");

			((Gauge) gui.getScreen("info").getElement("gu0")).setMax((long) (tables[6][player.levelIndex + 1][1] * 100 - tables[6][player.levelIndex][1] * 100));
			((Gauge) gui.getScreen("info").getElement("gu0")).setValue(player.progress - tables[6][player.levelIndex][1] * 100);
			for (int i = 3; i < 20; ++i) {
				gui.getScreen("info").getElement("st" + i).setVisible(false);
			}
			gui.getScreen("info").getElement("gu0").setVisible(false);
			this.summaryTick = 0;
			exitPending = false;
			// Finishing wave 5 of world 0 turns on mesh 48 in the overlay group.
			if (worldIndex == 0 && frameBonus + 1 == 5) {
				((Mesh) overlayGroup.root.find(48)).setRenderingEnable(true);
			}
			// Only gameMode 0 updates stat 4 and gold. The progress value is added to gold.
			if (gameMode == 0) {
				incrementStat((byte) 4);
				addGold((int) player.progress);
			}
			// Achievement 27 is for finishing frameBonus 29 in world 0, 28 for the same wave in
			// world 1, and 29 for frameBonus 39 in world 2. Each is granted only if not already
			// set.
			if (frameBonus == 29) {
				if (worldIndex == 0 && !achieved[27]) {
					unlockAchievement((byte) 27);
					break;
				}
				if (worldIndex == 1 && !achieved[28]) {
					unlockAchievement((byte) 28);
				}
				break;
			}
			if (frameBonus == 39 && worldIndex == 2 && !achieved[29]) {
				unlockAchievement((byte) 29);
			}
			break;
		}
		case 11: {
			gui.show("world", false);
			gui.show("system", true);
			// systemRow is reset only when coming from gameplay or lower menus. Returning from the
			// sub-screens 12 to 16 keeps the row that was chosen.
			if (this.state < 11) {
				systemRow = 0;
			}
			// The extended layout places six rows 35 pixels apart from y 146, and row st8 keeps
			// its own text. The short layout leaves st8 alone and moves rows st9 to st12 to y 111
			// to 216, with texts 131 to 134.
			for (int i = 0; i < 6; ++i) {
				if (extendedMenu) {
					if (i != 0) {
						gui.getScreen("system").getElement("st" + (i + 8)).setY((short) (111 + i * 35));
					}
					if (i != 1) {
						if (i == 5) {
							gui.getScreen("system").getElement("st" + (i + 7)).getPanel(0).getElement("st1").setText(this.getText(134));
						} else if (i == 0) {
							gui.getScreen("system").getElement("st" + (i + 7)).getPanel(0).getElement("st1").setText(this.getText(130));
						} else {
							gui.getScreen("system").getElement("st" + (i + 7)).getPanel(0).getElement("st1").setText(this.getText(i + 129));
						}
					}
				} else if (i == 0) {
					gui.getScreen("system").getElement("st" + (i + 7)).getPanel(0).getElement("st1").setText(this.getText(130));
				} else if (i < 5) {
					gui.getScreen("system").getElement("st" + (i + 8)).setY((short) (76 + i * 35));
					gui.getScreen("system").getElement("st" + (i + 8)).getPanel(0).getElement("st1").setText(this.getText(i + 130));
				}
			}
			this.refreshSelection();
			break;
		}
		case 12: {
			gui.show("help", true);
			// Help always opens on its first page.
			this.helpPageIndex = 0;
			// helpPageCount counts one more than the text box's page count.
			this.helpPageCount = ((TextBox) gui.getScreen("help").getElement("ta0")).getPageCount() + 1;
			gui.getScreen("help").getElement("ta0").setColor(16777215);
			this.refreshHelp();
			break;
		}
		case 13: {
			gui.show("setting", true);
			gui.getScreen("setting").getElement("ta0").setColor(10328987);
			for (int i = 0; i < 5; ++i) {
				gui.getScreen("setting").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setText(this.getText(i + 137));
			}
			// The current settings are backed up here. Back in handleSettingsInput restores them
			// and confirm saves them.
			this.backupSettings();
			this.refreshSettings();
			break;
		}
		case 14: {
			this.infoCursor = 0;
			this.infoTop = 0;
			gui.show("infosuc", true);
			gui.getScreen("infosuc").getElement("st7").setColor(16763955);
			gui.getScreen("infosuc").getElement("st8").setColor(5460819);
			gui.getScreen("infosuc").getElement("st9").setColor(5460819);
			gui.getScreen("infosuc").getElement("ta0").setColor(10066329);
			// Sums the points in column 1 of tables[12] over all achievements and, separately,
			// over those earned. For example, rows worth 10, 20 and 30 with only the second earned
			// show "20/60".
			int total = 0;
			int earned = 0;
			for (int i = 0; i < achieved.length; ++i) {
				total += tables[12][i][1];
				if (achieved[i]) {
					earned += tables[12][i][1];
				}
			}
			gui.getScreen("infosuc").getElement("st35").drawText(36, earned + "/" + total, 9, 14);
			this.updateAchievementInfo();
			break;
		}
		case 15: {
			this.infoCursor = 0;
			this.infoTop = 0;
			gui.show("infogun", true);
			gui.getScreen("infogun").getElement("st8").setColor(16763955);
			gui.getScreen("infogun").getElement("st7").setColor(5460819);
			gui.getScreen("infogun").getElement("st9").setColor(5460819);
			gui.getScreen("infogun").getElement("ta0").setColor(10066329);
			this.updateGunInfo();
			break;
		}
		case 16: {
			this.infoCursor = 0;
			this.infoTop = 0;
			gui.show("infostat", true);
			gui.getScreen("infostat").getElement("st9").setColor(16763955);
			gui.getScreen("infostat").getElement("st7").setColor(5460819);
			gui.getScreen("infostat").getElement("st8").setColor(5460819);
			this.updateStatInfo();
			break;
		}
		case 17: {
			// Moving between states 17 to 23 keeps the first origin, so the shop's back button
			// returns to the screen that opened it.
			if (this.previousState < 17) {
				this.returnState = this.previousState;
			}
			gui.show("smsshop", true);
			if (this.state < 17) {
				this.smsChoice = 0;
			}
			this.refreshSmsShop();
			break;
		}
		case 18: {
			gui.show("world", false);
			gui.show("success", false);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
			gui.getScreen("smspoint").getElement("ta0").setText(this.getText(12));
			gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
			gui.show("speak", true);
			// The speaker portrait depends on whether the text starts with a fixed name prefix.
			// The same test is repeated in every speech handler.
			if (this.getText(27).startsWith("Джек")) {
				gui.getScreen("speak").getElement("st3").setVisible(false);
				gui.getScreen("speak").getElement("st4").setVisible(false);
				gui.getScreen("speak").getElement("st5").setVisible(true);
				gui.getScreen("speak").getElement("ta0").setX((short) 97);
			} else {
				gui.getScreen("speak").getElement("st3").setVisible(true);
				gui.getScreen("speak").getElement("st4").setVisible(true);
				gui.getScreen("speak").getElement("st5").setVisible(false);
				gui.getScreen("speak").getElement("ta0").setX((short) 97);
			}
			gui.getScreen("speak").getElement("ta0").setColor(16777215);
			gui.getScreen("speak").getElement("ta0").setText(this.getText(27));
			((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(0);
			break;
		}
		case 19: {
			gui.show("world", false);
			gui.show("success", false);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setWidth((short) 400);
			gui.getScreen("smspoint").getElement("ta0").setX((short) 120);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
			gui.getScreen("smspoint").getElement("ta0").setText(this.getText(11));
			gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
			gui.show("smspoint", true);
			// Operator 2 is selected before the purchase panel is refreshed.
			this.setOperator((byte) 2);
			this.refreshSmsPanel();
			break;
		}
		case 20: {
			gui.show("world", false);
			gui.show("success", false);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setWidth((short) 400);
			gui.getScreen("smspoint").getElement("ta0").setX((short) 120);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
			gui.getScreen("smspoint").getElement("ta0").setText(this.getText(13));
			gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
			gui.show("smspoint", true);
			break;
		}
		case 21: {
			// Coming back from purchase state 19 resumes the radar step that was showing. Coming
			// from the shop starts at step 5, and any other entry starts at step 0.
			if (this.previousState == 19) {
				this.startRadarSpeech(this.radarNum);
				break;
			}
			if (this.previousState == 17) {
				this.startRadarSpeech(5);
				break;
			}
			this.startRadarSpeech(0);
			break;
		}
		case 22: {
			gui.show("world", false);
			gui.show("success", false);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
			gui.getScreen("smspoint").getElement("ta0").setText(this.getText(15));
			gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
			gui.show("smspoint", true);
			this.setOperator((byte) 5);
			this.refreshSmsPanel();
			break;
		}
		case 23: {
			// Stage 0 lays out the intro panel. Later stages run in updateSmsPoint.
			this.setSmsStage(0);
			break;
		}
		default:
			break;
		}
		// Stored last, except in cases 7 and 9 which already stored it. Every transition ends with
		// the new state recorded.
		this.state = newState;
	}

	/**
	 * One input and logic tick. It does nothing while the screen is hidden. Otherwise it reads
	 * input once, runs the handler for the current state, and then always runs the player
	 * post-update, the achievement popup and the GUI timers. A setState inside a handler takes
	 * effect on the next tick's dispatch.
	 */
	public final void handleInput(final int elapsedTime) {
		if (!visible) {
			return;
		}
		// Input is read once per tick, before any handler, so every isPressed and tapped call
		// below sees the same input.
		updateInput();
		switch (this.state) {
		case 0: {
			// An open dialog takes all input. Gameplay does not advance while it is shown.
			if (dialogType != -1) {
				this.updateMessageBox();
			} else if (this.tutorialActive) {
				// Tutorial speech. Each confirm scrolls one page, and after the last page the
				// follow-up depends on the tutorial: 8 goes to state 22, 5 and above just close, 0
				// opens settings at row 3, 4 opens the quick screen with a hint, and 1 to 3 move
				// to stage 2 and show their hint.
				if (this.isPressed(65568) || this.tapped(557, 289, 76, 40)) {
					if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
						((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
					} else if (this.activeTutorial == 8) {
						this.setTutorialState(this.activeTutorial, (byte) 3);
						gui.show("speak", false);
						this.setState((byte) 22);
					} else if (this.activeTutorial >= 5) {
						this.setTutorialState(this.activeTutorial, (byte) 3);
						gui.show("speak", false);
					} else if (this.activeTutorial == 0) {
						this.setTutorialState(this.activeTutorial, (byte) 3);
						gui.show("speak", false);
						this.settingRow = 3;
						this.setState((byte) 13);
					} else if (this.activeTutorial == 4) {
						this.setTutorialState(this.activeTutorial, (byte) 3);
						gui.show("speak", false);
						this.setState((byte) 8);
						this.showMenu((byte) 0, this.getText(337));
					} else {
						this.setTutorialState(this.activeTutorial, (byte) 2);
						gui.show("speak", false);
						if (getTutorialState(1) == 2) {
							this.showMessage("Нажми значок гранат, чтобы ее бросить!");
						}
						if (getTutorialState(2) == 2) {
							this.showMessage("Нажми значок, чтобы запустить Quake!");
						}
					}
				}
			} else if (extendedMenu || worldIndex * 30 + frameBonus < this.elapsed) {
				// Reached when extendedMenu is set or the wave number is below elapsed. Otherwise
				// state 23 runs instead, for example wave 12 with elapsed 10.
				this.checkSweepEnd();
				// wounded ally within reach
				this.nearbyAlly = -1;
				// The loop ends with a break either at the first match or after hiding the ally
				// prompt when none is found.
				int actorIndex = 0;
				while (true) {
					if (actorIndex >= actors.length) {
						if (this.nearbyAlly == -1 && this.nearbyItem == -1) {
							gui.getScreen("world").getElement("st9").setVisible(false);
						}
						gui.getScreen("world").getElement("st11").setVisible(false);
						gui.getScreen("world").getElement("gu0").setVisible(false);
						break;
					}
					// Only an ally below full health (100) and within 25 units is offered for
					// revival. The first match wins, and nearbyAlly stays -1 when none qualifies.
					if (actors[actorIndex].value >= 100 || !(player.lastPosition.subtract(actors[actorIndex].targetPos).length() < 25.0F)) {
						actorIndex++;
						continue;
					}
					// The revive gauge shows the ally's value out of 100, and useItem starts
					// refilling this ally.
					this.nearbyAlly = actorIndex;
					gui.getScreen("world").getElement("st9").setVisible(true);
					gui.getScreen("world").getElement("st11").setVisible(true);
					gui.getScreen("world").getElement("gu0").setVisible(true);
					gui.getScreen("world").getElement("st9").setColor(16777215);
					gui.getScreen("world").getElement("st9").setX(gui.getScreen("world").getElement("gu0").getX());
					gui.getScreen("world").getElement("st9").setText(this.getText(93));
					((Gauge) gui.getScreen("world").getElement("gu0")).setMax(100L);
					((Gauge) gui.getScreen("world").getElement("gu0")).setValue((long) actors[actorIndex].value);
					break;
				}
				// shop spot within reach
				this.nearbyItem = -1;
				// Scans the shop spots in order, and the first spot within 25 units wins. The
				// roulette spot keeps its own text box (ta0), so the reset branch below hides ta0
				// only when the player is not at spot 19.
				int itemIndex = 0;
				while (true) {
					if (itemIndex >= sceneData[6].length) {
						// Leaving the roulette spot restores the idle animation. dropState 1 is
						// reset only while the roulette is idle, so a running spin is never
						// interrupted. dropState 2 is always reset.
						if (this.nearbyItem != 19 && (this.dropState == 2 || this.dropState == 1 && rouletteState == 0)) {
							this.dropState = 0;
							rouletteModel.setAnimation(0, 0, "CHQ");
							rouletteModel.playAnimation();
						}
						if (this.nearbyAlly == -1 && this.nearbyItem == -1) {
							gui.getScreen("world").getElement("st9").setText("");
							gui.getScreen("world").getElement("st9").setVisible(false);
						}
						if (this.nearbyItem != 19) {
							gui.getScreen("world").getElement("ta0").setText("");
							gui.getScreen("world").getElement("ta0").setVisible(false);
						}
						gui.getScreen("world").getElement("st10").setVisible(false);
						break;
					}
					// Spot positions come from columns 0 and 1 of the sceneData[6] row, taken as x
					// and z with y 0.
					if (!(player.lastPosition.subtract(new Vec3(sceneData[6][itemIndex][0], 0.0F, sceneData[6][itemIndex][1])).length() < 25.0F)) {
						itemIndex++;
						continue;
					}
					// Column 2 of the row is the spot id. Ids 0 to 16 are weapon shops, 18 sells
					// ammo and 19 is the roulette.
					this.nearbyItem = sceneData[6][itemIndex][2];
					gui.getScreen("world").getElement("st9").setVisible(true);
					gui.getScreen("world").getElement("st9").setX((short) 240);
					gui.getScreen("world").getElement("st10").setX((short) 240);
					gui.getScreen("world").getElement("st9").setColor(16777215);
					// At the roulette, idle shows the fee prompt and arms the idle cycling
					// (dropState 1). While spinning, the prompt shows the name of the row passing
					// by. Phase 3 shows the won prize.
					if (this.nearbyItem == 19) {
						switch (rouletteState) {
						case 0:
							gui.getScreen("world").getElement("ta0").setVisible(true);
							gui.getScreen("world").getElement("ta0").setColor(16777215);
							if (this.dropState == 0) {
								this.dropState = 1;
							}
							gui.getScreen("world").getElement("ta0").setX((short) 240);
							gui.getScreen("world").getElement("ta0").setY((short) 224);
							gui.getScreen("world").getElement("ta0")
									.setText("Испытай судьбу! Вдруг попадется редкое оружие? Взнос: 2000. 0 - сделать взнос.");
							gui.getScreen("world").getElement("st9").setText("");
							break;
						case 1:
						case 2:
							gui.getScreen("world").getElement("ta0").setText("");
							gui.getScreen("world").getElement("ta0").setVisible(false);
							gui.getScreen("world").getElement("st9").setText(this.getText(tables[1][rouletteIndex][0]));
							break;
						case 3:
							gui.getScreen("world").getElement("st9").setText("Рисованные" + this.getText(tables[1][rouletteIndex][0]));
							break;
						default:
							break;
						}
					} else {
						gui.getScreen("world").getElement("st10").setVisible(true);
						// Spot 6 stays hidden in world 0 up to wave 5. Spot 10 only shows texts
						// 158 and 159 and clears nearbyItem, so pressing does nothing there.
						if (this.nearbyItem == 6 && worldIndex == 0 && frameBonus + 1 <= 5) {
							gui.getScreen("world").getElement("st9").setVisible(false);
							gui.getScreen("world").getElement("st10").setVisible(false);
							this.nearbyItem = -1;
						} else if (this.nearbyItem == 10) {
							gui.getScreen("world").getElement("st9").setText(this.getText(158));
							gui.getScreen("world").getElement("st10").setText(this.getText(159));
							this.nearbyItem = -1;
						} else if (this.nearbyItem <= 16) {
							gui.getScreen("world").getElement("st9")
									.setText(this.getText(tables[1][this.nearbyItem][0]) + ", Цена: " + tables[1][this.nearbyItem][7]);
							gui.getScreen("world").getElement("st10").setText("Нажми, чтобы купить");
						} else if (this.nearbyItem == 18) {
							// The ammo price depends on costTier: base price at tier 0, times
							// 12/10 at tier 1, times 15/10 above. Integer division applies, so a
							// base of 300 shows 360 and 450.
							if (player.costTier == 0) {
								gui.getScreen("world").getElement("st9")
										.setText("Обычные патроны: " + tables[3][tables[1][player.weapon.gunType][13]][1]);
							} else if (player.costTier == 1) {
								gui.getScreen("world").getElement("st9")
										.setText("Серебр. патр.: " + (tables[3][tables[1][player.weapon.gunType][13]][1] * 12 / 10));
							} else if (player.costTier > 1) {
								gui.getScreen("world").getElement("st9")
										.setText("Золотые патроны: " + (tables[3][tables[1][player.weapon.gunType][13]][1] * 15 / 10));
							}
							gui.getScreen("world").getElement("st10").setText("Нажми, чтобы купить");
						}
						gui.getScreen("world").getElement("st10").setColor(16777215);
					}
					break;
				}
				// Indicators and targets are refreshed every play tick, even while the player is
				// dead or an event runs.
				this.updateIndicators();
				this.updateTargets();
				// Controls apply only when no scripted event is running and the player is not in
				// state 13.
				if (this.pendingAction == 0 && player.getState() != 13) {
					if (player.getState() == 12) {
						// Player state 12 with deathTimer run out leads to the revive offer (18)
						// in the extended menu, or to the death summary (2) otherwise.
						if (player.deathTimer <= 0) {
							if (extendedMenu) {
								this.setState((byte) 18);
							} else {
								this.setState((byte) 2);
							}
						}
					} else if (player.redraw) {
						// charging selects the control scheme. Here direction input calls move
						// without changing the player state. The other scheme also calls
						// changeState(2), and its first pair of directions uses moves 0 and 1
						// instead of 6 and 7.
						if (player.charging) {
							if (this.swept) {
								this.swept = false;
								this.showMenu((byte) 0, this.getText(164));
							} else if (this.pressed(4100) || this.tapped(59, 164, 62, 50)) {
								player.move((byte) 6);
							} else if (this.pressed(8448) || this.tapped(59, 280, 62, 50)) {
								player.move((byte) 7);
							} else if (this.pressed(16400) || this.tapped(0, 217, 57, 60)) {
								player.move((byte) 4);
							} else if (this.pressed(32832) || this.tapped(122, 217, 57, 60)) {
								player.move((byte) 5);
							} else if (this.pressed(16512) || this.tapped(0, 88, 95, 70)) {
								player.move((byte) 2);
							} else if (this.pressed(33280) || this.tapped(545, 88, 95, 70)) {
								player.move((byte) 3);
							}
							// Firing is refused only when the magazine is empty and cooldown 3 has
							// run out. The out-of-ammo message and tutorial 6 appear only when the
							// reserve is empty too. Otherwise state 6 is entered.
							if (this.pressed(65568) || this.tapped(498, 197, 120, 100)) {
								if (player.weapon.loadedAmmo <= 0 && player.cooldowns[3] <= 0) {
									if (player.weapon.reserveAmmo <= 0) {
										this.showMessage(this.getText(333));
										this.setTutorialState(6, (byte) 1);
									}
								} else {
									player.changeState((byte) 6);
								}
							} else if ((this.isPressed(2) || this.isTouched(159, 322, 97, 37)) && Gun.equippedGuns[1] != null) {
								// Switching needs a second equipped gun. The pending weapon is the
								// other slot's gun. A weapon in neither slot sets no pending
								// weapon but still marks the switch.
								if (player.weapon.slot == 0) {
									player.setPendingWeapon(Gun.equippedGuns[1].slotIndex);
								} else if (player.weapon.slot == 1) {
									player.setPendingWeapon(Gun.equippedGuns[0].slotIndex);
								}
								if (!player.dirty) {
									player.dirty = true;
								}
								// This scheme flags the switch and enters state 0. The other
								// scheme enters state 9 instead.
								player.switchRequested = true;
								player.changeState((byte) 0);
								if (getTutorialState(3) == 2) {
									this.setTutorialState(3, (byte) 3);
									hudScene.getElement("st9").setVisible(true);
								}
							} else if (this.isPressed(8) || this.isTouched(458, 35, 80, 65)) {
								// The same button enters player state 0 here and state 1 in the
								// other scheme.
								player.changeState((byte) 0);
							} else if (this.isPressed(1024) || this.isTouched(267, 322, 109, 37)) {
								// The shield is usable only once shieldTimer has filled to
								// shieldMax. From the third use on, a player with coins below
								// volleyPrice is sent to the purchase screen instead.
								if (Gun.shieldTimer >= Gun.shieldMax) {
									if (Gun.shieldCount >= 3 && player.coins < player.volleyPrice) {
										this.setState((byte) 19);
									} else {
										this.fireVolley();
										if (getTutorialState(2) == 2) {
											this.setTutorialState(2, (byte) 3);
											hudScene.getElement("st8").setVisible(true);
										}
									}
								}
							} else if ((this.isPressed(2048) || this.isTouched(386, 322, 100, 37))
									&& Gun.bombGun.reserveAmmo > 0 && player.getState() != 8) {
								// The grenade is thrown only after tutorial 1 has started (state
								// above 1). The first throw also closes that tutorial's hint.
								if (getTutorialState(1) > 1) {
									player.changeState((byte) 8);
								}
								if (getTutorialState(1) == 2) {
									this.setTutorialState(1, (byte) 3);
									hudScene.getElement("st11").setVisible(true);
								}
							} else if (this.isPressed(1)
									|| this.tapped(232, 222, 204, 93) && (this.nearbyAlly != -1 || this.nearbyItem != -1)
									|| this.isTouched(90, 31, 69, 56)) {
								// useItem runs on key mask 1, on a tap of the middle area only
								// when something is in reach, or on the small upper-left area.
								// With nothing in reach it ends in its fallback dialog.
								this.useItem();
							}
						} else {
							// Up, down, left, right and the side pairs are tested in separate
							// groups, so a diagonal input can move on two axes in one tick.
							if (this.pressed(4100) || this.tapped(59, 164, 62, 50)) {
								player.move((byte) 0);
								player.changeState((byte) 2);
							} else if (this.pressed(8448) || this.tapped(59, 280, 62, 50)) {
								player.move((byte) 1);
								player.changeState((byte) 2);
							}
							if (this.pressed(16400) || this.tapped(0, 217, 57, 60)) {
								player.move((byte) 4);
								player.changeState((byte) 2);
							} else if (this.pressed(32832) || this.tapped(122, 217, 57, 60)) {
								player.move((byte) 5);
								player.changeState((byte) 2);
							}
							if (this.pressed(128) || this.tapped(0, 88, 95, 70)) {
								player.move((byte) 2);
								player.changeState((byte) 2);
							} else if (this.pressed(512) || this.tapped(545, 88, 95, 70)) {
								player.move((byte) 3);
								player.changeState((byte) 2);
							}
							if (this.pressed(65568) || this.tapped(498, 197, 120, 100)) {
								if (player.weapon.loadedAmmo <= 0 && player.cooldowns[3] <= 0) {
									if (player.weapon.reserveAmmo <= 0) {
										this.showMessage(this.getText(333));
										this.setTutorialState(6, (byte) 1);
									}
								} else {
									// Gun types 0, 1, 6 to 8, 13 and 15 mark the player dirty when
									// firing while behavior is 4.
									if ((player.weapon.gunType >= 6 && player.weapon.gunType <= 8
											|| player.weapon.gunType == 0
											|| player.weapon.gunType == 1
											|| player.weapon.gunType == 15
											|| player.weapon.gunType == 13)
											&& player.behavior == 4) {
										player.dirty = true;
									}
									player.changeState((byte) 3);
								}
							} else if ((this.isPressed(2) || this.isTouched(159, 322, 92, 37)) && Gun.equippedGuns[1] != null) {
								if (player.weapon.slot == 0) {
									player.setPendingWeapon(Gun.equippedGuns[1].slotIndex);
								} else if (player.weapon.slot == 1) {
									player.setPendingWeapon(Gun.equippedGuns[0].slotIndex);
								}
								if (!player.dirty) {
									player.dirty = true;
								}
								player.changeState((byte) 9);
								if (getTutorialState(3) == 2) {
									this.setTutorialState(3, (byte) 3);
									hudScene.getElement("st9").setVisible(true);
								}
							} else if (this.isPressed(8) || this.isTouched(458, 35, 80, 65)) {
								player.changeState((byte) 1);
							} else if (this.isPressed(1024) || this.isTouched(267, 322, 109, 37)) {
								if (Gun.shieldTimer >= Gun.shieldMax) {
									if (Gun.shieldCount >= 3 && player.coins < player.volleyPrice) {
										this.setState((byte) 19);
									} else {
										this.fireVolley();
										if (getTutorialState(2) == 2) {
											this.setTutorialState(2, (byte) 3);
											hudScene.getElement("st8").setVisible(true);
										}
									}
								}
							} else if ((this.isPressed(2048) || this.isTouched(386, 322, 100, 37))
									&& Gun.bombGun.reserveAmmo > 0 && player.getState() != 8) {
								if (getTutorialState(1) > 1) {
									player.changeState((byte) 8);
								}
								if (getTutorialState(1) == 2) {
									this.setTutorialState(1, (byte) 3);
									hudScene.getElement("st11").setVisible(true);
								}
							} else if (this.isPressed(1)
									|| this.tapped(232, 222, 204, 93) && (this.nearbyAlly != -1 || this.nearbyItem != -1)
									|| this.isTouched(90, 31, 69, 56)) {
								this.useItem();
							}
						}
						// The soft keys are tested after the action buttons, so an action and a
						// menu change can both happen in one tick. Left opens the system menu (11)
						// and right opens the quick screen (8).
						if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
							this.setState((byte) 11);
						} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
							this.setState((byte) 8);
						}
						// When any key in mask 62420 is released and the player is dirty, the aim
						// pose is re-applied. In the charging scheme this also clears turn and
						// pitch speed and resets the zoom for gun types 1 and 13.
						if (this.keyReleased(62420) && player.dirty) {
							if (player.charging) {
								player.turnSpeed = 0;
								player.pitchSpeed = 0;
								if (player.weapon.gunType == 1 || player.weapon.gunType == 13) {
									player.viewCamera.setZoom(20.0F);
									player.viewCamera.applyZoom();
									player.zoomed = false;
								}
								player.charging = true;
								player.setAnimation((byte) 1, (byte) 1, (byte) 3, true);
							} else {
								player.charging = false;
								player.setAnimation((byte) 0, (byte) 1, (byte) 3, true);
							}
						}
					}
				}
				// Messages are updated whether or not the player could act this tick.
				this.updateMessage();
				// teleporters
				if (this.groups != null) {
					// A visible pad teleports the player when within 8 units. With all three pads
					// shown, pads 0 and 1 send to rows 1 and 2 of sceneData[8] and pad 2 sends to
					// row 0. With two pads, pad 0 sends to row 1 and pad 1 to row 0. Columns 3 and
					// 4 give x and z, and y is always 15.
					for (int pad = 0; pad < this.groups.length; ++pad) {
						if (this.groups[pad].visible && this.groups[pad].position.subtract(player.lastPosition).length() < 8.0F) {
							if (this.groups[2].visible) {
								if (pad < 2) {
									this.showMessage("Отправлено");
									player.setPosition(sceneData[8][pad + 1][3], 15.0F, sceneData[8][pad + 1][4]);
								} else {
									this.showMessage("Отправлено");
									player.setPosition(sceneData[8][0][3], 15.0F, sceneData[8][0][4]);
								}
							} else if (pad == 0) {
								this.showMessage("Отправлено");
								player.setPosition(sceneData[8][1][3], 15.0F, sceneData[8][1][4]);
							} else if (pad == 1) {
								this.showMessage("Отправлено");
								player.setPosition(sceneData[8][0][3], 15.0F, sceneData[8][0][4]);
							}
						}
					}
				}
				// Position, logic and view are updated before the shot checks below, so hits use
				// this tick's position.
				player.updatePosition();
				player.update();
				player.updateView();
				// A weapon with hitCount above 1 sweeps its shot; otherwise it fires at the chosen
				// targets.
				if (fired) {
					if (player.weapon.hitCount > 1) {
						this.sweepFire();
					} else {
						this.fireAtTargets();
					}
				}
				if (bombThrown) {
					this.fireAtAim();
				}
				// While an event runs, the world is frozen and runTrigger drives the event
				// instead.
				if (this.pendingAction == 0) {
					if (nextSpawnTime > 0) {
						--nextSpawnTime;
					}
					if (spawnDelay > 0) {
						--spawnDelay;
					} else {
						// No spawning or enemy updates happen while spawnDelay counts down. After
						// that, each inactive slot is refilled once nextSpawnTime reaches 0, and
						// active enemies are hidden when outside the camera view.
						for (int j = 0; j < enemyCount; ++j) {
							if (!enemies[j].active && nextSpawnTime <= 0) {
								this.spawnUnit(j);
							}
							if (enemies[j].active) {
								if (!player.viewCamera.isInView(enemies[j].sprite.position)) {
									enemies[j].sprite.visible = false;
								} else {
									enemies[j].sprite.visible = true;
								}
								enemies[j].update();
							}
						}
					}
					for (int k = 0; k < actors.length; ++k) {
						actors[k].tickFill();
					}
					if (this.groups != null) {
						// frameCursor cycles 0 to 6, so each visible group shows CHSM1 for two
						// ticks, CHSM2 for two and CHSM3 for three, while turning to face the
						// player.
						if (this.frameCursor < 6) {
							this.frameCursor++;
						} else {
							this.frameCursor = 0;
						}
						for (int pad = 0; pad < this.groups.length; ++pad) {
							if (this.groups[pad].visible) {
								this.groups[pad].lookAt(player.lastPosition);
								if (this.frameCursor != 0 && this.frameCursor != 1) {
									if (this.frameCursor != 2 && this.frameCursor != 3) {
										this.groups[pad].setAnimation(0, 0, "CHSM3");
									} else {
										this.groups[pad].setAnimation(0, 0, "CHSM2");
									}
								} else {
									this.groups[pad].setAnimation(0, 0, "CHSM1");
								}
							}
						}
					}
					this.updateRoulette();
					this.updatePickups();
					this.updateProgress();
				} else {
					this.runTrigger();
				}
				// While blastTimer is above 10, two effects spawn each tick behind the player at
				// random distances, one on each side. The timer keeps counting down to 0, and the
				// wave cannot end before then.
				if (Gun.blastTimer > 0) {
					if (Gun.blastTimer > 10) {
						Effects.spawn((byte) 12,
								player.lastPosition.add(player.viewCamera.target.scale(-30 - randomInt(60)))
										.add(player.viewCamera.side.scale(randomInt(30))),
								player.viewCamera.target);
						Effects.spawn((byte) 12,
								player.lastPosition.add(player.viewCamera.target.scale(-30 - randomInt(60)))
										.add(player.viewCamera.side.scale(-randomInt(30))),
								player.viewCamera.target);
					}
					--Gun.blastTimer;
				}
				Effects.update(player.viewCamera.target);
				// multiKills counts kills within this tick only. Three or more unlock achievement
				// 26 and exactly two unlock 25. It is cleared at the end of every play tick.
				if (this.multiKills >= 3 && !achieved[26]) {
					unlockAchievement((byte) 26);
				} else if (this.multiKills >= 2 && !achieved[25]) {
					unlockAchievement((byte) 25);
				}
				this.multiKills = 0;
				// wave cleared
				if (achievementQueue.size() == 0 && Gun.blastTimer <= 0 && !this.tutorialActive
						&& coinsSpent + enemiesKilled >= waveEnemyCount) {
					// Once the quota is met with no popups queued, tutorial 0 takes priority from
					// wave 3. Otherwise the phase-1 event check runs, and the radar offer (21)
					// appears on radarOfferWave until the radar is bought. The summary (10)
					// follows only when no event was started.
					if (getTutorialState(0) == 0 && worldIndex * 30 + frameBonus >= 3) {
						this.setTutorialState(0, (byte) 1);
					} else {
						this.checkEventDue(1);
						if (this.pendingAction == 0) {
							if (!radarBought && worldIndex * 30 + frameBonus == this.radarOfferWave) {
								this.setState((byte) 21);
							} else {
								this.setState((byte) 10);
							}
						}
					}
				}
				// The else branch starts tutorial 3 once the player is past world 0 wave 4 or has
				// gold, eventIndex is above 7, tutorial 3 is unstarted and at least two guns are
				// owned. The inner check starts tutorial 4 under the same progress rule when three
				// or more guns are owned.
				if (gold == 0 && worldIndex == 0 && frameBonus <= 4 || eventIndex <= 7 || getTutorialState(3) != 0
						|| Gun.allGuns.size() < 2) {
					if ((gold != 0 || worldIndex != 0 || frameBonus > 4) && eventIndex > 7 && getTutorialState(4) == 0
							&& Gun.allGuns.size() >= 3) {
						this.setTutorialState(4, (byte) 1);
					}
				} else {
					this.setTutorialState(3, (byte) 1);
					this.switchHintTicks = 150;
				}
				// The grenade tutorial starts from wave 6 and shows its button. grenadeHintTicks
				// is set to 150.
				if (getTutorialState(1) == 0 && worldIndex * 30 + frameBonus >= 6) {
					this.setTutorialState(1, (byte) 1);
					hudScene.getElement("st11").setVisible(true);
					this.grenadeHintTicks = 150;
				}
				// If a speech box is open, the menu overlay is hidden so the two do not overlap.
				this.updateProgressBar();
				if (gui.getScreen("speak").isVisible()) {
					hideMenu(false);
				}
			} else {
				this.setState((byte) 23);
			}
			// These counters advance on every tick of state 0, including the tick that hands off
			// to state 23.
			player.ticks++;
			playTime += 1L;
			totalTime += 1L;
			break;
		}
		case 1: {
			// A section opening waits for its scripted event. Once none is pending, the round is
			// reset and play resumes.
			if (this.pendingAction != 0) {
				this.runTrigger();
				break;
			}
			gui.show("screen", false);
			gui.getScreen("screen").getElement("ta0").setColor(16711422);
			gui.getScreen("screen").getElement("ta0").setText("");
			gui.getScreen("screen").getElement("st1").setFrame(0, -1);
			// resetRound runs before state 0 is set up, so the world screen shows the new round's
			// values.
			this.resetRound();
			this.setState((byte) 0);
			break;
		}
		case 2: {
			// The death summary shows row pairs at ticks 5, 10, 15, 20 and 25. Confirm before tick
			// 26 shows all rows and jumps to 26. After that, confirm leaves to global state 7.
			if (this.summaryTick < 26 && (this.isPressed(458784) || this.tapped(26, 322, 83, 43))) {
				gui.getScreen("dead").getElement("st3").setVisible(true);
				gui.getScreen("dead").getElement("st4").setVisible(true);
				gui.getScreen("dead").getElement("st5").setVisible(true);
				gui.getScreen("dead").getElement("st6").setVisible(true);
				gui.getScreen("dead").getElement("st7").setVisible(true);
				gui.getScreen("dead").getElement("st8").setVisible(true);
				gui.getScreen("dead").getElement("st9").setVisible(true);
				gui.getScreen("dead").getElement("st10").setVisible(true);
				gui.getScreen("dead").getElement("st11").setVisible(true);
				gui.getScreen("dead").getElement("st12").setVisible(true);
				this.summaryTick = 26;
			} else if (this.summaryTick == 5) {
				gui.getScreen("dead").getElement("st3").setVisible(true);
				gui.getScreen("dead").getElement("st8").setVisible(true);
			} else if (this.summaryTick == 10) {
				gui.getScreen("dead").getElement("st4").setVisible(true);
				gui.getScreen("dead").getElement("st9").setVisible(true);
			} else if (this.summaryTick == 15) {
				gui.getScreen("dead").getElement("st5").setVisible(true);
				gui.getScreen("dead").getElement("st10").setVisible(true);
			} else if (this.summaryTick == 20) {
				gui.getScreen("dead").getElement("st6").setVisible(true);
				gui.getScreen("dead").getElement("st11").setVisible(true);
			} else if (this.summaryTick == 25) {
				gui.getScreen("dead").getElement("st7").setVisible(true);
				gui.getScreen("dead").getElement("st12").setVisible(true);
			} else if (this.isPressed(458784) || this.tapped(26, 322, 83, 43)) {
				System.out.println("RuGame");
				gui.show("dead", false);
				GameStateMachine.getInstance().setState((byte) 7);
			}
			// The counter stops at 26, so the last branch can only be reached once every row is
			// showing.
			if (this.summaryTick < 26) {
				++this.summaryTick;
			}
			break;
		}
		case 3:
		case 5:
		case 6: {
			// States 3, 5 and 6 share one handler. readyMode, set when the state was entered,
			// tells them apart.
			this.handleReadyMenu();
			break;
		}
		case 4: {
			this.updateYouWin();
			break;
		}
		case 7: {
			// With the detail view open, dialogs are handled first. The cursor rows are 0 to 3 and
			// the blink code runs at the end.
			if (listOpen) {
				// Option 0 of the evolution dialog asks for a price confirmation with the
				// upgradePending flag set. Option 1 only shows the gun's description.
				if (dialogType == 5) {
					this.updateMessageBox();
					if (dialogChoice == 0) {
						this.upgradePending = true;
						this.showMenu((byte) 1, "Цена: " + selectedGun.getLevelValue(this.cursorIndex) + "Улучшить? ");
					} else if (dialogChoice == 1) {
						gui.getScreen("gunup").getElement("ta0").setText(this.getText(selectedGun.bonusD));
					}
				} else if (dialogType == 1) {
					this.updateMessageBox();
					if (dialogChoice == 0) {
						// A confirmed evolution pays, changes the gun type to itemIds[selId] and
						// re-equips the gun if it is in hand. A confirmed upgrade pays and raises
						// level A, B or C. If that makes an evolution available, a notice appears
						// and the cursor returns to row 0.
						if (this.upgradePending) {
							player.addCoins(-selectedGun.getLevelValue(this.cursorIndex));
							selectedGun.setGunType(itemIds[selId]);
							if (selectedGun.slotIndex == player.weapon.slotIndex) {
								player.equipWeapon(selectedGun.slotIndex);
								player.dirty = true;
								player.redraw = true;
							}
							this.upgradePending = false;
							this.refreshGunUpList();
						} else {
							player.addCoins(-selectedGun.getLevelValue(this.cursorIndex));
							if (this.cursorIndex == 1) {
								selectedGun.setUpgradeA(selectedGun.upgradeA + 1);
							} else if (this.cursorIndex == 2) {
								selectedGun.setUpgradeB(selectedGun.upgradeB + 1);
							} else if (this.cursorIndex == 3) {
								selectedGun.setUpgradeC(selectedGun.upgradeC + 1);
							}
							if (selectedGun.getStatus() == 1) {
								this.showMenu((byte) 0, this.getText(157));
								this.cursorIndex = 0;
							}
							selectedGun.unlockBonus();
						}
						this.refreshGunDetail();
					}
				} else if (dialogType == 0) {
					this.updateMessageBox();
				} else if (this.isPressed(4100) || this.isTouched(17, 68, 60, 87)) {
					// The detail cursor wraps between rows 0 and 3.
					if (this.cursorIndex == 0) {
						this.cursorIndex = 3;
					} else {
						--this.cursorIndex;
					}
					this.refreshGunDetail();
				} else if (this.isPressed(8448) || this.isTouched(17, 212, 60, 87)) {
					if (this.cursorIndex == 3) {
						this.cursorIndex = 0;
					} else {
						++this.cursorIndex;
					}
					this.refreshGunDetail();
				} else if (this.isPressed(196640) || this.isTouched(0, 332, 60, 27)) {
					// When the chosen upgrade is available but unaffordable, the player is told
					// so, or in the extended menu is sent to purchase state 19. Otherwise the row
					// decides the question asked. Type 16 uses its own wording for rows 1 and 2.
					if (selectedGun.isUpgradeAvailable(this.cursorIndex)
							&& player.coins < selectedGun.getLevelValue(this.cursorIndex)) {
						if (!extendedMenu) {
							this.showMenu((byte) 0, this.getText(149));
						} else {
							this.setState((byte) 19);
						}
					} else if (this.cursorIndex == 0) {
						// Evolution status 1 offers the choice dialog. Status 2 and any other
						// status show texts 156 and 150.
						if (selectedGun.getStatus() == 1) {
							this.showMenu((byte) 5, "Выбери улучшение");
							System.out.println("Выбери направление улучшения.");
						} else if (selectedGun.getStatus() == 2) {
							this.showMenu((byte) 0, this.getText(156));
						} else {
							this.showMenu((byte) 0, this.getText(150));
						}
					} else if (this.cursorIndex == 1) {
						if (selectedGun.canUpgradeA()) {
							if (selectedGun.gunType == 16) {
								this.showMenu((byte) 1, "Цена: " + selectedGun.getLevelValue((byte) 1)
										+ "$. Повышаем мощность взрыва гранат?");
							} else {
								this.showMenu((byte) 1, "Цена: " + selectedGun.getLevelValue((byte) 1)
										+ "$. Повышение урона?");
							}
						} else {
							this.showMenu((byte) 0, this.getText(150));
						}
					} else if (this.cursorIndex == 2) {
						if (selectedGun.canUpgradeB()) {
							if (selectedGun.gunType == 16) {
								this.showMenu((byte) 1, "Цена: " + selectedGun.getLevelValue((byte) 2)
										+ "$. Повышение количества гранат?");
							} else {
								this.showMenu((byte) 1, "Цена: " + selectedGun.getLevelValue((byte) 2)
										+ "$. Увеличивается максимальное число патронов в обойме.");
							}
						} else {
							this.showMenu((byte) 0, this.getText(150));
						}
					} else if (this.cursorIndex == 3) {
						if (selectedGun.canUpgradeC()) {
							this.showMenu((byte) 1, "Цена: " + selectedGun.getLevelValue((byte) 3)
									+ "$. Сократить время перезарядки?");
						} else {
							this.showMenu((byte) 0, this.getText(150));
						}
					}
				} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
					// Back from the detail view returns to the list, keeping the selected gun.
					listOpen = false;
					this.cursorIndex = 0;
					gui.getScreen("gunup").getElement("st11").setVisible(false);
					this.refreshGunDetail();
					this.refreshGunUpList();
				}
				// blink the cursor while an evolution is available
				if (selectedGun.getStatus() == 1 && this.cursorIndex == 0) {
					// With a five-tick cycle, frame 76 shows on the first two ticks and frame 133
					// on the other three.
					if (this.blinkFrame >= 4) {
						this.blinkFrame = 0;
					} else {
						++this.blinkFrame;
					}
					if (this.blinkFrame < 2) {
						gui.getScreen("gunup").getElement("st11").setFrame(0, 76);
						break;
					}
					gui.getScreen("gunup").getElement("st11").setFrame(0, 133);
				}
				break;
			}
			// In the upgrade list, listCursor runs from 0 to allGuns.size(). The extra last index is
			// the bomb gun, which is not in allGuns. listOffset keeps four rows in view. For
			// example, with 6 guns, wrapping up lands on index 6 with listOffset 3.
			if (this.isPressed(4100) || this.isTouched(17, 68, 60, 87)) {
				if (this.listCursor == 0) {
					this.listCursor = Gun.allGuns.size();
					listOffset = Gun.allGuns.size() - 4 + 1;
					if (listOffset < 0) {
						listOffset = 0;
					}
				} else {
					if (listOffset > 0 && listOffset == this.listCursor) {
						--listOffset;
					}
					--this.listCursor;
				}
				if (this.listCursor == Gun.allGuns.size()) {
					selectedGun = Gun.bombGun;
				} else {
					selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
				}
				this.refreshGunUpList();
			} else if (this.isPressed(8448) || this.isTouched(17, 212, 60, 87)) {
				// Moving down from the bomb row wraps to the top. Otherwise the window moves one
				// row once the cursor is four rows below listOffset, as long as four rows from the
				// new offset still fit.
				if (this.listCursor == Gun.allGuns.size()) {
					this.listCursor = 0;
					listOffset = 0;
				} else {
					++this.listCursor;
					if (this.listCursor - listOffset >= 4 && listOffset + 4 <= Gun.allGuns.size()) {
						++listOffset;
					}
				}
				if (this.listCursor == Gun.allGuns.size()) {
					selectedGun = Gun.bombGun;
				} else {
					selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
				}
				this.refreshGunUpList();
			} else if (this.isPressed(196640) || this.isTouched(0, 332, 60, 27)) {
				// Confirm opens the detail view on row 0 for the selected gun, including the bomb
				// gun.
				listOpen = true;
				this.cursorIndex = 0;
				gui.getScreen("gunup").getElement("st11").setVisible(true);
				this.refreshGunDetail();
			} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
				// Back leaves to the ready variant that opened the list.
				gui.show("gunup", false);
				this.setState(this.returnState);
			}
			break;
		}
		case 8: {
			// The quick equip and sell screens keep the play clocks running, as state 0 does.
			this.handleQuickInput();
			player.ticks++;
			playTime += 1L;
			totalTime += 1L;
			break;
		}
		case 9: {
			this.handleQuickSell();
			player.ticks++;
			playTime += 1L;
			totalTime += 1L;
			break;
		}
		case 10: {
			this.handleInfoInput();
			break;
		}
		case 11: {
			this.handleSelectInput();
			break;
		}
		case 12: {
			this.handleHelpInput();
			break;
		}
		case 13: {
			this.handleSettingsInput();
			break;
		}
		case 14: {
			// Left and right cycle through the three info screens: 14 to 16 to 15. The list below
			// has one row per tables[12] entry and a five-row window. For example, with 12 rows,
			// wrapping up sets cursor 11 and top 7.
			if (isPressed(16400) || tapped(10, 209, 32, 46)) {
				gui.show("infosuc", false);
				this.setState((byte) 16);
			} else if (isPressed(32832) || tapped(108, 209, 32, 46)) {
				gui.show("infosuc", false);
				this.setState((byte) 15);
			} else if (isPressed(4100) || tapped(50, 160, 50, 35)) {
				if (this.infoCursor == 0) {
					this.infoCursor = tables[12].length - 1;
					this.infoTop = tables[12].length - 5;
					if (this.infoTop < 0) {
						this.infoTop = 0;
					}
				} else {
					if (this.infoTop > 0 && this.infoTop == this.infoCursor) {
						--this.infoTop;
					}
					--this.infoCursor;
				}
				this.updateAchievementInfo();
			} else if (isPressed(8448) || tapped(50, 262, 50, 35)) {
				if (this.infoCursor == tables[12].length - 1) {
					this.infoCursor = 0;
					this.infoTop = 0;
				} else {
					++this.infoCursor;
					// The window scrolls only while five rows starting at infoTop + 1 still fit.
					if (this.infoCursor - this.infoTop >= 5 && this.infoTop + 5 < tables[12].length) {
						++this.infoTop;
					}
				}
				this.updateAchievementInfo();
			} else if (isPressed(262144) || tapped(580, 332, 60, 27)) {
				gui.show("infosuc", false);
				this.setState((byte) 11);
			}
			break;
		}
		case 15: {
			this.handleGunInfoInput();
			break;
		}
		case 16: {
			this.handleStatInfoInput();
			break;
		}
		case 17: {
			this.updateSmsShop();
			break;
		}
		case 18: {
			this.updateSpeak();
			break;
		}
		case 19: {
			this.updateSmsPurchase();
			break;
		}
		case 20: {
			this.updateSmsExit();
			break;
		}
		case 21: {
			this.updateRadarSms();
			break;
		}
		case 22: {
			this.updateSmsTalk();
			break;
		}
		case 23: {
			this.updateSmsPoint();
			break;
		}
		default:
			break;
		}

		// postUpdate, updateAchievementPopup and the GUI update run in every state, so any timers they drive
		// keep going behind menus.
		if (player != null) {
			// The player may not exist in every state, so the post-update is skipped then.
			player.postUpdate();
		}
		this.updateAchievementPopup();
		gui.update(elapsedTime);
	}

	// floating pickups: blink before expiring, applied when the player walks over them
	private void updatePickups() {
		// effects and effectTimers are parallel vectors. Element i of effectTimers holds the
		// pickup type in slot 0, the ticks left in slot 1 and a visibility toggle in slot 2. Both
		// vectors are removed from at the same index.
		if (effects.size() > 0) {
			for (int i = 0; i < effects.size(); ++i) {
				final SceneGroup pickup = (SceneGroup) effects.elementAt(i);
				// A pickup rises one unit per tick until it reaches height 6. Every tick it spends
				// at that height sets tutorial 5 to state 1.
				if (pickup.position.y < 6.0F) {
					pickup.moveUp(1.0F);
				} else {
					this.setTutorialState(5, (byte) 1);
				}

				// Spins the pickup 5 degrees around the y axis each tick.
				pickup.transform.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
				pickup.updateTransform();
				final int[] timer = (int[]) effectTimers.elementAt(i);
				if (timer[1] <= 0) {
					// An expired pickup is dropped and not collected. The loop steps i back so the
					// element that moved into slot i is not skipped, and returns instead when i has
					// run past the new end.
					effectTimers.removeElementAt(i);
					effects.removeElementAt(i);
					if (i >= effects.size()) {
						return;
					}
					--i;
					continue;
				} else if (timer[1] < 50) {
					// Below 50 ticks left, visibility flips every tick to warn that the pickup is
					// expiring.
					if (timer[2] == 1) {
						timer[2] = 0;
						pickup.visible = false;
					} else {
						timer[2] = 1;
						pickup.visible = true;
					}
				}
				// The counter drops before the distance check, so a pickup collected this tick
				// still loses a tick.
				--timer[1];
				// A pickup is collected when the player comes within 20 units. Types 3, 5, 10 and
				// 7 are handled here. Types 4 and 8 heal by column 4 of their tables[4] row. Any
				// other type goes to player.activateSkill.
				if (player.lastPosition.subtract(pickup.position).length() < 20.0F) {
					this.showMessage(this.getText(tables[4][timer[0]][2]));
					if (timer[0] == 3) {
						for (int j = 0; j < actors.length; ++j) {
							actors[j].reset(100);
						}
					} else if (timer[0] == 5) {
						if (Gun.equippedGuns[0] != null) {
							Gun.equippedGuns[0].loadedAmmo = Gun.equippedGuns[0].ammo;
							Gun.equippedGuns[0].reserveAmmo = Gun.equippedGuns[0].maxAmmo;
						}
						if (Gun.equippedGuns[1] != null) {
							Gun.equippedGuns[1].loadedAmmo = Gun.equippedGuns[1].ammo;
							Gun.equippedGuns[1].reserveAmmo = Gun.equippedGuns[1].maxAmmo;
						}
						if (player.weapon.gunType == 0) {
							menuScene.getElement("st5").drawText(43, player.weapon.loadedAmmo + "/*", 11, 19);
						} else {
							menuScene.getElement("st5").drawText(43, player.weapon.loadedAmmo + "/" + player.weapon.reserveAmmo, 11, 19);
						}
					} else if (timer[0] == 10) {
						for (int j = 0; j < Gun.allGuns.size(); ++j) {
							final Gun gun = (Gun) Gun.allGuns.elementAt(j);
							if (gun.gunType == 10 || gun.gunType == 11) {
								gun.loadedAmmo = gun.ammo;
								gun.reserveAmmo = gun.maxAmmo;
								if (gun.slot > -1) {
									menuScene.getElement("st5").drawText(43, player.weapon.loadedAmmo + "/" + player.weapon.reserveAmmo, 11, 19);
								}
							}
						}
					} else if (timer[0] == 7) {
						for (int k = 0; k < enemyCount; ++k) {
							if (!(enemies[k].getStat((byte) 1) <= 0.0F) && !(enemies[k].getStat((byte) 0) <= 0.0F)) {
								enemies[k].takeHit(999999, false, (byte) 5, (byte) 3);
								if (enemies[k].getStat((byte) 1) <= 0.0F || enemies[k].getStat((byte) 0) <= 0.0F) {
									++this.multiKills;
									player.maxValue++;
								}
							}
						}
						// The flash fills the screen on the next render, and vibration is used
						// only when effects are enabled.
						if (effectsOn) {
							Effects.flash = true;
							MIDlet3D.vibrate(100);
						}
					} else if (timer[0] != 8 && timer[0] != 4) {
						player.activateSkill((byte) timer[0]);
					} else {
						player.heal(tables[4][timer[0]][4]);
					}
					// A collected pickup is removed the same way as an expired one. The index is
					// stepped back unless it has passed the new end.
					effectTimers.removeElementAt(i);
					effects.removeElementAt(i);
					if (i >= effects.size()) {
						return;
					}
					--i;
				}
			}
		}
	}

	// roulette: idle cycling, spin up, spin down to a random prize, then hand it out
	private void updateRoulette() {
		switch (rouletteState) {
		case 0: {
			// While idle, the roulette cycles only when the player stands at its spot (dropState
			// 1). It shows the next row every sixth tick, wrapping at the end of
			// tables[10][worldIndex].
			if (dropState == 1) {
				if (rouletteTick == 5) {
					if (rouletteIndex < tables[10][worldIndex].length - 1) {
						++rouletteIndex;
					} else {
						rouletteIndex = 0;
					}
					rouletteModel.setAnimation(0, 0, rouletteAnims[rouletteIndex]);
					rouletteModel.playAnimation();
					rouletteTick = 0;
					return;
				}
				++rouletteTick;
				return;
			}
			break;
		}
		case 1: {
			// Spin-up advances at ticks 5, 9, 12 and 14, then on every tick up to 25. The gaps
			// shrink from 5 to 1, so the spin speeds up. At tick 25 the state moves to spin-down
			// without resetting the tick.
			if (rouletteTick == rouletteStep) {
				if (rouletteIndex < tables[10][worldIndex].length - 1) {
					++rouletteIndex;
				} else {
					rouletteIndex = 0;
				}
				rouletteModel.setAnimation(0, 0, rouletteAnims[rouletteIndex]);
				rouletteModel.playAnimation();
			}
			if (rouletteTick >= 25) {
				rouletteTick = 25;
				rouletteState = 2;
				return;
			}
			if (rouletteTick == 0) {
				rouletteStep = 5;
			} else if (rouletteTick == 5) {
				rouletteStep = 9;
			} else if (rouletteTick == 9) {
				rouletteStep = 12;
			} else if (rouletteTick == 12) {
				rouletteStep = 14;
			} else if (rouletteTick >= 14) {
				++rouletteStep;
			}
			++rouletteTick;
			return;
		}
		case 2: {
			if (rouletteTick <= 0) {
				// The roll is compared with tables[10][worldIndex] as rising thresholds out of
				// 100. Index 0 wins when the roll is at or below the first threshold. Otherwise
				// the row j with threshold[j - 1] < roll <= threshold[j] wins. For example, with
				// thresholds 50, 80 and 100, a roll of 65 picks row 1.
				final int roll = randomInt(100) + 1;
				for (int j = 0; j < tables[10][worldIndex].length; ++j) {
					if (roll <= tables[10][worldIndex][0]) {
						rouletteIndex = 0;
					} else if (roll <= tables[10][worldIndex][j] && roll > tables[10][worldIndex][j - 1]) {
						rouletteIndex = j;
					}
				}
				rouletteModel.setAnimation(0, 0, rouletteAnims[rouletteIndex]);
				rouletteModel.playAnimation();
			} else if (rouletteTick == rouletteStep) {
				if (rouletteIndex < tables[10][worldIndex].length - 1) {
					++rouletteIndex;
				} else {
					rouletteIndex = 0;
				}
				rouletteModel.setAnimation(0, 0, rouletteAnims[rouletteIndex]);
				rouletteModel.playAnimation();
			}
			if (rouletteTick <= 0) {
				waitCounter = 50;
				rouletteState = 3;
				return;
			}
			// Spin-down mirrors spin-up. It advances every tick from 25 to 15, then at ticks 14,
			// 12, 9 and 5, so the wheel slows. At tick 0 the prize is rolled and shown.
			if (rouletteTick > 14) {
				--rouletteStep;
			} else if (rouletteTick == 14) {
				rouletteStep = 12;
			} else if (rouletteTick == 12) {
				rouletteStep = 9;
			} else if (rouletteTick == 9) {
				rouletteStep = 5;
			} else if (rouletteTick == 5) {
				rouletteStep = 0;
			}
			--rouletteTick;
			return;
		}
		case 3: {
			--waitCounter;
			// After 50 ticks the prize gun is created from the shown row and announced. It is
			// equipped only if slot 1 is empty, and dropState 2 keeps the idle cycling off until
			// the player leaves the spot.
			if (waitCounter <= 0) {
				waitCounter = 50;
				rouletteState = 0;
				rouletteModel.setAnimation(0, 0, "CHQ");
				rouletteModel.playAnimation();
				final Gun prize = new Gun(rouletteIndex);
				this.showMessage(this.formatString(332, this.getText(prize.nameId)));
				if (Gun.equippedGuns[1] == null) {
					Gun.equipGun(prize.slotIndex, (byte) 1);
				}
				this.dropState = 2;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Handles the quick screen, which has two panels: the equipped view (slots 0 and 1) and the
	 * owned-gun list. A slide animation runs between them and blocks other input. Open dialogs
	 * take input first.
	 */
	private void handleQuickInput() {
		if (dialogType == 0) {
			this.updateMessageBox();
			return;
		}
		// sliding between the equipped view and the gun list
		if (this.quickSwitching) {
			// Sliding back counts scrollOffset down to 0 and then redraws the equipped view.
			// Sliding out counts up to 4 and then opens the list.
			if (listOpen) {
				if (scrollOffset > 0) {
					--scrollOffset;
				} else {
					listOpen = false;
					this.quickSwitching = false;
					this.refreshQuickList();
					this.refreshQuickDetail();
				}
			} else if (scrollOffset < 4) {
				++scrollOffset;
			} else {
				listOpen = true;
				this.quickSwitching = false;
			}
			// Both panels move by 160 pixels per offset step. At offset 4 the equipped view sits
			// at x -418 and the list at screen width minus 418.
			gui.getScreen("quick").getElement("st15").setX((short) (-scrollOffset * 160 + 222));
			gui.getScreen("quick").getElement("st16").setX((short) (this.getScreenWidth() - scrollOffset * 160 + 222));
			return;
		}
		if (!listOpen) {
			try {
				// The up and down inputs toggle the slot. Slot 1 is chosen only when a gun is
				// equipped there, otherwise the selection falls back to slot 0.
				if (this.isPressed(12548) || this.tapped(17, 68, 60, 87) || this.tapped(17, 212, 60, 87)) {
					if (quickSlot == 0 && Gun.equippedGuns[1] != null) {
						quickSlot = 1;
					} else {
						quickSlot = 0;
					}
					selectedGun = Gun.equippedGuns[quickSlot];
					this.refreshGunStats("quick", "st17");
					this.refreshQuickDetail();
					return;
				}
				// On leaving, a weapon in hand that is in no slot, or that no longer matches the
				// gun in its slot, is replaced by slot 0's gun through a forced switch.
				if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
					gui.show("quick", false);
					this.setState((byte) 0);
					if (player.weapon.slot == -1
							|| player.weapon.slot != -1 && !player.weapon.equals(Gun.equippedGuns[player.weapon.slot])) {
						player.dirty = true;
						player.changeState((byte) 0);
						player.setPendingWeapon(Gun.equippedGuns[0].slotIndex);
						player.changeState((byte) 9);
						return;
					}
				} else if (this.isPressed(196640) || this.isTouched(0, 332, 60, 27)) {
					// The list opens with the cursor at the quickSlot index, which selects the gun
					// at that position of allGuns.
					this.listCursor = quickSlot;
					listOffset = 0;
					this.refreshQuickList();
					this.quickSwitching = true;
				}
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		// The list cursor wraps within the owned guns. There is no bomb row on this screen.
		if (this.isPressed(4100) || this.isTouched(17, 68, 60, 87)) {
			// The quick list has no bomb row and shows three rows. listCursor stays within
			// 0..allGuns.size() - 1, and wrapping up sets listOffset to size - 3, floored at 0.
			if (this.listCursor == 0) {
				this.listCursor = Gun.allGuns.size() - 1;
				listOffset = Gun.allGuns.size() - 3;
				if (listOffset < 0) {
					listOffset = 0;
				}
			} else {
				if (listOffset > 0 && listOffset == this.listCursor) {
					--listOffset;
				}
				--this.listCursor;
			}
			selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
			this.refreshQuickList();
			return;
		}
		// Down scrolls the three-row window once the cursor is three rows below listOffset.
		if (this.isPressed(8448) || this.isTouched(17, 212, 60, 87)) {
			if (this.listCursor == Gun.allGuns.size() - 1) {
				this.listCursor = 0;
				listOffset = 0;
			} else {
				++this.listCursor;
				if (this.listCursor - listOffset >= 3 && listOffset + 3 <= Gun.allGuns.size()) {
					++listOffset;
				}
			}
			selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
			this.refreshQuickList();
			return;
		}
		// Guns already equipped in slot 0 or 1 are refused with texts 329 and 331. Any other gun
		// is equipped into quickSlot, and the view slides back.
		if (this.isPressed(196640) || this.isTouched(0, 332, 60, 27)) {
			if (selectedGun.slot == 0) {
				this.showMenu((byte) 0, this.getText(329));
				return;
			}
			if (selectedGun.slot == 1) {
				this.showMenu((byte) 0, this.getText(331));
				return;
			}
			Gun.equipGun(selectedGun.slotIndex, quickSlot);
			this.refreshQuickList();
			this.quickSwitching = true;
			return;
		}
		// Back reselects the slot's gun and slides back to the equipped view without changing
		// anything.
		if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
			this.quickSwitching = true;
			selectedGun = Gun.equippedGuns[quickSlot];
			this.refreshGunStats("quick", "st17");
			this.refreshQuickDetail();
		}
	}

	/**
	 * Sell screen. It uses the "gunup" layout without the bomb row. The sale price offered and
	 * paid is selectedGun.reloadTime. Equipped guns cannot be sold.
	 */
	private void handleQuickSell() {
		if (dialogType == 1) {
			this.updateMessageBox();
			if (dialogChoice == 0) {
				player.addCoins(selectedGun.reloadTime);
				this.showMenu((byte) 0, "Продано: " + this.getText(selectedGun.nameId)
						+ "Получено: " + selectedGun.reloadTime + "$.");
				// After a sale, every remaining gun gets its position in allGuns as slotIndex. The
				// loop is skipped when the sold gun was last, since no positions moved.
				final int soldIndex = Gun.allGuns.indexOf(selectedGun);
				Gun.allGuns.removeElement(selectedGun);
				if (soldIndex != Gun.allGuns.size()) {
					for (int i = 0; i < Gun.allGuns.size(); ++i) {
						((Gun) Gun.allGuns.elementAt(i)).slotIndex = i;
					}
				}
				// When the last gun was sold, the cursor and window move up one row. For example,
				// with 5 guns and the cursor on index 4, the cursor becomes 3 and listOffset drops
				// by one, floored at 0.
				if (this.listCursor > Gun.allGuns.size() - 1) {
					--this.listCursor;
					--listOffset;
				}
				if (listOffset < 0) {
					listOffset = 0;
				}
				selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
				this.refreshGunUpList();
			}
		} else if (dialogType == 0) {
			this.updateMessageBox();
		} else if (this.isPressed(4100) || this.isTouched(17, 68, 60, 87)) {
			if (this.listCursor == 0) {
				this.listCursor = Gun.allGuns.size() - 1;
				// The window here is four rows, so wrapping up sets listOffset to size - 4,
				// floored at 0.
				listOffset = Gun.allGuns.size() - 4;
				if (listOffset < 0) {
					listOffset = 0;
				}
			} else {
				if (listOffset > 0 && listOffset == this.listCursor) {
					--listOffset;
				}
				--this.listCursor;
			}
			selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
			this.refreshGunUpList();
		} else if (this.isPressed(8448) || this.isTouched(17, 212, 60, 87)) {
			if (this.listCursor == Gun.allGuns.size() - 1) {
				this.listCursor = 0;
				listOffset = 0;
			} else {
				++this.listCursor;
				if (this.listCursor - listOffset >= 4 && listOffset + 4 <= Gun.allGuns.size()) {
					++listOffset;
				}
			}
			selectedGun = (Gun) Gun.allGuns.elementAt(this.listCursor);
			this.refreshGunUpList();
		} else if (this.isPressed(196640) || this.isTouched(0, 332, 60, 27)) {
			if (selectedGun.slot == 0) {
				this.showMenu((byte) 0, this.getText(329));
			} else if (selectedGun.slot == 1) {
				this.showMenu((byte) 0, this.getText(331));
			} else {
				this.showMenu((byte) 1, "Ты получаешь " + selectedGun.reloadTime
						+ " денег. Ты согласен продать " + this.getText(selectedGun.nameId) + "?");
			}
		} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
			// Back returns to the state that opened the sell screen.
			gui.show("gunup", false);
			this.setState(this.previousState);
		}
	}

	/**
	 * Ready menu with five rows: 0 upgrade guns, 1 continue, 2 heal, 3 sell guns, 4 return to the
	 * main menu. Dialog type 1 is the yes/no confirm for heal or exit, and type 7 is the heal
	 * prompt that leads to the price confirmation.
	 */
	private void handleReadyMenu() {
		if (dialogType == 1) {
			this.updateMessageBox();
			// On row 2 a yes buys the heal or, without enough coins, shows text 322 or opens
			// purchase state 19. Either answer then returns to the heal prompt. On any other row a
			// yes leaves to global state 7.
			if (cursorRow == 2) {
				if (dialogChoice == 0) {
					// Healing costs healPrice per point for healAmount points. For example,
					// 10 per point for 50 points costs 500.
					if (player.coins < player.healPrice * healAmount) {
						if (!extendedMenu) {
							this.showMenu((byte) 0, this.getText(322));
							return;
						}
						this.setState((byte) 19);
						return;
					}
					player.addCoins(-player.healPrice * healAmount);
					player.heal(healAmount);
					this.refreshReadyMenu();
					this.showMenu((byte) 7, "");
					return;
				}
				if (dialogChoice == 1) {
					this.showMenu((byte) 7, "");
					return;
				}
			} else if (dialogChoice == 0) {
				gui.show("ready", false);
				gui.show("world", false);
				gui.show("success", false);
				GameStateMachine.getInstance().setState((byte) 7);
				return;
			}
		} else if (dialogType == 7) {
			// The heal prompt offers the priced confirmation only when HP is below max. Otherwise
			// it shows text 321.
			this.updateMessageBox();
			if (dialogChoice == 0) {
				if (player.getValue((byte) 0) >= player.getMaxHp()) {
					this.showMenu((byte) 0, this.getText(321));
					return;
				}
				this.showMenu((byte) 1, "Цена: " + player.healPrice * healAmount + " Восстановить?");
				return;
			}
		} else {
			if (dialogType == 0) {
				this.updateMessageBox();
				return;
			}
			// Up and down only select the row whose 35-pixel band was tapped. Row i spans y 75 +
			// 35i with height 33.
			if (this.isPressed(4100) || this.tapped(56, 75, 218, 305)) {
				for (int i = 0; i < 5; i++) {
					if (this.tapped(56, 75 + i * 35, 218, 33)) {
						cursorRow = i;
					}
				}
				this.refreshReadyMenu();
				return;
			}
			if (this.isPressed(8448) || this.tapped(56, 75, 218, 305)) {
				for (int i = 0; i < 5; i++) {
					if (this.tapped(56, 75 + i * 35, 218, 33)) {
						cursorRow = i;
					}
				}
				this.refreshReadyMenu();
				return;
			}
			if (this.isPressed(196640) || this.tapped(0, 332, 60, 27)) {
				if (cursorRow == 0) {
					gui.show("ready", false);
					this.setState((byte) 7);
					return;
				}
				if (cursorRow == 1) {
					gui.show("ready", false);
					// Variants 0 and 1 replay in place by advancing frameBonus and resetting the
					// round. Variant 2 enters state 1, which advances frameBonus itself and opens
					// the next section.
					if (readyMode == 1 || readyMode == 0) {
						frameBonus++;
						this.resetRound();
						this.setState((byte) 0);
						return;
					}
					if (readyMode == 2) {
						this.setState((byte) 1);
						return;
					}
				} else {
					if (cursorRow == 2) {
						if (player.getValue((byte) 0) >= player.getMaxHp()) {
							this.showMenu((byte) 0, this.getText(321));
							return;
						}
						this.showMenu((byte) 7, "");
						return;
					}
					if (cursorRow == 3) {
						gui.show("ready", false);
						this.setState((byte) 9);
						return;
					}
					if (cursorRow == 4) {
						this.showMenu((byte) 1, "Вернуться в меню?");
					}
				}
			}
		}
	}

	private void updateYouWin() {
		// Victory sequence. Each call moves one step. Steps 3 to 8 and 12 to 14 collapse into a
		// single tick. Step 11 waits for the confirm key, and step 16 shows the world's closing
		// text. From step 17 on, the save dialogs and the confirm button take over.
		if (this.winStep == 0) {
			gui.getScreen("youwin").getElement("st1").setX((short) (-60));
			this.winStep = 1;
		} else if (this.winStep == 1) {
			gui.getScreen("youwin").getElement("st1").setX((short) 267);
			this.winStep = 2;
		} else if (this.winStep == 2) {
			gui.getScreen("youwin").getElement("st1").setX((short) 261);
			this.winStep = 3;
		} else if (this.winStep > 2 && this.winStep <= 8) {
			this.winStep = 9;
		} else if (this.winStep == 9) {
			for (int i = 2; i < 6; ++i) {
				gui.getScreen("youwin").getElement("st" + i).setVisible(true);
			}
			this.winStep = 10;
		} else if (this.winStep == 10) {
			this.winStep = 11;
		} else if (this.winStep == 11) {
			if (this.isPressed(131072) || this.tapped(0, 332, 60, 27)) {
				this.winStep = 12;
				gui.show("youwin", false);
				gui.show("screen", true);
				gui.getScreen("screen").getElement("st3").setVisible(true);
				gui.getScreen("screen").getElement("st4").setVisible(true);
				if (this.worldIndex != 2) {
					gui.getScreen("screen").getElement("st4").setVisible(false);
				}
			}
		} else if (this.winStep > 11 && this.winStep <= 14) {
			gui.getScreen("youwin").getElement("st1").setX((short) 261);
			this.winStep = 15;
		} else if (this.winStep == 15) {
			this.winStep = 16;
			gui.getScreen("screen").getElement("st1").setVisible(false);
			gui.getScreen("screen").getElement("st2").setText("");
			gui.getScreen("screen").getElement("ta0").setVisible(false);
		} else if (this.winStep == 16) {
			gui.getScreen("screen").getElement("st1").setVisible(true);
			gui.getScreen("screen").getElement("ta0").setVisible(true);
			gui.getScreen("screen").getElement("st2").setText(this.getText(147));
			gui.getScreen("screen").getElement("st1").setWidth((short) 294);
			gui.getScreen("screen").getElement("st1").setHeight((short) 214);
			gui.getScreen("screen").getElement("st1").setY((short) 53);
			gui.getScreen("screen").getElement("ta0").setHeight((short) 290);
			gui.getScreen("screen").getElement("ta0").setY((short) 83);
			gui.getScreen("screen").getElement("ta0").setColor(16711422);
			gui.getScreen("screen").getElement("st2").setColor(16777215);
			gui.getScreen("screen").getElement("st2").setVisible(true);
			if (this.worldIndex == 0) {
				gui.getScreen("screen").getElement("ta0").setText(this.stringTable[40]);
				gui.getScreen("screen").getElement("st1").setFrame(0, 197);
			} else if (this.worldIndex == 1) {
				gui.getScreen("screen").getElement("ta0").setText(this.stringTable[41]);
				gui.getScreen("screen").getElement("st1").setFrame(0, 197);
			} else if (this.worldIndex == 2) {
				gui.getScreen("screen").getElement("ta0").setText(this.stringTable[38]);
				gui.getScreen("screen").getElement("st1").setFrame(0, 196);
			}
			this.winStep = 17;
		} else if (dialogType == 1) {
			this.updateMessageBox();
			if (dialogChoice == 0) {
				// Saving after world 2 wraps back to world 0 and increments gold. Any save resets
				// frameBonus, sets useDefaultStats and restores allies to 100 before the save
				// message.
				if (this.worldIndex < 2) {
					++this.worldIndex;
				} else {
					this.worldIndex = 0;
					++this.gold;
				}
				this.frameBonus = 0;
				this.useDefaultStats = true;
				for (int i = 0; i < actors.length; ++i) {
					actors[i].reset(100);
				}
				this.showMenu((byte) 2, "Сохраняем... не выключай питание...");
			} else if (dialogChoice == 1) {
				// Declining in worlds 0 and 1 still moves on to the next world, via global state
				// 9. After world 2 it leaves to global state 7.
				if (this.worldIndex < 2) {
					++this.worldIndex;
					this.frameBonus = 0;
					this.useDefaultStats = true;
					for (int i = 0; i < actors.length; ++i) {
						actors[i].reset(100);
					}
					gui.show("screen", false);
					GameStateMachine.getInstance().setState((byte) 9);
				} else {
					gui.show("screen", false);
					GameStateMachine.getInstance().setState((byte) 7);
				}
			}
		} else if (dialogType == 2) {
			this.updateMessageBox();
		} else if (dialogType == 0) {
			this.updateMessageBox();
			if (dialogChoice == 0) {
				gui.show("screen", false);
				GameStateMachine.getInstance().setState((byte) 9);
			}
		} else if (this.isPressed(1) || this.isTouched(248, 290, 144, 52)) {
			// The last world asks to save as a finished game, and the others ask for a normal
			// save. Both hide the button label and show the "sure" screen.
			if (this.worldIndex == 2) {
				this.showMenu((byte) 1,
						"Ты прошел игру! Поздравляю! Сохранить пройденную игру (Для этого начнется 2-й цикл)?");
				gui.getScreen("screen").getElement("st2").setVisible(false);
				gui.show("sure", true);
			} else {
				this.showMenu((byte) 1, "Сохранить игру? ");
				gui.getScreen("screen").getElement("st2").setVisible(false);
				gui.show("sure", true);
			}
		}
	}

	/**
	 * Wave summary. It first reveals rows over 80 ticks, then counts rankScore into progress with
	 * level-ups along the way. It then waits for confirm and chooses between the victory screen, a
	 * save prompt and the ready menu. The save prompt appears at a section boundary or when
	 * (frameBonus + 1) is a multiple of 3.
	 */
	private void handleInfoInput() {
		// reveal the summary rows one by one
		if (summaryTick < 81) {
			// Rows appear in pairs every 10 ticks from tick 0 to 70. Confirm at any point shows
			// them all at once and jumps to 81, except st15 and st18 which stay hidden.
			switch (this.summaryTick) {
			case 0: {
				gui.getScreen("info").getElement("st3").setVisible(true);
				break;
			}
			case 10: {
				gui.getScreen("info").getElement("st4").setVisible(true);
				gui.getScreen("info").getElement("st5").setVisible(true);
				break;
			}
			case 20: {
				gui.getScreen("info").getElement("st6").setVisible(true);
				gui.getScreen("info").getElement("st7").setVisible(true);
				break;
			}
			case 30: {
				gui.getScreen("info").getElement("st8").setVisible(true);
				gui.getScreen("info").getElement("st9").setVisible(true);
				break;
			}
			case 40: {
				gui.getScreen("info").getElement("st10").setVisible(true);
				gui.getScreen("info").getElement("st11").setVisible(true);
				break;
			}
			case 50: {
				gui.getScreen("info").getElement("st12").setVisible(true);
				break;
			}
			case 60: {
				gui.getScreen("info").getElement("st13").setVisible(true);
				gui.getScreen("info").getElement("st14").setVisible(true);
				break;
			}
			case 70: {
				gui.getScreen("info").getElement("st16").setVisible(true);
				gui.getScreen("info").getElement("st17").setVisible(true);
				gui.getScreen("info").getElement("st19").setVisible(true);
				gui.getScreen("info").getElement("gu0").setVisible(true);
				break;
			}
			default:
				break;
			}
			++this.summaryTick;
			if (this.isPressed(196640) || this.isTouched(13, 328, 60, 27)) {
				for (int i = 3; i < 20; ++i) {
					gui.getScreen("info").getElement("st" + i).setVisible(true);
				}
				gui.getScreen("info").getElement("st18").setVisible(false);
				gui.getScreen("info").getElement("st15").setVisible(false);
				gui.getScreen("info").getElement("gu0").setVisible(true);
				this.summaryTick = 81;
			}
			return;
		}
		// count the earned experience into the progress bar
		if (infoOpen) {
			if (dialogType == 3) {
				this.updateMessageBox();
				if (getTutorialState(7) == 0) {
					this.exitPending = true;
				} else {
					this.exitPending = false;
				}
			} else if (player.rankScore > 0L) {
				// One point moves per tick. A level-up opens dialog type 3, which pauses counting
				// until it closes. Confirm skips ahead: up to the next threshold if the total
				// reaches it, otherwise all at once. For example, rankScore 300 and progress 420
				// with a 500 threshold give 220 and 500 and a level-up.
				player.progress += 1L;
				player.rankScore -= 1L;
				if (player.hasLevelUp()) {
					player.nextLevel();
					this.showMenu((byte) 3, "!");
				} else if (this.isPressed(196640) || this.isTouched(13, 328, 62, 33)) {
					if (player.isScoreEnough(player.progress + player.rankScore)) {
						player.rankScore -= player.getNextLevelScore() - player.progress;
						player.progress = player.getNextLevelScore();
						player.nextLevel();
						this.showMenu((byte) 3, "!");
					} else {
						player.progress += player.rankScore;
						player.rankScore = 0L;
					}
				}
				gui.getScreen("info").getElement("st14").setText("" + player.rankScore);
				gui.getScreen("info").getElement("st17").setText("" + player.progress);
				((Gauge) gui.getScreen("info").getElement("gu0")).setMax((long) (tables[6][player.levelIndex + 1][1] * 100 - tables[6][player.levelIndex][1] * 100));
				((Gauge) gui.getScreen("info").getElement("gu0")).setValue(player.progress - tables[6][player.levelIndex][1] * 100);
			} else {
				// Counting is finished. The next ticks wait for confirm in the branches below.
				infoOpen = false;
			}
		} else if (dialogType == 1) {
			// Dialog 1 is the save question. Yes shows the saving message (type 2). No goes to the
			// ready variant for a section boundary (5) or a third wave (6).
			this.updateMessageBox();
			if (dialogChoice == 0) {
				this.showMenu((byte) 2, "Сохраняем... не выключай питание...");
			} else if (dialogChoice == 1) {
				// The next section starts on the wave after this one when column 0 of its
				// sceneData[5] row equals frameBonus + 1.
				if (sectionIndex + 1 < sceneData[5].length && sceneData[5][sectionIndex + 1][0] == frameBonus + 1) {
					this.setState((byte) 5);
				} else if ((frameBonus + 1) % 3 == 0) {
					this.setState((byte) 6);
				}
			}
		} else if (dialogType == 2) {
			this.updateMessageBox();
		} else if (dialogType == 0) {
			this.updateMessageBox();
			if (dialogChoice == 0) {
				if (sectionIndex + 1 < sceneData[5].length && sceneData[5][sectionIndex + 1][0] == frameBonus + 1) {
					this.setState((byte) 5);
				} else if ((frameBonus + 1) % 3 == 0) {
					this.setState((byte) 6);
				}
			}
		} else if (getTutorialState(7) == 1) {
			// Tutorial 7's speech pages with the same key. After its last page, it continues with
			// the same routing as a normal confirm below.
			if (this.isPressed(65568) || this.isTouched(557, 289, 76, 40)) {
				if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
					((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
				} else {
					this.setTutorialState(7, (byte) 3);
					gui.show("speak", false);
					// The last wave of the spawn table goes to the victory sequence (state 4).
					if (frameBonus >= spawnTable.length - 1) {
						this.setState((byte) 4);
					} else if (sectionIndex + 1 < sceneData[5].length && sceneData[5][sectionIndex + 1][0] == frameBonus + 1) {
						this.showMenu((byte) 1, "Сохранить игру? ");
					} else if ((frameBonus + 1) % 3 == 0) {
						this.showMenu((byte) 1, "Сохранить игру? ");
					} else {
						this.setState((byte) 3);
					}
				}
			}
		} else if (this.isPressed(196640) || this.isTouched(13, 328, 62, 33)) {
			gui.getScreen("info").setVisible(false);
			// The first confirm after a level-up that started nothing else opens tutorial 7
			// instead of moving on.
			if (exitPending && !tutorialActive) {
				gui.getScreen("info").setVisible(false);
				exitPending = false;
				this.setTutorialState(7, (byte) 1);
			} else if (frameBonus >= spawnTable.length - 1) {
				this.setState((byte) 4);
			} else if (sectionIndex + 1 < sceneData[5].length && sceneData[5][sectionIndex + 1][0] == frameBonus + 1) {
				this.showMenu((byte) 1, "Сохранить игру? ");
			} else if ((frameBonus + 1) % 3 == 0) {
				this.showMenu((byte) 1, "Сохранить игру? ");
			} else {
				this.setState((byte) 3);
			}
		}
		// The event check for phase 0 is held back while the tutorial exit is pending.
		if (!this.exitPending) {
			this.checkEventDue(0);
		}
	}

	/**
	 * System menu. With extendedMenu there are six rows, and row 1 opens the shop (17), shifting
	 * the other rows down by one. Both layouts end with the return-to-menu confirm, whose yes
	 * leaves to global state 7. The superclass handler runs afterwards on every call.
	 */
	public final void handleSelectInput() {
		if (dialogType == 1) {
			updateMessageBox();
			if (dialogChoice == 0) {
				gui.show("system", false);
				gui.show("world", false);
				gui.show("success", false);
				GameStateMachine.getInstance().setState((byte) 7);
			}
		} else if (dialogType == 0) {
			updateMessageBox();
		} else if (isPressed(196640) || isTouched(0, 332, 60, 27)) {
			// Rows map to states: resume 0, achievements 14, settings 13, help 12.
			if (extendedMenu) {
				switch (systemRow) {
				case 0:
					gui.show("system", false);
					setState((byte) 0);
					break;
				case 1:
					if (extendedMenu) {
						gui.show("system", false);
						setState((byte) 17);
					}
					break;
				case 2:
					gui.show("system", false);
					setState((byte) 14);
					break;
				case 3:
					gui.show("system", false);
					setState((byte) 13);
					break;
				case 4:
					gui.show("system", false);
					setState((byte) 12);
					break;
				case 5:
					showMenu((byte) 1, "Вернуться в меню?");
					break;
				default:
					break;
				}
			} else {
				switch (systemRow) {
				case 0:
					gui.show("system", false);
					setState((byte) 0);
					break;
				case 1:
					gui.show("system", false);
					setState((byte) 14);
					break;
				case 2:
					gui.show("system", false);
					setState((byte) 13);
					break;
				case 3:
					gui.show("system", false);
					setState((byte) 12);
					break;
				case 4:
					showMenu((byte) 1, "Вернуться в меню?");
					break;
				default:
					break;
				}
			}
		} else if (isPressed(262144) || isTouched(580, 332, 60, 27)) {
			gui.show("system", false);
			setState((byte) 0);
		}
		// The superclass part always runs, even after this call has changed the state.
		super.handleSelectInput();
	}

	/**
	 * Back goes to the system menu. The superclass handler runs afterwards.
	 */
	public final void handleHelpInput() {
		if (isPressed(262144) || isTouched(580, 332, 60, 27)) {
			gui.show("help", false);
			setState((byte) 11);
		}
		super.handleHelpInput();
	}

	/**
	 * Back restores the values saved when the screen opened, and confirm keeps them. Both return
	 * to the state that opened settings.
	 */
	public final void handleSettingsInput() {
		if (isPressed(262144) || isTouched(580, 332, 60, 27)) {
			gui.show("setting", false);
			restoreSettings();
			setState(previousState);
		} else if (isPressed(131072) || isTouched(0, 332, 60, 27)) {
			saveSettings();
			gui.show("setting", false);
			setState(previousState);
		}
		super.handleSettingsInput();
	}

	/**
	 * Draws the four visible rows of the upgrade or sell list, starting at listOffset. Each row
	 * shows frame bonusC of the gun when highlighted and bonusC + 1 otherwise. The bomb gun gets
	 * an extra row after the owned guns, but not in sell state 9, and empty rows show frame -1. It
	 * then refreshes the stats, description, scroll bar and coin count.
	 */
	private void refreshGunUpList() {
		final MenuState panel = gui.getScreen("gunup").getElement("st8").getPanel(0);
		panel.getElement("st0").setVisible(true);
		panel.getElement("st5").setVisible(true);
		for (int i = 0; i < 4; ++i) {
			if (listOffset + i < Gun.allGuns.size()) {
				if (listCursor == listOffset + i) {
					panel.getElement("st" + (i + 1)).setFrame(0, ((Gun) Gun.allGuns.elementAt(listOffset + i)).bonusC);
				} else {
					panel.getElement("st" + (i + 1)).setFrame(0, ((Gun) Gun.allGuns.elementAt(listOffset + i)).bonusC + 1);
				}
			} else if (listOffset + i == Gun.allGuns.size() && state != 9) {
				if (listCursor == listOffset + i) {
					panel.getElement("st" + (i + 1)).setFrame(0, Gun.bombGun.bonusC);
				} else {
					panel.getElement("st" + (i + 1)).setFrame(0, Gun.bombGun.bonusC + 1);
				}
			} else {
				panel.getElement("st" + (i + 1)).setFrame(0, -1);
			}
		}
		panel.getElement("st7").setFrame(0, selectedGun.bonusA);
		// The equipped marker uses frame 199 for slot 0 and 224 for slot 1. It is hidden for
		// unequipped guns and for the bomb row, whose index equals allGuns.size().
		if (Gun.allGuns.size() > listCursor) {
			if (((Gun) Gun.allGuns.elementAt(listCursor)).slot == 0) {
				gui.getScreen("gunup").getElement("st15").setFrame(0, 199);
				gui.getScreen("gunup").getElement("st15").setVisible(true);
			} else if (((Gun) Gun.allGuns.elementAt(listCursor)).slot == 1) {
				gui.getScreen("gunup").getElement("st15").setFrame(0, 224);
				gui.getScreen("gunup").getElement("st15").setVisible(true);
			} else {
				gui.getScreen("gunup").getElement("st15").setVisible(false);
			}
		} else {
			gui.getScreen("gunup").getElement("st15").setVisible(false);
		}
		// The cursor sits 24 pixels per row below the panel's y plus 8. For example, cursor 5 with
		// listOffset 3 is drawn at panel y + 56.
		panel.getElement("st5").setY((short) (panel.getY() + 8 + (listCursor - listOffset) * 24));
		this.refreshGunStats("gunup", "st10");
		gui.getScreen("gunup").getElement("ta0").setColor(10986917);
		gui.getScreen("gunup").getElement("ta0").setText(this.getText(selectedGun.bonusD));
		// State 7 counts the bomb row in the scroll bar; the sell list does not.
		if (state == 7) {
			setScrollBar("gunup", "st8", "sb0", listCursor, Gun.allGuns.size() + 1);
		} else {
			setScrollBar("gunup", "st8", "sb0", listCursor, Gun.allGuns.size());
		}
		gui.getScreen("gunup").getElement("st14").drawText(28, "" + player.coins, 9, 14);
	}

	/**
	 * Fills a stat panel for selectedGun: status frame 229, 35 or 39, three stat texts, and gauges
	 * gu1, gu3 and gu5 showing the base stat against the top stat. A null selectedGun shows "0"
	 * texts and empty gauges with max 1.
	 */
	private void refreshGunStats(final String layer, final String element) {
		final MenuState panel = gui.getScreen(layer).getElement(element).getPanel(0);
		if (selectedGun == null) {
			panel.getElement("st12").setFrame(0, -1);
		} else if (selectedGun.getStatus() == 1) {
			panel.getElement("st12").setFrame(0, 229);
		} else if (selectedGun.getStatus() == 2) {
			panel.getElement("st12").setFrame(0, 35);
		} else {
			panel.getElement("st12").setFrame(0, 39);
		}
		if (selectedGun == null) {
			panel.getElement("st13").drawText(36, "0", 9, 14);
			panel.getElement("st14").drawText(36, "0", 9, 14);
			panel.getElement("st15").drawText(36, "0", 9, 14);
		} else {
			panel.getElement("st13").drawText(36, selectedGun.getStatText((byte) 1), 9, 14);
			panel.getElement("st14").drawText(36, selectedGun.getStatText((byte) 2), 9, 14);
			panel.getElement("st15").drawText(36, selectedGun.getStatText((byte) 3), 9, 14);
		}
		for (int i = 0; i < 3; ++i) {
			if (selectedGun == null) {
				((Gauge) panel.getElement("gu" + ((i << 1) + 1))).setMax(1L);
				((Gauge) panel.getElement("gu" + ((i << 1) + 1))).setValue(0L);
			} else {
				((Gauge) panel.getElement("gu" + ((i << 1) + 1))).setMax((long) selectedGun.getTopStat((byte) (i + 1)));
				((Gauge) panel.getElement("gu" + ((i << 1) + 1))).setValue((long) selectedGun.getBaseStat((byte) (i + 1)));
			}
		}
	}

	/**
	 * Fills the gun detail panel. The gauge for the upgrade row under the cursor (rows 1 to 3 map
	 * to gu0, gu2, gu4) shows the next stat and its upgrade text. The other rows show the current
	 * text and an empty gauge, with the third gauge of gun type 16 set to max 1. The cursor is
	 * drawn at 159 + 37 * cursorIndex, and ta0 gets the row's price or notice.
	 */
	private void refreshGunDetail() {
		final MenuState panel = gui.getScreen("gunup").getElement("st10").getPanel(0);
		// The list cursor is hidden while the detail view is open, and refreshGunUpList shows it
		// again.
		gui.getScreen("gunup").getElement("st8").getPanel(0).getElement("st5").setVisible(false);
		for (int i = 0; i < 3; ++i) {
			if (cursorIndex - 1 == i) {
				panel.getElement("st" + (i + 13)).drawText(36, selectedGun.getUpgradeText((byte) (i + 1)), 9, 14);
				((Gauge) panel.getElement("gu" + (i << 1))).setMax((long) selectedGun.getTopStat((byte) (i + 1)));
				((Gauge) panel.getElement("gu" + (i << 1))).setValue((long) selectedGun.getNextStat((byte) (i + 1)));
			} else {
				panel.getElement("st" + (i + 13)).drawText(36, selectedGun.getStatText((byte) (i + 1)), 9, 14);
				if (selectedGun.gunType == 16 && i == 2) {
					((Gauge) panel.getElement("gu" + (i << 1))).setMax(1L);
				} else {
					((Gauge) panel.getElement("gu" + (i << 1))).setMax((long) selectedGun.getTopStat((byte) (i + 1)));
				}
				((Gauge) panel.getElement("gu" + (i << 1))).setValue(0L);
			}
		}
		if (selectedGun.getStatus() == 1) {
			panel.getElement("st12").setFrame(0, 229);
		} else if (selectedGun.getStatus() == 2) {
			panel.getElement("st12").setFrame(0, 35);
		} else {
			panel.getElement("st12").setFrame(0, 39);
		}
		// The odd gauges always show base against top stat, so each row's current value stays
		// visible under the preview.
		for (int i = 0; i < 3; ++i) {
			((Gauge) panel.getElement("gu" + ((i << 1) + 1))).setMax((long) selectedGun.getTopStat((byte) (i + 1)));
			((Gauge) panel.getElement("gu" + ((i << 1) + 1))).setValue((long) selectedGun.getBaseStat((byte) (i + 1)));
		}
		gui.getScreen("gunup").getElement("st11").setY((short) (159 + cursorIndex * 37));
		gui.getScreen("gunup").getElement("st11").setFrame(0, 133);
		gui.getScreen("gunup").getElement("st14").drawText(28, "" + player.coins, 9, 14);
		if (cursorIndex == 0) {
			if (selectedGun.getStatus() == 1) {
				gui.getScreen("gunup").getElement("ta0").setText("Стоимость: "
						+ selectedGun.getLevelValue(cursorIndex) + "$. Улучшение доступно!");
				return;
			}
			if (selectedGun.getStatus() == 2) {
				gui.getScreen("gunup").getElement("ta0").setText(this.getText(156));
				return;
			}
			gui.getScreen("gunup").getElement("ta0").setText(this.getText(150));
			return;
		}
		if (cursorIndex == 1) {
			if (selectedGun.canUpgradeA()) {
				if (selectedGun.gunType == 16) {
					gui.getScreen("gunup").getElement("ta0").setText("Стоимость: "
							+ selectedGun.getLevelValue((byte) 1) + "$. Атака гранатами");
					return;
				}
				gui.getScreen("gunup").getElement("ta0").setText("Стоимость: "
						+ selectedGun.getLevelValue((byte) 1) + "$. Повышение урона.");
				return;
			}
			gui.getScreen("gunup").getElement("ta0").setText(this.getText(150));
			return;
		}
		if (cursorIndex == 2) {
			if (selectedGun.canUpgradeB()) {
				if (selectedGun.gunType == 16) {
					gui.getScreen("gunup").getElement("ta0").setText("Стоимость: "
							+ selectedGun.getLevelValue((byte) 2) + "$. Повышает количество гранат.");
					return;
				}
				gui.getScreen("gunup").getElement("ta0").setText("Стоимость: "
						+ selectedGun.getLevelValue((byte) 2) + "$. Увеличивается максимальное число патронов в обойме.");
				return;
			}
			gui.getScreen("gunup").getElement("ta0").setText(this.getText(150));
			return;
		}
		if (cursorIndex == 3) {
			if (selectedGun.canUpgradeC()) {
				gui.getScreen("gunup").getElement("ta0").setText("Стоимость: "
						+ selectedGun.getLevelValue((byte) 3) + "$. Уменьшает время перезарядки.");
				return;
			}
			gui.getScreen("gunup").getElement("ta0").setText(this.getText(150));
		}
	}

	/**
	 * Draws the equipped view for quickSlot: slot tab frames, a marker at y 68 for slot 0 or 104
	 * for slot 1, the gun's images, its upgrade percent and its ammo. Gun type 0 shows only its
	 * magazine followed by a fixed suffix. Errors are printed and the panel is left as it was.
	 */
	private void refreshQuickDetail() {
		try {
			final MenuState panel = gui.getScreen("quick").getElement("st15").getPanel(0);
			if (quickSlot == 0) {
				panel.getElement("st10").setFrame(0, 219);
				panel.getElement("st11").setFrame(0, 220);
				panel.getElement("st3").setY((short) 68);
			} else if (quickSlot == 1) {
				panel.getElement("st10").setFrame(0, 218);
				panel.getElement("st11").setFrame(0, 221);
				panel.getElement("st3").setY((short) 104);
			}
			panel.getElement("st4").setFrame(0, selectedGun.bonusA);
			panel.getElement("st5").setFrame(0, selectedGun.bonusC);
			panel.getElement("st7").drawText(36, "" + selectedGun.getUpgradePercent(), 9, 14);
			if (selectedGun.gunType == 0) {
				panel.getElement("st9").drawText(36, selectedGun.loadedAmmo + "/+,", 9, 14);
				return;
			}
			panel.getElement("st9").drawText(36, selectedGun.loadedAmmo + "/" + selectedGun.reserveAmmo, 9, 14);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Draws the three-row gun list of the quick screen. The marker st11 is shown at 78 + 26 * row
	 * on the row whose gun is equipped in quickSlot, and stays hidden if none is in view. The
	 * cursor sits at 76 + 26 * (listCursor - listOffset).
	 */
	private void refreshQuickList() {
		final MenuState panel = gui.getScreen("quick").getElement("st16").getPanel(0);
		panel.getElement("st11").setVisible(false);
		for (int i = 0; i < 3; ++i) {
			if (listOffset + i < Gun.allGuns.size()) {
				if (this.listCursor == listOffset + i) {
					panel.getElement("st" + (i + 2)).setFrame(0, ((Gun) Gun.allGuns.elementAt(listOffset + i)).bonusC);
				} else {
					panel.getElement("st" + (i + 2)).setFrame(0, ((Gun) Gun.allGuns.elementAt(listOffset + i)).bonusC + 1);
				}
				if (((Gun) Gun.allGuns.elementAt(listOffset + i)).slot == quickSlot) {
					panel.getElement("st11").setVisible(true);
					panel.getElement("st11").setY((short) (78 + i * 26));
				}
			} else {
				panel.getElement("st" + (i + 2)).setFrame(0, -1);
			}
		}
		panel.getElement("st6").setFrame(0, selectedGun.bonusA);
		if (selectedGun.slot == 0) {
			panel.getElement("st12").setFrame(0, 199);
			panel.getElement("st12").setVisible(true);
		} else if (selectedGun.slot == 1) {
			panel.getElement("st12").setFrame(0, 224);
			panel.getElement("st12").setVisible(true);
		} else {
			panel.getElement("st12").setVisible(false);
		}
		panel.getElement("st5").setY((short) (76 + (listCursor - listOffset) * 26));
		this.refreshGunStats("quick", "st17");
		setScrollBar("quick", "st16", "sb0", listCursor, Gun.allGuns.size());
	}

	/**
	 * Sets the range before the position, so the position is applied against the new range.
	 */
	private static void setScrollBar(final String layer, final String element, final String bar, final int position, final int total) {
		final ScrollBar scrollBar = (ScrollBar) gui.getScreen(layer).getElement(element).getPanel(0).getElement(bar);
		scrollBar.setMax(total);
		scrollBar.setPosition(position);
	}

	/**
	 * Highlights the cursor row of the ready menu. Rows 0 to 3 use texts 313 to 316 and row 4 uses
	 * 134. The cursor is placed at 82 + 35 * row, and ta0 shows the row's help. The heal row
	 * formats current and max HP into text 103.
	 */
	private void refreshReadyMenu() {
		for (int i = 0; i < 5; ++i) {
			if (cursorRow == i) {
				gui.getScreen("ready").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setColor(16748878);
			} else {
				gui.getScreen("ready").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setColor(16777215);
			}
			if (i == 4) {
				gui.getScreen("ready").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setText(this.getText(134));
			} else {
				gui.getScreen("ready").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setText(this.getText(i + 313));
			}
		}
		gui.getScreen("ready").getElement("st10").setY((short) (82 + 35 * cursorRow));
		gui.getScreen("ready").getElement("ta0").setColor(10066329);
		if (cursorRow == 0) {
			gui.getScreen("ready").getElement("ta0").setText("  " + this.getText(102));
		} else if (cursorRow == 1) {
			gui.getScreen("ready").getElement("ta0").setText("  " + this.getText(320));
		} else if (cursorRow == 2) {
			final int[] hp = { (int) player.getValue((byte) 0), player.getMaxHp() };
			gui.getScreen("ready").getElement("ta0").setText("  " + this.formatString(103, hp));
		} else if (cursorRow == 3) {
			gui.getScreen("ready").getElement("ta0").setText("  " + this.getText(104));
		} else {
			gui.getScreen("ready").getElement("ta0").setText("  " + this.getText(134));
		}
		gui.getScreen("ready").getElement("st14").drawText(28, "" + player.coins, 9, 14);
	}

	/**
	 * Acts on what is in reach, checking an ally first. A wounded ally starts refilling. Spots 0
	 * to 15 sell a weapon, 16 refills grenades, 18 sells ammo for the gun in hand and 19 pays into
	 * the roulette. With nothing in reach, or at spot 17, it opens dialog type 4.
	 */
	private void useItem() {
		if (this.nearbyAlly >= 0) {
			actors[this.nearbyAlly].filling = true;
			return;
		}
		// A weapon can be bought only when Player2 has room. Early world 0 (up to wave 4 with no
		// gold) refuses with text 317. A shortfall opens purchase state 19. The price is column 7
		// of the tables[1] row.
		if (this.nearbyItem >= 0 && this.nearbyItem < 16) {
			if (Player2.canAddWeapon()) {
				if (gold == 0 && worldIndex == 0 && frameBonus <= 4) {
					this.showMenu((byte) 0, this.getText(317));
					return;
				}
				if (player.coins < tables[1][this.nearbyItem][7]) {
					this.setState((byte) 19);
					return;
				}
				Player2.unlockWeapon(this.nearbyItem);
				player.addCoins(-tables[1][this.nearbyItem][7]);
				this.showMessage("Получено: " + this.getText(tables[1][this.nearbyItem][0]));
				return;
			}
			this.showMessage(this.getText(126));
			return;
		}
		// Grenades refill to maxAmmo in one purchase at the spot's full price. A full stock shows
		// text 193.
		if (this.nearbyItem == 16) {
			if (Gun.bombGun.reserveAmmo >= Gun.bombGun.maxAmmo) {
				this.showMessage(this.getText(193));
				return;
			}
			if (player.coins < tables[1][this.nearbyItem][7]) {
				this.setState((byte) 19);
				return;
			}
			Gun.bombGun.reserveAmmo = Gun.bombGun.maxAmmo;
			player.addCoins(-tables[1][this.nearbyItem][7]);
			return;
		}
		// ammo counter: price depends on the ammo tier, partial packs are charged pro rata
		if (this.nearbyItem == 18 && player.weapon.gunType >= 0) {
			// Gun types 10 and 11 cannot buy ammo here (text 160), and type 0 shows text 194. The
			// pack comes from the tables[3] row named by column 13 of the gun's tables[1] row:
			// column 1 is the price and column 2 the pack size.
			if (player.weapon.gunType != 10 && player.weapon.gunType != 11) {
				if (player.weapon.gunType == 0) {
					this.showMessage(this.getText(194));
					return;
				}
				if (player.weapon.reserveAmmo >= player.weapon.maxAmmo) {
					this.showMessage(this.getText(128));
					return;
				}
				if (player.coins < tables[3][tables[1][player.weapon.gunType][13]][1]) {
					if (!extendedMenu) {
						this.showMessage(this.getText(127));
						return;
					}
					this.setState((byte) 19);
					return;
				}
				int amount = tables[3][tables[1][player.weapon.gunType][13]][2];
				final short packSize = tables[3][tables[1][player.weapon.gunType][13]][2];
				// Only the missing rounds are sold when fewer than a pack are missing, charged as
				// price / packSize * amount after the tier factor. For example, price 300, pack 30
				// and 12 missing cost 120 at tier 0 and 144 at tier 1.
				if (player.weapon.maxAmmo - player.weapon.reserveAmmo < packSize) {
					amount = player.weapon.maxAmmo - player.weapon.reserveAmmo;
				}
				if (player.costTier == 0) {
					if (amount == packSize) {
						player.addCoins(-tables[3][tables[1][player.weapon.gunType][13]][1]);
					} else {
						player.addCoins(-tables[3][tables[1][player.weapon.gunType][13]][1] / packSize * amount);
					}
				} else if (player.costTier == 1) {
					if (amount == packSize) {
						player.addCoins(-tables[3][tables[1][player.weapon.gunType][13]][1] * 12 / 10);
					} else {
						player.addCoins(-tables[3][tables[1][player.weapon.gunType][13]][1] * 12 / 10 / packSize * amount);
					}
				} else if (player.costTier > 1) {
					if (amount == packSize) {
						player.addCoins(-tables[3][tables[1][player.weapon.gunType][13]][1] * 15 / 10);
					} else {
						player.addCoins(-tables[3][tables[1][player.weapon.gunType][13]][1] * 15 / 10 / packSize * amount);
					}
				}
				player.weapon.reserveAmmo += amount;
				if (player.weapon.reserveAmmo > player.weapon.maxAmmo) {
					player.weapon.reserveAmmo = player.weapon.maxAmmo;
				}
				menuScene.getElement("st5").drawText(36, player.weapon.loadedAmmo + "/" + player.weapon.reserveAmmo, 9, 14);
				// Buying ammo with an empty magazine puts the player straight into state 4.
				if (player.weapon.loadedAmmo <= 0 && player.weapon.reserveAmmo > 0) {
					player.changeState((byte) 4);
				}
				return;
			}
			this.showMessage(this.getText(160));
			return;
		}
		if (this.nearbyItem == 19) {
			// The roulette needs the use key or the middle area itself, and room for another
			// weapon. Otherwise text 126 is shown.
			if (!this.isPressed(1) && !this.isTouched(232, 222, 204, 93) || !Player2.canAddWeapon()) {
				this.showMessage(this.getText(126));
				return;
			}
			// The 2000 fee is charged only when idle. It starts the spin-up from tick 0, and a
			// shortfall opens purchase state 19.
			if (rouletteState == 0) {
				if (player.coins >= 2000) {
					player.addCoins(-2000);
					rouletteState = 1;
					rouletteTick = 0;
					return;
				}
				this.setState((byte) 19);
				return;
			}
		} else {
			this.showMenu((byte) 4, null);
		}
	}

	/**
	 * Draws the frame in seven timed phases: the flash fill, the scene, the selection, state
	 * overlays under the GUI, the GUI, state overlays over the GUI, and the screen pass.
	 * paintStatus runs last and is not timed.
	 */
	public final void render(final Graphics graphics) {
		this.frameStart[0] = System.currentTimeMillis();
		// While Effects.flash is set, a white rectangle covers the whole screen before the scene
		// is drawn.
		if (Effects.flash) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		}
		this.frameEnd[0] = System.currentTimeMillis();
		this.frameCost[0] = this.frameEnd[0] - this.frameStart[0];

		this.frameStart[1] = System.currentTimeMillis();
		this.renderScene(graphics);
		this.frameEnd[1] = System.currentTimeMillis();
		this.frameCost[1] = this.frameEnd[1] - this.frameStart[1];

		this.frameStart[2] = System.currentTimeMillis();
		this.drawSelection(graphics);
		this.frameEnd[2] = System.currentTimeMillis();
		this.frameCost[2] = this.frameEnd[2] - this.frameStart[2];

		this.frameStart[3] = System.currentTimeMillis();
		switch (this.state) {
		case 0: {
			// A dead player (state 12) draws no weapon. Gun types 1 and 13 draw the scope when
			// charging and not zoomed.
			if (player.getState() != 12) {
				if (player.charging && (player.weapon.gunType == 1 || player.weapon.gunType == 13) && !player.zoomed) {
					player.weapon.drawScope(graphics);
				} else {
					player.weapon.drawGun(graphics);
				}
			}
			this.drawRadar(graphics);
			// The touch-control images are hidden while dialog type 4 is open. The last image is
			// drawn mirrored at x 553.
			if (dialogType != 4 && dialogType != 4) {
				graphics.drawImage(spriteImages[0], 91, 34, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(spriteImages[1], 19, 175, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(spriteImages[2], 465, 36, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(spriteImages[3], 513, 200, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(spriteImages[4], 15, 94, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(spriteImages[4], 0, 0, spriteImages[4].getWidth(), spriteImages[4].getHeight(), Sprite.TRANS_MIRROR, 553, 94, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		case 13: {
			graphics.drawImage(gui.getImage(265), 473, 180, Graphics.TOP | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
		this.frameEnd[3] = System.currentTimeMillis();
		this.frameCost[3] = this.frameEnd[3] - this.frameStart[3];

		this.frameStart[4] = System.currentTimeMillis();
		gui.paint(graphics);
		this.frameEnd[4] = System.currentTimeMillis();
		this.frameCost[4] = this.frameEnd[4] - this.frameStart[4];

		this.frameStart[5] = System.currentTimeMillis();
		// Drawn after gui.paint so these appear on top of the GUI.
		switch (this.state) {
		case 0: {
			this.drawHealthBars(graphics);
			this.drawOverlay(graphics);
			break;
		}
		case 2: {
			graphics.drawString("Продолжить", 41, 326, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 7: {
			graphics.setColor(4342338);
			graphics.fillRect(463, 47, 2, 280);
			break;
		}
		default:
			break;
		}
		this.frameEnd[5] = System.currentTimeMillis();
		this.frameCost[5] = this.frameEnd[5] - this.frameStart[5];

		this.frameStart[6] = System.currentTimeMillis();
		this.drawScreen(graphics);
		this.frameEnd[6] = System.currentTimeMillis();
		this.frameCost[6] = this.frameEnd[6] - this.frameStart[6];
		this.paintStatus(graphics);
	}

	// starts the next scripted event when it belongs to this wave and phase
	private void checkEventDue(final int phase) {
		// Only one event runs at a time, and an exhausted list starts nothing.
		if (this.pendingAction != 0) {
			return;
		}
		if (eventIndex >= eventList.length) {
			return;
		}
		// This method checks whether the next scripted event in eventList is
		// due. An event row holds the world in column 1, the wave in column 2, the phase in column
		// 3 (0 when a wave starts, 1 once it is cleared) and the event type in column 4. Text ids
		// start at column 5, which is why eventLine starts at 5.
		if (eventList[eventIndex][1] == worldIndex
				&& eventList[eventIndex][2] == frameBonus
				&& eventList[eventIndex][3] == phase) {
			// pendingAction 1 makes runTrigger set up the event's screen on its next call.
			this.pendingAction = 1;
			this.eventLine = 5;
			return;
		}
		this.pendingAction = 0;
	}

	/**
	 * Plays the current event. Type 0 shows a full-screen text and waits for confirm. Type 1 plays
	 * a speech from column 5 to the row's end, paging long lines. Both set up their screen when
	 * pendingAction is 1 and then wait with pendingAction 2. Finishing moves eventIndex to the
	 * next row.
	 */
	private void runTrigger() {
		switch (eventList[eventIndex][4]) {
		case 0: {
			if (this.pendingAction == 1) {
				gui.getScreen("world").getElement("st9").setVisible(false);
				gui.getScreen("world").getElement("st10").setVisible(false);
				gui.getScreen("world").getElement("st14").setVisible(false);
				gui.getScreen("world").getElement("st11").setVisible(false);
				gui.getScreen("world").getElement("gu0").setVisible(false);
				gui.show("screen", true);
				gui.getScreen("screen").getElement("st1").setWidth((short) 294);
				gui.getScreen("screen").getElement("st1").setHeight((short) 214);
				gui.getScreen("screen").getElement("st1").setFrame(0, 226);
				gui.getScreen("screen").getElement("st1").setWidth((short) 294);
				gui.getScreen("screen").getElement("st1").setHeight((short) 214);
				gui.getScreen("screen").getElement("st1").setY((short) 53);
				gui.getScreen("screen").getElement("ta0").setHeight((short) 200);
				gui.getScreen("screen").getElement("ta0").setY((short) 62);
				gui.getScreen("screen").getElement("ta0").setColor(16711422);
				gui.getScreen("screen").getElement("st2").setText(this.getText(147));
				gui.getScreen("screen").getElement("st2").setColor(16777215);
				gui.getScreen("screen").getElement("st2").setVisible(true);
				gui.getScreen("screen").getElement("ta0").setText(stringTable[eventList[eventIndex][eventLine]]);
				for (int j = 3; j < 5; ++j) {
					gui.getScreen("screen").getElement("st" + j).setVisible(false);
				}
				this.pendingAction = 2;
				return;
			}
			if (!this.isPressed(1) && !this.isTouched(271, 323, 97, 28)) {
				break;
			}
			this.pendingAction = 0;
			++eventIndex;
			gui.show("screen", false);
			// The next row is checked at once with phase 0, so several events for the same wave
			// run back to back.
			checkEventDue(0);
			return;
		}
		case 1: {
			if (this.pendingAction == 1) {
				gui.getScreen("world").getElement("st9").setVisible(false);
				gui.getScreen("world").getElement("st10").setVisible(false);
				gui.getScreen("world").getElement("st11").setVisible(false);
				gui.getScreen("world").getElement("gu0").setVisible(false);
				gui.show("speak", true);
				if (stringTable[eventList[eventIndex][eventLine]].startsWith("Джек")) {
					gui.getScreen("speak").getElement("st3").setVisible(false);
					gui.getScreen("speak").getElement("st4").setVisible(false);
					gui.getScreen("speak").getElement("ta0").setX((short) 97);
				} else {
					gui.getScreen("speak").getElement("st3").setVisible(true);
					gui.getScreen("speak").getElement("st4").setVisible(true);
					gui.getScreen("speak").getElement("st5").setVisible(false);
					gui.getScreen("speak").getElement("ta0").setX((short) 97);
				}
				gui.getScreen("speak").getElement("ta0").setColor(16777215);
				gui.getScreen("speak").getElement("ta0").setText(stringTable[eventList[eventIndex][eventLine]]);
				((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(0);
				this.pendingAction = 2;
				return;
			}
			// Only the speech key advances, and a line longer than one page scrolls before the
			// next line is shown.
			if (!this.isPressed(65568) && !this.isTouched(557, 289, 76, 40)) {
				break;
			}
			if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
				((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
				return;
			}
			if (this.eventLine < eventList[eventIndex].length - 1) {
				++this.eventLine;
				if (stringTable[eventList[eventIndex][this.eventLine]].startsWith("Джек")) {
					gui.getScreen("speak").getElement("st3").setVisible(false);
					gui.getScreen("speak").getElement("st4").setVisible(false);
					gui.getScreen("speak").getElement("st5").setVisible(true);
					gui.getScreen("speak").getElement("ta0").setX((short) 97);
				} else {
					gui.getScreen("speak").getElement("st3").setVisible(true);
					gui.getScreen("speak").getElement("st4").setVisible(true);
					gui.getScreen("speak").getElement("st5").setVisible(false);
					gui.getScreen("speak").getElement("ta0").setX((short) 97);
				}
				gui.getScreen("speak").getElement("ta0").setText(stringTable[eventList[eventIndex][this.eventLine]]);
				return;
			}
			// Some finished speeches trigger follow-ups: after event 2 a message box opens, after
			// event 8 in the first run's wave 5 the tutorial gun is taken back, and after event 14
			// with max HP of 5 or less the HP offer (20) opens.
			++eventIndex;
			this.pendingAction = 0;
			gui.show("speak", false);
			if (eventIndex == 2) {
				this.showMenu((byte) 9, this.getText(166));
				gui.show("msg", true);
				gui.getScreen("msg").getElement("st2").setColor(16777215);
				gui.getScreen("msg").getElement("st2").setText("Нажми для продолжения");
				gui.getScreen("msg").getElement("st2").setVisible(true);
				return;
			}
			if (eventIndex == 8) {
				// the temporary gun from the tutorial is taken back
				if (gold == 0 && worldIndex == 0 && frameBonus == 5) {
					Gun gun = null;
					for (int k = 0; k < Gun.allGuns.size(); ++k) {
						if (((Gun) Gun.allGuns.elementAt(k)).active) {
							gun = (Gun) Gun.allGuns.elementAt(k);
							break;
						}
					}
					if (gun != null) {
						// The replacement is read before the removal, so it is the gun at index 1
						// in the list as it was. It takes over the removed gun's slotIndex and
						// slot, and is put in hand if the removed gun was held.
						final Gun replacement = (Gun) Gun.allGuns.elementAt(1);
						Gun.allGuns.removeElement(gun);
						Gun.equippedGuns[1] = null;
						replacement.slotIndex = gun.slotIndex;
						Gun.equipGun(replacement.slotIndex, gun.slot);
						if (gun.equals(player.weapon)) {
							player.equipWeapon(replacement.slotIndex);
						}
					}
					return;
				}
				break;
			}
			if (eventIndex == 14 && player.getMaxHp() <= 5) {
				this.setState((byte) 20);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Gun info list, one row per tables[1] entry, with a window of gunListRows rows. Left and
	 * right move to achievements (14) and stats (16), and back returns to the system menu.
	 */
	private void handleGunInfoInput() {
		if (this.isPressed(16400) || this.isTouched(10, 209, 32, 46)) {
			gui.show("infogun", false);
			this.setState((byte) 14);
		} else if (this.isPressed(32832) || this.isTouched(108, 209, 32, 46)) {
			gui.show("infogun", false);
			this.setState((byte) 16);
		} else if (this.isPressed(4100) || this.isTouched(50, 160, 50, 35)) {
			if (this.infoCursor == 0) {
				// The gun info list wraps over all tables[1] rows with a window of gunListRows rows.
				this.infoCursor = tables[1].length - 1;
				this.infoTop = tables[1].length - gunListRows;
				if (this.infoTop < 0) {
					this.infoTop = 0;
				}
			} else {
				if (this.infoTop > 0 && this.infoTop == this.infoCursor) {
					--this.infoTop;
				}
				--this.infoCursor;
			}
			this.updateGunInfo();
		} else if (this.isPressed(8448) || this.isTouched(50, 262, 50, 35)) {
			if (this.infoCursor == tables[1].length - 1) {
				this.infoCursor = 0;
				this.infoTop = 0;
			} else {
				++this.infoCursor;
				// The window scrolls only while gunListRows rows starting one below infoTop still
				// fit in tables[1].
				if (this.infoCursor - this.infoTop >= gunListRows && this.infoTop + gunListRows < tables[1].length) {
					++this.infoTop;
				}
			}
			this.updateGunInfo();
		} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
			gui.show("infogun", false);
			this.setState((byte) 11);
		}
	}

	/**
	 * Stat info list. It covers every tables[13] row except the last and shows six rows. For
	 * example, with 10 rows, wrapping up sets cursor 8 and top 3. Left and right move to guns (15)
	 * and achievements (14).
	 */
	private void handleStatInfoInput() {
		if (this.isPressed(16400) || this.isTouched(10, 209, 32, 46)) {
			gui.show("infostat", false);
			this.setState((byte) 15);
		} else if (this.isPressed(32832) || this.isTouched(108, 209, 32, 46)) {
			gui.show("infostat", false);
			this.setState((byte) 14);
		} else if (this.isPressed(4100) || this.isTouched(50, 160, 50, 35)) {
			if (this.infoCursor == 0) {
				this.infoCursor = tables[13].length - 2;
				this.infoTop = tables[13].length - 7;
				if (this.infoTop < 0) {
					this.infoTop = 0;
				}
			} else {
				if (this.infoTop > 0 && this.infoTop == this.infoCursor) {
					--this.infoTop;
				}
				--this.infoCursor;
			}
			this.updateStatInfo();
		} else if (this.isPressed(8448) || this.isTouched(50, 262, 50, 35)) {
			if (this.infoCursor == tables[13].length - 2) {
				this.infoCursor = 0;
				this.infoTop = 0;
			} else {
				++this.infoCursor;
				if (this.infoCursor - this.infoTop >= 6 && this.infoTop + 6 < tables[13].length - 1) {
					++this.infoTop;
				}
			}
			this.updateStatInfo();
		} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
			gui.show("infostat", false);
			this.setState((byte) 11);
		}
	}

	/**
	 * Runs the flow started by state 23. Stage 0 shows the intro. Stages 1 and 3 run the purchase
	 * panel with sendState 0 as the prompt, 2 as the result and other values handled by
	 * updateDefault. Stages 2 and 4 play speakTables[0] and speakTables[1]. Stage 4 ends in global
	 * state 7.
	 */
	private void updateSmsPoint() {
		switch (this.smsStage) {
		case 0: {
			if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
				gui.show("smspoint", false);
				this.setSmsStage(1);
			}
			break;
		}
		case 1:
		case 3: {
			switch (this.sendState) {
			case 0: {
				if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
					this.sendState = 1;
				} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
					gui.show("smspoint", false);
					this.setSmsStage(this.smsStage + 1);
				}
				break;
			}
			case 2: {
				// Fewer confirmations than required let the player send again (sendState 1) or
				// give up, which moves on to the speech stage after the current one.
				if (this.getConfirmedCount() < this.getRequiredCount()) {
					if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
						this.saveProgress();
						this.sendState = 1;
					} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
						this.saveProgress();
						gui.show("smspoint", false);
						this.sendState = 0;
						if (this.smsStage == 3) {
							this.setSmsStage(4);
						} else {
							this.setSmsStage(2);
						}
					}
					break;
				}
				// Enough confirmations enable the extended menu, add 5000 coins, save and apply
				// the full version, with pendingDecrement set only around those calls. The flow
				// then returns to the previous state.
				if (this.isPressed(393216) || this.isTouched(580, 332, 60, 27) || this.isTouched(0, 332, 60, 27)) {
					extendedMenu = true;
					this.pendingDecrement = true;
					player.knockback[0] = 5.0F;
					player.addCoins(5000);
					this.saveProgress();
					this.applyFullVersion();
					this.pendingDecrement = false;
					gui.show("smspoint", false);
					this.sendState = -1;
					this.setState(this.previousState);
				}
				break;
			}
			default: {
				this.updateDefault();
				break;
			}
			}
			break;
		}
		// Each confirm scrolls a page or moves to the next line. After the last line, stage 3
		// shows the second purchase panel.
		case 2: {
			if (this.isPressed(65568) || this.isTouched(557, 289, 76, 40)) {
				if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
					((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
				} else if (this.hits < speakTables[0].length - 1) {
					++this.hits;
					if (this.getText(speakTables[0][this.hits]).startsWith("Джек")) {
						gui.getScreen("speak").getElement("st3").setVisible(false);
						gui.getScreen("speak").getElement("st4").setVisible(false);
						gui.getScreen("speak").getElement("st5").setVisible(true);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					} else {
						gui.getScreen("speak").getElement("st3").setVisible(true);
						gui.getScreen("speak").getElement("st4").setVisible(true);
						gui.getScreen("speak").getElement("st5").setVisible(false);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					}
					gui.getScreen("speak").getElement("ta0").setText(this.getText(speakTables[0][this.hits]));
				} else {
					gui.show("speak", false);
					this.setSmsStage(3);
				}
			}
			break;
		}
		case 4: {
			if (this.isPressed(65568) || this.isTouched(557, 289, 76, 40)) {
				if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
					((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
				} else if (this.hits < speakTables[1].length - 1) {
					++this.hits;
					if (this.getText(speakTables[1][this.hits]).startsWith("Джек")) {
						gui.getScreen("speak").getElement("st3").setVisible(false);
						gui.getScreen("speak").getElement("st4").setVisible(false);
						gui.getScreen("speak").getElement("st5").setVisible(true);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					} else {
						gui.getScreen("speak").getElement("st3").setVisible(true);
						gui.getScreen("speak").getElement("st4").setVisible(true);
						gui.getScreen("speak").getElement("st5").setVisible(false);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					}
					gui.getScreen("speak").getElement("ta0").setText(this.getText(speakTables[1][this.hits]));
				} else {
					gui.show("speak", false);
					GameStateMachine.getInstance().setState((byte) 7);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	private void setSmsStage(final int stage) {
		this.smsStage = stage;
		switch (this.smsStage) {
		case 0: {
			gui.show("world", false);
			gui.show("success", false);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setWidth((short) 290);
			gui.getScreen("smspoint").getElement("ta0").setX((short) 320);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 83);
			gui.getScreen("smspoint").getElement("ta0").setText(this.getText(0));
			gui.getScreen("smspoint").getElement("st1").setX((short) 27);
			gui.getScreen("smspoint").getElement("st1").setY((short) 53);
			gui.getScreen("smspoint").getElement("st1").setWidth((short) 294);
			gui.getScreen("smspoint").getElement("st1").setHeight((short) 214);
			gui.getScreen("smspoint").getElement("st1").setFrame(0, 197);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 198);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, -1);
			gui.show("smspoint", true);
			this.setOperator((byte) 0);
			this.refreshSmsPanel();
			return;
		}
		case 1:
		case 3: {
			gui.getScreen("smspoint").getElement("ta0").setWidth((short) 400);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
			gui.getScreen("smspoint").getElement("ta0").setX((short) 120);
			// The panel text depends on the language: text 29 for language 0, text 1 otherwise.
			if (Context.getLanguage() == 0) {
				gui.getScreen("smspoint").getElement("ta0").setText(this.getText(29));
			} else {
				gui.getScreen("smspoint").getElement("ta0").setText(this.getText(1));
			}
			gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
			gui.show("smspoint", true);
			return;
		}
		case 2:
		case 4: {
			gui.show("speak", true);
			this.hits = 0;
			int table = 0;
			if (this.smsStage == 2) {
				table = 0;
			} else if (this.smsStage == 4) {
				table = 1;
			}
			if (this.getText(speakTables[table][this.hits]).startsWith("Джек")) {
				gui.getScreen("speak").getElement("st3").setVisible(false);
				gui.getScreen("speak").getElement("st4").setVisible(false);
				gui.getScreen("speak").getElement("st5").setVisible(true);
				gui.getScreen("speak").getElement("ta0").setX((short) 97);
			} else {
				gui.getScreen("speak").getElement("st3").setVisible(true);
				gui.getScreen("speak").getElement("st4").setVisible(true);
				gui.getScreen("speak").getElement("st5").setVisible(false);
				gui.getScreen("speak").getElement("ta0").setX((short) 97);
			}
			gui.getScreen("speak").getElement("ta0").setColor(16777215);
			gui.getScreen("speak").getElement("ta0").setText(this.getText(speakTables[table][this.hits]));
			((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Radar offer steps. Panel steps 0, 2 and 5 buy the radar for more than 20000 coins (exactly
	 * 20000 opens purchase 19), or decline to the next step. Step 5 returns to the shop. Speech
	 * steps 1 and 3 page through their table. Step 1 leads to step 2, and step 3 grants the radar
	 * without coins and resumes play.
	 */
	private void updateRadarSms() {
		switch (this.radarNum) {
		case 0:
		case 2:
		case 5: {
			if (dialogType == 0) {
				this.updateMessageBox();
				if (dialogChoice == 0) {
					gui.show("smspoint", false);
					if (this.radarNum == 5) {
						this.setState((byte) 17);
						break;
					}
					this.setState((byte) 0);
					break;
				}
			} else if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
				// Buying sets forceAdvance as well as radarBought. The shop then refuses a second
				// radar (text 348), and updateWorldStar keeps the star shown.
				if (player.coins > 20000) {
					player.addCoins(-20000);
					radarBought = true;
					forceAdvance = true;
					this.saveProgress();
					this.updateWorldStar();
					this.showMenu((byte) 0, this.getText(17));
					break;
				}
				this.setState((byte) 19);
				break;
			} else if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
				// After step 5 the offer returns to the shop. From step 0 or 2 it moves to the
				// following speech step.
				gui.show("smspoint", false);
				System.out.println("radarNum:" + this.radarNum);
				if (this.radarNum == 5) {
					this.setState((byte) 17);
					break;
				}
				this.startRadarSpeech(this.radarNum + 1);
			}
			return;
		}
		case 1: {
			if (this.isPressed(65568) || this.isTouched(557, 289, 76, 40)) {
				if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
					((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
					return;
				}
				if (this.hits < speakTables[2].length - 1) {
					++this.hits;
					if (this.getText(speakTables[2][this.hits]).startsWith("Джек")) {
						gui.getScreen("speak").getElement("st3").setVisible(false);
						gui.getScreen("speak").getElement("st4").setVisible(false);
						gui.getScreen("speak").getElement("st5").setVisible(true);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					} else {
						gui.getScreen("speak").getElement("st3").setVisible(true);
						gui.getScreen("speak").getElement("st4").setVisible(true);
						gui.getScreen("speak").getElement("st5").setVisible(false);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					}
					gui.getScreen("speak").getElement("ta0").setText(this.getText(speakTables[2][this.hits]));
					return;
				}
				gui.show("speak", false);
				this.startRadarSpeech(2);
			}
			break;
		}
		case 3: {
			if (this.isPressed(65568) || this.isTouched(557, 289, 76, 40)) {
				if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
					((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
					return;
				}
				if (this.hits < speakTables[3].length - 1) {
					++this.hits;
					if (this.getText(speakTables[3][this.hits]).startsWith("Джек")) {
						gui.getScreen("speak").getElement("st3").setVisible(false);
						gui.getScreen("speak").getElement("st4").setVisible(false);
						gui.getScreen("speak").getElement("st5").setVisible(true);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					} else {
						gui.getScreen("speak").getElement("st3").setVisible(true);
						gui.getScreen("speak").getElement("st4").setVisible(true);
						gui.getScreen("speak").getElement("st5").setVisible(false);
						gui.getScreen("speak").getElement("ta0").setX((short) 97);
					}
					gui.getScreen("speak").getElement("ta0").setText(this.getText(speakTables[3][this.hits]));
					return;
				}
				// The radar granted after the speech clears forceAdvance, so the shop offers the
				// radar option again.
				gui.show("speak", false);
				radarBought = true;
				forceAdvance = false;
				this.saveProgress();
				this.sendState = -1;
				this.setState((byte) 0);
			}
			break;
		}
		default:
			break;
		}
	}

	private void startRadarSpeech(final int radar) {
		this.radarNum = radar;
		switch (this.radarNum) {
		case 0:
		case 2:
		case 5: {
			gui.show("world", false);
			gui.show("success", false);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
			gui.getScreen("smspoint").getElement("ta0").setWidth((short) 400);
			gui.getScreen("smspoint").getElement("ta0").setX((short) 120);
			gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
			gui.getScreen("smspoint").getElement("ta0").setText(this.getText(7));
			gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
			gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
			gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
			gui.show("smspoint", true);
			return;
		}
		case 1:
		case 3: {
			gui.show("speak", true);
			this.hits = 0;
			int table = 0;
			if (this.radarNum == 1) {
				table = 2;
			} else if (this.radarNum == 3) {
				table = 3;
			}
			if (this.getText(speakTables[table][this.hits]).startsWith("Джек")) {
				System.out.println("Триггер ^^^^^^^^");
				gui.getScreen("speak").getElement("st3").setVisible(false);
				gui.getScreen("speak").getElement("st4").setVisible(false);
				gui.getScreen("speak").getElement("st5").setVisible(true);
				gui.getScreen("speak").getElement("ta0").setX((short) 97);
			} else {
				gui.getScreen("speak").getElement("st3").setVisible(true);
				gui.getScreen("speak").getElement("st4").setVisible(true);
				gui.getScreen("speak").getElement("st5").setVisible(false);
				gui.getScreen("speak").getElement("ta0").setX((short) 97);
			}
			gui.getScreen("speak").getElement("ta0").setColor(16777215);
			gui.getScreen("speak").getElement("ta0").setText(this.getText(speakTables[table][this.hits]));
			((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(0);
			break;
		}
		default:
			break;
		}
	}

	private void updateWorldStar() {
		// The world star shows before the radar offer wave on a first run until the radar is
		// bought, and always while forceAdvance is set.
		if (gold <= 0 && worldIndex * 30 + frameBonus <= radarOfferWave && !radarBought || forceAdvance) {
			gui.getScreen("world").getElement("st7").setVisible(true);
			return;
		}
		gui.getScreen("world").getElement("st7").setVisible(false);
	}

	/**
	 * Coin purchase. Once enough confirmations arrive, 50000 coins are added and the player stats
	 * and entities are saved before returning. Fewer confirmations let the player send again.
	 */
	private void updateSmsPurchase() {
		switch (this.sendState) {
		case 0: {
			if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
				this.sendState = 1;
				return;
			}
			if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
				gui.show("smspoint", false);
				this.sendState = -1;
				this.setState(this.previousState);
				return;
			}
			break;
		}
		case 2: {
			if (this.getConfirmedCount() < this.getRequiredCount()) {
				if (this.isPressed(393216) || this.tapped(0, 332, 60, 27) || this.tapped(580, 332, 60, 27)) {
					this.saveProgress();
					this.sendState = 1;
				}
				return;
			}
			if (this.isPressed(393216) || this.tapped(0, 332, 60, 27) || this.tapped(580, 332, 60, 27)) {
				this.saveProgress();
				player.addCoins(50000);
				this.savePlayerStats();
				this.saveEntities();
				gui.show("smspoint", false);
				this.sendState = -1;
				this.setState(this.previousState);
				return;
			}
			break;
		}
		default: {
			this.updateDefault();
			break;
		}
		}
	}

	/**
	 * HP purchase. More than 10000 coins buys a max HP increase, saves and shows text 20, and
	 * closing that message returns to the shop. A shortfall opens purchase 19, and back returns to
	 * the shop directly.
	 */
	private void updateSmsExit() {
		if (dialogType == 0) {
			this.updateMessageBox();
			if (dialogChoice != 0) {
				return;
			}
		} else {
			if (this.isPressed(131072) || this.tapped(0, 332, 60, 27)) {
				if (player.coins > 10000) {
					player.addCoins(-10000);
					this.saveProgress();
					player.increaseMaxHp();
					this.savePlayerStats();
					this.showMenu((byte) 0, this.getText(20));
					return;
				}
				this.setState((byte) 19);
				return;
			}
			if (!this.isPressed(262144) && !this.tapped(580, 332, 60, 27)) {
				return;
			}
		}
		gui.show("smspoint", false);
		this.setState((byte) 17);
	}

	/**
	 * After enough confirmations, refills every owned gun of type 10 or 11 and saves the entities.
	 * The flow mirrors updateSmsPurchase.
	 */
	private void updateSmsTalk() {
		switch (this.sendState) {
		case 0: {
			if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
				this.sendState = 1;
				return;
			}
			if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
				gui.show("smspoint", false);
				this.sendState = -1;
				this.setState(this.previousState);
				return;
			}
			break;
		}
		case 2: {
			if (this.getConfirmedCount() < this.getRequiredCount()) {
				if (this.isPressed(393216) || this.tapped(0, 332, 60, 27) || this.tapped(580, 332, 60, 27)) {
					this.saveProgress();
					this.sendState = 1;
				}
				return;
			}
			if (this.isPressed(393216) || this.tapped(0, 332, 60, 27) || this.tapped(580, 332, 60, 27)) {
				this.saveProgress();
				for (int i = 0; i < Gun.allGuns.size(); ++i) {
					final Gun gun = (Gun) Gun.allGuns.elementAt(i);
					if (gun.gunType == 10 || gun.gunType == 11) {
						gun.reserveAmmo = gun.maxAmmo;
						gun.loadedAmmo = gun.ammo;
					}
				}
				this.saveEntities();
				gui.show("smspoint", false);
				this.sendState = -1;
				this.setState(this.previousState);
				return;
			}
			break;
		}
		default: {
			this.updateDefault();
			break;
		}
		}
	}

	/**
	 * Revive offer. While the speech is open, it pages and then shows the panel with operator 1.
	 * Declining goes to the death summary (2).
	 */
	private void updateSpeak() {
		if (gui.getScreen("speak").isVisible()) {
			if (this.isPressed(65568) || this.isTouched(557, 289, 76, 40)) {
				if (((TextBox) gui.getScreen("speak").getElement("ta0")).getLineCount() > ((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines()) {
					((TextBox) gui.getScreen("speak").getElement("ta0")).setScrollPosition(((TextBox) gui.getScreen("speak").getElement("ta0")).getScrollPosition() + ((TextBox) gui.getScreen("speak").getElement("ta0")).getPageLines());
					return;
				}
				gui.show("speak", false);
				gui.getScreen("smspoint").getElement("ta0").setColor(16711422);
				gui.getScreen("smspoint").getElement("ta0").setY((short) 50);
				gui.getScreen("smspoint").getElement("ta0").setText(this.getText(12));
				gui.getScreen("smspoint").getElement("st1").setFrame(0, -1);
				gui.getScreen("smspoint").getElement("st4").setFrame(0, 31);
				gui.getScreen("smspoint").getElement("st5").setFrame(0, 21);
				gui.show("smspoint", true);
				this.setOperator((byte) 1);
				this.refreshSmsPanel();
			}
		} else {
			switch (this.sendState) {
			case 0: {
				if (this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
					this.sendState = 1;
					return;
				}
				if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
					gui.show("smspoint", false);
					this.sendState = -1;
					this.setState((byte) 2);
					return;
				}
				break;
			}
			case 2: {
				if (this.getConfirmedCount() < this.getRequiredCount()) {
					if (this.isPressed(393216) || this.isTouched(0, 332, 60, 27) || this.isTouched(580, 332, 60, 27)) {
						this.saveProgress();
						this.sendState = 1;
					}
					return;
				}
				// revive the player and put the enemies back into play
				if (this.isPressed(393216) || this.isTouched(0, 332, 60, 27) || this.isTouched(580, 332, 60, 27)) {
					// The player is put into state 13 and every live enemy is knocked back and
					// stunned. Each enemy is updated once with its visibility set from the camera,
					// so the scene is consistent before play resumes in state 0.
					this.saveProgress();
					player.changeState((byte) 13);
					player.updatePosition();
					for (int i = 0; i < enemyCount; ++i) {
						if (enemies[i].active && !enemies[i].dead) {
							enemies[i].knockBackAndStun();
							if (!player.viewCamera.isInView(enemies[i].sprite.position)) {
								enemies[i].sprite.visible = false;
							} else {
								enemies[i].sprite.visible = true;
							}
							enemies[i].update();
						}
					}
					this.setState((byte) 0);
					this.sendState = -1;
					gui.show("smspoint", false);
					return;
				}
				break;
			}
			default: {
				this.updateDefault();
				break;
			}
			}
		}
	}

	/**
	 * Shop menu. Rows are chosen by tapping their 41-pixel bands. The offers shift by one once the
	 * radar is owned: radar, coins, HP. Otherwise only coins and HP are listed. Back returns to
	 * returnState.
	 */
	private void updateSmsShop() {
		if (dialogType == 0) {
			this.updateMessageBox();
			return;
		}
		if (this.isPressed(4100) || this.tapped(57, 77, 266, 108)) {
			if (this.tapped(57, 77, 266, 32)) {
				this.smsChoice = 0;
			} else if (this.tapped(57, 118, 266, 32)) {
				this.smsChoice = 1;
			}
			if (radarBought && this.tapped(57, 159, 266, 32)) {
				this.smsChoice = 2;
			}
			this.refreshSmsShop();
		} else if (this.isPressed(8448) || this.isTouched(57, 77, 266, 73)) {
			if (this.tapped(57, 77, 266, 32)) {
				this.smsChoice = 0;
			} else if (this.tapped(57, 118, 266, 32)) {
				this.smsChoice = 1;
			}
			if (radarBought && this.tapped(57, 159, 266, 32)) {
				this.smsChoice = 2;
			}
			this.refreshSmsShop();
		} else {
			if (!this.isPressed(196640) && !this.isTouched(0, 332, 60, 27)) {
				if (this.isPressed(262144) || this.isTouched(580, 332, 60, 27)) {
					gui.show("smsshop", false);
					this.setState(this.returnState);
				}
				return;
			}
			if (radarBought && this.smsChoice == 0) {
				if (!forceAdvance) {
					gui.show("smsshop", false);
					this.setState((byte) 21);
					return;
				}
				this.showMenu((byte) 0, this.getText(348));
				return;
			}
			if (radarBought && this.smsChoice == 1 || !radarBought && this.smsChoice == 0) {
				// The coin offer is refused when 50000 more would exceed 999999.
				if (player.coins + 50000 > 999999) {
					this.showMenu((byte) 0, this.getText(350));
					return;
				}
				gui.show("smsshop", false);
				this.setState((byte) 19);
				return;
			}
			if (radarBought && this.smsChoice == 2 || !radarBought && this.smsChoice == 1) {
				// The HP offer is refused once hpBonus reaches 94.
				if (player.hpBonus >= 94) {
					this.showMenu((byte) 0, this.getText(351));
					return;
				}
				gui.show("smsshop", false);
				this.setState((byte) 20);
			}
		}
	}

	/**
	 * Highlights the chosen row. Texts start at 340 with the radar owned and at 341 without, and
	 * the help text in ta0 follows the offer in that row. The third row (st7) is hidden until the
	 * radar is owned.
	 */
	private void refreshSmsShop() {
		for (int i = 0; i < 3; ++i) {
			if (this.smsChoice == i) {
				gui.getScreen("smsshop").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setColor(16748878);
			} else {
				gui.getScreen("smsshop").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setColor(16777215);
			}
			if (!radarBought) {
				gui.getScreen("smsshop").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setText(this.getText(i + 341));
			} else {
				gui.getScreen("smsshop").getElement("st" + (i + 5)).getPanel(0).getElement("st1").setText(this.getText(i + 340));
			}
		}
		gui.getScreen("smsshop").getElement("st8").setY((short) (83 + 35 * this.smsChoice));
		gui.getScreen("smsshop").getElement("ta0").setColor(10066329);
		if (radarBought && this.smsChoice == 0) {
			gui.getScreen("smsshop").getElement("ta0").setText("  " + this.getText(344));
		} else if (radarBought && this.smsChoice == 1 || !radarBought && this.smsChoice == 0) {
			gui.getScreen("smsshop").getElement("ta0").setText("  " + this.getText(345));
		} else if (radarBought && this.smsChoice == 2 || !radarBought && this.smsChoice == 1) {
			gui.getScreen("smsshop").getElement("ta0").setText("  " + this.getText(346));
		}
		if (!radarBought) {
			gui.getScreen("smsshop").getElement("st7").setVisible(false);
			return;
		}
		gui.getScreen("smsshop").getElement("st7").setVisible(true);
	}
}
