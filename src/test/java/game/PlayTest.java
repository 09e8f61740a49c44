package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run in world 0 from a new game: moving, aiming, the guns, the menus and using things. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameScreen game() {
        return (GameScreen) GameRun.scene();
    }

    /** "New game" in slot 0 from wherever the program is, past the opening story and dialogue. */
    static GameScreen newGame() {
        if (GameCanvas.getInstance() == null) {
            GameRun.toMainMenu();
        } else {
            // State 7 builds the main menu again and then moves on to 8.
            GameRun.machine().setState((byte) 7);
            GameRun.waitState(8);
        }
        if (MenuTest.menu().state == 0) {
            GameRun.tap(300, 320);
        }
        MenuTest.waitMenu(1);
        MenuTest.choose(4);
        // With a slot already saved, the game offers to carry guns over; RSK declines.
        if (GameScreen2.anySlotUsed) {
            GameRun.key(GameRun.RSK); // no guns carried over
        }
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(10);
        GameRun.frames(5);
        return settle();
    }

    /** Closes story panels, dialogues, tutorials and messages. */
    static GameScreen settle() {
        // At most ten rounds of '0' and FIRE, stopping once nothing is pending, no tutorial runs
        // and no dialogue is open; anything still open after that is left open.
        for (int i = 0; i < 10 && (game().pendingAction != 0 || game().tutorialActive || GameScreen2.dialogType != -1); i++) {
            GameRun.key('0');
            GameRun.key(GameRun.FIRE);
        }
        return game();
    }

    /** Play (state 0) of the running game, or of a new one. */
    static GameScreen play() {
        // A new game starts when there is no program yet, when the machine is not in state 10, or
        // when the game is not in play state 0.
        if (GameCanvas.getInstance() == null || GameRun.machine().getState() != 10 || game().state != 0) {
            return newGame();
        }
        return settle();
    }

    /** An enemy of the type put in the sights, dist ahead of the player. */
    static EnemyController enemyAhead(int i, int type, float dist) {
        Player2 p = game().player;
        EnemyController e = GameScreen2.enemies[i];
        e.spawn(type, p);
        // Placed dist along the view direction from the last position, at height 0; a negative
        // dist puts the enemy behind the player.
        e.setPosition(p.lastPosition.x + p.viewCamera.target.x * dist, 0, p.lastPosition.z + p.viewCamera.target.z * dist);
        e.reset();
        return e;
    }

    /** UP walks along the view, LEFT turns, 7 steps to the left; while aiming UP looks up. */
    @Test
    public void a_walkTurnStrafeAndLookUp() {
        Player2 p = newGame().player;
        // Spawns are pushed far off, because a live enemy within reach blocks walking (see
        // Player2MoveTest).
        GameScreen2.nextSpawnTime = 1000;
        GameRun.hold(GameRun.UP, 2);
        assertTrue(p.viewCamera.eye.z < 0);
        GameRun.hold(GameRun.LEFT, 1);
        assertTrue(p.viewCamera.target.x < 0);
        GameRun.key('7');
        assertTrue(p.viewCamera.eye.x < 0);
        // Key 3 starts aiming, and settle closes what may open then; UP then tilts the view
        // instead of walking.
        GameRun.key('3');
        settle();
        GameRun.hold(GameRun.UP, 2);
        assertTrue(p.tiltAngle > 0);
    }

    /** Key 1 brings the other gun; with a sniper, key 3 aims through the scope and back. */
    @Test
    public void b_aimAndZoomAfterSwitching() {
        Player2 p = play().player;
        // 1 - slot picks the slot not in use (0 <-> 1) for gun type 1.
        Gun.equipGun(new Gun(1).slotIndex, (byte) (1 - p.weapon.slot));
        GameRun.key('1');
        // Ten frames for the gun switch to complete.
        GameRun.frames(10);
        assertEquals(1, p.weapon.gunType);
        GameRun.key('3');
        settle();
        assertTrue(p.charging);
        assertFalse(p.zoomed); // the scope's narrow view
        GameRun.key('3');
        assertFalse(p.charging);
        assertTrue(p.zoomed);
    }

    /** FIRE spends a round and kills the enemy in the sights; an empty magazine reloads. */
    @Test
    public void c_fireAndReload() {
        final Player2 p = newGame().player;
        EnemyController e = enemyAhead(0, 0, 40);
        final int rounds = p.weapon.loadedAmmo;
        GameRun.key(GameRun.FIRE);
        GameRun.waitUntil("a round spent", new GameRun.Condition() {
            public boolean holds() {
                return p.weapon.loadedAmmo == rounds - 1;
            }
        });
        assertTrue(e.dead);
        // One round left, so the next shot empties the magazine.
        p.weapon.loadedAmmo = 1;
        // FIRE again once the gun is ready: the last round goes, then the magazine reloads (past
        // the tutorial that an empty magazine may open)
        GameRun.waitUntil("reload", new GameRun.Condition() {
            public boolean holds() {
                // Settling on every poll closes the tutorial an empty magazine may open; FIRE is
                // pressed only while that last round remains.
                settle();
                if (p.weapon.loadedAmmo == 1) {
                    GameRun.key(GameRun.FIRE);
                }
                // Reloaded once the loaded rounds equal the magazine size.
                return p.weapon.loadedAmmo == p.weapon.ammo;
            }
        });
    }

    /** Key * fires the Quake at every enemy, behind the player too, once it is charged. */
    @Test
    public void d_quake() {
        GameScreen g = play();
        // Tutorial 2 at stage 2 gives access to key *.
        g.setTutorialState(2, (byte) 2);
        EnemyController a = enemyAhead(0, 0, 50);
        EnemyController b = enemyAhead(1, 0, -50);
        // One frame so both placements take effect before the blast.
        GameRun.frames(1);
        GameRun.key('*');
        assertTrue(a.dead && b.dead);
        // The blast timer runs and the shield timer has dropped below its maximum.
        assertTrue(Gun.blastTimer > 0 && Gun.shieldTimer < Gun.shieldMax);
    }

    /** LSK opens the system menu; its achievements row, RSK back to it, RSK to play. */
    @Test
    public void e_systemMenu() {
        play();
        GameRun.key(GameRun.LSK);
        assertEquals(11, game().state);
        // y = 74 + 34 + 10 = 118, the achievements row.
        GameRun.tap(100, 74 + 34 + 10);
        GameRun.key(GameRun.LSK);
        assertEquals(14, game().state);
        GameRun.key(GameRun.RSK);
        assertEquals(11, game().state);
        GameRun.key(GameRun.RSK);
        assertEquals(0, game().state);
    }

    /** RSK opens the quick menu; UP picks slot 2, LSK opens the list and equips a third gun. */
    @Test
    public void f_quickWeaponMenu() {
        newGame();
        // Unlocked so the list offers a third gun.
        Player2.unlockWeapon(2);
        GameRun.key(GameRun.RSK);
        assertEquals(8, game().state);
        GameRun.key(GameRun.UP);
        GameRun.key(GameRun.LSK);
        GameRun.frames(4);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.LSK);
        GameRun.frames(4);
        GameRun.key(GameRun.RSK);
        assertEquals(0, game().state);
        assertEquals(2, Gun.equippedGuns[1].gunType);
    }

    /** Key 0 mends a broken window bar in reach, refills grenades at their spot, else opens the map. */
    @Test
    public void g_useRepairsBuysAndShowsTheMap() {
        Player2 p = play().player;
        ValueBar bar = GameScreen2.actors[1];
        // Down by 60; the assert below needs it back above 40.
        bar.addValue(-60);
        p.setPosition(-35, 15, -65);
        GameRun.frames(1);
        GameRun.key('0');
        GameRun.frames(5);
        assertTrue(bar.value > 40);
        // Emptied so the refill and its price can be checked.
        Gun.bombGun.reserveAmmo = 0;
        int coins = p.coins;
        p.setPosition(-50, 15, 50);
        GameRun.frames(1);
        GameRun.key('0');
        assertEquals(Gun.bombGun.maxAmmo, Gun.bombGun.reserveAmmo);
        // The refill costs the value at tables[1][16][7].
        assertEquals(coins - GameScreen2.tables[1][16][7], p.coins);
        // Nothing usable at the origin, so '0' opens the map (dialogue 4); a second '0' closes it.
        p.setPosition(0, 15, 0);
        GameRun.frames(1);
        GameRun.key('0');
        assertEquals(4, GameScreen2.dialogType);
        GameRun.key('0');
        assertEquals(-1, GameScreen2.dialogType);
    }

    /** The HUD shows the rounds left; # (once its tutorial came) throws a grenade, whose
     * blast around the aim point kills three enemies and so raises the achievement popup. */
    @Test
    public void h_hudAndAchievementPopup() {
        GameScreen g = play();
        GameRun.key(GameRun.FIRE);
        GameRun.frames(3);
        Player2 p = g.player;
        // After one shot the HUD text reads "loaded/reserve".
        assertEquals(p.weapon.loadedAmmo + "/" + p.weapon.reserveAmmo, MenuTest.get(GameScreen2.menuScene.getElement("st5"), "text"));
        g.setTutorialState(1, (byte) 2);
        for (int i = 0; i < 3; i++) {
            enemyAhead(i, 0, 50);
        }
        EnemyController aside = GameScreen2.enemies[2];
        // The third enemy is moved 15 aside, out of the sights, so only the grenade's blast can
        // kill it.
        aside.setPosition(aside.sprite.position.x + 15, 0, aside.sprite.position.z);
        int bombs = Gun.bombGun.reserveAmmo;
        GameRun.key('#');
        GameRun.frames(8);
        assertEquals(bombs - 1, Gun.bombGun.reserveAmmo);
        assertTrue(aside.dead);
        // Achievement 26; the popup's text comes from tables[12][26][0].
        assertTrue(GameScreen2.achieved[26]);
        assertTrue(GameScreen2.gui.getScreen("success").isVisible());
        assertEquals(GameScreen2.getText(GameScreen2.tables[12][26][0]), MenuTest.get(GameScreen2.gui.getScreen("success").getElement("st1"), "text"));
    }
}
