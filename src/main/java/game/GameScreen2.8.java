package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseCanvas;
import unnamed.Context;
import unnamed.GameRoot;
import unnamed.Scene;
import unnamed.ScrollBar;

public abstract class GameScreen2 extends BaseCanvas {

	protected static Image helpIcon;
	protected static Image[] m_image;
	public static byte difficulty = 1;
	private static byte musicVolume = 2;
	public static byte dimFlag = 0;
	public static float gameSpeed = 1.0f;
	protected static byte gameMode;
	protected static int worldIndex;
	protected Context sceneContext;
	protected static GameRoot m_guis;
	private static int bestScore = 0;
	private static int[] counters2 = new int[24];
	protected static boolean[] achieved = new boolean[44];
	protected static boolean[] gunUnlocked = new boolean[18];
	private int messageTimer = 0;
	private Player midiPlayer;
	private VolumeControl volumeControl;
	protected int bonus = 0;
	protected int offsetY = 0;
	int spacing = 5;
	public static boolean extendedMenu;
	public static boolean forceDraw;
	public static boolean hintFlag;
	// 0 idle, 1 send requested, 2 sent, 3 error, 4 waiting for the send result
	public static byte sendState;
	private static byte[] counters = { 0, 0, 0, 0, 0, 0 };
	private Scene smsSender = null;
	private byte operator;
	private byte confirmedCount;
	private byte m_bSent;
	private String[] messages;
	private String signature;
	private int m_preffix;
	protected static boolean busy = false;
	public int kills;

	/**
	 * In mode 2 only dimFlag can block playback, and the volume setting is ignored. Any current
	 * track is stopped before a new one is created. The track loops forever.
	 */
	public final void playMusic(String midiname) {
		if (gameMode == 2) {
			if (dimFlag == 1)
				return;
		} else {
			if (dimFlag != 0 || musicVolume == 0)
				return;
		}

		if (midiPlayer != null) {
			stopMusic();
		}

		InputStream is;
		if ((is = GameMidlet.getInstance().getClass().getResourceAsStream(paths[4] + midiname + ".mid")) == null) {
			LOG((Throwable) null, "ERROR! Cannot find music");
			System.out.println("ERROR!Cannot find music resource!");
			return;
		}

		try {
			midiPlayer = Manager.createPlayer(is, "audio/midi");
			midiPlayer.prefetch();
			midiPlayer.realize();

			volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");

			setMusicVolume(musicVolume);

			midiPlayer.prefetch();
			midiPlayer.setLoopCount(-1);

			is.close();

			midiPlayer.start();
		} catch (MediaException e) {
			LOG(e, "startMusic");
			e.printStackTrace();
		} catch (Exception e) {
			LOG(e, "startMusic");
			e.printStackTrace();
		}
	}

	/**
	 * Maps the setting to a player level by multiplying by 30. For example, the default setting 2
	 * gives level 60.
	 */
	private void setMusicVolume(int value) {
		if (volumeControl == null)
			return;
		volumeControl.setLevel(value * 30);
	}

	public final void stopMusic() {
		if (midiPlayer == null)
			return;
		try {
			midiPlayer.stop();
		} catch (MediaException e) {
			LOG(e, "stopMusic");
			e.printStackTrace();
		}
	}

	public final void resumeMusic() {
		if (midiPlayer == null)
			return;
		try {
			midiPlayer.start();
		} catch (MediaException e) {
			LOG(e, "openMusic");
			e.printStackTrace();
		}
	}

