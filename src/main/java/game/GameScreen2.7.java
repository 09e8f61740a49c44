package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseCanvas;
import unnamed.GameRoot;
import unnamed.MenuState;
import unnamed.ProgressGauge;
import unnamed.TextArea;

// Settings and save-slot persistence, the help and settings screens, menu input handling
// and the HUD status updates.
public abstract class GameScreen2 extends BaseCanvas
{

	public static World world = null;
	private static Timer timer;
	protected static Image[] bannerImages;
	protected static Image helpIcon;
	protected static Image bgImage;
	protected static Image backImage;
	protected static Image frameImage;
	public static int spawnCount = 0;
	public static boolean anySlotUsed = false;
	private static boolean backupSoundOn = true;
	public static boolean musicOn = true;
	public static boolean effectsOn = true;
	private static boolean backupEffectsOn = true;
	public static byte difficulty2 = 1;
	private static byte brightness = 2;
	private static byte backupLedColor = 1;
	private static byte backupBrightness = 2;
	private static byte backupDimFlag = 0;
	public static byte dimFlag = 0;
	public static float gameSpeed = 1.0F;
	private static float backupGameSpeed = 1.0F;
	public static byte saveSlot = 0;
	public static boolean[] slotSaved = new boolean[] {false, false, false};
	private static long[][] highScores = {
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0}
	};
	public static boolean active = true;
	protected Player2 player;
	private static Vector activePool;
	public static int enemyCount = 3;
	protected static byte gameMode;
	protected static int worldIndex;
	protected static int frameBonus;
	public static short coinsTotal;
	public static short coinsSpent;
	public static short coinsBonus;
	protected int pageTotal;
	protected int itemIndex = 0;
	protected static GameRoot gui;
	public static MenuState menuScene;
	public static MenuState hudScene;
	public static byte lastSlot = -1;
	private boolean hasExtra = false;
	private int count;
	private int messageTimer = 0;
	protected byte lastAction;
	protected int cost;
	protected int helpPageIndex;
	public byte settingRow;
	public static boolean extendedMenu;
	private byte operator;
	private byte confirmedCount;
	private byte lastKey;

	public static boolean saveSettings2()
	{
		byte abyte0[] = null;
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// anySlotUsed is recomputed from the slot flags on every save, so the stored value
			// always agrees with slotSaved.
			anySlotUsed = false;
			for(byte byte0 = 0; byte0 < slotSaved.length; byte0++)
			{
				if(slotSaved[byte0])
					anySlotUsed = true;
				dataOutputStream.writeBoolean(slotSaved[byte0]);
			}

			dataOutputStream.writeBoolean(anySlotUsed);
			for(byte byte2 = 0; byte2 < highScores.length; byte2++)
			{
				for(byte byte3 = 0; byte3 < highScores[byte2].length; byte3++)
					dataOutputStream.writeLong(highScores[byte2][byte3]);

			}

			dataOutputStream.writeBoolean(musicOn);
			dataOutputStream.writeByte(difficulty2);
			dataOutputStream.writeByte(dimFlag);
			dataOutputStream.writeByte(brightness);
			dataOutputStream.writeFloat(gameSpeed);
			dataOutputStream.writeBoolean(effectsOn);
			dataOutputStream.writeBoolean(active);
			abyte0 = byteArrayOutputStream.toByteArray();
			RecordStore recordstore;
			(recordstore = RecordStore.openRecordStore("fps_con", false)).setRecord(1, abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
		}
		catch(RecordStoreNotFoundException recordstorenotfoundexception)
		{
			// No store yet: create it with the settings as its first record
			try
			{
				RecordStore recordstore;
				(recordstore = RecordStore.openRecordStore("fps_con", true)).addRecord(abyte0, 0, abyte0.length);
				recordstore.closeRecordStore();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
				return false;
			}
			// Reached only after the new store was created successfully, so the method still
			// returns true.
			recordstorenotfoundexception.printStackTrace();
		}
		catch(Exception exception1)
		{
			exception1.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean loadSettings()
	{
		try
		{
			RecordStore recordstore;
			// The read order must match saveSettings2 exactly: three slot flags, the any-slot
			// flag, 3x5 longs, then music, difficulty2, dim flag, brightness, speed, effects,
			// active. Adding or reordering a field in one method without the other shifts every
			// later value.
			DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream((recordstore = RecordStore.openRecordStore("fps_con", false)).getRecord(1)));
			for(byte byte0 = 0; byte0 < slotSaved.length; byte0++)
				slotSaved[byte0] = datainputstream.readBoolean();

			anySlotUsed = datainputstream.readBoolean();
			for(byte byte1 = 0; byte1 < highScores.length; byte1++)
			{
				for(byte byte2 = 0; byte2 < highScores[byte1].length; byte2++)
					highScores[byte1][byte2] = datainputstream.readLong();

			}

			musicOn = datainputstream.readBoolean();
			difficulty2 = datainputstream.readByte();
			// the stored dim flag is skipped; the current one decides the brightness below
			datainputstream.readByte();
			brightness = datainputstream.readByte();
			// With dimFlag 0 a stored brightness of 0 is raised to 2, so sound is never off while
			// the flag says it is on; with dimFlag set, brightness is forced to 0.
			if(dimFlag == 0)
			{
				if(brightness == 0)
					brightness = 2;
			} else
			{
				brightness = 0;
			}
			gameSpeed = datainputstream.readFloat();
			effectsOn = datainputstream.readBoolean();
			active = datainputstream.readBoolean();
			datainputstream.close();
			recordstore.closeRecordStore();
		}
		catch(RecordStoreNotFoundException recordstorenotfoundexception)
		{
			// Only a missing store resets to defaults and reports false.
			resetDefaults();
			recordstorenotfoundexception.printStackTrace();
			return false;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return true;
	}

	public static String describeSlot(int i)
	{
		String saveString = "";
		// Columns of highScores per slot: 0 world, 1 stage, 2 money, 4 cycle; any other world
		// value leaves the location name empty.
		if(!slotSaved[i])
			return "\\   Нет записей";
		if(highScores[i][0] == 0)
			saveString = " Старый Дом ";
		else
		if(highScores[i][0] == 1)
			saveString = " Заброшенный завод ";
		else
		if(highScores[i][0] == 2)
			saveString = " Штаб-квартира ";
		saveString += " Уровень ";
		// Shown level combines world and stage: each world spans 30 levels, so world 1, stage 4
		// shows 1*30 + 4 + 1 = 35.
		saveString += highScores[i][1] + 1L + highScores[i][0] * 30L;
		saveString += "... ";
		// Column 4 of a slot holds a cycle counter; a value of 0 adds no cycle text, and 2 is
		// shown as cycle 3.
		if(highScores[i][4] > 0L)
		{
			saveString += " Уровень ";
			saveString += highScores[i][4] + 1L;
			saveString += " цикл!";
		}
		saveString += "\\  Деньги: ";
		saveString += highScores[i][2];
		return saveString;
	}

	public final void refreshHudLabels()
	{
		menuScene.find("st9").setVisible(true);
		menuScene.find("st10").setVisible(true);
		menuScene.find("st3").drawText(43, (int) player.getStat((byte) 0) + "/" + player.getMaxHp(), 11, 19);
		menuScene.find("st4").setValue(0, player.weapon.bonusA);
		if(player.weapon.gunType == 0)
			menuScene.find("st5").drawText(43, (new StringBuffer()).append(player.weapon.initialAmmo).append("/*").toString(), 11, 19);
		else
			menuScene.find("st5").drawText(43, (new StringBuffer()).append(player.weapon.initialAmmo).append("/").append(player.weapon.initialMaxAmmo).toString(), 11, 19);
		// Same level formula as describeSlot: worldIndex * 30 + frameBonus + 1.
		menuScene.find("st7").drawText(28, (new StringBuffer()).append(worldIndex * 30 + frameBonus + 1).append("").toString(), 9, 14);
		// The 1L factor makes the subtraction long, so short coin totals cannot wrap before being
		// printed.
		gui.getLayer("world").find("st17").drawText(28, (new StringBuffer()).append(1L * coinsTotal - coinsBonus - coinsSpent).append("").toString(), 9, 14);
		((ProgressGauge) menuScene.find("gu0")).setMode((byte) 2);
		((ProgressGauge) menuScene.find("gu0")).setTotal((long) player.getMaxHp());
		((ProgressGauge) menuScene.find("gu0")).setAmount((long) player.getStat((byte) 0));
	}

	public final void showMessage(String s)
	{
		gui.getLayer("world").find("st14").setColor(0xf1f1f1);
		gui.getLayer("world").find("st14").startText(s);
		gui.getLayer("world").find("st14").setVisible(true);
		// The message stays for 5 further calls of updateMessage after its text finishes
		// animating.
		messageTimer = 5;
	}

	/**
	 * messageTimer counts down only once the text has finished; at 0 the text is hidden and
	 * cleared once, and -1 marks the idle state so that work is not repeated.
	 */
	public final void updateMessage()
	{
		if(messageTimer > 0)
		{
			if(gui.getLayer("world").find("st14").isFinished())
			{
				messageTimer--;
				return;
			}
		} else
		if(messageTimer == 0)
		{
			gui.getLayer("world").find("st14").setVisible(false);
			gui.getLayer("world").find("st14").setText("");
			messageTimer = -1;
			return;
		}
	}

	public final void updateStatus()
	{
		hudScene.find("st2").setY((short) 335);
		// Moves st12 down by up to 35 pixels as the shield timer fills: at half of shieldMax it
		// sits at 323 + 17.5, drawn at 340.
		hudScene.find("st12").setY((short) (323F + ((float) Gun.shieldTimer / Gun.shieldMax) * 35F));
		gui.getLayer("world").find("st13").drawText(28, (new StringBuffer()).append(player.coins).append("").toString(), 9, 14);
		hudScene.find("st2").setValue(0, 19);
		hudScene.find("st2").setValue(1, -1);
		hudScene.find("st2").setValue(1, -1);
		hudScene.find("st3").setValue(0, 42);
		hudScene.find("st13").setVisible(false);
		if(getOptionState(1) == 0)
			hudScene.find("st11").setVisible(false);
		else
			hudScene.find("st11").setVisible(true);
		if(getOptionState(2) == 0)
			hudScene.find("st8").setVisible(false);
		else
			hudScene.find("st8").setVisible(true);
	}

	public static void hideMenu(boolean flag)
	{
		gui.getLayer("world").find("st9").setVisible(false);
		gui.getLayer("world").find("st10").setVisible(false);
		gui.getLayer("world").find("st11").setVisible(false);
		gui.getLayer("world").find("ta0").setVisible(false);
		gui.getLayer("world").find("gu0").setVisible(false);
	}

	public final void updateProgress()
	{
		if(spawnCount < enemyCount)
		{
			hudScene.find("st13").setVisible(false);
			return;
		}
		// Option 2 unlocks permanently once the combined level reaches 10, and only after this
		// wave's spawns are complete.
		if(getOptionState(2) == 0 && worldIndex * 30 + frameBonus >= 10)
		{
			setOptionState(2, (byte) 1);
			hudScene.find("st8").setVisible(true);
		}
		// st13 blinks by toggling each call, only while the shield is fully charged.
		if(Gun.shieldTimer < Gun.shieldMax)
			return;
		if(hudScene.find("st13").isVisible())
			hudScene.find("st13").setVisible(false);
		else
			hudScene.find("st13").setVisible(true);
		hudScene.find("st12").setY((short) 323);
	}

	public void handleSelectInput()
	{
		// With no slot chosen, the touch area covers 5 or 6 rows of 34 pixels starting at y 74;
		// the row under the touch becomes lastAction. A key press without a touch leaves
		// lastAction unchanged.
		if(lastSlot == -1 && (isKeyDown(0x1004) || hitArea(58, 74, 214, 301)))
		{
			if(extendedMenu)
			{
				for(byte byte1 = 0; byte1 < 6; byte1++)
				{
					if(hitArea(58, 74 + byte1 * 34, 214, 33))
						lastAction = byte1;
				}

			} else
			{
				for(byte byte0 = 0; byte0 < 5; byte0++)
				{
					if(hitArea(58, 74 + byte0 * 34, 214, 33))
						lastAction = byte0;
				}

			}
			refreshSelection();
		} else
		if(lastSlot == -1 && (isKeyDown(0x2100) || hitArea(58, 74, 214, 301)))
		{
			if(extendedMenu)
			{
				for(byte byte3 = 0; byte3 < 6; byte3++)
				{
					if(hitArea(58, 74 + byte3 * 34, 214, 33))
						lastAction = byte3;
				}

			} else
			{
				for(byte byte2 = 0; byte2 < 5; byte2++)
				{
					if(hitArea(58, 74 + byte2 * 34, 214, 33))
						lastAction = byte2;
				}

			}
			refreshSelection();
		}
	}

	public final void refreshSelection()
	{
		if(extendedMenu)
		{
			for(int i = 0; i < 6; i++)
			{
				// In the extended menu row 1 has no label to recolor; the other rows map to labels
				// st7 through st12.
				if(i == 1)
					continue;
				if(lastAction == i)
					gui.getLayer("system").find((new StringBuffer()).append("st").append(i + 7).toString()).child(0).find("st1").setColor(0xff914e);
				else
					gui.getLayer("system").find((new StringBuffer()).append("st").append(i + 7).toString()).child(0).find("st1").setColor(0xffffff);
			}

		} else
		{
			// In the short menu row 0 uses st7, row 1 uses st9 and rows 2 to 4 use st10 to st12,
			// skipping st8.
			for(int i = 0; i < 5; i++)
				if(i == 1)
				{
					if(lastAction == 1)
						gui.getLayer("system").find("st9").child(0).find("st1").setColor(0xff914e);
					else
						gui.getLayer("system").find("st9").child(0).find("st1").setColor(0xffffff);
				} else
				if(i == 0)
				{
					if(lastAction == 0)
						gui.getLayer("system").find("st7").child(0).find("st1").setColor(0xff914e);
					else
						gui.getLayer("system").find("st7").child(0).find("st1").setColor(0xffffff);
				} else
				if(lastAction == i)
					gui.getLayer("system").find((new StringBuffer()).append("st").append(i + 8).toString()).child(0).find("st1").setColor(0xff914e);
				else
					gui.getLayer("system").find((new StringBuffer()).append("st").append(i + 8).toString()).child(0).find("st1").setColor(0xffffff);

		}
		// The highlight bar moves 35 pixels per row, one pixel more than the 34-pixel touch rows.
		gui.getLayer("system").find("st13").setY((short) (84 + lastAction * 35));
		if(extendedMenu)
			gui.getLayer("system").find("st15").setVisible(true);
		else
			gui.getLayer("system").find("st15").setVisible(false);
	}

	public void handleHelpInput()
	{
		if(isKeyDown(0x8040) || hitButton(341, 328, 50, 32))
		{
			// Paging wraps both ways over cost pages, 0 to cost - 1; page 0 shows the icon and the
			// later pages scroll the text area one item height per page.
			if(helpPageIndex >= cost - 1)
				helpPageIndex = 0;
			else
				helpPageIndex++;
			refreshHelp();
		} else
		if(isKeyDown(0x4010) || hitButton(257, 328, 50, 32))
		{
			if(helpPageIndex <= 0)
				helpPageIndex = cost - 1;
			else
				helpPageIndex--;
			refreshHelp();
		}
	}

	public final void refreshHelp()
	{
		if(helpPageIndex == 0)
		{
			gui.getLayer("help").find("st9").setImage(helpIcon);
			gui.getLayer("help").find("st9").setVisible(true);
			gui.getLayer("help").find("ta0").setVisible(false);
		} else
		{
			gui.getLayer("help").find("st9").setVisible(false);
			gui.getLayer("help").find("ta0").setVisible(true);
			((TextArea) gui.getLayer("help").find("ta0")).setOffset((helpPageIndex - 1) * ((TextArea) gui.getLayer("help").find("ta0")).getItemHeight());
		}
		gui.getLayer("help").find("st8").drawText(36, (new StringBuffer()).append(helpPageIndex + 1).append("/").append(cost).toString(), 9, 14);
	}

	public void handleSettingsInput()
	{
		if(isKeyDown(0x2100) || hitButton(500, 283, 87, 49))
		{
			if(settingRow >= 4)
				settingRow = 0;
			else
				settingRow++;
			refreshSettings();
		} else
		if(isKeyDown(0x1004) || hitButton(500, 170, 87, 49))
		{
			if(settingRow <= 0)
				settingRow = 4;
			else
				settingRow--;
			refreshSettings();
		} else
		if(isKeyDown(0x8040) || hitButton(580, 222, 44, 52))
		{
			switch(settingRow)
			{
			case 0:
				if(musicOn)
					musicOn = false;
				else
					musicOn = true;
				break;

			case 1:
				// difficulty2 wraps over 0 to 2; it appears in the settings list labelled as off,
				// red or green.
				if(difficulty2 >= 2)
					difficulty2 = 0;
				else
					difficulty2++;
				break;

			case 2:
				{
				// The old brightness is kept so music restarts only on a change from 0 to nonzero;
				// reaching 0 stops music and sets dimFlag, and any other change only adjusts the
				// volume.
				byte byte0 = brightness;
				if(brightness >= 3)
					brightness = 0;
				else
					brightness++;
				if(brightness != 0)
				{
					dimFlag = 0;
				} else
				{
					dimFlag = 1;
					// Brightness acts as the music volume level, cycling 0 to 3.
					stopMusic();
				}
				if(byte0 == 0 && brightness != 0)
				{
					if(gameMode == 2)
						playMusic("open");
					else
						playMusic((new StringBuffer()).append("cj").append(worldIndex).toString());
				} else
				{
					setMusicVolume(brightness);
				}
				break;
				}

			case 3:
				// Speed cycles 0.5, 1, 2 in one direction and the reverse in the other; any other
				// value stays unchanged and shows no label.
				if(gameSpeed == 0.5F)
					gameSpeed = 1.0F;
				else
				if(gameSpeed == 2.0F)
					gameSpeed = 0.5F;
				else
				if(gameSpeed == 1.0F)
					gameSpeed = 2.0F;
				break;

			case 4:
				if(effectsOn)
					effectsOn = false;
				else
					effectsOn = true;
				break;

			default:
				break;
			}
			refreshSettings();
		} else
		if(isKeyDown(0x4010) || hitButton(465, 222, 44, 52))
		{
			switch(settingRow)
			{
			// Left and right both toggle music and effects.
			case 0:
				if(musicOn)
					musicOn = false;
				else
					musicOn = true;
				break;

			case 1:
				if(difficulty2 <= 0)
					difficulty2 = 2;
				else
					difficulty2--;
				break;

			case 2:
				{
				byte byte1 = brightness;
				if(brightness <= 0)
					brightness = 3;
				else
					brightness--;
				if(brightness != 0)
				{
					dimFlag = 0;
				} else
				{
					dimFlag = 1;
					stopMusic();
				}
				if(byte1 == 0 && brightness != 0)
				{
					if(gameMode == 2)
						playMusic("open");
					else
						playMusic((new StringBuffer()).append("cj").append(worldIndex).toString());
				} else
				{
					setMusicVolume(brightness);
				}
				break;
				}

			case 3:
				if(gameSpeed == 0.5F)
					gameSpeed = 2.0F;
				else
				if(gameSpeed == 2.0F)
					gameSpeed = 1.0F;
				else
				if(gameSpeed == 1.0F)
					gameSpeed = 0.5F;
				break;

			case 4:
				if(effectsOn)
					effectsOn = false;
				else
					effectsOn = true;
				break;

			default:
				break;
			}
			refreshSettings();
		}
	}

	public static void backupSettings()
	{
		backupSoundOn = musicOn;
		backupDimFlag = dimFlag;
		backupLedColor = difficulty2;
		backupBrightness = brightness;
		backupGameSpeed = gameSpeed;
		backupEffectsOn = effectsOn;
	}

	/**
	 * Returns to the values saved by backupSettings; the brightness in effect beforehand decides
	 * whether music must be restarted rather than only having its volume changed.
	 */
	public final void restoreSettings()
	{
		byte byte0 = brightness;
		musicOn = backupSoundOn;
		dimFlag = backupDimFlag;
		difficulty2 = backupLedColor;
		brightness = backupBrightness;
		gameSpeed = backupGameSpeed;
		effectsOn = backupEffectsOn;
		// A restored brightness of 0 means silence, so music stops and no volume is set.
		if(brightness == 0)
		{
			stopMusic();
			return;
		}
		if(byte0 == 0 && brightness != 0)
		{
			if(gameMode == 2)
				playMusic("open");
			else
				playMusic((new StringBuffer()).append("cj").append(worldIndex).toString());
		} else
		{
			setMusicVolume(brightness);
		}
	}

	public final void refreshSettings()
	{
		// Row i highlights its name label st(i+6) and its value label st(i+12).
		for(int i = 0; i < 5; i++)
			if(i == settingRow)
			{
				gui.getLayer("setting").find((new StringBuffer()).append("st").append(i + 6).toString()).child(0).find("st1").setColor(0xff914e);
				gui.getLayer("setting").find((new StringBuffer()).append("st").append(i + 12).toString()).setColor(0xff914e);
			} else
			{
				gui.getLayer("setting").find((new StringBuffer()).append("st").append(i + 6).toString()).child(0).find("st1").setColor(0xffffff);
				gui.getLayer("setting").find((new StringBuffer()).append("st").append(i + 12).toString()).setColor(0xffffff);
			}

		if(musicOn)
			gui.getLayer("setting").find("st12").setText("<Вкл>");
		else
			gui.getLayer("setting").find("st12").setText("<Выкл>");
		if(difficulty2 == 0)
			gui.getLayer("setting").find("st13").setText("<Выкл>");
		else
		if(difficulty2 == 1)
			gui.getLayer("setting").find("st13").setText("<Красн>");
		else
			gui.getLayer("setting").find("st13").setText("<Зел>");
		if(brightness == 0)
			gui.getLayer("setting").find("st14").setText("<Выкл>");
		else
		if(brightness == 1)
			gui.getLayer("setting").find("st14").setText("<Мал>");
		else
		if(brightness == 2)
			gui.getLayer("setting").find("st14").setText("<Вкл>");
		else
			gui.getLayer("setting").find("st14").setText("<Больш>");
		if(gameSpeed == 0.5F)
			gui.getLayer("setting").find("st15").setText("<Медл>");
		else
		if(gameSpeed == 1.0F)
			gui.getLayer("setting").find("st15").setText("<Вкл>");
		else
		if(gameSpeed == 2.0F)
			gui.getLayer("setting").find("st15").setText("<Быстр>");
		if(effectsOn)
			gui.getLayer("setting").find("st16").setText("<Вкл>");
		else
			gui.getLayer("setting").find("st16").setText("<Выкл>");
		gui.getLayer("setting").find("st19").setY((short) (84 + settingRow * 35));
		// Description texts for the five rows are consecutive, starting at text id 142.
		gui.getLayer("setting").find("ta0").setText(getText(142 + settingRow));
	}

}
