package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import unnamed.BaseCanvas;
import unnamed.GameRoot;

public abstract class GameScreen2 extends BaseCanvas
{
    public static int bestLevel = 0;
    
    public static int coins2 = 0;
    private static boolean backupSoundOn = true;
    private static boolean backupEffectsOn = true;
    private static byte backupLedColor = 1;
    private static byte backupBrightness = 2;
    private static byte backupDimFlag = 0;
    public static byte saveSlot = 0;
    public static boolean[] slotSaved = { false, false, false };
    private static long[][] highScores = {
            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0 } };
    public static boolean active = true;
    public static ValueBar[] actors;
    protected Player player;

    /**
     * Runs one frame of the message box selected by lastSlot. It does nothing while the "msg"
     * screen's st1 is hidden or when lastSlot is -1.
     */
    public final void updateMessageBox()
    {
        if (!gui.getScreen("msg").getElement("st1").isVisible())
        {
            return;
        }
        switch (lastSlot)
        {
            case -1:
                return;
            case 0:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                // phase works as a frame delay: input is ignored until it counts down to 0.
                if (phase <= 0)
                {
                    gui.getScreen("msg").getElement("st2").setVisible(true);
                    if (isKeyDown(458784) || isTapped(234, 184, 178, 44))
                    {
                        showMessage((byte) -1, null);
                        nextState = 0;
                        return;
                    }
                }
                else
                {
                    phase--;
                    return;
                }
                break;
            case 1:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                gui.getScreen("msg").getElement("st3").setVisible(true);
                gui.getScreen("msg").getElement("st4").setVisible(true);
                gui.getScreen("msg").getElement("st5").setVisible(true);
                if (isKeyDown(49232) || isPressed(187, 184, 75, 45) || isPressed(355, 184, 75, 45))
                {
                    // Tapping either option chooses it. Pressing a key keeps the current choice,
                    // and the highlight st5 is moved under the chosen option.
                    if (isPressed(187, 184, 75, 45))
                    {
                        hasExtra = true;
                    }
                    else if (isPressed(355, 184, 75, 45))
                    {
                        hasExtra = false;
                    }
                    if (hasExtra)
                    {
                        gui.getScreen("msg").getElement("st5").setX((short) 193);
                    }
                    else
                    {
                        gui.getScreen("msg").getElement("st5").setX((short) 361);
                    }
                    return;
                }
                // Confirming proceeds only when the first option is chosen. Otherwise the same tap
                // falls through and takes the other exit below.
                if ((isKeyDown(196640) || isPressed(0, 332, 60, 27)) && hasExtra)
                {
                    showMessage((byte) -1, null);
                    gui.getScreen("sure").setVisible(false);
                    nextState = 0;
                    busy = false;
                    return;
                }
                else if (isKeyDown(458784) || isPressed(0, 332, 60, 27) || isPressed(580, 332, 60, 27))
                {
                    gui.getScreen("sure").setVisible(false);
                    showMessage((byte) -1, null);
                    nextState = 1;
                    busy = false;
                    return;
                }
                break;
            case 2:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                if (phase <= 0)
                {
                    // The save runs once, when the delay expires, and then replaces this box with
                    // message 0.
                    saveProgress();
                    showMessage((byte) 0, "Успешно!");
                    return;
                }
                else
                {
                    phase--;
                    return;
                }
            case 3:
                if (phase <= 0)
                {
                    gui.getScreen("upexp").getElement("st6").setVisible(true);
                    if (isKeyDown(458784) || isTapped(242, 179, 160, 44))
                    {
                        showMessage((byte) -1, null);
                        nextState = 0;
                        return;
                    }
                }
                else
                {
                    // Slide-in animation of the two labels, driven by the countdown
                    if (phase == 11)
                    {
                        gui.getScreen("upexp").getElement("st4").setX((short) ((getLayoutWidth() - 35) / 2 + 3));
                        gui.getScreen("upexp").getElement("st5").setX((short) ((getLayoutWidth() - 24) / 2));
                        gui.getScreen("upexp").getElement("st4").setVisible(true);
                        gui.getScreen("upexp").getElement("st5").setVisible(true);
                    }
                    else if (phase == 6)
                    {
                        gui.getScreen("upexp").getElement("st4").setX((short) (gui.getScreen("upexp").getElement("st4").getX() + (375 - (getLayoutWidth() - 35) / 2) / 2));
                        gui.getScreen("upexp").getElement("st5").setX((short) (gui.getScreen("upexp").getElement("st5").getX() + (378 - (getLayoutWidth() - 24) / 2) / 2));
                    }
                    else if (phase == 5)
                    {
                        gui.getScreen("upexp").getElement("st4").setX((short) 375);
                        gui.getScreen("upexp").getElement("st5").setX((short) 378);
                    }
                    else if (phase == 1)
                    {
                        // On phase 1 the remaining labels appear, just before input is accepted.
                        gui.getScreen("upexp").getElement("st2").setVisible(true);
                        gui.getScreen("upexp").getElement("st3").setVisible(true);
                    }
                    phase--;
                    return;
                }
                break;
            case 4:
                if (isKeyDown(1) || isTapped(180, 279, 80, 40))
                {
                    showMessage((byte) -1, null);
                    gui.showScreen("world", true);
                    nextState = 0;
                    return;
                }
                break;
            case 5:
                gui.getScreen("msgevolut").getElement("st1").setVisible(true);
                // Shows st4 through st8. Index 3 stands for ta0 rather than st3.
                for (int i = 3; i < 9; i++)
                {
                    if (i != 3)
                    {
                        gui.getScreen("msgevolut").getElement("st" + i).setVisible(true);
                    }
                    else
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setVisible(true);
                    }
                }
                if (isKeyDown(4100) || isTapped(17, 68, 60, 87))
                {
                    // The cursor wraps within 0 to count - 1. The marker y is 150 + 34 * cursor,
                    // so cursor 2 gives 218.
                    if (cursor2 == 0)
                    {
                        cursor2 = count - 1;
                    }
                    else
                    {
                        cursor2--;
                    }
                    gui.getScreen("msgevolut").getElement("st5").setY((short) (150 + 34 * cursor2));
                    gui.getScreen("msgevolut").getElement("st4").setFrame(0, tables[1][itemIds[cursor2]][16]);
                    // In world 0, item id 1 uses text 335 instead of its table text. The confirm
                    // handler below also ignores confirmation for that item.
                    if (worldIndex == 0 && itemIds[cursor2] == 1)
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(335));
                    }
                    else
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(tables[1][itemIds[cursor2]][18]));
                    }
                    return;
                }
                if (isKeyDown(8448) || isTapped(17, 212, 60, 87))
                {
                    if (cursor2 == count - 1)
                    {
                        cursor2 = 0;
                    }
                    else
                    {
                        cursor2++;
                    }
                    gui.getScreen("msgevolut").getElement("st5").setY((short) (150 + 34 * cursor2));
                    gui.getScreen("msgevolut").getElement("st4").setFrame(0, tables[1][itemIds[cursor2]][16]);
                    if (worldIndex == 0 && itemIds[cursor2] == 1)
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(335));
                    }
                    else
                    {
                        gui.getScreen("msgevolut").getElement("ta0").setText(getText(tables[1][itemIds[cursor2]][18]));
                    }
                    return;
                }
                if (isKeyDown(196640) || isTapped(0, 332, 60, 27))
                {
                    System.out.println("Обнов. огнестр. оружия^^^^^^");
                    if (worldIndex == 0 && itemIds[cursor2] == 1)
                    {
                        return;
                    }
                    else
                    {
                        showMessage((byte) -1, null);
                        nextState = 0;
                        return;
                    }
                }
                else if (isKeyDown(262144) || isTapped(580, 332, 60, 27))
                {
                    System.out.println("Обнов. огнест. ор-я до возвр.^^^^^^");
                    showMessage((byte) -1, null);
                    nextState = 1;
                }
                break;
            case 6:
                if (phase <= 0)
                {
                    if (isKeyDown(458784) || isTapped(234, 184, 178, 44))
                    {
                        showMessage((byte) -1, null);
                        nextState = 0;
                        return;
                    }
                }
                else
                {
                    phase--;
                    return;
                }
                break;
            case 7:
                if (isKeyDown(196640) || isTapped(235, 85, 167, 37))
                {
                    showMessage((byte) -1, null);
                    nextState = 0;
                    gui.getScreen("ready").getElement("st12").setVisible(false);
                    return;
                }
                else if (isKeyDown(262144) || isTapped(580, 332, 60, 27))
                {
                    showMessage((byte) -1, null);
                    nextState = 1;
                    gui.getScreen("ready").getElement("st12").setVisible(false);
                    return;
                }
                break;
            case 8:
                gui.getScreen("msg").getElement("st0").setVisible(true);
                break;
            case 9:
                gui.getScreen("msg").getElement("ta0").setVisible(true);
                if (phase <= 0)
                {
                    if (isKeyDown(114800) || isPressed(264, 117, 126, 60) || isPressed(228, 187, 200, 55))
                    {
                        showMessage((byte) -1, null);
                        nextState = 0;
                        return;
                    }
                }
                else
                {
                    phase--;
                    return;
                }
                break;
        }
    }

    /**
     * Only the listed message kinds paint the gui. Any other kind draws nothing here.
     */
    public static void drawScreen(final Graphics graphics)
    {
        switch (lastSlot)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                gui.paint(graphics);
                break;
        }
    }

    /**
     * Counts up to a cap of 999 and persists on every call, even once the cap is reached.
     */
    public static void tickPlayTime()
    {
        if (bestScore < 999)
        {
            bestScore++;
        }
        saveBestScore();
    }

    public static void updateBestLevel(int level)
    {
        if (level > counters2[5])
        {
            counters2[5] = level;
            if (counters2[5] >= 50 && !achieved[18])
            {
                unlockAchievement((byte) 18);
            }
        }
    }

    /**
     * The cap is checked before adding, so the total can pass 99999. For example, 99990 + 50 gives
     * 100040.
     */
    public static void addGold(int amount)
    {
        if (counters2[3] < 99999)
        {
            counters2[3] += amount;
        }
    }

    /**
     * The cap is checked before incrementing, so a counter stops at 99999.
     */
    public static void incrementStat(byte stat)
    {
        if (counters2[stat] < 99999)
        {
            counters2[stat]++;
        }
        // Stats from index 6 on unlock the achievement six places lower at 100
        if (stat >= 6 && counters2[stat] >= 100 && !achieved[stat - 6])
        {
            unlockAchievement((byte) (stat - 6));
        }
        // These checks test exact equality, so each tier fires only on the increment that reaches
        // that count.
        if (stat == 0 && counters2[stat] == 10 && !achieved[22])
        {
            unlockAchievement((byte) 22);
        }
        else if (stat == 0 && counters2[stat] == 500 && !achieved[23])
        {
            unlockAchievement((byte) 23);
        }
        else if (stat == 0 && counters2[stat] == 1000 && !achieved[24])
        {
            unlockAchievement((byte) 24);
        }
        if (stat == 1 && counters2[stat] == 10 && !achieved[19])
        {
            unlockAchievement((byte) 19);
        }
        else if (stat == 1 && counters2[stat] == 100 && !achieved[20])
        {
            unlockAchievement((byte) 20);
        }
        else if (stat == 1 && counters2[stat] == 500 && !achieved[21])
        {
            unlockAchievement((byte) 21);
        }
    }

    /**
     * Each achievement is queued at most once, because the flag is set before queuing.
     */
    public static void unlockAchievement(byte id)
    {
        if (!achieved[id])
        {
            achieved[id] = true;
            // Achievement id and remaining popup frames
            final int[] _popup = {id, 30};
            achievementQueue.addElement(_popup);
        }
    }

    /**
     * Plays the first queued popup over 31 calls, counting frames 30 down to 0. The banner slides
     * in over frames 30 to 27 and out over 3 to 1. The caption is shown from frame 27 until it is
     * cleared at frame 3.
     */
    public static void updateAchievementPopup()
    {
        if (achievementQueue.size() != 0)
        {
            final int[] _popup = (int[]) achievementQueue.firstElement();
            if (_popup[1] == 30)
            {
                gui.getScreen("success").getElement("st1").setColor(0xFFFF00);
                gui.getScreen("success").getElement("st1").setCaption("");
                gui.getScreen("success").getElement("st0").setY((short) 340);
                gui.showScreen("success", true);
            }
            else if (_popup[1] == 29)
            {
                gui.getScreen("success").getElement("st0").setY((short) 300);
            }
            else if (_popup[1] == 28)
            {
                gui.getScreen("success").getElement("st0").setY((short) 273);
            }
            else if (_popup[1] == 27)
            {
                gui.getScreen("success").getElement("st0").setY((short) 266);
                gui.getScreen("success").getElement("st1").setCaption(getText(tables[12][_popup[0]][0]));
            }
            else if (_popup[1] == 3)
            {
                gui.getScreen("success").getElement("st1").setCaption("");
                gui.getScreen("success").getElement("st0").setY((short) 273);
            }
            else if (_popup[1] == 2)
            {
                gui.getScreen("success").getElement("st0").setY((short) 300);
            }
            else if (_popup[1] == 1)
            {
                gui.getScreen("success").getElement("st0").setY((short) 340);
            }
            else if (_popup[1] == 0)
            {
                // At frame 0 the popup is hidden and dequeued. The decrement below then touches
                // only the removed array.
                gui.showScreen("success", false);
                achievementQueue.removeElementAt(0);
            }
            _popup[1]--;
        }
    }

    /**
     * Starts a fresh save in the current slot. The records are rewritten in a fixed order before
     * the slot is marked saved and the settings are stored.
     */
    public final void newGame()
    {
        for (int i = 0; i < optionStates.length; i++)
        {
            optionStates[i][0] = 0;
        }
        sessionFlag = false;
        lastDirection = -1;
        resetBestScore();
        resetAchievements();
        resetSlotStats();
        initHeroRecords();
        saveSettings();
        saveInventory();
        saveGameOptions();
        // The slot is flagged as used only after its records are written.
        slotSaved[saveSlot] = true;
        saveSettings2();
    }

    /**
     * Rebuilds the base records first and then migrates the existing data on top of them.
     */
    public final void continueGame()
    {
        resetBestScore();
        resetAchievements();
        resetSlotStats();
        initHeroRecords();
        migrateSave();
        resetPlayerSave();
        migratePlayerStats();
        saveAchievements();
        slotSaved[saveSlot] = true;
        saveSettings2();
    }

    /**
     * Always returns true. The individual save results are not checked.
     */
    public final boolean saveProgress()
    {
        saveBestScore();
        saveAchievements();
        saveStats();
        saveHeroes();
        savePlayerState();
        saveEntities();
        savePlayerStats();
        slotSaved[saveSlot] = true;
        saveSettings2();
        return true;
    }

    // Record 1: world, frame bonus, gold, play time, energy and option states
    private static boolean resetSlotStats()
    {
        byte[] _data = null;
        RecordStore _recordStore;
        try
        {
            // The buffer is filled before the store is opened, so _data is already set when the
            // not-found branch below needs it.
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            _dos.writeInt(0);
            highScores[saveSlot][0] = 0;
            _dos.writeInt(0);
            highScores[saveSlot][1] = 0;
            _dos.writeInt(0);
            highScores[saveSlot][4] = 0;
            _dos.writeLong(0);
            highScores[saveSlot][3] = 0;
            _dos.writeShort(0);
            for (int i = 0; i < optionStates.length; i++)
            {
                _dos.writeInt(optionStates[i][0]);
            }
            _dos.close();
            _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(1, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex)
        {
            // The slot's store does not exist yet, so it is created and this becomes its first
            // record. The record id then comes from the order of adds, which is why this runs
            // before initHeroRecords in newGame and continueGame.
            try
            {
                _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, true);
                _recordStore.addRecord(_data, 0, _data.length);
                _recordStore.closeRecordStore();
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
                return false;
            }
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean saveStats()
    {
        byte[] _data = null;
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            // The write order here must match the read order in loadStats field for field, or
            // every later value is misread.
            _dos.writeInt(worldIndex);
            highScores[saveSlot][0] = worldIndex;
            // A pending decrement is applied once, only to the stored and displayed values, then
            // cleared. frameBonus itself keeps its value.
            if (pendingDecrement)
            {
                _dos.writeInt(frameBonus - 1);
                highScores[saveSlot][1] = frameBonus - 1;
                pendingDecrement = false;
            }
            else
            {
                _dos.writeInt(frameBonus);
                highScores[saveSlot][1] = frameBonus;
            }
            _dos.writeInt(gold);
            highScores[saveSlot][4] = gold;
            _dos.writeLong(playTime);
            // highScores keeps play time in tenths of the stored unit. For example, playTime 1234
            // is shown as 123.
            highScores[saveSlot][3] = playTime / 10;
            _dos.writeShort(energy);
            for (int i = 0; i < optionStates.length; i++)
            {
                _dos.writeInt(optionStates[i][0]);
            }
            _dos.close();
            _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(1, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex)
        {
            try
            {
                _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, true);
                _recordStore.addRecord(_data, 0, _data.length);
                _recordStore.closeRecordStore();
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
                return false;
            }
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean loadStats()
    {
        try
        {
            final RecordStore _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            final DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(_recordStore.getRecord(1)));
            // The fields are read in the same order saveStats writes them. Any mismatch shifts all
            // the values that follow.
            worldIndex = _dis.readInt();
            highScores[saveSlot][0] = worldIndex;
            frameBonus = _dis.readInt();
            highScores[saveSlot][1] = frameBonus;
            gold = _dis.readInt();
            highScores[saveSlot][4] = gold;
            playTime = _dis.readLong();
            highScores[saveSlot][3] = playTime / 10;
            energy = _dis.readShort();
            // One int per optionStates row is stored. Only column 0 is persisted; column 1 is
            // fixed in code.
            for (int i = 0; i < optionStates.length; i++)
            {
                optionStates[i][0] = _dis.readInt();
            }
            _dis.close();
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // Record 2: one byte per actor
    private static boolean initHeroRecords()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            for (int i = 0; i < actors.length; i++)
            {
                // Every actor starts at value 100.
                _dos.writeByte(100);
            }
            _dos.close();
            final byte[] _data2 = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            // The add-or-set choice depends on how many records exist. A fresh store with only
            // record 1 gets this as record 2 by append.
            if (_recordStore.getNumRecords() < 2)
            {
                _recordStore.addRecord(_data2, 0, _data2.length);
            }
            else
            {
                _recordStore.setRecord(2, _data2, 0, _data2.length);
            }
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean saveHeroes()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            for (int i = 0; i < actors.length; i++)
            {
                // Each actor's value is stored as a single byte, so only its low 8 bits survive.
                // loadHeroes reads it back as a signed byte.
                _dos.writeByte(actors[i].value);
            }
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(2, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean loadHeroes()
    {
        try
        {
            final RecordStore _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            final DataInputStream _dis = new DataInputStream(new ByteArrayInputStream(_recordStore.getRecord(2)));
            for (int i = 0; i < actors.length; i++)
            {
                // update() runs right after each value is restored, so derived actor state follows
                // the loaded byte.
                actors[i].value = _dis.readByte();
                actors[i].update();
            }
            _dis.close();
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // Record 4: player placement followed by the player's counters
    private static boolean saveInventory()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            // The player placement is the world's spawn entry from tables[11], one float per
            // element. It is followed by score 0, ammo 0 and health, armor and stamina of 1000
            // each.
            for (int i = 0; i < tables[11][worldIndex].length; i++)
            {
                _dos.writeFloat(tables[11][worldIndex][i]);
            }
            _dos.writeLong(0);
            _dos.writeInt(0);
            _dos.writeInt(1000);
            _dos.writeInt(1000);
            _dos.writeInt(1000);
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            if (_recordStore.getNumRecords() < 4)
            {
                _recordStore.addRecord(_data, 0, _data.length);
            }
            else
            {
                _recordStore.setRecord(4, _data, 0, _data.length);
            }
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean savePlayerState()
    {
        RecordStore _recordStore;
        try
        {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            final DataOutputStream _dos = new DataOutputStream(_baos);
            // At level start the spawn entry is saved instead of the live transform. Both branches
            // must write the same number of floats so that the counters after them stay aligned.
            if (atLevelStart)
            {
                for (int i = 0; i < tables[11][worldIndex].length; i++)
                {
                    _dos.writeFloat(tables[11][worldIndex][i]);
                }
            }
            else
            {
                _dos.writeFloat(player.transform.position.x);
                _dos.writeFloat(player.transform.position.y);
                _dos.writeFloat(player.transform.position.z);
                _dos.writeFloat(player.transform.rotation.x);
                _dos.writeFloat(player.transform.rotation.y);
                _dos.writeFloat(player.transform.rotation.z);
            }
            // The counter order (score, ammo, health, armor, stamina) matches the defaults written
            // by saveInventory.
            _dos.writeLong(player.score);
            _dos.writeInt(player.weapon.ammo);
            _dos.writeInt(player.health);
            _dos.writeInt(player.armor);
            _dos.writeInt(player.stamina);
            _dos.close();
            final byte[] _data = _baos.toByteArray();
            _recordStore = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            _recordStore.setRecord(4, _data, 0, _data.length);
            _recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    protected static int worldIndex, frameBonus, gold;
    protected static long playTime;
    protected static boolean atLevelStart;
    protected int lastFrame;
    public static short energy;
    public byte pendingAction;
    protected static GameRoot gui;
    private int baseY = 268;
    protected int scrollOffset = 0;
    private static int bestScore = 0;
    private static int[] counters2 = new int[24];
    protected static boolean[] achieved = new boolean[44];
    protected static Vector achievementQueue = new Vector();
    protected int posX;
    protected int leftCooldown;
    public boolean sessionFlag;
    public byte lastDirection = -1;
    private static int[][] optionStates =
            {
                { 0, 43 },
                { 0, 49 },
                { 0, 48 },
                { 0, 47 },
                { 0, 46 },
                { 0, 45 },
                { 0, 44 },
                { 0, 42 },
                { 0, 67 }
            };
    private int coins = 0;
    public static byte lastSlot = (byte) -1;


    private boolean hasExtra = false;
    private byte phase = 5;
    protected byte nextState = -1;
    protected int cursor2;
    private int count;
    protected int[] itemIds;
    protected int difficulty = 1;
    public boolean pendingDecrement;
    protected byte lastAction;
    protected int cost;
    protected int bonus = 0;
    protected int offsetY = 0;
    public int targetX, targetY, targetZ;
    protected static boolean busy = false;
    public int kills;

}
