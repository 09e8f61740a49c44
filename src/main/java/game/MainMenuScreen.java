/*
 * Runs the main menu as a small state machine over one 3D scene. start loads the intro action and
 * event scripts, builds the scene and camera, and enters either the scripted intro (state 0) or
 * the menu (state 1). setState builds the GUI for each sub-state, and handleInput, called once per
 * frame, advances the current one, usually by calling setState again. render draws the scene plus
 * per-state overlays. The slot screens share saveSlot, backupSlot, inRmsList and the dialog fields
 * dialogType and dialogChoice, and starting or loading a game hands control to GameStateMachine.
 * start must run before handleInput, because state 0 reads the script arrays that start loads.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Context;
import unnamed.DataLoader;
import unnamed.TextBox;
import unnamed.Vec3;

public final class MainMenuScreen extends GameScreen2
{
	/**
	 * State codes stored in state. Codes 3, 5, 6, 7 and 8 equal the menuChoice values that
	 * handleInput passes straight to setState, so these numbers must stay in step with the menu
	 * ring. Choices 4, 9 and 10 are handled separately, and 9 and 10 have no state of their own.
	 */
	private static final int S_DIALOG = 0;
	private static final int S_MM = 1;
	private static final int S_TO_GAME = 2;
	private static final int S_TO_LOAD = 3;
	private static final int S_TO_CD = 4;
	private static final int S_TO_SC = 5;
	private static final int S_SETTING = 6;
	private static final int S_HELP = 7;
	private static final int S_ABOUT = 8;
	private static final int S_TO_SU = 11;
	private static final int S_TO_AI = 12;
	private static final int S_TO_GUN = 13;
	private static final int S_TO_ST = 14;
	/**
	 * Logo reveal, entered when the intro ends. handleInput switches it to state 1 once logoFrame
	 * reaches 24.
	 */
	private static final int S_LOGO = 15;
	
	/**
	 * One row per intro frame, read from the "cg" file. Each row lists action codes that
	 * handleInput applies to the player in state 0: codes 0 to 5 move the player, and 10 to 16
	 * change its state or weapon.
	 */
	private short[][] introActions;
	/**
	 * Event rows from "cg2" of the form [frame, type, args...], consumed in order through
	 * introEventIndex. At most one row fires per frame, because the index advances at most once
	 * per handleInput call, so rows must be sorted by frame.
	 */
	private short[][] introEvents;
	/**
	 * Index of the next introActions row. setState(0) resets it to 0, and the intro ends when it
	 * reaches introActions.length.
	 */
	private int introFrame = 0;
	private int introEventIndex = 0;
	/**
	 * Countdown for the curtain animation that render draws in state 0. setState(0) sets it to 11,
	 * and render lowers it by one per drawn frame down to 0.
	 */
	private int curtainFrames = 0;
	/**
	 * Frame counter of the logo reveal in state 15. It is reset by setState(15) and counts up to
	 * 24.
	 */
	private int logoFrame = 0;
	/**
	 * Indexed by menuChoice - 3, and menuChoice runs from 3 to 10, so this needs exactly eight
	 * entries. Each value is passed as the second argument of setFrame on the "st6" item when that
	 * choice becomes current.
	 */
	private int[] choiceFrames = new int[] { 1, 0, 4, 142, 5, 6, 246, 7 };
	/**
	 * Highlighted main-menu entry, 3 to 10 when a save exists and 4 to 10 otherwise. A value of 1
	 * or below is treated as unset by setState(1).
	 */
	private byte menuChoice;
	/**
	 * Phase flag for state 4. True means the player is choosing the source slot (backupSlot);
	 * false means the target slot (saveSlot).
	 */
	private boolean inRmsList;
	/**
	 * With slotRowGap, this places the "rms" cursor at Y = 66 + 27 + 35 * slot. For example, slot
	 * 2 gives 66 + 27 + 70 = 163.
	 */
	private int slotCursorOffset = 27;
	private int slotRowGap = 5;
	/**
	 * Slide position of the highlighted entry. A value of 2 is rest, and only at rest does the
	 * menu read input. Values 0 to 4 index the slide X tables, and -1 and 5 are the wrap points
	 * where the entry image changes.
	 */
	private int slideStep;
	/**
	 * Four-step cycle (0 to 3) for the bobbing arrows st7 and st8. Each arrow position is held for
	 * two frames.
	 */
	private int arrowTick;
	/**
	 * True while the entry slides for a forward (next) step and false for a backward step. This
	 * selects which X table drives the slide.
	 */
	private boolean slideForward;
	/**
	 * X positions by slideStep for a forward slide. Steps are visited 1, 0, then 4, 3, 2, giving X
	 * 385, 640, 459, 416, 422.
	 */
	private short[] forwardSlideX = new short[] { 640, 385, 422, 416, 459 };
	/**
	 * X positions by slideStep for a backward slide. Steps are visited 3, 4, then 0, 1, 2, giving
	 * X 459, 640, 385, 425, 422.
	 */
	private short[] backwardSlideX = new short[] { 385, 425, 422, 459, 640 };
	/**
	 * URL last fetched from Context by openInfoUrl.
	 */
	private String platformUrl;
	/**
	 * Static, so it survives new instances of this screen. Only the first start of the process
	 * plays the intro; later starts go straight to the menu.
	 */
	private static boolean introPending = true;
	private boolean stateFlag;
	
	public final void clearScene()
	{
		super.clearScene();
	}
	
	/**
	 * Loads the intro scripts, picks the starting state and builds the scene. loadBarTarget holds the
	 * next progress target, and loadBarPos is only ever raised toward it until it is set to 240 at the
	 * end.
	 */
	public final boolean start()
	{
		loadBarTarget = 20;
		gameMode = 2;
		worldIndex = 0;
		DataLoader loader;
		// Each script file is read only if it opens. Otherwise the field keeps its previous value,
		// which is null on a new instance.
		if((loader = DataLoader.getInstance()).open(prefixes[3] + "cg", "2d"))
		{
			introActions = loader.readShorts2D();
			loader.close();
		}
		
		if(loader.open(prefixes[3] + "cg2", "2d"))
		{
			introEvents = loader.readShorts2D();
			loader.close();
		}
		
		// Progress only rises: loadBarPos is raised to loadBarTarget and never lowered.
		if(loadBarPos < loadBarTarget)
		{
			loadBarPos = loadBarTarget;
		}
		
		loadBarTarget = 100;
		initPool();
		// The first menu of a run opens with the scripted intro (state 0); the flag is then cleared.
		if(introPending)
		{
			setState((byte)S_DIALOG);
			playMusic("boss");
			introPending = false;
		}
		else
		{
			setState((byte)S_MM);
			playMusic("open");
		}
		
		if(loadBarPos < loadBarTarget)
		{
			loadBarPos = loadBarTarget;
		}
		
		loadBarTarget = 140;
		buildCharacter();
		if(loadBarPos < loadBarTarget)
		{
			loadBarPos = loadBarTarget;
		}
		
		loadBarTarget = 160;
		buildParts();
		if(loadBarPos < loadBarTarget)
		{
			loadBarPos = loadBarTarget;
		}
		
		loadBarTarget = 180;
		buildSlots();
		if(loadBarPos < loadBarTarget)
		{
			loadBarPos = loadBarTarget;
		}
		
		loadBarTarget = 200;
		setupCamera();
		// The camera override applies only to the intro. Because setState has already run,
		// state is already the new state here.
		if(state == S_DIALOG)
		{
			// The intro camera looks from (-245, 15, 0) along -Z. The menu state keeps the camera
			// that setupCamera set.
			player.viewCamera.lookAt(new Vec3(-245.0f, 15.0f, 0.0F), new Vec3(0.0F, 0.0F, -1.0f));
		}

		if (loadBarPos < loadBarTarget) {
			loadBarPos = loadBarTarget;
		}
		
		// Loading is done. loadBarTarget goes back to being a screen measure, the canvas width.
		loadBarTarget = getScreenWidth();
		// Settings load after all scene building, so whatever they adjust is applied to finished
		// objects.
		loadSettings2();
		stateFlag = false;
		loadSettings();
		loadBarPos = 240;
		return true;
	}

	/**
	 * Drawing order is flash fill, scene, screen, GUI, then the state overlay, and drawTitle last
	 * so the title sits above everything else.
	 */
	public final void render(Graphics g) {
		// While Effects.flash is set, the whole canvas is filled white before the scene is drawn.
		if (Effects.flash) {
			g.setColor(16777215);
			g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		}
		
		renderScene(g);
		drawScreen(g);
		gui.paint(g);
		switch(state)
		{
			case S_DIALOG:
				Gun.sideIndex = -1;
				// The scope is drawn only while charging with gun type 1 or 13 and not zoomed.
				if(player.charging && (player.weapon.gunType == 1 || player.weapon.gunType == 13) && !player.zoomed)
				{
					player.weapon.drawScope(g);
				}
				
				// The prompt (text 167) is centred by halving the free width. Because >> binds
				// looser than -, the X is (width - textWidth) / 2; for example, 640 and 200 give
				// 220. The Y is two font heights above the bottom.
				if(!active)
				{
					g.setColor(16777215);
					g.drawString(getText(167), getScreenWidth() - measureText(getText(167)) >> 1, getScreenHeight() - (getFont().getHeight() << 1), Graphics.TOP | Graphics.LEFT);
				}
				
				drawOverlay(g);
				// Curtain bands open from the middle. With k = 10 - curtainFrames, the top band
				// sits at 117 - 13k and the mirrored bottom band at 200 + 13k, with black fills
				// beyond each. At 11 they start slightly overlapped (k = -1), at 10 the screen is
				// fully black, and at 1 they reach 0 and 317, the resting positions drawn once the
				// count hits 0.
				if(this.curtainFrames > 0)
				{
					if(this.curtainFrames == 10)
					{
						g.setColor(0);
						g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
					}
					else
					{
						// Tiles are 80 wide, so width / 80 tiles cover the width; on a 640-wide
						// canvas this matches the eight tiles of the resting branch.
						for(int i = 0; i < getScreenWidth() / 80; ++i)
						{
							g.drawImage(gui.getImage(235), i * 80, 117 - (10 - this.curtainFrames) * 13, Graphics.TOP | Graphics.LEFT);
						}
						
						g.setColor(0);
						g.fillRect(0, 0, getScreenWidth(), 117 - (10 - this.curtainFrames) * 13);
						for(int i = 0; i < getScreenWidth() / 80; ++i)
						{
							g.drawRegion(gui.getImage(235), 0, 0, 80, 43, Sprite.TRANS_MIRROR_ROT180, i * 80, 200 + (10 - this.curtainFrames) * 13, Graphics.TOP | Graphics.LEFT);
						}
						
						g.setColor(0);
						g.fillRect(0, 243 + (10 - this.curtainFrames) * 13, getScreenWidth(), 117 - (10 - this.curtainFrames) * 13);
					}
					
					// The count drops once per render call, so the curtain speed follows the draw
					// rate, not the input rate.
					--this.curtainFrames;
				}
				else
				{
					int i;
					for(i = 0; i < 8; ++i)
					{
						g.drawImage(gui.getImage(235), i * 80, 0, Graphics.TOP | Graphics.LEFT);
					}
					
					for(i = 0; i < 8; ++i)
					{
						g.drawRegion(gui.getImage(235), 0, 0, 80, 43, Sprite.TRANS_MIRROR_ROT180, i * 80, 317, Graphics.TOP | Graphics.LEFT);
					}
				}
				break;
			case S_SETTING:
				g.drawImage(gui.getImage(265), 473, 180, Graphics.TOP | Graphics.LEFT);
				break;
			case S_ABOUT:
				// The back image is centred horizontally and sits 60 pixels above the bottom.
				g.drawImage(backImage, getScreenWidth() - backImage.getWidth() >> 1, getScreenHeight() - 60, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
		
		drawTitle(g);
	}

    /**
     * Switches the menu sub-state. previousState is taken before the switch and this.state is
     * written only at the end, so every case still sees the previous state in this.state.
     */
    private void setState(byte state) {
        previousState = this.state;

        switch(state) {
            case S_DIALOG: 
                // Restarting the intro rewinds both script cursors, so the scripts replay from
                // frame 0 with the curtain at its start value.
                this.introFrame = 0;
                this.introEventIndex = 0;
                this.curtainFrames = 11;
                break;

            case S_MM: 
                // An unset choice defaults to entry 3 (load) when some slot is saved, otherwise to
                // 4, the first entry of the shorter ring.
                if(this.menuChoice <= 1) {
                    if(anySlotUsed) {
                        this.menuChoice = 3;
                    } else {
                        this.menuChoice = 4;
                    }
                }

                this.gui.show("menu", true);
                // The entry image must match menuChoice on entry, because the slide logic only
                // updates it at a wrap point.
                this.gui.getScreen("menu").getElement("st6").setFrame(0, this.choiceFrames[this.menuChoice - 3]);
                this.gui.getScreen("menu").getElement("st6").setVisible(true);
                this.gui.getScreen("menu").getElement("st16").setVisible(false);
                // The slide starts at rest (2) and the arrows at the first step of their cycle.
                this.slideStep = 2;
                this.arrowTick = 0;
                randomInt(30);
                // Enemies left over from the intro are taken out of the scene, and a charging
                // player is returned to state 0 with status 0, so the menu backdrop is idle.
                for(int i = 0; i < this.enemyCount; i++) {
                    if(this.enemies[i].active)
                        this.enemies[i].removeFromScene();
                }

                this.active = false;
                if(this.player != null) {
                    if(this.player.charging)
                        this.player.changeState((byte) 0);
                    this.player.setStatus(0);
                }
                // Settings are saved on every entry to the menu, including returns from a
                // cancelled settings screen after restoreSettings.
                this.saveSettings();
                break;

            // The load list dims unsaved rows and colours the cursor row. saveSlot starts at 0
            // even when slot 0 is empty; the first up or down input in handleLoadSlots moves it to
            // a saved slot.
            case S_TO_LOAD:
                this.saveSlot = 0;

                this.gui.show("rms", true);
                for(int i = 0; i < 3; i++) {
                    if(!slotSaved[i])
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
                    else if(this.saveSlot == i)
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
                    else
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
                    
                    this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setText(this.getText(i + 0x5a));
                    this.gui.getScreen("rms").getElement("st" + (i + 6)).setVisible(true);
                }
                // For example, with saveSlot 0 the cursor Y is 66 + 27 + 0 = 93.
                this.gui.getScreen("rms").getElement("st9").setY((short)(66 + this.slotCursorOffset + (30 + this.slotRowGap) * this.saveSlot));
                this.gui.getScreen("rms").getElement("st10").setFrame(0, 13);
                this.gui.getScreen("rms").getElement("ta0").setColor(0x999999);
                this.gui.getScreen("rms").getElement("ta0").setText(this.describeSlot(this.saveSlot));
                break;

            // Same slot list as state 3, but driven by backupSlot and with "st10" at 77.
            // handleCopySlots starts in list mode (inRmsList).
            case S_TO_CD: 
                // Both cursors restart at 0, so the later target phase also begins on the first
                // slot.
                this.backupSlot = 0;
                this.saveSlot = 0;
                this.gui.show("rms", true);
                for(int i = 0; i < 3; i++) {
                    if(!slotSaved[i])
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
                    else if(this.backupSlot == i)
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
                    else
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
                    
                    this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setText(this.getText(i + 0x5a));
                    this.gui.getScreen("rms").getElement("st" + (i + 6)).setVisible(true);
                }
                this.gui.getScreen("rms").getElement("st9").setY((short)(66 + this.slotCursorOffset + (30 + this.slotRowGap) * this.backupSlot));
                this.gui.getScreen("rms").getElement("st10").setFrame(0, 77);
                this.gui.getScreen("rms").getElement("ta0").setColor(0x999999);
                this.gui.getScreen("rms").getElement("ta0").setText(this.describeSlot(this.backupSlot));
                break;

            // The "sucrms" list has rows st5 to st7 and cursor st8 at 109 + 35 * slot, so slot 1
            // puts it at 144. st11 is set to a fixed colour on entry.
            case S_TO_SC:
                this.saveSlot = 0;
                this.gui.show("sucrms", true);
                this.gui.getScreen("sucrms").getElement("st11").setColor(0xcccccc);
                for(int i = 0; i < 3; i++) {
                    if(!slotSaved[i])
                        this.gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0x666666);
                    else if(this.saveSlot == i)
                        this.gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0xff914e);
                    else
                        this.gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0xffffff);
                }
                this.gui.getScreen("sucrms").getElement("st8").setY((short)(109 + 35 * this.saveSlot));
                this.gui.getScreen("sucrms").getElement("ta0").setColor(0x999999);
                this.gui.getScreen("sucrms").getElement("ta0").setText(this.describeSlot(this.saveSlot));
                break;

            case S_SETTING: 
                this.gui.show("setting", true);
                this.gui.getScreen("setting").getElement("ta0").setColor(0x9d9b9b);
                for(int i = 0; i < 5; i++) {
                    // Labels use texts 137 to 141 (0x89 onward) for rows st6 to st10.
                    this.gui.getScreen("setting").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setText(this.getText(i + 0x89));
                }

                // The current settings are backed up before the screen shows them, so the back key
                // can return to these values through restoreSettings.
                this.backupSettings();
                this.refreshSettings();
                break;

            case S_HELP: 
                this.gui.show("help", true);
                this.helpPageIndex = 0;
                // getPageCount returns the number of text pages, hence +1 for the picture page.
                this.helpPageCount = ((TextBox) this.gui.getScreen("help").getElement("ta0")).getPageCount() + 1;
                this.gui.getScreen("help").getElement("ta0").setColor(0xffffff);
                this.refreshHelp();
                break;

            case S_ABOUT: 
                // The menu screen is hidden first, and the about text area gets a fixed string.
                this.gui.show("menu", false);
                this.gui.show("about", true);
                this.gui.getScreen("about").getElement("ta0").setColor(0xffffff);
                this.gui.getScreen("about").getElement("ta0").setText("Название игры:\\Машина-убийца.\\Нацистские зомби.\\Издатель:Example Publisher\\Перевод на русский:\\Sample Localization Group\\Графика: J. Doe\\Текст: R. Roe");
                break;

            // The new-game list colours every row as selectable regardless of slotSaved, since any
            // slot may be overwritten. st10 uses frame 146 here, against 13 for load and 77 for
            // copy.
            case S_TO_SU: 
                this.saveSlot = 0;

                gui.show("rms", true);
                for(int i = 0; i < 3; i++) {
                    if(this.saveSlot == i)
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
                    else
                        this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
                    
                    this.gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setText(this.getText(i + 0x5a));
                    this.gui.getScreen("rms").getElement("st" + (i + 6)).setVisible(true);
                }
                this.gui.getScreen("rms").getElement("st9").setY((short)(66 + this.slotCursorOffset + (30 + this.slotRowGap) * this.saveSlot));
                this.gui.getScreen("rms").getElement("st10").setFrame(0, 146);
                this.gui.getScreen("rms").getElement("ta0").setColor(0x999999);
                this.gui.getScreen("rms").getElement("ta0").setText(this.describeSlot(this.saveSlot));
                break;

            case S_TO_AI: 
                // Both counters sum column 1 of tables[12] over achieved.length rows: the total of
                // all rows and the total of the achieved rows. For example, weights 10 and 20 with
                // only the first achieved show "10/30". tables[12] must have at least
                // achieved.length rows.
                int maxAchievements = 0;
                int completedAchievements = 0;

                this.infoCursor = 0;
                this.infoTop = 0;
                this.gui.show("infosuc", true);
                // The three info states share tabs st7 to st9. The current tab is drawn bright and
                // the other two dim: st7 for achievements, st8 for guns, st9 for stats.
                this.gui.getScreen("infosuc").getElement("st7").setColor(0xffcc33);
                this.gui.getScreen("infosuc").getElement("st8").setColor(0x535353);
                this.gui.getScreen("infosuc").getElement("st9").setColor(0x535353);
                this.gui.getScreen("infosuc").getElement("ta0").setColor(0x999999);
                for(int i = 0; i < this.achieved.length; i++) {
                    maxAchievements += tables[12][i][1];
                    if(this.achieved[i])
                        completedAchievements += tables[12][i][1];
                }
                this.gui.getScreen("infosuc").getElement("st35").drawText(36, "" + completedAchievements + "/" + maxAchievements, 9, 14);

                this.updateAchievementInfo();
                break;

            case S_TO_GUN: 
                this.infoCursor = 0;
                this.infoTop = 0;
                this.gui.show("infogun", true);
                this.gui.getScreen("infogun").getElement("st8").setColor(0xffcc33);
                this.gui.getScreen("infogun").getElement("st7").setColor(0x535353);
                this.gui.getScreen("infogun").getElement("st9").setColor(0x535353);
                this.gui.getScreen("infogun").getElement("ta0").setColor(0x999999);

                this.updateGunInfo();
                break;

            case S_TO_ST: 
                // Stats open at the top of the list, like the other two info tabs.
                this.infoCursor = 0;
                this.infoTop = 0;
                this.gui.show("infostat", true);
                this.gui.getScreen("infostat").getElement("st9").setColor(0xffcc33);
                this.gui.getScreen("infostat").getElement("st7").setColor(0x535353);
                this.gui.getScreen("infostat").getElement("st8").setColor(0x535353);
                this.updateStatInfo();
                break;

            case S_LOGO: 
                // The menu screen is shown with rows st1 to st16 hidden; handleInput reveals them
                // over the next 24 frames. Unlike state 1, this state leaves menuChoice alone and
                // does not save settings.
                this.gui.show("menu", true);
                for(int i = 1; i < 17; i++)
                    this.gui.getScreen("menu").getElement("st" + i).setVisible(false);
                this.logoFrame = 0;
                for(int i = 0; i < this.enemyCount; i++) {
                    if(this.enemies[i].active)
                        this.enemies[i].removeFromScene();
                }
                if(this.player != null) {
                    if(this.player.charging)
                        this.player.changeState((byte) 0);
                    this.player.setStatus(0);
                }
                break;
        }
        this.state = state;
    }

    /**
     * Runs once per frame only while visible. Input is sampled once, the current state's branch
     * runs, and then the player, effects and GUI are updated in every state, including the frame
     * on which the state changed.
     */
    public final void handleInput(int time) {
		if (this.visible) {
			this.updateInput();
            switch(state) {
                case S_DIALOG: 
                    // The script plays while rows remain, while the key mask 65568 is not pressed
                    // or active is set, and while the region (239, 307, 161, 39) is not touched.
                    // Any of these ending switches to the logo with the world camera.
                    if(introFrame < introActions.length && (active || !isPressed(65568)) && !isTouched(239, 307, 161, 39)) {
                        for(int i = 0; i < introActions[introFrame].length; ++i) {
                            // Codes 0 to 4 move in that direction and enter player state 2. Code 5
                            // moves but enters state 2 only when not charging. Unknown codes are
                            // ignored.
                            switch(introActions[introFrame][i]) {
                                case 0: 
                                    player.move((byte) 0);
                                    player.changeState((byte) 2);
                                    break;
                                case 1: 
                                    player.move((byte) 1);
                                    player.changeState((byte) 2);
                                    break;
                                case 2: 
                                    player.move((byte) 2);
                                    player.changeState((byte) 2);
                                    break;
                                case 3: 
                                    player.move((byte) 3);
                                    player.changeState((byte) 2);
                                    break;
                                case 4: 
                                    player.move((byte) 4);
                                    player.changeState((byte) 2);
                                    break;
                                case 5: 
                                    player.move((byte) 5);
                                    if(!player.charging) {
                                        player.changeState((byte) 2);
                                    }
                                    break;
                                case 10: 
                                    // Code 10 marks the player dirty only for gun types 0, 1, 6 to
                                    // 8, 13 or 15 while in player state 4, then enters state 3 in
                                    // every case.
                                    if((player.weapon.gunType >= 6 && player.weapon.gunType <= 8 || player.weapon.gunType == 0 || player.weapon.gunType == 1 || player.weapon.gunType == 15 || player.weapon.gunType == 13) && player.getState() == 4) {
                                        player.dirty = true;
                                    }
                                    player.changeState((byte) 3);
                                    break;
                                case 11: 
                                    player.changeState((byte) 8);
                                    break;
                                case 12: 
                                    // Code 12 drops charging back to state 0 unless the player is
                                    // already in state 6 or 1.
                                    if(player.charging && player.getState() != 6 && player.getState() != 1) {
                                        player.changeState((byte) 0);
                                    }
                                    break;
                                case 13: 
                                    player.dirty = true;
                                    player.changeState((byte) 6);
                                    break;
                                case 14: 
                                    player.changeState((byte) 1);
                                    break;
                                case 15: 
                                    player.changeState((byte) 0);
                                    break;
                                case 16: 
                                    // Code 16 swaps between the two equipped guns: slot 0 requests
                                    // equippedGuns[1], and slot 1 requests equippedGuns[0]. Any
                                    // other slot index leaves the pending weapon unchanged but
                                    // still marks the player dirty and enters state 9.
                                    if(player.weapon.slotIndex == 0) {
                                        player.setPendingWeapon(Gun.equippedGuns[1].slotIndex);
                                    } else if(player.weapon.slotIndex == 1) {
                                        player.setPendingWeapon(Gun.equippedGuns[0].slotIndex);
                                    }
                                    if(!player.dirty) {
                                        player.dirty = true;
                                    }
                                    player.changeState((byte) 9);
                                    break;
                            }
                        }
                        // The frame counter advances before the event check, so an event row with
                        // frame N fires in the same call that ran action row N-1. For example,
                        // frame 1 fires right after row 0.
                        introFrame++;
                        // scripted events fire when their frame number is reached
                        if(introEventIndex < introEvents.length && introEvents[introEventIndex][0] == introFrame) {
                            // Column 2 is the enemy or actor index for every type that uses one.
                            // Types 1 and 2 spawn with column 3, then place the enemy at columns 4
                            // to 6.
                            switch(introEvents[introEventIndex][1]) {
                                case 0: 
                                    Effects.spawn((byte) 5, new Vec3(introEvents[introEventIndex][2], introEvents[introEventIndex][3], introEvents[introEventIndex][4]), player.viewCamera.target);
                                    break;
                                case 1: 
                                    enemies[introEvents[introEventIndex][2]].spawn(introEvents[introEventIndex][3], player);
                                    enemies[introEvents[introEventIndex][2]].setPosition(introEvents[introEventIndex][4], introEvents[introEventIndex][5], introEvents[introEventIndex][6]);
                                    enemies[introEvents[introEventIndex][2]].reset();
                                    enemies[introEvents[introEventIndex][2]].setMoving(false);
                                    // A randomInt(10) below 5 gives behaviour 3; otherwise it
                                    // gives 2. Both use the same remaining arguments.
                                    if(randomInt(10) < 5) {
                                        enemies[introEvents[introEventIndex][2]].setBehavior((byte) 3, (byte) 1, (byte) 3, true);
                                    } else {
                                        enemies[introEvents[introEventIndex][2]].setBehavior((byte) 2, (byte) 1, (byte) 3, true);
                                    }
                                    break;
                                case 2: 
                                    enemies[introEvents[introEventIndex][2]].spawn(introEvents[introEventIndex][3], player);
                                    enemies[introEvents[introEventIndex][2]].setPosition(introEvents[introEventIndex][4], introEvents[introEventIndex][5], introEvents[introEventIndex][6]);
                                    // Type 2 also sets the speed from [7] before reset, so reset
                                    // sees it.
                                    enemies[introEvents[introEventIndex][2]].actorSlot = introEvents[introEventIndex][7];
                                    enemies[introEvents[introEventIndex][2]].reset();
                                    break;
                                // Type 3 empties gauges[0], switches to behaviour 20 and spawns
                                // effect 0 at the enemy position. The position is raised by 10
                                // plus randomInt(5) and pushed 5 units along the enemy's
                                // direction. Type 4 spawns the same effect without touching the
                                // gauge or behaviour.
                                case 3: 
                                    enemies[introEvents[introEventIndex][2]].gauges[0] = 0.0f;
                                    enemies[introEvents[introEventIndex][2]].setBehavior((byte) 20, (byte) 1, (byte) 2, true);
                                    Vec3 bomb = enemies[introEvents[introEventIndex][2]].sprite.position.copy();
                                    bomb.y += 10 + this.randomInt(5);
                                    bomb.add(enemies[introEvents[introEventIndex][2]].sprite.direction.scale(5.0f));
                                    Effects.spawn((byte) 0, bomb, player.viewCamera.target);
                                    break;
                                case 4: 
                                    Vec3 v = enemies[introEvents[introEventIndex][2]].sprite.position.copy();
                                    v.y += 10 + this.randomInt(5);
                                    v.add(enemies[introEvents[introEventIndex][2]].sprite.direction.scale(5.0f));
                                    Effects.spawn((byte) 0, v, player.viewCamera.target);
                                    break;
                                case 5: 
                                    // Type 5 empties gauges[1] instead and spawns effect 2 a fixed
                                    // 13 units above the enemy.
                                    enemies[introEvents[introEventIndex][2]].gauges[1] = 0.0f;
                                    enemies[introEvents[introEventIndex][2]].setBehavior((byte) 20, (byte) 1, (byte) 2, true);
                                    v = enemies[introEvents[introEventIndex][2]].sprite.position.copy();
                                    v.y += 13.0f;
                                    Effects.spawn((byte) 2, v, player.viewCamera.target);
                                    break;
                                case 6: 
                                    // Types 6 and 7 act on actors rather than enemies: 6 adds
                                    // column 3 to the actor's value, and 7 marks it in use.
                                    actors[introEvents[introEventIndex][2]].addValue(introEvents[introEventIndex][3]);
                                    break;
                                case 7: 
                                    actors[introEvents[introEventIndex][2]].inUse = true;
                                    break;
                                case 8: 
                                    // Type 8 restarts the hit flash only once the timer is at or
                                    // below 20. It then sets the timer to 24 and picks the
                                    // animation index from randomInt(2).
                                    if(player.hitFlashTimer <= 20) {
                                        player.hitFlashTimer = 24;
                                        player.hitAnimIndex = (byte) this.randomInt(2);
                                    }
                                    break;
                            }
                            introEventIndex++;
                        }
                        // Each active enemy is shown only while its position is in the camera
                        // view, and is updated whether visible or not.
                        for(int i = 0; i < enemyCount; ++i) {
                            if (enemies[i].active) {
                                if (!player.viewCamera.isInView(enemies[i].sprite.position)) {
                                    enemies[i].sprite.visible = false;
                                } else {
                                    enemies[i].sprite.visible = true;
                                }
                                enemies[i].update();
                            }
                        }
                        for(int i = 0; i < actors.length; ++i) {
                            actors[i].tickFill();
                        }
                    } else {
                        // The intro ends by aiming the camera with columns 0 to 2 and 3 to 5 of
                        // row worldIndex in tables[11]. worldIndex is 0 here, as set by start.
                        player.viewCamera.lookAt(new Vec3(tables[11][worldIndex][0], tables[11][worldIndex][1], tables[11][worldIndex][2]), new Vec3(tables[11][worldIndex][3], tables[11][worldIndex][4], tables[11][worldIndex][5]));
                        setState((byte) S_LOGO);
                        stopMusic();
                        playMusic("open");
                    }
                    break;
                case S_MM: 
                    // slide the highlighted menu entry while a step is in progress
                    if(slideStep >= 0 && slideStep <= 4) {
                        if(slideForward) {
                            gui.getScreen("menu").getElement("st6").setX(forwardSlideX[slideStep]);
                        } else {
                            gui.getScreen("menu").getElement("st6").setX(backwardSlideX[slideStep]);
                        }
                    }
                    if(slideStep < 2) {
                        if(!slideForward) {
                            slideStep++;
                        } else if(slideStep < 0) {
                            slideStep = 4;
                            gui.getScreen("menu").getElement("st6").setFrame(0, choiceFrames[menuChoice - 3]);
                        } else {
                            slideStep--;
                        }
                    } else if(slideStep > 2) {
                        if(!slideForward) {
                            if(slideStep > 4) {
                                slideStep = 0;
                                gui.getScreen("menu").getElement("st6").setFrame(0, choiceFrames[menuChoice - 3]);
                            } else {
                                slideStep++;
                            }
                        } else {
                            slideStep--;
                        }
                    } else if(dialogType == 1) {
                        updateMessageBox();
                        if(dialogChoice == 0) {
                            inRmsList = true;
                            setState((byte) S_TO_CD);
                            gui.show("menu", false);
                        } else if(dialogChoice == 1) {
                            setState((byte) S_TO_SU);
                            gui.show("menu", false);
                        }
                    } else if(dialogType == 0) {
                        updateMessageBox();
                    } else if(!isPressed(196640) && !isTouched(415, 287, 123, 50)) {
                        if(isPressed(32832) || isTouched(557, 286, 44, 51)) {

                            if (anySlotUsed) {
                                if (menuChoice == 10)
                                    menuChoice = 3;
                                else
                                    menuChoice++;
                            } else {
                                if (menuChoice == 10)
                                    menuChoice = 4;
                                else
                                    menuChoice++;
                            }
                            
                            // menuChoice changes at once, but the displayed image only follows
                            // when the slide reaches its wrap point.
                            slideStep--;
                            slideForward = true;
                        } else if(isPressed(16400) || isTouched(353, 286, 44, 51)) {

                            if (anySlotUsed) {
                                if (menuChoice == 3)
                                    menuChoice = 10;
                                else
                                    menuChoice--;
                            } else {
                                if (menuChoice == 4)
                                    menuChoice = 10;
                                else
                                    menuChoice--;
                            }

                            slideStep++;
                            slideForward = false;
                        }
                    } else if(menuChoice == 4) {
                        // With a saved slot, "yes" to question 84 copies it into the new game.
                        if(anySlotUsed) {
                            showMenu((byte) 1, getText(84));
                        } else {
                            setState((byte) S_TO_SU);
                            gui.show("menu", false);
                        }
                    } else if(menuChoice == 10) {
                        // Entry 10 leaves the menu through GameStateMachine state 4. Entry 9 opens
                        // the platform URL. The remaining entries 3, 5, 6, 7 and 8 are state codes
                        // themselves.
                        GameStateMachine.getInstance().setState((byte) 4);
                    } else if(menuChoice == 9) {
                        openInfoUrl();
                    } else {
                        setState(menuChoice);
                        gui.show("menu", false);
                    }
                    // Arrows sit at 365 and 569 for two frames, then 2 pixels further apart at 363
                    // and 571 for two frames. This runs in every state-1 frame, even during slides
                    // and dialogs.
                    if(arrowTick == 0) {
                        arrowTick++;
                        gui.getScreen("menu").getElement("st7").setX((short)365);
                        gui.getScreen("menu").getElement("st8").setX((short)569);
                    } else if(arrowTick == 2) {
                        arrowTick++;
                        gui.getScreen("menu").getElement("st7").setX((short)363);
                        gui.getScreen("menu").getElement("st8").setX((short)571);
                    } else if(arrowTick == 3) {
                        arrowTick = 0;
                    } else {
                        arrowTick++;
                    }
                    break;
                // Entered after a new game or a continue is confirmed. One frame later, world,
                // mode and frame bonus are reset and control passes to GameStateMachine state 9.
                case S_TO_GAME: 
                    worldIndex = 0;
                    gameMode = 0;
                    frameBonus = 0;
                    GameStateMachine.getInstance().setState((byte) 9);
                    break;
                case S_TO_LOAD: 
                    handleLoadSlots();
                    break;
                case S_TO_CD: 
                    this.handleCopySlots();
                    break;
                case S_TO_SC: 
                    this.handleSuccessMenu();
                    break;
                case S_SETTING: 
                    this.handleSettingsInput();
                    break;
                case S_HELP: 
                    this.handleHelpInput();
                    break;
                case S_ABOUT: 
                    // Key mask 262144 or the bottom-right region (580, 332, 60, 27) is the back
                    // action used by most sub-screens.
                    if(isPressed(262144) || isTouched(580, 332, 60, 27)) {
                        gui.show("about", false);
                        setState((byte) S_MM);
                    }
                    break;
                case S_TO_SU: 
                    this.handleNewGameSlots();
                    break;
                case S_TO_AI: 
                    // Side keys step through the three info tabs. Going right runs achievements,
                    // guns, stats and back to achievements, and going left runs the reverse. Back
                    // returns to the slot list of state 5, not to the menu.
                    if(isPressed(16400) || isTouched(10, 209, 32, 46)) {
                        gui.show("infosuc", false);
                        setState((byte) S_TO_ST);
                    } else if(isPressed(32832) || isTouched(108, 209, 32, 46)) {
                        gui.show("infosuc", false);
                        setState((byte) S_TO_GUN);
                    } else if(isPressed(4100) || isTouched(50, 160, 50, 35)) {
                        // Up from the first row wraps to the last, with a five-row window. For
                        // example, 12 rows give cursor 11 and top 7. Otherwise the window scrolls
                        // up only when the cursor sits on its top row.
                        if(infoCursor == 0) {
                            infoCursor = tables[12].length - 1;
                            infoTop = tables[12].length - 5;
                            if(infoTop < 0) {
                                infoTop = 0;
                            }
                        } else {
                            if(infoTop > 0 && infoTop == infoCursor) {
                                infoTop--;
                            }
                            infoCursor--;
                        }
                        updateAchievementInfo();
                    } else if(isPressed(8448) || isTouched(50, 262, 50, 35)) {
                        // Down from the last row wraps to the top. Otherwise the window scrolls
                        // once the cursor is five rows below the top, but never so far that fewer
                        // than five rows remain; for example, top 0 and cursor 5 give top 1.
                        if(infoCursor == tables[12].length - 1) {
                            infoCursor = 0;
                            infoTop = 0;
                        } else {
                            infoCursor++;
                            if(infoCursor - infoTop >= 5 && infoTop + 5 < tables[12].length) {
                                infoTop++;
                            }
                        }
                        updateAchievementInfo();
                    } else if(isPressed(262144) || isTouched(580, 332, 60, 27)) {
                        gui.show("infosuc", false);
                        setState((byte) S_TO_SC);
                    }
                    break;
                case S_TO_GUN: 
                    if(isPressed(16400) || isTouched(10, 209, 32, 46)) {
                        gui.show("infogun", false);
                        setState((byte) S_TO_AI);
                    } else if(isPressed(32832) || isTouched(108, 209, 32, 46)) {
                        gui.show("infogun", false);
                        setState((byte) S_TO_ST);
                    } else if(isPressed(4100) || isTouched(50, 160, 50, 35)) {
                        if(infoCursor == 0) {
                            infoCursor = tables[1].length - 1;
                            // The gun list uses gunListRows rows per window instead of a fixed count.
                            infoTop = tables[1].length - gunListRows;
                            if(infoTop < 0) {
                                infoTop = 0;
                            }
                        } else {
                            if(infoTop > 0 && infoTop == infoCursor) {
                                infoTop--;
                            }
                            infoCursor--;
                        }
                        updateGunInfo();
                    } else if(isPressed(8448) || isTouched(50, 262, 50, 35)) {
                        // Same wrap and scroll rules as achievements, over tables[1] and
                        // gunListRows rows.
                        if(infoCursor == tables[1].length - 1) {
                            infoCursor = 0;
                            infoTop = 0;
                        } else {
                            infoCursor++;
                            if(infoCursor - infoTop >= gunListRows && infoTop + gunListRows < tables[1].length) {
                                infoTop++;
                            }
                        }
                        updateGunInfo();
                    } else if(isPressed(262144) || isTouched(580, 332, 60, 27)) {
                        gui.show("infogun", false);
                        setState((byte) S_TO_SC);
                    }
                    break;
                case S_TO_ST: 

                    if(isPressed(16400) || isTouched(10, 209, 32, 46)) {
                        gui.show("infostat", false);
                        setState((byte) S_TO_GUN);
                    } else if(isPressed(32832) || isTouched(108, 209, 32, 46)) {
                        gui.show("infostat", false);
                        setState((byte) S_TO_AI);
                    } else if(isPressed(4100) || isTouched(50, 160, 50, 35)) {
                        if(infoCursor == 0) {
                            // The stat list never selects the final entry of tables[13]. The
                            // window is six rows, so the wrap offset is (length - 1) - 6.
                            infoCursor = tables[13].length - 2;
                            infoTop = tables[13].length - 7;
                            if(infoTop < 0) {
                                infoTop = 0;
                            }
                        } else {
                            if(infoTop > 0 && infoTop == infoCursor) {
                                infoTop--;
                            }
                            infoCursor--;
                        }
                        updateStatInfo();
                    } else if(isPressed(8448) || isTouched(50, 262, 50, 35)) {
                        // The last selectable row is length - 2. For example, with 10 rows,
                        // stepping down from cursor 7 to 8 with top 2 moves the top to 3, since 2
                        // + 6 < 9. Wrapping up from 0 gives cursor 8 and top 3, the same window.
                        if(infoCursor == tables[13].length - 2) {
                            infoCursor = 0;
                            infoTop = 0;
                        } else {
                            infoCursor++;
                            if(infoCursor - infoTop >= 6 && infoTop + 6 < tables[13].length - 1) {
                                infoTop++;
                            }
                        }
                        updateStatInfo();
                    } else if(isPressed(262144) || isTouched(580, 332, 60, 27)) {
                        gui.show("infostat", false);
                        setState((byte) S_TO_SC);
                    }
                    break;
                case S_LOGO: 
                    // Schedule by logoFrame: st9 at 1, st1 at 2, and st16 flashes at 7 and is
                    // replaced by st10 at 8. st11 appears at 12, st13 at 13, st14 at 16 and st15
                    // at 19. At 23, every element st0 to st16 except st6, st12 and st16 is shown.
                    // Frames not listed change nothing.
                    if(logoFrame < 24) {
                        if(logoFrame == 1) {
                            gui.getScreen("menu").getElement("st9").setVisible(true);
                        } else if(logoFrame == 2) {
                            gui.getScreen("menu").getElement("st1").setVisible(true);
                        } else if(logoFrame == 7) {
                            gui.getScreen("menu").getElement("st16").setVisible(true);
                        } else if(logoFrame == 8) {
                            gui.getScreen("menu").getElement("st16").setVisible(false);
                            gui.getScreen("menu").getElement("st10").setVisible(true);
                            gui.getScreen("menu").getElement("st11").setVisible(false);
                        } else if(logoFrame == 12) {
                            gui.getScreen("menu").getElement("st11").setVisible(true);
                        } else if(logoFrame == 13) {
                            gui.getScreen("menu").getElement("st13").setVisible(true);
                        } else if(logoFrame == 14 || logoFrame == 15) {
                        } else if(logoFrame == 16) {
                            gui.getScreen("menu").getElement("st14").setVisible(true);
                        } else if(logoFrame == 17 || logoFrame == 18) {
                        } else if(logoFrame == 19) {
                            gui.getScreen("menu").getElement("st15").setVisible(true);
                        } else if(logoFrame == 20 || logoFrame == 21) {
                        } else if(logoFrame == 23) {
                            for(int i = 0; i < 17; ++i) {
                                if (i != 6 && i != 16 && i != 12) {
                                    gui.getScreen("menu").getElement("st" + i).setVisible(true);
                                }
                            }
                        }
                        logoFrame++;
                    } else {
                        // State 1 then shows st6 with the current choice's image and hides st16.
                        setState((byte) S_MM);
                    }
                    break;
            }
            // These updates also run on the frame that leaves the menu, after the state branch has
            // run.
            this.player.update();
            Effects.update(this.player.viewCamera.target);
            this.gui.update(time);
        }
    }
    /**
     * Fetches the platform URL from Context and asks the MIDlet to open it. The app is then
     * destroyed whether the request succeeded or threw ConnectionNotFoundException.
     */
    private void openInfoUrl() {
        try {
            this.platformUrl = Context.getPlatformUrl();
            GameCanvas.getInstance().getMidlet().platformRequest(this.platformUrl);
            GameCanvas.getInstance().getMidlet().destroyApp(true);
        } catch(ConnectionNotFoundException exception) {
            exception.printStackTrace();
            System.out.println("QQ游戏中心 exception ");
            GameCanvas.getInstance().getMidlet().destroyApp(true);
        }
    }

	/**
	 * Copy flow in two phases. In the source phase (inRmsList), up and down keys or list touches
	 * choose backupSlot among saved slots, confirm needs a saved source, and back returns to the
	 * menu. In the target phase, the same inputs choose saveSlot freely, and confirm asks question
	 * 88 or 83. Answer 0 continues the game and moves to state 2.
	 */
	private void handleCopySlots() {
		if(dialogType == 1)
		{
			updateMessageBox();
			if(dialogChoice == 0)
			{
				continueGame();
				gui.show("rms", false);
				setState((byte) S_TO_GAME);
				return;
			}
		}
		else
		{
			if(inRmsList)
			{
				// A touch inside the list area is taken by this up branch first, so the down
				// branch below is reached only by key mask 8448.
				if(isPressed(4100) || isTouched(58, 84, 228, 150))
				{
					for(byte i = 0; i < 3; ++i)
					{
						// Row i covers Y 84 + 27i with height 32, so rows overlap by 5 pixels. The
						// loop keeps the last match; for example, Y 115 lies in rows 0 and 1 and
						// selects 1.
						if(isTouched(58, 84 + i * 27, 228, 32))
						{
							backupSlot = i;
						}
					}
					
					// An unsaved pick walks upward with wrap-around to the nearest saved slot. For
					// example, 0 unsaved with 2 saved gives 0, then -1, which wraps to 2.
					while(!slotSaved[backupSlot])
					{
						--backupSlot;
						if(backupSlot < 0)
						{
							backupSlot = 2;
						}
					}
					
					for(int i = 0; i < 3; ++i)
					{
						if(!slotSaved[i])
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
						}
						else if(backupSlot == i)
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
						}
						else
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
						}
					}
					
					gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * backupSlot));
					gui.getScreen("rms").getElement("ta0").setColor(0x999999);
					gui.getScreen("rms").getElement("ta0").setText(describeSlot(backupSlot));
					return;
				}
				
				if(isPressed(8448) || isTouched(58, 84, 228, 150))
				{
					for(byte i = 0; i < 3; ++i)
					{
						if(isTouched(58, 84 + i * 27, 228, 32))
						{
							backupSlot = i;
						}
					}
					
					// Moving down walks the other way: 2 unsaved with 0 saved wraps 3 to 0.
					while(!slotSaved[backupSlot])
					{
						++backupSlot;
						if(backupSlot > 2)
						{
							backupSlot = 0;
						}
					}
					
					for(int i = 0; i < 3; ++i)
					{
						if(!slotSaved[i])
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
						}
						else if(backupSlot == i)
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
						}
						else
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
						}
					}
					
					gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * backupSlot));
					gui.getScreen("rms").getElement("ta0").setColor(0x999999);
					gui.getScreen("rms").getElement("ta0").setText(describeSlot(backupSlot));
					return;
				}
				
				// Leaving list mode requires the chosen slot to be saved.
				if((isPressed(196640) || isTouched(0, 343, 41, 18)) && slotSaved[backupSlot])
				{
					// In the target phase every row is selectable, so the rows are repainted
					// without the dimming, and the cursor moves to saveSlot.
					inRmsList = false;
					
					for(int i = 0; i < 3; ++i)
					{
						if(saveSlot == i)
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
						}
						else
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
						}
					}
					
					gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
					// st10 shows frame 13 in the target phase and 77 in the source phase.
					gui.getScreen("rms").getElement("st10").setFrame(0, 13);
					gui.getScreen("rms").getElement("ta0").setColor(0x999999);
					gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
					return;
				}
				
				if(isPressed(262144) || isTouched(580, 332, 60, 27))
				{
					setState((byte) S_MM);
					gui.show("rms", false);
					return;
				}
			}
			else
			{
				if(isPressed(4100) || isTouched(58, 84, 228, 150))
				{
					for(byte i = 0; i < 3; ++i)
					{
						if(isTouched(58, 84 + i * 27, 228, 32))
						{
							saveSlot = i;
						}
					}
					
					for(int i = 0; i < 3; ++i)
					{
						if(saveSlot == i)
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
						}
						else
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
						}
					}
					
					gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
					gui.getScreen("rms").getElement("ta0").setColor(0x999999);
					gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
					return;
				}
				
				if(isPressed(8448) || isTouched(58, 84, 228, 150))
				{
					for(byte i = 0; i < 3; ++i)
					{
						if(isTouched(58, 84 + i * 27, 228, 32))
						{
							saveSlot = i;
						}
					}
					
					for(int i = 0; i < 3; ++i)
					{
						if(saveSlot == i)
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
						}
						else
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
						}
					}
					
					gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
					gui.getScreen("rms").getElement("ta0").setColor(0x999999);
					gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
					return;
				}
				
				if(isPressed(196640) || isTouched(0, 343, 41, 18))
				{
					// An occupied target asks question 88 and an empty one asks 83. The answer
					// comes back through dialogType 1 at the top of this method.
					if(slotSaved[saveSlot])
					{
						showMenu((byte) 1, getText(88));
						return;
					}
					
					showMenu((byte) 1, getText(83));
					return;
				}
				
				if(isPressed(262144) || isTouched(580, 332, 60, 27))
				{
					// Back in the target phase returns to the source phase, repainting the dimmed
					// rows and the cursor at backupSlot.
					inRmsList = true;
					
					for(int i = 0; i < 3; ++i)
					{
						if(!slotSaved[i])
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
						}
						else if(backupSlot == i)
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
						}
						else
						{
							gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
						}
						
						gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setText(getText(i + 0x5a));
					}
					
					gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * backupSlot));
					gui.getScreen("rms").getElement("st10").setFrame(0, 77);
				}
			}
		}
	}

	/**
	 * Load flow. Up and down keys or touches choose a saved slot, confirm on a saved slot asks
	 * question 87, and answer 0 sets game mode 0 and passes straight to GameStateMachine state 9.
	 * Back returns to the menu.
	 */
	private void handleLoadSlots() {
		if(dialogType == 1)
		{
			updateMessageBox();
			if(dialogChoice == 0)
			{
				gameMode = 0;
				GameStateMachine.getInstance().setState((byte) 9);
				gui.show("rms", false);
			}
		}
		else if(isPressed(4100) || isTouched(58, 84, 228, 150))
		{
			// Rows here are tested top to bottom at fixed Y 84, 121 and 156, so the first match
			// wins. A touch outside every row keeps the current slot.
			if(isTouched(58, 84, 228, 32))
			{
				saveSlot = 0;
			}
			else if(isTouched(58, 121, 228, 32))
			{
				saveSlot = 1;
			}
			else if(isTouched(58, 156, 228, 32))
			{
				saveSlot = 2;
			}
			
			// Upward search to the nearest saved slot with wrap-around, the same as the copy
			// source phase.
			while(!slotSaved[saveSlot])
			{
				--saveSlot;
				if(saveSlot < 0)
				{
					saveSlot = 2;
				}
			}
			
			for(int i = 0; i < 3; ++i)
			{
				if(!slotSaved[i])
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
				}
				else if(saveSlot == i)
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
				}
				else
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
				}
			}
			
			gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
			gui.getScreen("rms").getElement("ta0").setColor(0x999999);
			gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
		}
		else if(isPressed(8448) || isTouched(58, 84, 228, 150))
		{
			if(isTouched(58, 84, 228, 32))
			{
				saveSlot = 0;
			}
			else if(isTouched(58, 121, 228, 32))
			{
				saveSlot = 1;
			}
			else if(isTouched(58, 156, 228, 32))
			{
				saveSlot = 2;
			}
			
			while(!slotSaved[saveSlot])
			{
				++saveSlot;
				if(saveSlot > 2)
				{
					saveSlot = 0;
				}
			}
			
			for(int i = 0; i < 3; ++i)
			{
				if(!slotSaved[i])
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0x666666);
				}
				else if(saveSlot == i)
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
				}
				else
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
				}
			}
			
			gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
			gui.getScreen("rms").getElement("ta0").setColor(0x999999);
			gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
		}
		else if((isPressed(196640) || isTouched(0, 332, 60, 27)) && slotSaved[saveSlot])
		{
			showMenu((byte) 1, getText(87));
		}
		else if(isPressed(262144) || isTouched(580, 332, 60, 27))
		{
			setState((byte) S_MM);
			gui.show("rms", false);
		}
	}

	/**
	 * New-game flow. Any slot can be chosen, and confirm asks question 82 for an occupied slot or
	 * 83 for an empty one. Answer 0 runs newGame and then state 2, which hands off to the game on
	 * the next frame.
	 */
	private void handleNewGameSlots() {
		if(dialogType == 1)
		{
			updateMessageBox();
			if(dialogChoice == 0)
			{
				newGame();
				setState((byte) S_TO_GAME);
				gui.show("rms", false);
			}
		}
		else if(isPressed(4100) || isTouched(58, 84, 228, 150))
		{
			if(isTouched(58, 84, 228, 32))
			{
				saveSlot = 0;
			}
			else if(isTouched(58, 121, 228, 32))
			{
				saveSlot = 1;
			}
			else if(isTouched(58, 158, 228, 32))
			{
				saveSlot = 2;
			}
			
			for(int i = 0; i < 3; ++i)
			{
				if(saveSlot == i)
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
				}
				else
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
				}
			}
			
			gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
			gui.getScreen("rms").getElement("ta0").setColor(0x999999);
			gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
		}
		else if(isPressed(8448) || isTouched(58, 84, 228, 150))
		{
			if(isTouched(58, 84, 228, 32))
			{
				saveSlot = 0;
			}
			else if(isTouched(58, 121, 228, 32))
			{
				saveSlot = 1;
			}
			else if(isTouched(58, 158, 228, 32))
			{
				saveSlot = 2;
			}
			
			for(int i = 0; i < 3; ++i)
			{
				if(saveSlot == i)
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xff914e);
				}
				else
				{
					gui.getScreen("rms").getElement("st" + (i + 6)).getPanel(0).getElement("st1").setColor(0xffffff);
				}
			}
			
			gui.getScreen("rms").getElement("st9").setY((short)(66 + slotCursorOffset + (30 + slotRowGap) * saveSlot));
			gui.getScreen("rms").getElement("ta0").setColor(0x999999);
			gui.getScreen("rms").getElement("ta0").setText(describeSlot(saveSlot));
		}
		else if(isPressed(196640) || isTouched(0, 332, 60, 27))
		{
			if(slotSaved[saveSlot])
			{
				showMenu((byte) 1, getText(82));
				return;
			}
			
			showMenu((byte) 1, getText(83));
		}
		else if(isPressed(262144) || isTouched(580, 332, 60, 27))
		{
			setState((byte) S_MM);
			gui.show("rms", false);
		}
	}

	/**
	 * Slot list for the info screens. Any slot can be highlighted, but confirm acts only on a
	 * saved slot: it loads that slot's progress and opens the achievements tab. Back returns to
	 * the menu.
	 */
	private void handleSuccessMenu() {
		if(isPressed(4100) || isTouched(68, 95, 180, 182))
		{
			for(byte i = 0; i < 3; ++i)
			{
				// Rows are 37 pixels apart from Y 95, and the last matching row wins. This is the
				// same spacing idea as the 35-pixel cursor step at 109 + 35 * slot.
				if(isTouched(68, 95 + i * 37, 167, 37))
				{
					saveSlot = i;
				}
			}
			
			for(int i = 0; i < 3; ++i)
			{
				if(!slotSaved[i])
				{
					gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0x666666);
				}
				else if(saveSlot == i)
				{
					gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0xff914e);
				}
				else
				{
					gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0xffffff);
				}
			}
			
			gui.getScreen("sucrms").getElement("st8").setY((short)(109 + 35 * saveSlot));
			gui.getScreen("sucrms").getElement("ta0").setText(describeSlot(saveSlot));
			return;
		}
		else
		{
			// Neither the down key nor a touch in the list area is present, so only confirm or
			// back remain. Any other input returns without change.
			if(!isPressed(8448) && !isTouched(68, 95, 180, 182))
			{
				if(isPressed(196640) || isTouched(0, 332, 60, 27))
				{
					if(slotSaved[saveSlot])
					{
						loadProgress();
						gui.show("sucrms", false);
						setState((byte) S_TO_AI);
					}
				}
				else
				{
					if(!isPressed(262144) && !isTouched(580, 332, 60, 27))
					{
						return;
					}
					
					setState((byte) S_MM);
					gui.show("sucrms", false);
				}
				
				return;
			}

			for(byte i = 0; i < 3; ++i)
			{
				if(isTouched(68, 95 + i * 37, 167, 37))
				{
					saveSlot = i;
				}
			}
			
			for(int i = 0; i < 3; ++i)
			{
				if(!slotSaved[i])
				{
					gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0x666666);
				}
				else if(saveSlot == i)
				{
					gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0xff914e);
				}
				else
				{
					gui.getScreen("sucrms").getElement("st" + (i + 5)).setColor(0xffffff);
				}
			}
			
			gui.getScreen("sucrms").getElement("st8").setY((short)(109 + 35 * saveSlot));
			gui.getScreen("sucrms").getElement("ta0").setText(describeSlot(saveSlot));
		}
	}

    /**
     * Back (262144 or its touch region) restores the settings backed up on entry, while key mask
     * 131072 or the bottom-left touch keeps and saves them. Both return to the menu. The
     * superclass handler then runs in every call, including the one that left this screen.
     */
    public final void handleSettingsInput() {
        if(this.isPressed(262144) || this.isTouched(591, 335, 50, 27)) {
            System.out.println("Вернуться ^^^^^^^");
            this.gui.show("setting", false);
            this.restoreSettings();
            this.setState((byte) S_MM);
        } else if(this.isPressed(131072) || this.isTouched(0, 332, 60, 27)) {
            this.saveSettings();
            this.gui.show("setting", false);
            this.setState((byte) S_MM);
        }
        super.handleSettingsInput();
    }

    /**
     * Back returns to the menu, and the superclass help handler still runs afterwards in the same
     * call.
     */
    public final void handleHelpInput() {
        if(isPressed(262144) || isTouched(580, 332, 60, 27)) {
            this.gui.show("help", false);
            this.setState((byte) S_MM);
        }
        super.handleHelpInput();
    }
}