	/**
	 * Shows a page of five achievements starting at index bonus, so bonus + 4 must stay within
	 * both achieved and gameData[12]. Locked entries hide their name and icon but still show the
	 * value in column 1.
	 */
	protected final void updateAchievementInfo() {
		for (int i = 0; i < 5; i++) {
			if (!achieved[bonus + i]) {
				m_guis.getForm("infosuc").getItem("st" + (i + 10)).setColor(6316128);
				m_guis.getForm("infosuc").getItem("st" + (i + 10)).setText("? ? ?");
				m_guis.getForm("infosuc").getItem("st" + (i + 15)).setColor(6316128);
				m_guis.getForm("infosuc").getItem("st" + (i + 15)).setText("" + gameData[12][bonus + i][1]);
				m_guis.getForm("infosuc").getItem("st" + (i + 30)).setVisible(false);
			} else {
				System.out.println("\u0414\u043e\u0441\u0442\u0438\u0436." + (bonus + i) + ",i:" + i);
				m_guis.getForm("infosuc").getItem("st" + (i + 10)).setColor(16763955);
				m_guis.getForm("infosuc").getItem("st" + (i + 10)).setText(getText(gameData[12][bonus + i][0]));
				m_guis.getForm("infosuc").getItem("st" + (i + 15)).setColor(16763955);
				m_guis.getForm("infosuc").getItem("st" + (i + 15)).setText("" + gameData[12][bonus + i][1]);
				m_guis.getForm("infosuc").getItem("st" + (i + 30)).setVisible(true);
			}
		}

		m_guis.getForm("infosuc").getItem("ta0").setText(getText(gameData[12][offsetY][2]));
		// The highlight row is 34 pixels per step below the first row. For example, offsetY 7 with
		// bonus 5 gives y = 101 + 68 = 169.
		m_guis.getForm("infosuc").getItem("st20").setY((short) (101 + 34 * (offsetY - bonus)));

		ScrollBar scrollBar = (ScrollBar) m_guis.getForm("infosuc").getItem("sb0");
		scrollBar.setMax(gameData[12].length);
		scrollBar.setPosition(offsetY);
	}

	/**
	 * The row count comes from spacing, so bonus + spacing must not exceed gunUnlocked or
	 * gameData[1]. Unlocked guns use frame [17] when selected and the next frame otherwise.
	 */
	protected final void updateGunInfo() {
		for (int i = 0; i < spacing; i++) {
			if (!gunUnlocked[bonus + i]) {
				m_guis.getForm("infogun").getItem("st" + (i + 10)).setFrame(0, 212);
			} else {
				if (offsetY - bonus == i) {
					m_guis.getForm("infogun").getItem("st" + (i + 10)).setFrame(0,
							gameData[1][bonus + i][17]);
				} else {
					m_guis.getForm("infogun").getItem("st" + (i + 10)).setFrame(0,
							gameData[1][bonus + i][17] + 1);
				}
			}
		}

		if (!gunUnlocked[offsetY])
			m_guis.getForm("infogun").getItem("ta0").setText("? ? ?");
		else
			m_guis.getForm("infogun").getItem("ta0").setText(getText(gameData[1][offsetY][18]));

		m_guis.getForm("infogun").getItem("st15").setY((short) (96 + 34 * (offsetY - bonus)));

		ScrollBar scrollBar = (ScrollBar) m_guis.getForm("infogun").getItem("sb0");
		scrollBar.setMax(gameData[1].length - 1);
		scrollBar.setPosition(offsetY);
	}

