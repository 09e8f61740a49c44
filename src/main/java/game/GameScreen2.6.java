package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import unnamed.BaseCanvas;
import unnamed.Vec3;

public abstract class GameScreen2 extends BaseCanvas {
    public static boolean anySlotUsed;
    public static boolean musicOn;
    public static boolean effectsOn;
    public static byte difficulty2;
    private static byte brightness;
    public static byte dimFlag;
    public static float gameSpeed;
    public static byte saveSlot;
    public static byte backupSlot;
    public static boolean[] slotSaved;
    private static long[][] highScores;
    public static boolean active;
    protected Player2 player;
    protected static byte gameMode;
    protected static int worldIndex;
    protected static long totalTime;
    protected static boolean useDefaultStats;
    private int baseY = 268;
    private static int bestScore;
    private static int[] counters2;
    protected static boolean[] achieved;
    protected static boolean[] gunUnlocked;
    public boolean screenFlag;
    private int maxHealth = 200;
    private int coins = 0;
    public static byte lastSlot;
    protected byte nextState = -1;
    private int count;
    protected byte lastAction;
    protected int helpPageIndex;
    protected int bonus = 0;
    protected int offsetY = 0;
    int spacing = 5;
    public static boolean extendedMenu;
    public int hits;
    public int elapsed;
    public int regionW;
    public int kills;

    private boolean loadPlayer() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            // Record 4 of the slot's "fps_rms" store holds six floats, then a long, then four
            // ints; this read order must match the write order in resetPlayerSave.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
            short[] modeConfig = configData[5][gameMode];
            float[] state = new float[6];

            for (int i = 0; i < 6; ++i) {
                state[i] = in.readFloat();
            }

            // The saved floats are still read when defaults are used, so that the stream stays
            // aligned for the progress long that follows.
            if (useDefaultStats) {
                for (int i = 0; i < 6; ++i) {
                    state[i] = configData[11][worldIndex][i];
                }
            }

            this.player.applyState(state, modeConfig);
            this.player.progress = in.readLong();

            // The levels are scanned in order with no break, so the last level whose threshold
            // (100 times its second config value) is met wins. For example, with thresholds 0, 50
            // and 120, a progress of 6000 picks level 1.
            for (int level = 0; level < configData[6].length; ++level) {
                if (this.player.progress >= 100 * configData[6][level][1]) {
                    this.player.levelIndex = level;
                }
            }

