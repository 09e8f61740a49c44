package game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SceneGroup;

/** One run in world 0: the enemies of wave 0, the wave's end, drops and the player's death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaveTest {
    /** A boss shot with a gun goes through its phases, at 70 % and at 30 % health, before it dies. */
    @Test
    public void c_bossChangesPhaseTwiceBeforeItDies() {
        final Player2 p = PlayTest.newGame().player;
        // No other enemy spawns during the test.
        GameScreen2.nextSpawnTime = 1000;
        p.weapon.damage = 30;
        final EnemyController boss = PlayTest.enemyAhead(0, 17, 60);
        GameRun.waitUntil("the boss dead", new GameRun.Condition() {
            public boolean holds() {
                // Health and the clip are refilled on every check, so the player survives and
                // keeps firing until the boss dies.
                p.stats[0] = p.getMaxHp();
                p.weapon.loadedAmmo = p.weapon.ammo;
                GameRun.key(GameRun.FIRE);
                return boss.dead;
            }
        }, 60);
        // Phase 2 means both thresholds, 70 % and 30 %, were passed.
        assertEquals(2, boss.phase);
    }

    /** Wave 0's enemies come from outside, tear down a window bar, climb in and hit the player. */
    @Test
    public void d_enemiesBreakInAndAttack() {
        final Player2 p = PlayTest.newGame().player;
        GameRun.waitUntil("a window bar hit", new GameRun.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameScreen2.actors.length; i++) {
                    // Window bars start at 100, so any value below it means a hit.
                    if (GameScreen2.actors[i].value < 100) {
                        return true;
                    }
                }
                return false;
            }
        }, 30);
        GameRun.waitUntil("an enemy inside", new GameRun.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameScreen2.enemyCount; i++) {
                    // A path index of 0 or more counts as being inside.
                    if (GameScreen2.enemies[i].active && GameScreen2.enemies[i].pathIndex >= 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 30);
        GameRun.waitUntil("a hit on the player", new GameRun.Condition() {
            public boolean holds() {
                // Value 0 is health; anything below the maximum is a hit taken.
                return p.getValue((byte) 0) < p.getMaxHp();
            }
        }, 30);
    }

    /** The wave's row gives its enemy count; when all are killed the wave summary opens. */
    @Test
    public void b_waveClearOpensTheSummary() {
        final GameScreen g = PlayTest.newGame();
        // The wave's two enemies set the count the summary is checked against below.
        assertEquals(2, GameScreen2.waveEnemyCount); // bw0, wave 0: two enemies of type 0
        GameRun.waitUntil("the summary", new GameRun.Condition() {
            public boolean holds() {
                PlayTest.settle();
                // The loop stops as soon as the game leaves state 0, so no key lands on the
                // summary.
                for (int i = 0; i < GameScreen2.enemyCount && g.state == 0; i++) {
                    EnemyController e = GameScreen2.enemies[i];
                    if (e.active && !e.dead) {
                        // Each live enemy is put 40 units ahead of the player, in the line of
                        // fire.
                        e.setPosition(g.player.lastPosition.x, 0, g.player.lastPosition.z - 40);
                        GameRun.frames(1);
                        GameRun.key(GameRun.FIRE);
                    }
                }
                return g.state == 10;
            }
        }, 45);
        // Every enemy of the wave is counted once, either in coinsSpent or in enemiesKilled.
        assertEquals(GameScreen2.waveEnemyCount, GameScreen2.coinsSpent + GameScreen2.enemiesKilled);
    }

    /** A killed enemy drops an item (certain here) and walking over it mends every window bar;
     * one that runs out under the player is dropped unused, and the one after it still counts. */
    @Test
    public void e_dropAndPickUp() {
        PlayTest.newGame();
        GameScreen2.nextSpawnTime = 1000; // no new enemy takes the slot of the one that dies here
        short[] drop = GameScreen2.tables[0][0], kinds = GameScreen2.tables[14][0], saved = (short[]) kinds.clone();
        short chance = drop[11];
        // A 100 % drop chance makes the kill certain to drop.
        drop[11] = 100;
        kinds[0] = kinds[1] = kinds[2] = -1; // the roll always lands on item 3
        kinds[3] = 100;
        // The bar drops from 100 to 0, so the pick-up's mend shows as a return to 100.
        GameScreen2.actors[0].addValue(-100);
        final EnemyController e = PlayTest.enemyAhead(0, 0, 40);
        GameRun.key(GameRun.FIRE);
        GameRun.waitUntil("the drop", new GameRun.Condition() {
            public boolean holds() {
                return GameScreen2.effects.size() == 1;
            }
        });
        // The tables are restored once the drop exists, so later drops use their own values.
        drop[11] = chance;
        System.arraycopy(saved, 0, kinds, 0, saved.length);
        GameRun.waitUntil("the body gone", new GameRun.Condition() {
            public boolean holds() {
                return PlayTest.settle() != null && !e.active;
            }
        });
        SceneGroup item = (SceneGroup) GameScreen2.effects.elementAt(0);
        GameRun.hold(GameRun.UP, 6);
        assertEquals(0, GameScreen2.effects.size());
        assertEquals(100, GameScreen2.actors[0].value);
        // The bar is set to 50; the check below shows what the two queued entries do to it.
        GameScreen2.actors[0].addValue(-50);
        // While paused (state 2), two entries for the same item are queued under the player.
        GameCanvas.getInstance().hideNotify();
        GameRun.waitState(2);
        item.position = PlayTest.game().player.lastPosition.copy();
        GameScreen2.effects.addElement(item);
        GameScreen2.effectTimers.addElement(new int[] {3, 0, 0});
        GameScreen2.effects.addElement(item);
        GameScreen2.effectTimers.addElement(new int[] {4, 500, 0});
        GameCanvas.getInstance().showNotify();
        GameRun.key(GameRun.RSK);
        GameRun.frames(2);
        // Both entries are gone two frames after resuming, and the bar stays at 50.
        assertEquals(0, GameScreen2.effects.size());
        assertEquals(50, GameScreen2.actors[0].value);
    }

    /** A hit takes the last hit point; the player falls, the death summary shows, FIRE twice leads to the menu. */
    @Test
    public void a_deathSummaryAndBackToTheMenu() {
        final GameScreen g = PlayTest.play();
        // One hit point, so the first hit from an enemy 10 ahead kills.
        g.player.stats[0] = 1;
        PlayTest.enemyAhead(0, 0, 10);
        GameRun.waitUntil("the death summary", new GameRun.Condition() {
            public boolean holds() {
                return g.state == 2;
            }
        });
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.waitState(8);
    }
}