	/**
	 * Row labels skip the first entry of gameData[13]. Row 0 shows bestScore. Row 3 uses its
	 * counter as an index into gameData[6]. Every other row prints counters2[row - 1].
	 */
	protected final void updateStatInfo() {
		for (int i = 0; i < 6; i++) {
			if (offsetY - bonus == i) {
				m_guis.getForm("infostat").getItem("st" + (i + 10)).setColor(16763955);
				m_guis.getForm("infostat").getItem("st" + (i + 16)).setColor(16763955);
			} else {
				m_guis.getForm("infostat").getItem("st" + (i + 10)).setColor(13158600);
				m_guis.getForm("infostat").getItem("st" + (i + 16)).setColor(13158600);
			}

			m_guis.getForm("infostat").getItem("st" + (i + 10)).setText(
					getText(gameData[13][bonus + i + 1][0]));

			if (bonus + i == 0) {
				m_guis.getForm("infostat").getItem("st" + (i + 16)).setText("" + bestScore);
			}
			else if (bonus + i == 3)
				m_guis.getForm("infostat").getItem("st" + (i + 16)).setText(
						"" + getText(gameData[6][counters2[bonus + i - 1]][0]));
			else
				m_guis.getForm("infostat").getItem("st" + (i + 16)).setText("" + counters2[bonus + i - 1]);
		}

		m_guis.getForm("infostat").getItem("st22").setY((short) (101 + 34 * (offsetY - bonus)));

		ScrollBar scrollBar = (ScrollBar) m_guis.getForm("infostat").getItem("sb0");
		// Uses length - 2 because of the skipped first entry and the zero-based position.
		scrollBar.setMax(gameData[13].length - 2);
		scrollBar.setPosition(offsetY);
	}