            this.player.equipWeapon(in.readInt());
            this.player.turnSpeedLimit = in.readInt();
            this.player.jumpForce = in.readInt();
            this.player.moveSpeed = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies the player record from the backup slot into the current slot with reset speeds.
    private boolean resetPlayerSave() {
        try {
            RecordStore backup = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(backup.getRecord(4)));
            float[] state = new float[6];

            for (int i = 0; i < 6; ++i) {
                state[i] = in.readFloat();
            }

            long progress = in.readLong();
            int weapon = in.readInt();
            this.player.turnSpeedLimit = 1000;
            this.player.jumpForce = 1000;
            this.player.moveSpeed = 1000;
            in.close();
            backup.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The position and direction are rewritten instead of copied. Only progress and weapon
            // carry over from the backup slot.
            out.writeFloat(30.0F);
            out.writeFloat(15.0F);
            out.writeFloat(0.0F);
            // The saved look direction is the reverse of Vec3.direction, negated once per
            // component.
            out.writeFloat(Vec3.direction.scale(-1.0F).x);
            out.writeFloat(Vec3.direction.scale(-1.0F).y);
            out.writeFloat(Vec3.direction.scale(-1.0F).z);
            out.writeLong(progress);
            out.writeInt(weapon);
            out.writeInt(this.player.turnSpeedLimit);
            out.writeInt(this.player.jumpForce);
            out.writeInt(this.player.moveSpeed);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            // The check is for fewer than 4 records, not for record 4 itself, because addRecord
            // only appends. This assumes records 1 to 3 already exist, so the append lands on id
            // 4.
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 4) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(4, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean saveSettings() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeByte(2);
            out.writeInt(4);
            out.writeByte(0);
            out.writeInt(configData[2][4][0]);
            out.writeInt(configData[2][4][31]);
            out.writeInt(configData[2][4][47]);
            out.writeInt(70);
            out.writeInt(280);
            out.writeBoolean(true);
            out.writeInt(0);
            out.writeByte(1);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(configData[1][0][3]);
            out.writeInt(configData[1][0][4]);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(configData[1][16][4]);
            out.writeInt(0);
            out.writeInt(0);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveEntities() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeByte(Gun.allGuns.size());

            for (int i = 0; i < Gun.allGuns.size(); ++i) {
                Gun gun = (Gun) Gun.allGuns.elementAt(i);
                out.writeInt(gun.gunType);
                out.writeByte(gun.slot);
                out.writeInt(gun.upgradeA);
                out.writeInt(gun.upgradeB);
                out.writeInt(gun.upgradeC);
                out.writeInt(gun.initialAmmo);
                out.writeInt(gun.initialMaxAmmo);
                out.writeBoolean(gun.active);
            }

            out.writeInt(Gun.bombGun.upgradeA);
            out.writeInt(Gun.bombGun.upgradeB);
            out.writeInt(Gun.bombGun.initialMaxAmmo);
            out.writeInt(Gun.shieldCount);
            out.writeInt(Gun.shieldTimer);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean loadEntities() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            byte gunCount = in.readByte();

            for (int i = 0; i < gunCount; ++i) {
                Gun gun;
                (gun = new Gun(in.readInt())).slot = in.readByte();
                if (gun.slot == 0) {
                    Gun.equippedGuns[0] = gun;
                } else if (gun.slot == 1) {
                    Gun.equippedGuns[1] = gun;
                }

                // The three upgrade reads happen left to right, matching the upgradeA, upgradeB,
                // upgradeC write order in saveEntities.
                gun.setUpgrades(in.readInt(), in.readInt(), in.readInt());
                gun.initialAmmo = in.readInt();
                gun.initialMaxAmmo = in.readInt();
                gun.active = in.readBoolean();
            }

            // Gun 16 is built before its fields are set through Gun.bombGun, so this call has to
            // come before bombGun is touched.
            new Gun(16);
            Gun.bombGun.setUpgrades(in.readInt(), in.readInt(), 0);
            Gun.bombGun.initialMaxAmmo = in.readInt();
            // Gun 17 is built ahead of the shield fields, the same way gun 16 is built ahead of
            // the bomb fields.
            new Gun(17);
            // The shield values are written as ints but narrowed to short here, so values beyond
            // the short range wrap.
            Gun.shieldCount = (short) in.readInt();
            Gun.shieldTimer = (short) in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies the weapon record from the backup slot into the current slot, unlocking every saved gun.
    private static boolean migrateSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            byte gunCount = in.readByte();
            // Each row is gun type, slot, three upgrades, ammo, max ammo, and active as 0 or 1.
            // Column 1 holds a byte widened to int and is written back as a byte.
            int[][] guns = new int[gunCount][8];

            int i;
            for (i = 0; i < gunCount; ++i) {
                guns[i][0] = in.readInt();
                guns[i][1] = in.readByte();
                guns[i][2] = in.readInt();
                guns[i][3] = in.readInt();
                guns[i][4] = in.readInt();
                guns[i][5] = in.readInt();
                guns[i][6] = in.readInt();
                boolean gunActive = in.readBoolean();
                if (gunActive) {
                    guns[i][7] = 1;
                } else {
                    guns[i][7] = 0;
                }
            }

            int bombUpgradeA = in.readInt();
            int bombUpgradeB = in.readInt();
            int bombMaxAmmo = in.readInt();
            // The shield fields are updated as soon as they are read from the backup, before the
            // write to the current slot succeeds.
            Gun.shieldCount = (short) in.readInt();
            Gun.shieldTimer = (short) in.readInt();
            in.close();
            store.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(gunCount);

            for (i = 0; i < gunCount; ++i) {
                out.writeInt(guns[i][0]);
                out.writeByte(guns[i][1]);
                out.writeInt(guns[i][2]);
                out.writeInt(guns[i][3]);
                out.writeInt(guns[i][4]);
                out.writeInt(guns[i][5]);
                out.writeInt(guns[i][6]);
                // The gun type indexes gunUnlocked, which has 18 entries, so a type of 18 or more
                // throws and aborts the copy.
                if (!gunUnlocked[guns[i][0]]) {
                    gunUnlocked[guns[i][0]] = true;
                }

                if (guns[i][7] == 1) {
                    out.writeBoolean(true);
                } else {
                    out.writeBoolean(false);
                }
            }

            out.writeInt(bombUpgradeA);
            out.writeInt(bombUpgradeB);
            out.writeInt(bombMaxAmmo);
            out.writeInt(Gun.shieldCount);
            out.writeInt(Gun.shieldTimer);
            out.close();
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean resetBestScore() {
        DataOutputStream out = null;
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            bestScore = 0;
            out.writeInt(bestScore);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // The not-found path still returns true once the fallback write succeeds.
            notFound.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean resetAchievements() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);

            int i;
            // Record 2 layout: 44 achievement booleans, 18 gun-unlock booleans, the total time as
            // a long, and 24 counter ints. This must match saveAchievements and loadProgress.
            for (i = 0; i < achieved.length; ++i) {
                achieved[i] = false;
                out.writeBoolean(achieved[i]);
            }

            for (i = 0; i < gunUnlocked.length; ++i) {
                // Guns 0, 4, 16 and 17 stay unlocked after a reset. Every other gun becomes
                // locked.
                if (i != 0 && i != 4 && i != 16 && i != 17) {
                    gunUnlocked[i] = false;
                } else {
                    gunUnlocked[i] = true;
                }

                out.writeBoolean(gunUnlocked[i]);
            }

            totalTime = 0L;
            out.writeLong(totalTime);

            for (i = 0; i < counters2.length; ++i) {
                counters2[i] = 0;
                out.writeInt(counters2[i]);
            }

            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            // Assumes record 1 exists, so that when fewer than 2 records are present the append
            // becomes id 2.
            if ((store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).getNumRecords() < 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean saveBestScore() {
        DataOutputStream out = null;
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeInt(bestScore);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            notFound.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean saveAchievements() {
        DataOutputStream out = null;
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);

            int i;
            for (i = 0; i < achieved.length; ++i) {
                out.writeBoolean(achieved[i]);
            }

            for (i = 0; i < gunUnlocked.length; ++i) {
                out.writeBoolean(gunUnlocked[i]);
            }

            out.writeLong(totalTime);

            for (i = 0; i < counters2.length; ++i) {
                out.writeInt(counters2[i]);
            }

            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(2, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            notFound.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_sp" + saveSlot, false);
            DataInputStream in;
            // The "fps_sp" store holds the best score in record 1 and the achievement data in
            // record 2.
            bestScore = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readInt();
            in.close();
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));

            for (int i = 0; i < achieved.length; ++i) {
                achieved[i] = in.readBoolean();
            }

            for (int i = 0; i < gunUnlocked.length; ++i) {
                gunUnlocked[i] = in.readBoolean();
            }

            totalTime = in.readLong();

            for (int i = 0; i < counters2.length; ++i) {
                counters2[i] = in.readInt();
            }

            in.close();
            store.closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException notFound) {
            // resetBestScore runs first so that its record becomes id 1. resetAchievements then
            // appends at id 2.
            resetBestScore();
            resetAchievements();
            notFound.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private static boolean saveGameOptions() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeInt(configData[5][0][8]);
            // Column 2 of this slot's highScores row mirrors the coins saved in record 5.
            highScores[saveSlot][2] = configData[5][0][8];
            out.writeInt(0);
            // The third int is 30 when the menu is not extended, and a config value otherwise.
            if (!extendedMenu) {
                out.writeInt(30);
            } else {
                out.writeInt(configData[5][0][0]);
            }

            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            // Record 5 layout is three ints: coins, hp bonus and stat 0. savePlayerStats uses
            // setRecord only, so it needs this record to exist already.
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 5) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(5, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean savePlayerStats() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (out = new DataOutputStream(bytes)).writeInt(this.player.coins);
            highScores[saveSlot][2] = this.player.coins;
            out.writeInt(this.player.hpBonus);
            // The stat is cast to int. loadPlayerStats reads it back into statValues[0].
            out.writeInt((int) this.player.getStat((byte) 0));
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(5, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean loadPlayerStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
            this.player.coins = in.readInt();
            highScores[saveSlot][2] = this.player.coins;
            this.player.hpBonus = in.readInt();
            this.player.statValues[0] = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies the stats record from the backup slot into the current slot.
    private static boolean migratePlayerStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
            int savedCoins = in.readInt();
            // The backup's coins are put in this slot's highScores entry before the write to the
            // current slot.
            highScores[saveSlot][2] = savedCoins;
            int savedBonus = in.readInt();
            int savedStat = in.readInt();
            in.close();
            store.closeRecordStore();
            DataOutputStream out = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(savedCoins);
            out.writeInt(savedBonus);
            out.writeInt(savedStat);
            out.close();
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 5) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(5, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean resetDefaults() {
        anySlotUsed = false;
        musicOn = true;
        // Both branches set brightness to 0, and any other dimFlag keeps the old value.
        if (dimFlag == 0) {
            brightness = 0;
        } else if (dimFlag == 1) {
            brightness = 0;
        }

        effectsOn = true;
        difficulty2 = 1;
        gameSpeed = 1.0F;

        int i;
        for (i = 0; i < slotSaved.length; ++i) {
            slotSaved[i] = false;
        }

        for (i = 0; i < highScores.length; ++i) {
            for (int j = 0; j < highScores[i].length; ++j) {
                highScores[i][j] = 0L;
            }
        }

        active = true;
        // The reset values are kept only if saveSettings2 succeeds, and its result is returned.
        return saveSettings2();
    }

    static {
        anySlotUsed = false;
        musicOn = true;
        effectsOn = true;
        difficulty2 = 1;
        brightness = 2;
        dimFlag = 0;
        gameSpeed = 1.0F;
        saveSlot = 0;
        backupSlot = 0;
        // Three save slots. saveSlot and backupSlot index these rows and are appended to the store
        // names.
        slotSaved = new boolean[]{false, false, false};
        highScores = new long[][]{{0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}};
        active = true;
        // These sizes set the record 2 layout. Changing one without migrating stored data
        // misaligns every later field on load.
        counters2 = new int[24];
        achieved = new boolean[44];
        gunUnlocked = new boolean[18];
        lastSlot = -1;
    }
}
