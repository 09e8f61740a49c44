/*
 * Gun state and its HUD drawing. Each gun's stats come from two static tables:
 * BaseCanvas.tables[1] holds the base stats for each gun type, and BaseCanvas.tables[2] holds its
 * upgrade tiers. The constructor calls setGunType to fill the fields and then registers the gun in
 * the static registries. Those registries are allGuns, equippedGuns, bombGun and shieldGun. The
 * upgrade setters and the getters for text and stats all index the same tier layout. loadAssets
 * must run before drawGun or drawScope, because both read unitData and starImages.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BaseCanvas;
import unnamed.DataLoader;

public final class Gun {

    /**
     * Per-type drawing data read from the "star" file. Rows 0 to 3 of each type hold the x,y of
     * four gun copies. Row 4 holds the recoil step, the recoil start, the image used for region
     * size, the image per side (entries 3 and 4) and the scope image.
     */
    private static short[][][] unitData;
    private static short[][][] speedData;

    private static Image[] starImages;
    public static Image fireImage;
    public static Image agImage;
    /**
     * Per-frame shake offsets for the HUD, indexed by shakeIndex, so shakeIndex must stay within
     * 0..16. Both tables hold the same values, so the shake moves along a diagonal.
     */
    private static short[] offsetX = {0, -8, -4, 0, 4, 8, 4, 0, -3, -5, -3, 1, 2, 1, 0, -1, 0};
    private static short[] offsetY = {0, -8, -4, 0, 4, 8, 4, 0, -3, -5, -3, 1, 2, 1, 0, -1, 0};

    /**
     * Index into offsetX and offsetY, used for every HUD position in drawScope.
     */
    protected short shakeIndex;
    protected boolean active;
    /**
     * Holds every gun except types 16 and 17, in slot order. The constructor records the current
     * size of this vector as the new gun's slotIndex.
     */
    public static Vector allGuns = new Vector();
    public static short maxGunCount = 20;
    /**
     * Two equip slots. equipGun fills them, and each gun's slot field mirrors its position here,
     * or -1 when the gun is not equipped.
     */
    public static Gun[] equippedGuns = new Gun[2];
    protected int slotIndex;
    public static Gun shieldGun;
    public static Gun bombGun;
    public static short shieldTimer;
    public static short shieldMax;
    public static short shieldCount;
    public static short blastTimer;
    private static Image starSprite;
    protected byte slot;
    protected int gunType;
    protected int upgradeA;
    private int maxUpgradeA;
    protected int upgradeB;
    private int maxUpgradeB;
    protected int upgradeC;
    private int maxUpgradeC;
    private int maxStage;
    protected int nameId;
    protected int bonusA;
    protected int bonusB;
    protected int bonusC;
    protected int bonusD;
    protected int reloadTime;
    protected int rangeValue;
    protected int ammo;
    protected int loadedAmmo;
    protected int maxAmmo;
    protected int reserveAmmo;
    protected int cooldown;
    protected int pierce;
    protected int damage;
    protected int splashRadius;
    protected int hitCount;
    protected float cooldownRate;
    public static byte[][] gunLevelTable = {
        {0, 1, 2, 3, 4, 5, 6, 6, 8, 9, 10, 11, 12, 13, 14, 15},
        {0, 0, 0, 3, 4, 4, 6, 6, 6, 9, 10, 11, 12, 13, 14, 15}};
    public static byte sideIndex = 0;// индекс спрайта для отображения
    public static short[][] spriteOffsets = {
        // X GUN
        {287, 175, 270, 151,
            262, 151,
            266, 163,
            266, 162,
            266, 162,
            273, 157,
            273, 157,
            273, 157,
            259, 137,
            0, 0, 0, 0,
            278, 150,
            287, 175, 267, 164,
            273, 160
        },
        // Y GUN
        {239, 160, 0, 0,
            239, 160,
            239, 160,
            239, 160,
            239, 160,
            239, 157,
            239, 157,
            239, 157,
            239, 168,
            0, 0, 0, 0,
            228, 168, 0, 0,
            239, 162, 238, 157
        }
    };
    private int recoilOffset = 0;

    /**
     * Loads lazily: each resource is read only while its field is null, so repeated calls are
     * cheap. Any exception is printed and stops the remaining loads.
     */
    public static void loadAssets() {
        // GUNS
        try {
            DataLoader loader = null;
            if (unitData == null) {
                loader = DataLoader.getInstance();
                if (loader.open(BaseCanvas.prefixes[3] + "star", "3d")) {
                    unitData = loader.readShorts3D();
                    loader.close();
                }
            }
            if (starImages == null) {
                // The number of star images is stored in the data table itself, at type 16, row 0,
                // entry 0.
                starImages = new Image[unitData[16][0][0]];
                for (int i = 0; i < starImages.length; i++) {
                    starImages[i] = BaseCanvas.loadImage((byte) 6, "star" + i);
                }
                if (starSprite == null) {
                    starSprite = BaseCanvas.loadImage((byte) 6, "star14");
                }
            }
            if (fireImage == null) {
                fireImage = BaseCanvas.loadImage((byte) 6, "fire");
            }
            if (agImage == null) {
                agImage = BaseCanvas.loadImage((byte) 6, "ag");
            }
            // SPEED
            if (speedData == null) {
                loader = DataLoader.getInstance();
                if (loader.open(BaseCanvas.prefixes[3] + "speed", "3d")) {
                    speedData = loader.readShorts3D();
                    loader.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.toString();
        }
    }

    /**
     * Empties the gun registries but keeps the loaded images and tables, so a later loadAssets
     * skips them.
     */
    public static void releaseAssets() {

        for (int i = 0; i < equippedGuns.length; i++) {
            equippedGuns[i] = null;
        }
        if (allGuns != null) {
            allGuns.removeAllElements();
        }
        if (Gun.shieldGun != null) {
            Gun.shieldGun = null;
        }
        if (Gun.bombGun != null) {
            Gun.bombGun = null;
        }

    }

    /**
     * slotIndex is taken before the add, so for ordinary types it equals the gun's index in
     * allGuns. Types 16 and 17 are held in their own static fields instead of allGuns. The
     * shield's maximum timer is the cooldown that setGunType just loaded.
     */
    public Gun(int type) {
        setGunType(type);
        slotIndex = allGuns.size();
        if (gunType == 16) {
            bombGun = this;
        } else if (gunType == 17) {
            shieldGun = this;
            shieldTimer = 0;
            shieldMax = (short) cooldown;
            shieldCount = 0;
        } else {
            allGuns.addElement(this);
        }
        slot = -1;
        active = false;
    }

    /**
     * A level of zero or below resets the field to 0 but leaves the stat derived from the base
     * table, so the base damage, ammo and cooldown stay in effect.
     */
    public final void setUpgrades(int a, int b, int c) {
        if (a > 0) {
            setUpgradeA(a);
        } else {
            upgradeA = 0;
        }
        if (b > 0) {
            setUpgradeB(b);
        } else {
            upgradeB = 0;
        }
        if (c > 0) {
            setUpgradeC(c);
        } else {
            upgradeC = 0;
        }

    }

    /**
     * Level k of tier A reads damage from entry 2k-1. For example, level 2 reads entry 3. Entry 0
     * holds the maximum level and entry 2k holds that level's value for getLevelValue. A level of
     * 0 would read entry -1, which is why setUpgrades avoids calling this for zero.
     */
    public final void setUpgradeA(int up) {
        upgradeA = up;
        damage = BaseCanvas.tables[2][gunType][0 + (upgradeA << 1) - 1];
    }

    /**
     * Level k of tier B uses three entries starting after entry 31. For example, level 2 gives
     * ammo from 31+6-2=35 and maxAmmo from 36, and entry 37 is its level value.
     */
    public final void setUpgradeB(int up) {
        upgradeB = up;
        ammo = BaseCanvas.tables[2][gunType][31 + upgradeB * 3 - 2];
        maxAmmo = BaseCanvas.tables[2][gunType][31 + upgradeB * 3 - 1];
    }

    /**
     * Level k of tier C reads cooldown from 47+2k-1. For example, level 1 reads entry 48.
     */
    public final void setUpgradeC(int up) {
        upgradeC = up;
        cooldown = BaseCanvas.tables[2][gunType][47 + (upgradeC << 1) - 1];
    }

    /**
     * Gives the stat at the fully upgraded tier. For tier C it returns the level count itself
     * rather than a table value. For stat 2, type 16 shows maxAmmo while the other types show
     * ammo, matching getBaseStat.
     */
    public final int getTopStat(byte index) {
        switch (index) {
            case 1:
                return BaseCanvas.tables[2][gunType][0 + (maxUpgradeA << 1) - 1];
            case 2:
                if (gunType == 16) {
                    return BaseCanvas.tables[2][gunType][31 + maxUpgradeB * 3 - 1];
                }
                return BaseCanvas.tables[2][gunType][31 + maxUpgradeB * 3 - 2];
            case 3:
                return maxUpgradeC;
        }
        return 0;
    }

    /**
     * Previews the stat one tier above the current one, and returns the top-tier value once the
     * tier is maxed.
     */
    public final int getNextStat(byte index) {
        switch (index) {
            case 1:
                if (Gun.this.canUpgradeA()) {
                    return BaseCanvas.tables[2][gunType][0 + (upgradeA + 1 << 1) - 1];
                } else {
                    return BaseCanvas.tables[2][gunType][0 + (maxUpgradeA << 1) - 1];
                }
            case 2:
                if (gunType == 16 && Gun.this.canUpgradeB()) {
                    return BaseCanvas.tables[2][gunType][31 + (upgradeB + 1) * 3 - 1];
                }
                if (Gun.this.canUpgradeB()) {
                    return BaseCanvas.tables[2][gunType][31 + (upgradeB + 1) * 3 - 2];
                }
                return getTopStat(index);

            case 3:
                if (Gun.this.canUpgradeC()) {
                    return upgradeC + 1;
                }
                return maxUpgradeC;
        }
        return 0;
    }

    /**
     * Current values in the same units as getTopStat and getNextStat, so the three can be compared
     * side by side.
     */
    public final int getBaseStat(byte index) {
        switch (index) {
            case 1:
                return damage;
            case 2:
                if (gunType == 16) {
                    return maxAmmo;
                }
                return ammo;
            case 3:
                return upgradeC;
        }
        return 0;
    }

    /**
     * Index 0 gives a status word while the status is 1 or 0. With status 2 it drops into case 1
     * and shows the damage.
     */
    public final String getStatText(byte index) {
        switch (index) {
            case 0:
                if (getStatus() == 1) {
                    return "Улучшено!";
                }
                if (getStatus() == 0) {
                    return "Нельзя!";
                }
                // otherwise falls through to the damage text
            case 1:
                // These are the same types that take hitCount from column 2, and they show damage
                // times five. For example, damage 4 is shown as "20".
                if ((gunType == 6) || (gunType == 7) || (gunType == 8) || (gunType == 15)) {
                    return "" + (damage * 5);
                }
                return "" + damage;
            case 2:
                // Type 0 shows a fixed suffix in place of a max ammo number.
                if (gunType == 0) {
                    return ammo + "/+,";
                }
                return ammo + "/" + maxAmmo;
            case 3:
                if (gunType == 16) {
                    return "0";
                }
                // Cooldown is stored in tenths, so 25 is shown as "2.5".
                return "" + ((float) cooldown / 10.f);
        }
        return null;
    }

    /**
     * Same layout as getStatText, but each line shows "current->next" while that tier can still be
     * upgraded. Status texts come from BaseCanvas.getText. Because all three status values return
     * early, only an unexpected status falls through to damage.
     */
    public final String getUpgradeText(byte index) {
        switch (index) {
            case 0:
                if (getStatus() == 1) {
                    return BaseCanvas.getText(154);
                }
                if (getStatus() == 0) {
                    return BaseCanvas.getText(155);
                }
                if (getStatus() == 2) {
                    return BaseCanvas.getText(156);
                }
                // otherwise falls through to the damage text

            case 1:
                if (Gun.this.canUpgradeA()) {
                    if ((gunType == 6) || (gunType == 7) || (gunType == 8) || (gunType == 15)) {
                        return "" + (damage * 5) + "->" + (BaseCanvas.tables[2][gunType][0 + (upgradeA + 1 << 1) - 1] * 5);
                    }
                    return damage + "->" + BaseCanvas.tables[2][gunType][0 + (upgradeA + 1 << 1) - 1];
                } else {
                    if ((gunType == 6) || (gunType == 7) || (gunType == 8) || (gunType == 15)) {
                        return "" + (damage * 5);
                    }
                    return "" + damage;
                }

            case 2:
                if (Gun.this.canUpgradeB()) {
                    if (gunType == 0) {
                        return ammo + "/+,->" + BaseCanvas.tables[2][gunType][31 + (upgradeB + 1) * 3 - 2] + "/+,";
                    }
                    return ammo + "/" + maxAmmo + "->" + BaseCanvas.tables[2][gunType][31 + (upgradeB + 1) * 3 - 2] + "/" + BaseCanvas.tables[2][gunType][31 + (upgradeB + 1) * 3 - 1];
                } else {
                    if (gunType == 0) {
                        return ammo + "/+,";
                    }
                    return ammo + "/" + maxAmmo;
                }

            case 3:
                if (gunType == 16) {
                    return "0";
                }
                if (Gun.this.canUpgradeC()) {
                    return "" + ((float) cooldown / 10.f) + "->" + ((float) BaseCanvas.tables[2][gunType][47 + (upgradeC + 1 << 1) - 1] / 10.f);
                } else {
                    return "" + ((float) cooldown / 10.f);
                }
        }
        return null;
    }

    /**
     * Copies the base stats from BaseCanvas.tables[1] and reads the tier maxima from entries 0,
     * 31, 47 and 56 of tables[2]. Type 17 skips the tier fields, so they keep whatever they held.
     * The loaded and reserve ammo start full.
     */
    public final void setGunType(int type) {
        gunType = type;

        nameId = BaseCanvas.tables[1][gunType][0];
        damage = BaseCanvas.tables[1][gunType][1];
        ammo = BaseCanvas.tables[1][gunType][3];
        maxAmmo = BaseCanvas.tables[1][gunType][4];
        cooldown = BaseCanvas.tables[1][gunType][5];
        splashRadius = BaseCanvas.tables[1][gunType][6];
        rangeValue = BaseCanvas.tables[1][gunType][8];

        bonusA = BaseCanvas.tables[1][gunType][15];
        bonusB = BaseCanvas.tables[1][gunType][16];
        bonusC = BaseCanvas.tables[1][gunType][17];
        bonusD = BaseCanvas.tables[1][gunType][18];
        // Integer maths scales the table value to a quarter. For example, 10 gives 250/100 = 2.
        reloadTime = BaseCanvas.tables[1][gunType][7] * 25 / 100;
        if (gunType != 17) {
            // UPGRADE
            upgradeA = 0;
            upgradeB = 0;
            upgradeC = 0;
            maxUpgradeA = BaseCanvas.tables[2][gunType][0];
            maxUpgradeB = BaseCanvas.tables[2][gunType][31];
            maxUpgradeC = BaseCanvas.tables[2][gunType][47];
            maxStage = BaseCanvas.tables[2][gunType][56];
        }
        // Column 2 of the base table is read as pierce for types 1 and 13, and as hitCount for
        // types 6, 7, 8 and 15. Every other type gets 1 for both.
        if (gunType == 1 || gunType == 13) {
            pierce = BaseCanvas.tables[1][gunType][2];
        } else {
            pierce = 1;
        }
        if (gunType == 6 || gunType == 7 || gunType == 8 || gunType == 15) {
            hitCount = BaseCanvas.tables[1][gunType][2];
        } else {
            hitCount = 1;
        }

        loadedAmmo = ammo;
        reserveAmmo = maxAmmo;
        cooldownRate = .1f;
        // Creating a gun of any type marks that type as unlocked in GameScreen2.
        GameScreen2.gunUnlocked[gunType] = true;
    }

    public final boolean canUpgradeA() {
        if (upgradeA < maxUpgradeA) {
            return true;
        }
        return false;
    }

    public final boolean canUpgradeB() {
        if (upgradeB < maxUpgradeB) {
            return true;
        }
        return false;
    }

    public final boolean canUpgradeC() {
        if (upgradeC < maxUpgradeC) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the type has no upgrade stages, 2 while any tier still has room, and 1 once
     * all three tiers are maxed.
     */
    public final byte getStatus() {
        if (maxStage > 0) {
            if (Gun.this.canUpgradeA()) {
                return 2;
            }
            if (Gun.this.canUpgradeB()) {
                return 2;
            }
            if (Gun.this.canUpgradeC()) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Index 0 is true only for a fully upgraded gun. Indexes 1 to 3 mirror the canUpgrade checks
     * for each tier, and any other index gives false.
     */
    public final boolean isUpgradeAvailable(int index) {
        switch (index) {
            case 0:
                if (getStatus() == 1) {
                    return true;
                }
                break;
            case 1:
                if (Gun.this.canUpgradeA()) {
                    return true;
                }
                break;
            case 2:
                if (Gun.this.canUpgradeB()) {
                    return true;
                }
                break;
            case 3:
                if (Gun.this.canUpgradeC()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Runs only when all three tiers are maxed. Because of the else-if chain, at most one
     * achievement is granted per call, chosen by gun type and skipped if it is already held.
     */
    public final void unlockBonus() {
        if (!Gun.this.canUpgradeA() && !Gun.this.canUpgradeB() && !Gun.this.canUpgradeC()) {
            if (gunType == 13 && !GameScreen2.achieved[30]) {
                GameScreen2.unlockAchievement((byte) 30);
            } else if (gunType == 14 && !GameScreen2.achieved[31]) {
                GameScreen2.unlockAchievement((byte) 31);
            } else if (gunType == 15 && !GameScreen2.achieved[32]) {
                GameScreen2.unlockAchievement((byte) 32);
            } else if (gunType == 10 && !GameScreen2.achieved[33]) {
                GameScreen2.unlockAchievement((byte) 33);
            } else if (gunType == 12 && !GameScreen2.achieved[34]) {
                GameScreen2.unlockAchievement((byte) 34);
            } else if (gunType == 9 && !GameScreen2.achieved[35]) {
                GameScreen2.unlockAchievement((byte) 35);
            }
        }
    }

    /**
     * Reads the value stored alongside the next tier of each upgrade, the entry just after that
     * tier's stats. Index 0 gives the stage count.
     */
    public final int getLevelValue(byte index) {
        switch (index) {
            case 0:
                return BaseCanvas.tables[2][gunType][56];
            case 1:
                return BaseCanvas.tables[2][gunType][0 + ((upgradeA + 1) << 1)];
            case 2:
                return BaseCanvas.tables[2][gunType][31 + (upgradeB + 1) * 3];
            case 3:
                return BaseCanvas.tables[2][gunType][47 + ((upgradeC + 1) << 1)];
        }
        return -1;
    }

    /**
     * Sums the levels over the sum of the maxima. For example, levels 2+1+0 out of 4+3+3 give
     * 300/10 = 30.
     */
    public final int getUpgradePercent() {
        int current = upgradeA + upgradeB + upgradeC;
        int max = maxUpgradeA + maxUpgradeB + maxUpgradeC;

        return current * 100 / max;
    }

    /**
     * When the slot is occupied, the two guns trade places. The displaced gun takes the new gun's
     * index in allGuns, and the new gun moves to the position equal to the slot number. Errors are
     * printed and swallowed.
     */
    protected static void equipGun(int index, byte slot) {
        try {
            Gun displaced = null;
            Gun gun = (Gun) allGuns.elementAt(index);
            if (equippedGuns[slot] != null) {
                displaced = equippedGuns[slot];
                equippedGuns[slot] = null;
                displaced.slot = -1;
            }
            equippedGuns[slot] = gun;
            gun.slot = slot;
            if (displaced != null) {
                displaced.slot = -1;
                displaced.slotIndex = index;
                gun.slotIndex = slot;
                Gun.allGuns.setElementAt(displaced, Gun.allGuns.indexOf(gun));
                Gun.allGuns.setElementAt(gun, gun.slotIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("setGunQuite");
        }
    }

    /**
     * Called per frame. A shot resets recoil to the type's start value, and after that it falls by
     * one per call until it reaches zero.
     */
    protected final void updateRecoil() {
        if (GameScreen2.fired) {
            recoilOffset = unitData[gunType][4][1];
        } else if (recoilOffset > 0) {
            recoilOffset--;
        }
    }

    /**
     * Draws four copies of the type's image, rotated 0, 270, 180 and 90 degrees, at the positions
     * in rows 0 to 3. Each copy is pushed along its own axis by recoil times the step in row 4,
     * entry 0. Types 1 and 13 draw nothing.
     */
    protected final void drawGun(Graphics g) {
        if (gunType != 1 && gunType != 13) {
            g.drawImage(starImages[unitData[gunType][4][3 + sideIndex]], unitData[gunType][0][0], unitData[gunType][0][1] - recoilOffset * unitData[gunType][4][0], Graphics.TOP | Graphics.LEFT);
            g.drawRegion(starImages[unitData[gunType][4][3 + sideIndex]], 0, 0, starImages[unitData[gunType][4][2]].getWidth(), starImages[unitData[gunType][4][2]].getHeight(), Sprite.TRANS_ROT270, unitData[gunType][1][0] - recoilOffset * unitData[gunType][4][0], unitData[gunType][1][1], Graphics.TOP | Graphics.LEFT);
            g.drawRegion(starImages[unitData[gunType][4][3 + sideIndex]], 0, 0, starImages[unitData[gunType][4][2]].getWidth(), starImages[unitData[gunType][4][2]].getHeight(), Sprite.TRANS_ROT180, unitData[gunType][2][0], unitData[gunType][2][1] + recoilOffset * unitData[gunType][4][0], Graphics.TOP | Graphics.LEFT);
            g.drawRegion(starImages[unitData[gunType][4][3 + sideIndex]], 0, 0, starImages[unitData[gunType][4][2]].getWidth(), starImages[unitData[gunType][4][2]].getHeight(), Sprite.TRANS_ROT90, unitData[gunType][3][0] + recoilOffset * unitData[gunType][4][0], unitData[gunType][3][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The sniper scope: the frame and the scope image. */
    protected final void drawScope(Graphics g) {
        g.setColor(0);
        // Black 20-pixel frame on all four screen edges.
        g.fillRect(0, 0, BaseCanvas.getScreenWidth(), 20);
        g.fillRect(0, BaseCanvas.getScreenHeight() - 20, BaseCanvas.getScreenWidth(), 20);
        g.fillRect(0, 0, 20, BaseCanvas.getScreenHeight());
        g.fillRect(BaseCanvas.getScreenWidth() - 20, 0, 20, BaseCanvas.getScreenHeight());

        // The scope image comes from row 4, entry 4, and starSprite is drawn mirrored. Both move
        // with the shake offset, which is zero at shakeIndex 0.
        g.drawImage(starImages[unitData[gunType][4][4]], offsetX[shakeIndex] + 320, offsetY[shakeIndex], Graphics.TOP | Graphics.LEFT);

        g.drawRegion(starSprite, 0, 0, starSprite.getWidth(), starSprite.getHeight(), Sprite.TRANS_MIRROR, offsetX[shakeIndex], offsetY[shakeIndex], Graphics.TOP | Graphics.LEFT);

        // sideIndex selects which side icon is shown, star image 13 or 12.
        if (sideIndex == 0) {
            // иконки расположения бока
            g.drawImage(starImages[13], offsetX[shakeIndex] + 172, offsetY[shakeIndex] + 180, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(starImages[12], offsetY[shakeIndex] + 172, offsetY[shakeIndex] + 180, Graphics.TOP | Graphics.LEFT);
        }

    }

}