	/**
	 * Reads the layout that saveSettings3 writes: three booleans, then one byte per entry of
	 * counters. Both methods must change together. A missing store is not an error: it resets
	 * every field to its default and still returns true.
	 */
	public static boolean loadSettings2() {
		try {
			RecordStore rs = RecordStore.openRecordStore("fps_sms", false);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(rs.getRecord(1)));

			extendedMenu = dis.readBoolean();
			hintFlag = dis.readBoolean();
			forceDraw = dis.readBoolean();

			for (int i = 0; i < counters.length; i++)
				counters[i] = dis.readByte();

			dis.close();
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			extendedMenu = false;
			hintFlag = false;
			forceDraw = false;

			for (int i = 0; i < counters.length; i++)
				counters[i] = 0;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The record buffer is built before the store is opened so the not-found branch can reuse it.
	 * Any other failure returns false and leaves the stored record unchanged.
	 */
	public static boolean saveSettings3() {
		byte[] rec = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(extendedMenu);
			dos.writeBoolean(hintFlag);
			dos.writeBoolean(forceDraw);

			for (int i = 0; i < counters.length; i++)
				dos.writeByte(counters[i]);

			dos.close();
			rec = baos.toByteArray();

			RecordStore rs = RecordStore.openRecordStore("fps_sms", false);
			rs.setRecord(1, rec, 0, rec.length);
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			// The store does not exist yet, so it is created. The first addRecord in a new store
			// gets id 1, which is the id loadSettings2 and the setRecord call above use.
			try {
				RecordStore rs = RecordStore.openRecordStore("fps_sms", true);
				rs.addRecord(rec, 0, rec.length);
				rs.closeRecordStore();
			} catch (Exception ex) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * In mode 0 the message body carries device and locale details plus the target and tuple
	 * codes. In any other mode it is only the first prefix message.
	 */
	private String buildSignature(String target, String tuples) {
		int serviceCentre;
		if ((serviceCentre = Context.getMode()) == 0) {

			signature = messages[0] + " " +
					"58 079 " + "Z600 " + Context.getPhoneModel() + " " + Context.getPlatform() + " " +
					Context.getLocale() + " " + Context.getEncoding() + " " + Context.getAppVersion() + " " +
					target + " " + tuples + " "
					+ "Z600";
		} else
			signature = messages[0];

		return signature;
	}

	/**
	 * Any exception from the sender is reported as a failed send rather than propagated.
	 */
	private boolean sendSms(String suppNumber, String message) {
		try {
			return smsSender.send(suppNumber, message, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A result counts only while a send is in flight (state 4). A late or repeated callback in any
	 * other state changes nothing but the busy flag and the music. counters[0] is persisted right
	 * away, and a failed save reports an error even though the send itself succeeded.
	 */
	public final void onSendResult(String suppNumber, String message,
			boolean isSuccessfully) {
		if (sendState == 4) {
			if (isSuccessfully) {
				confirmedCount++;

				if (m_bSent > 1)
					counters[0]++;

				if (saveSettings3())
					sendState = 2;
				else
					sendState = 3;
			} else {
				sendState = 3;
			}
		}

		// Cleared on every callback, because updateState sets it before sending.
		busy = false;

		// updateState drops the player before sending, so music has to be recreated here rather
		// than resumed.
		if (musicVolume != 0) {
			playMusic("cj" + worldIndex);
		}
	}

	/**
	 * Opens the sender lazily and reuses it on later sends. Operators with no case here (3, 5 and
	 * others) return true without sending anything, so the caller still moves to state 4 and waits
	 * for a result.
	 */
	private boolean prepareSend() {
		if (smsSender == null) {
			try {
				smsSender = new Scene(this);
				smsSender.open("sms://");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}

		int serviceCentre = Context.getMode();

		// m_preffix is only assigned for operators 0, 1, 2 and 4. Any other value keeps the prefix
		// from the previous call.
		if (serviceCentre == 0) {
			switch (operator) {
				case 0: m_preffix = 2; break;
				case 1: m_preffix = 1; break;
				case 2: m_preffix = 2; break;
				case 4: m_preffix = 2; break;
			}

			messages = Context.getPrefixMessages(m_preffix);

			switch (operator) {
				case 0: return sendSms(messages[1], buildSignature("01", "01"));
				case 1: return sendSms(messages[1], buildSignature("02", "03"));
				case 2: return sendSms(messages[1], buildSignature("06", "02"));
				case 4: return sendSms(messages[1], buildSignature("03", "04"));
			}
		} else {
			switch (operator) {
				case 0:
					messages = sceneContext.getMessages(1, 58);
					return sendSms(messages[1], messages[0]);
				case 1:
					messages = sceneContext.getMessages(3, 58);
					return sendSms(messages[1], messages[0]);
				case 2:
					messages = sceneContext.getMessages(2, 58);
					return sendSms(messages[1], messages[0]);
				case 4:
					messages = sceneContext.getMessages(4, 58);
					return sendSms(messages[1], messages[0]);
			}
		}

		return true;
	}

	public final boolean setOperator(byte value) {
		sendState = 0;
		operator = value;

		return true;
	}

	/**
	 * When two confirmations are required, progress is the persisted counter modulo two. For
	 * example, counters[0] = 3 gives confirmedCount 1. Operator values outside 0..5 leave both
	 * fields unchanged.
	 */
	public final void computeConfirmedCount() {
		switch (operator) {
			case 0:
				if (Context.getMode() == 0) {
					m_bSent = 2;
					confirmedCount = (byte) (counters[0] % m_bSent);
				} else {
					m_bSent = 1;
					confirmedCount = 0;
				}
				break;

			case 1: case 2: case 3: case 4: case 5:
				m_bSent = 1;
				confirmedCount = 0;
				break;
		}
	}

	public final byte getConfirmedCount() {
		return confirmedCount;
	}

	public final byte getRequiredCount() {
		return m_bSent;
	}

	/**
	 * Text is centred with (width - textWidth) >> 1. The subtraction binds before the shift, so no
	 * extra parentheses are needed.
	 */
	protected final void paintStatus(Graphics g) {
		switch (sendState) {
			case 0:
				if (counters[0] == 1) {
					if (Context.getMode() == 0) {
						// In idle state the confirmation progress is drawn only on every other
						// value of kills, which makes it blink.
						if (operator == 0 && kills % 2 == 1) {
							g.setColor(0xffffff);
							g.drawString("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!",
									getScreenWidth() - getFont().stringWidth("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!") >> 1, 230, 20);
							g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!",
									getScreenWidth() - getFont().stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!") >> 1, 250, 20);
						}
					}
				}
				break;

			case 1:
				break;

			case 2:
				if (operator != 0) {
					g.drawImage(m_guis.getImage(136), getScreenWidth() - m_guis.getImage(136).getWidth() >> 1, 80, 20);
				}

				g.setColor(0xffffff);

				switch (operator) {
				case 0:
					if (confirmedCount < m_bSent) {
						g.drawString("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!",
								getScreenWidth() - getFont().stringWidth("\u041d\u0430\u0434\u043e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c: " + m_bSent + " \u0440\u0430\u0437(-\u0430)!") >> 1, 230, 20);
						g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!",
								getScreenWidth() - getFont().stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043e: " + confirmedCount + " \u0440\u0430\u0437(-\u0430)!") >> 1, 250, 20);
					} else {
						g.drawImage(m_guis.getImage(136), getScreenWidth() - m_guis.getImage(136).getWidth() >> 1, 80, 20);
						g.drawString(getLabel(25), 130, 90, 20);
						g.drawString(getLabel(16), getScreenWidth() - getFont().stringWidth(getLabel(16)) >> 1, 140, 20);
						g.drawString(getLabel(26), getScreenWidth() - getFont().stringWidth(getLabel(26)) >> 1, 165, 20);
					}
					break;

				case 1:
					g.drawString(getLabel(19), getScreenWidth() - getFont().stringWidth(getLabel(19)) >> 1, 140, 20);
					break;

				case 2:
					g.drawString(getLabel(28), 140, 90, 20);
					g.drawString(getLabel(18), getScreenWidth() - getFont().stringWidth(getLabel(18)) >> 1, 140, 20);
					break;

				case 3:
					g.drawString(getLabel(28), 140, 90, 20);
					g.drawString(getLabel(20), getScreenWidth() - getFont().stringWidth(getLabel(20)) >> 1, 140, 20);
					break;

				case 4:
					g.drawString(getLabel(25), 140, 100, 20);
					g.drawString(getLabel(17), getScreenWidth() - getFont().stringWidth(getLabel(17)) >> 1, 140, 20);
					g.drawString(getLabel(26), getScreenWidth() - getFont().stringWidth(getLabel(26)) >> 1, 165, 20);
					break;

				case 5:
					g.drawString(getLabel(25), 140, 100, 20);
					g.drawString(getLabel(21), getScreenWidth() - getFont().stringWidth(getLabel(21)) >> 1, 140, 20);
					break;
				}
				break;

			case 3:
				g.drawImage(m_guis.getImage(136), getScreenWidth() - m_guis.getImage(136).getWidth() >> 1, 80, 20);
				g.setColor(0xffffff);
				g.drawString("\u041e\u0448\u0438\u0431\u043a\u0430!",
						getScreenWidth() - getFont().stringWidth("\u041e\u0448\u0438\u0431\u043a\u0430!") >> 1, 120, 20);
				break;

			case 4:
				g.drawImage(m_guis.getImage(136), getScreenWidth() - m_guis.getImage(136).getWidth() >> 1, 80, 20);
				g.setColor(0xffffff);
				g.drawString("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u043c...",
						getScreenWidth() - getFont().stringWidth("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0435\u043c...") >> 1, 120, 20);
				break;
		}
	}

	/**
	 * State 1 runs the send once and then always moves on, to 4 on success or to 3 on failure.
	 * State 3 waits for a key or a touch in one of the two bottom corner areas before returning to
	 * idle.
	 */
	protected final void updateState() {
		switch (sendState) {
		case 1:
			busy = true;

			// The player is stopped and released before sending. onSendResult then builds a new
			// one instead of resuming this one.
			if (midiPlayer != null) {
				stopMusic();
				midiPlayer = null;
			}

			if (prepareSend()) {
				sendState = 4;
			}
			else
				sendState = 3;

			break;

		case 3:
			if (isKeyPressed(393216) || isPointerIn(580, 332, 60, 27) || isPointerIn(0, 332, 60, 27)) {
				sendState = 0;
			}
			break;
		}
	}
}
