/*
 * Simulates one enemy. spawn fills its stats, skin parts and behavior and animation tables from
 * BaseCanvas data, reset picks the opening behavior, and update then runs once per tick. Each
 * update counts down a pause, checks boss phase thresholds and runs the current behavior:
 * moveToward for walking, strikeTarget for attacks, or the end of a reaction or death animation.
 * It then lets a random transition table pick the next behavior and advances the animation frame.
 * takeHit lowers two gauges, pays the owner's reward once and starts death, flinch or stagger
 * animations with optional knockback. GameScreen2 statics and the owning Player2 hold the shared
 * state.
 */
package game;

import unnamed.BaseCanvas;
import unnamed.GameRoot;
import unnamed.PartAnimator;
import unnamed.SceneGroup;
import unnamed.Vec3;

// Противник: выбор поведения, перемещение по точкам маршрута, получение урона и анимация скина
    public final class EnemyController extends Actor {

        /**
         * Each constructor call copies the current value into id and then increments it. Nothing
         * here decrements it. hasClearPath skips the GameScreen2.enemies entry whose index equals
         * id, treating that entry as this instance.
         */
        private static int counter = 0;      // счетчик созданных экземпляров
        private int id;                      // порядковый номер экземпляра
        /**
         * Only types above 16 use it. Example: with getValue(0) of 1000, a getStat(0) of 700 or
         * less moves phase 0 to 1, and 300 or less moves phase 1 to 2. The two steps are in an
         * else-if, so at most one happens per update.
         */
        protected byte phase;                // фаза босса, меняется по мере потери здоровья
        protected int enemyType;             // тип противника (индекс в таблицах данных)
        /**
         * Assigned by spawn. update, moveToward, strikeTarget and the reward code dereference it
         * without a null test. Only takeHit returns early when it is null.
         */
        private Player2 owner;               // игрок
        /**
         * While pathIndex < 0 and this is >= 0, update and moveToward walk to, use or attack
         * GameScreen2.actors[actorSlot] instead of the player. The entry's inUse flag is set when
         * the enemy starts using it (behavior 9) and cleared when that use ends or the enemy is
         * removed.
         */
        protected int actorSlot;            // занятый объект сцены, -1 если нет
        /**
         * Set by reset and cleared by removeFromScene. Other enemies' hasClearPath ignores this
         * one while it is false.
         */
        protected boolean active;            // противник находится в игре

        protected SceneGroup sprite;
        private GameRoot scene;
        /**
         * While this is > 0 and both getStat(0) and getStat(1) are positive, update only
         * decrements it and returns. Example: 3 gives three skipped updates with pausing true,
         * true, then false, and normal processing on the fourth.
         */
        protected int pauseTicks;
        protected int targetSlot;
        /**
         * Column 1 is the condition code tested in update. 0 needs only the chance roll, 1 also
         * needs hitTimer > 0, and 2 also needs the player farther than minRange and nearer than
         * maxRange. Any other code never passes. Boss types swap this table at each phase.
         */
        private short[][] behaviorTable;     // таблица переходов: состояние, условие, новое состояние, шанс

        /**
         * Redrawn as 0..99 for each row whose state matches, then compared by rollBelow against
         * column 3. A chance of 30 passes on rolls 0..29.
         */
        private int randomRoll;              // случайное число для проверки шанса перехода
        /**
         * takeHit builds hitPoint only when this is >= 0. The death effect positions are offset by
         * aimDistance - 5 along the view direction in either case.
         */
        protected float aimDistance;               // если >= 0, рассчитывается точка попадания
        /**
         * Set to hitWindow after every hit and after stagger animations, then counted down once
         * per update. Condition 1 in the transition table needs it to be > 0, meaning "recently
         * hit".
         */
        private int hitTimer;                // отсчет после последнего попадания
        /**
         * reset sets it to 10. The death animation ticks it down to 0 before removeFromScene runs, and
         * dropItem fires only on the first tick while it is still 10.
         */
        private int deathCountdown;          // отсчет после анимации смерти
        /**
         * Drives the zigzag in behavior 31. Values 0..3 strafe by -getStat(5), 4..11 by
         * +getStat(5) and 12..15 by -getStat(5), and 16 wraps to 0, so one cycle spans 17 calls.
         * When the wanted side is blocked, the next else-if may strafe the other way.
         */
        private int turnCount = 0;           // счетчик шагов обхода по сторонам
        /**
         * True when gauge 1 ran out, which counts as a kill (enemiesKilled, owner.hitCount). False
         * when only gauge 0 ran out, which counts in coinsSpent. The death branch of update reads
         * it when the post-death countdown ends.
         */
        private boolean dying;
        /**
         * True while more than one pause tick remains. It blocks the boss phase check and every
         * knockback in takeHit.
         */
        private boolean pausing;
        protected boolean stunned = false;
        /**
         * Makes the next update with moving set consult the transition table at once, skipping the
         * idleTicks wait and the behavior exclusions.
         */
        private boolean forceAdvance;        // немедленная смена поведения
        /**
         * While set, takeHit ignores every hit and update runs only the phase switch branch. That
         * branch clears it once behavior 1 has ended.
         */
        private boolean phaseChanging;       // идет смена фазы босса
        /**
         * Guards the skin damage step in takeHit so it happens at most once per spawn. spawn
         * clears it.
         */
        private boolean damageShown;         // повреждения на скине уже показаны
        /**
         * Set from table column 2 in spawn, and possibly by the skin damage step in takeHit.
         * chooseAttack picks the attack animation from this pair of flags.
         */
        private boolean hasRanged;
        private boolean hasShield;
        /**
         * Rolled in reset with a 50% chance, never for kind 3. When true, walking uses behavior 3
         * instead of 2.
         */
        private boolean preferRetreat;
        /**
         * Holds the result of sprite.steer during an obstacle detour. While it is 1 or 2 (after
         * steering with true) or 3 or 4 (after steering with false), moveToward calls slide in
         * that direction instead of steering again. slide maps 1/2 to +X/-X and 3/4 to +Z/-Z.
         */
        private byte lastSideState;          // направление поворота при обходе препятствия
        /**
         * Toggled each time transition state 6 starts behavior 32 from another behavior. During
         * behaviors 29 and 32, false strafes by -getStat(5) and true by +getStat(5).
         */
        private boolean flipped;             // сторона смещения при уклонении
        /**
         * Makes the kind 2 part-6 effect in takeHit fire once per spawn.
         */
        private boolean pieceLost = false;
        /**
         * Set the first time a reward is paid. Every queueReward call is guarded by it, so an enemy
         * pays out at most once per spawn.
         */
        protected boolean dead;              // награда за противника уже начислена
        /**
         * update consults the transition table only while this is true. Deaths and removal clear
         * it, and reset sets it only when the enemy is on a route.
         */
        private boolean moving;

        /**
         * While nonzero, moveToward heads for that fixed route point. Timed table transitions are
         * held back and takeHit skips flinch reactions.
         */
        private int routeStep;               // переход через пару точек маршрута: 0 - нет, 1 или 2 - следующая точка
        /**
         * Counts down a sideways dodge when another enemy is ahead. At 0 a new strafeSide (0 or 1)
         * is rolled and the timer is set to 15, so a side holds for 16 calls. If both sides are
         * blocked, the timer is set back to 0 for a new roll on the next call.
         */
        private int strafeTimer;
        private int strafeSide;
        /**
         * Read only in gameMode 0 at death. 0 counts owner.weapon's type, 1 the bomb gun's and 2
         * the shield gun's, each as stat 6 plus the gun type. Other values add no weapon stat.
         */
        private byte attackSource;           // источник последнего попадания

        /**
         * Row of GameScreen2.sceneData[1] used for route hops. Columns 0 and 1 give the x and z of
         * the pair's first point, and columns 2 and 3 give its second point. y is always 0.
         */
        private int routeIndex;              // индекс пары точек маршрута
        /**
         * Set only for kind 3, to 200 at spawn. While it is positive, a kind 3 in behavior 8
         * spends hits on it instead of health, chooseAttack uses behavior 6 and the skin damage
         * step waits.
         */
        private int chargePoints;
        /**
         * Counts ticks of the phase 2 transition. Even steps set scale 1.2, multiples of 4 set 1.0
         * and odd steps leave it alone, so the size changes every second tick.
         */
        private int pulseStep;
        /**
         * Rows of behaviorTable are matched on column 0 against this value. State 6 disables the
         * timed advance, so only forceAdvance leaves it.
         */
        private byte behaviorState;          // текущее состояние в таблице переходов
        /**
         * Counts updates with moving set since the last table advance. A timed advance needs it to
         * reach idleLimit, which reset sets to 10. It keeps counting while an attack or reaction
         * blocks the advance, so the table is consulted on the first eligible update afterwards.
         */
        private short idleTicks;
        private short idleLimit;
        /**
         * Extra ticks a stagger (behavior 11) holds its last frame before recovering, drawn as
         * 0..29.
         */
        private int stepTimer;
        /**
         * Impact point for hit effects, rebuilt on each takeHit. It is null when aimDistance < 0
         * or the owner has no lastPosition.
         */
        private Vec3 hitPoint;
        /**
         * maxRange and minRange bound the player distance for condition 2 rows. minRange also ends
         * behavior 31 approaches.
         */
        private static int maxRange = 120;
        private static int minRange = 40;
        /**
         * Number of ticks hitTimer runs after a hit or a finished reaction, making condition 1
         * rows eligible.
         */
        private static int hitWindow = 10;

        public EnemyController(){
            // Takes the next instance number and the shared GameRoot. Tables, stats and owner come
            // later from spawn.
            id = counter;
            counter++;
            sprite = new SceneGroup();
            scene = GameRoot.getInstance();
        }

        public final void reset(){
            // Cleared first because setBehavior ignores a request for the current behavior. This
            // way the chosen opening animation always starts.
            behavior = -1;
            hitTimer = 0;
            // Starts the post-death countdown (see deathCountdown) so the drop and removal happen
            // after a fixed number of finished animation ticks.
            deathCountdown = 10;
            sprite.visible = true;
            active = true;

            // pathIndex here still holds the value from the last setPosition or update. Off route
            // the enemy walks (resumeWalk), a kind 4 starts behavior 10, and others stand in
            // behavior 0. All three use endMode 3, so the animation loops.
            if(pathIndex < 0){
                resumeWalk();
            } else if(kind == 4){
                setBehavior((byte)10, (byte)1, (byte)3, true);
            } else {
                setBehavior((byte)0, (byte)1, (byte)3, true);
            }

            // randomInt(100) gives 0..99, so values 50..99 set preferRetreat: a 50% chance.
            int rnd = (BaseCanvas.randomInt(100));
            if(rnd >= 50 && kind != 3){
                preferRetreat = true;
            } else {
                preferRetreat = false;
            }

            idleLimit = 10;
            pauseTicks = 0;
            routeStep = 0;
            pieceLost = false;
            stunned = false;
            phaseChanging = false;
            pausing = false;
            // moving is set only when the enemy is on a route. Off route it keeps its previous
            // value.
            pathIndex = findPathIndex();
            if(pathIndex >= 0){
                moving = true;
            }
        }

        // Снимает противника со сцены и освобождает занятый им объект
        public final void removeFromScene(){
            // Scale is reset because the phase 2 boss switch enlarges the sprite to 1.35.
            sprite.scale.set(1.0f, 1.0f, 1.0f);
            sprite.updateTransform();
            sprite.visible = false;
            active = false;
            moving = false;
            // In game state 8 only the visual removal happens. Slot release, spawn scheduling and
            // the spawnCount decrement are skipped.
            if(GameStateMachine.getInstance().getState() != 8){
                if (GameScreen2.nextSpawnTime <= 0) {
                    // A new spawn delay is drawn only when none is pending: a base plus
                    // 0..spread-1, both from sceneData[7][frameBonus]. Example: base 100 and
                    // spread 50 give 100..149.
                    GameScreen2.nextSpawnTime = (GameScreen2.sceneData[7][GameScreen2.frameBonus][0] + BaseCanvas.randomInt(GameScreen2.sceneData[7][GameScreen2.frameBonus][1]));
                }
                if(GameScreen2.actors != null){
                    if ((actorSlot >= 0) && (actorSlot < GameScreen2.actors.length)) {
                        if(GameScreen2.actors[actorSlot] != null) {
                            GameScreen2.actors[actorSlot].inUse = false;
                            // Cleared only inside this check. If the actors array is missing,
                            // actorSlot keeps its old value.
                            actorSlot = -1;
                        }
                    }
                }
                // Decremented once per call, so removeFromScene must be called only once for each
                // spawned enemy.
                GameScreen2.spawnCount--;
            }
        }

        public final void setMoving(boolean value){
            moving = value;
        }

        // Настройка экземпляра под заданный тип противника по таблицам данных
        public final boolean spawn(int type, Player2 caller) {

            enemyType = type;
            // Column 1 gives kind, which chooses many branches. Kind 1 walks with behavior 7 at
            // twice getStat(4), 2 gets the extra 100 on slot 1 and the part 6 effect, 3 gets
            // charge points, and 4 uses behaviors 10, 16 and 19.
            kind = BaseCanvas.tables[0][enemyType][1];
            // Slot 0 scales column 4 by world, gold and difficulty and adds column 5. Example:
            // column 4 = 5, column 5 = 20, worldIndex 0, gold 0, difficulty 1 gives 5 * (1 + 0 +
            // 2) + 20 = 35.
            stats[0] = (BaseCanvas.tables[0][enemyType][4] * ((GameScreen2.worldIndex + 1) + (15 * GameScreen2.gold) + (GameScreen2.difficulty << 1)) + BaseCanvas.tables[0][enemyType][5]);
            // Slot 1 is column 6 percent of slot 0. Kind 2 adds 100, and the result is floored at
            // 10. Example: 35 at 50% gives 17.5, or 117.5 for kind 2, while 35 at 20% gives 7,
            // which is raised to 10.
            stats[1] = stats[0] * (((float)BaseCanvas.tables[0][enemyType][6])/100.f);
            if(kind == 2){
                stats[1] += 100;
            }
            if(stats[1] < 10){
                stats[1] = 10;
            }
            stats[2] = BaseCanvas.tables[0][enemyType][8];
            stats[3] = BaseCanvas.tables[0][enemyType][9];
            // Slots 4 and 5 both take column 7 divided by 10. moveToward uses getStat(4) as the
            // step length and getStat(5) as the strafe distance.
            stats[4] = (((float)(BaseCanvas.tables[0][enemyType][7]))/10.0f);
            stats[5] = (((float)BaseCanvas.tables[0][enemyType][7])/10.0f);
            stats[6] = 0;
            stats[7] = 0;
            // Slots 6 to 10 are fixed values, the same for every type.
            stats[8] = 16.0f;
            stats[9] = 3.5f;
            stats[10] = 17.0f;
            // Slot 11, from column 3, is the impact level a hit must reach in takeHit to trigger a
            // flinch or stagger.
            stats[11] = BaseCanvas.tables[0][enemyType][3];

            hasShield = false;
            hasRanged = false;
            if (kind == 3) {
                chargePoints = 200;
            }

            // Runs only after all twelve slots are filled.
            initStats();

            sprite.load("ENEMY2", 64);
            // Column 2 chooses which parts get state 0. 3 gives {1,6} with a shield, 4 gives {2,6}
            // with ranged, 6 gives {6} with both, and any other value gives {1,2,6} with neither.
            int[] parts;
            if(BaseCanvas.tables[0][enemyType][2] == 3) {
                parts = new int[] { 1, 6 };
                hasShield = true;
            } else if(BaseCanvas.tables[0][enemyType][2] == 4){
                parts = new int[] { 2, 6 };
                hasRanged = true;
            } else if(BaseCanvas.tables[0][enemyType][2] == 6){
                parts = new int[] { 6 };
                hasShield = true;
                hasRanged = true;
            }  else {
                parts = new int[] { 1, 2, 6 };
            }
            for (int i = 0; i < parts.length; i++) {
                sprite.setPartState(parts[i], (byte) 0);
            }
            // Kind 2 sets part 6 to state 1. takeHit sets it back to 0 once gauges[1] falls to
            // stats[1] - 100.
            if(kind == 2) {
                sprite.setPartState(6, (byte) 1);
            }
            // Types 17 and above use skin f2, types below 10 use e0, and types 10..16 get f0 or f1
            // at random. The same skin goes on texture slots 0, 3, 4 and 5.
            if(enemyType >= 17){
                    sprite.setTexture(0, 0, "f2");
                    sprite.setTexture(3, 0, "f2");
                    sprite.setTexture(4, 0, "f2");
                    sprite.setTexture(5, 0, "f2");
            } else {
                if(enemyType < 10){
                    sprite.setTexture(0, 0, "e0");
                    sprite.setTexture(3, 0, "e0");
                    sprite.setTexture(4, 0, "e0");
                    sprite.setTexture(5, 0, "e0");
                } else {
                    int skinNum = BaseCanvas.randomInt(2);
                    sprite.setTexture(0, 0, "f" + skinNum);
                    sprite.setTexture(3, 0, "f" + skinNum);
                    sprite.setTexture(4, 0, "f" + skinNum);
                    sprite.setTexture(5, 0, "f" + skinNum);
                }
            }
            sprite.updateTransform();

            // animSequences[behavior] lists rows of frameTable. Each row's column 0 is its first
            // frame and column 1 its last.
            frameTable = SceneGroup.frameTables[1];
            animSequences = BaseCanvas.sequences[1];

            // Boss types start on a phase 0 table of their own: 17 uses 15, 18 uses 8 and 19 uses
            // 16. update swaps the table at each phase. Other types use the table with their own
            // index. phase is reset only for these three types.
            if(enemyType == 17) {
                behaviorTable = BaseCanvas.behaviors[15];
                phase = 0;
            } else if(enemyType == 18) {
                behaviorTable = BaseCanvas.behaviors[8];
                phase = 0;
            } else if(enemyType == 19) {
                behaviorTable = BaseCanvas.behaviors[16];
                phase = 0;
            } else {
                behaviorTable = BaseCanvas.behaviors[enemyType];
            }
            damageShown = false;

            owner = caller;

            // Faces the sprite by rotating -90 degrees about the Y axis.
            sprite.node.setOrientation(-90.0f, 0.0f, 1.0f, 0.0f);
            targetSlot = -1;
            dead = false;
            return true;
        }

        public final void setPosition(float x, float y, float z) {
            sprite.setPosition(x, y, z);
            // Ray casts in canKnockBack start from pickSprite, so it must point at this sprite
            // before any movement check.
            pickSprite = sprite;
            // Recomputed because the route segment depends on the new position. reset and update
            // read it.
            pathIndex = findPathIndex();
        }

        public final void update() {

            // Once either getStat(0) or getStat(1) is at or below 0, any pause is dropped so death
            // handling is not delayed.
            if (getStat((byte) 0) <= 0 || getStat((byte) 1) <= 0) {
                pauseTicks = 0;
                pausing = false;
            } else if (pauseTicks > 0) {
                if (pauseTicks <= 1) {
                    pausing = false;
                } else {
                    pausing = true;
                }
                pauseTicks--;
                return;
            }

            // Refreshed on every unpaused tick, before behaviors choose between route, scene
            // object and player.
            pathIndex = findPathIndex();

            if (!pausing) {
                // Смена фазы босса при падении здоровья до 70% и до 30%
                if ((enemyType > 16) && (phase < 2) && !phaseChanging && !dead && behavior != 9) {
                    if (getStat((byte) 0) / getValue((byte) 0) <= 0.7f && phase == 0) {
                        phase = 1;
                        if(enemyType == 17) {
                            behaviorTable = BaseCanvas.behaviors[16];
                        } else if(enemyType == 18) {
                            behaviorTable = BaseCanvas.behaviors[13];
                        } else if(enemyType == 19) {
                            behaviorTable = BaseCanvas.behaviors[17];
                        }
                        // Phase 1 sets gauges[0] to getValue(0), and phase 2 sets it to half of
                        // that. Behavior 1 with endMode 0 plays the transition and returns to
                        // behavior 0 at its end, which the phaseChanging branch below detects.
                        gauges[0] = getValue((byte) 0);
                        phaseChanging = true;
                        setBehavior((byte)1, (byte)1, (byte)0, true);
                    } else if (getStat((byte) 0) / getValue((byte) 0) <= 0.3f && phase == 1) {
                        phase = 2;
                        pulseStep = 0;
                        behaviorTable = BaseCanvas.behaviors[enemyType];
                        gauges[0] = getValue((byte) 0) / 2.0f;
                        phaseChanging = true;
                        setBehavior((byte) 1, (byte) 1, (byte) 0, true);
                    }
                }
            }

            // Only the boss transition is processed while phaseChanging is set; normal behaviors,
            // timers and table transitions wait.
            if (phaseChanging) {
                // Once behavior is no longer 1, the switch ends. forceAdvance with state 0 then
                // makes the new table choose a behavior later in this update if moving is set.
                // Phase 2 also leaves the boss at 1.35 scale.
                switch (phase) {
                    case 1:
                        if(behavior != 1) {
                            phaseChanging = false;
                            forceAdvance = true;
                            behaviorState = 0;
                        }
                        break;
                    case 2:
                        if(behavior != 1) {
                            phaseChanging = false;
                            sprite.scale.set(1.35f, 1.35f, 1.35f);
                            gauges[9] = 5.0f;
                            forceAdvance = true;
                            behaviorState = 0;
                        } else {
                            // пульсация размера во время смены фазы
                            pulseStep++;
                            if(pulseStep % 4 == 0){
                                sprite.scale.set(1.0f, 1.0f, 1.0f);
                            } else if(pulseStep % 2 == 0){
                                sprite.scale.set(1.2f, 1.2f, 1.2f);
                            }
                        }
                        sprite.updateTransform();
                        break;
                    default:
                        break;
                }
            } else {
                switch (behavior) {
                    case 0:
                        behaviorState = 0;
                        // Idle next to an occupied scene object. Standing exactly on standPos
                        // means its own use has finished, so the enemy walks on. An object with
                        // kind > 0 is attacked, and a free object is taken.
                        if ((pathIndex < 0) && (actorSlot >= 0)) {
                            if(sprite.position.sameAs(GameScreen2.actors[actorSlot].standPos)){
                                resumeWalk();
                            } else {
                                if (GameScreen2.actors[actorSlot].value > 0) {
                                    if(actionTimer <= 0) {
                                        chooseAttack();
                                    }
                                } else {
                                    if (!GameScreen2.actors[actorSlot].inUse) {
                                        // Uses a copy, so the sprite does not share the actor's
                                        // standPos object.
                                        sprite.position = GameScreen2.actors[actorSlot].standPos.copy();
                                        sprite.lookAt(GameScreen2.actors[actorSlot].targetPos);
                                        sprite.updateTransform();
                                        // Behavior 9 with endMode 0 plays the object use. inUse
                                        // stops other enemies from taking the same object.
                                        setBehavior((byte)9, (byte)1, (byte)0, true);
                                        GameScreen2.actors[actorSlot].inUse = true;
                                    }
                                }
                            } } else {
                            // Outside scene-object duty, the enemy attacks when the player is
                            // within owner.getStat(8) and actionTimer has run out.
                            if (owner.lastPosition.subtract(sprite.position).length() < owner.getStat((byte)8)) {
                                if(actionTimer <= 0) {
                                    chooseAttack();
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 10:
                        // Walking behaviors: 2, 3 and 10 move at getStat(4), 7 at twice that speed
                        // and 8 at half.
                        moveToward(getStat((byte) 4));
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 12:
                    case 13:
                        // удар наносится на четвертом кадре анимации атаки
                        int nextFrame = sprite.getFrame() + 1;
                        // The frame about to be shown is compared with the current row's first
                        // frame plus 4, so the strike happens once per pass of that row. Example:
                        // a row starting at 40 strikes when moving to frame 44. actionTimer then
                        // holds off the next chooseAttack for getStat(3) ticks.
                        if(nextFrame == frameTable[animSequences[behavior][sequenceIndex]][0] + 4){
                            actionTimer = (int)getStat((byte) 3);
                            strikeTarget();
                        }
                        break;
                    case 7:
                        moveToward((getStat((byte) 4) * 2.0f));
                        break;
                    case 8:
                        moveToward((getStat((byte) 4) / 2.0f));
                        break;
                    case 9:
                        if (animationDone()) {
                            // Object use has finished, so the slot is released before deciding
                            // what comes next.
                            pathIndex = findPathIndex();
                            if (actorSlot >= 0) {
                                GameScreen2.actors[actorSlot].inUse = false;
                                actorSlot = -1;
                            }
                            // Gauge values of 1 or less here are the ones takeHit clamped to 1
                            // during use, so an enemy finished off while using the object dies
                            // only now. An empty gauge 1 counts as a kill and an empty gauge 0 as
                            // a non-kill death.
                            if(gauges[1] <= 1) {
                                gauges[1] = 0;
                                dying = true;
                                moving = false;
                                pauseTicks = 0;
                                if (owner.killStreak < 10) {
                                    owner.killStreak++;
                                }
                            } else {
                                    if(gauges[0] <= 1) {
                                        gauges[0] = 0;
                                        if ((behavior == 29) || (behavior == 32)){
                                            setBehavior((byte) 30, (byte) 1, (byte) 2, true);
                                        } else {
                                            setBehavior((byte) 20, (byte) 1, (byte) 2, true);
                                        }
                                        dying = false;
                                        moving = false;
                                        if (owner.killStreak > 1) {
                                            owner.killStreak = 0;
                                        }
                                        pauseTicks = 0;
                                    } else {
                                        // Survivors resume walking. Kind 4 steps 10 forward into
                                        // behavior 24, kind 1 takes behavior 7, and others take 3
                                        // or 2 according to preferRetreat.
                                        moving = true;
                                        if (kind == 4) {
                                            sprite.moveForward(10.0f);
                                            setBehavior((byte) 24, (byte) 1, (byte) 0, true);
                                        } else if (kind == 1) {
                                            setBehavior((byte) 7, (byte) 1, (byte) 3, true);
                                        } else if (preferRetreat) {
                                            setBehavior((byte) 3, (byte) 1, (byte) 3, true);
                                        } else {
                                            setBehavior((byte) 2, (byte) 1, (byte) 3, true);
                                        }
                                    }
                                }
                        } else if (sprite.getFrame() == 96) {
                            sprite.moveForward(1.0f);
                        } else if (sprite.getFrame() == 97) {
                            sprite.moveForward(0.5f);
                        } else if (sprite.getFrame() == 98) {
                            sprite.moveForward(1.0f);
                        } else if (sprite.getFrame() == 99) {
                            sprite.moveForward(0.5f);
                        } else if (sprite.getFrame() == 102) {
                            sprite.moveForward(0.8f);
                        } else if (sprite.getFrame() == 103) {
                            sprite.moveForward(0.4f);
                        } else if (sprite.getFrame() == 104) {
                            sprite.moveForward(0.8f);
                        } else if (sprite.getFrame() == 105) {
                            sprite.moveForward(0.5f);
                        } else if (sprite.getFrame() == 106) {
                            sprite.moveForward(1.0f);
                        } else if (sprite.getFrame() == 107) {
                            sprite.moveForward(1.2f);
                        } else if (sprite.getFrame() == 108) {
                            sprite.moveForward(1.0f);
                        } else if (sprite.getFrame() == 109) {
                            sprite.moveForward(0.8f);
                        }
                        break;
                    case 11:
                        if (animationDone()) {
                            // After a stagger (behavior 11) the enemy stays on its last frame for
                            // stepTimer extra ticks (0..29 from knockBackAndStun or takeHit) before
                            // recovering.
                            if(stepTimer>0){
                                stepTimer--;
                            } else {
                                setBehavior((byte) 23, (byte) 1, (byte) 0, true);
                                hitTimer = hitWindow;
                            }
                        }
                        break;
                    case 14:
                    case 17:
                        if (animationDone()) {
                            // Flinch animations end in the walk of the group they came from: 14
                            // and 17 go to 2, 15 and 18 to 3, and 16 to 10. Each restarts hitTimer
                            // so condition 1 rows can fire.
                            setBehavior((byte) 2, (byte) 1, (byte) 3, true);
                            hitTimer = hitWindow;
                        }
                        break;
                    case 15:
                    case 18:
                        if (animationDone()) {
                            setBehavior((byte) 3, (byte) 1, (byte) 3, true);
                            hitTimer = hitWindow;
                        }
                        break;
                    case 16:
                        if (animationDone()) {
                            setBehavior((byte) 10, (byte) 1, (byte) 3, true);
                            hitTimer = hitWindow;
                        }
                        break;
                    // анимации смерти
                    case 19:
                    case 20:
                    case 30:
                        if(moving){
                            moving = false;
                        }
                        // Death runs with endMode 2, which holds the last frame, so animationDone
                        // stays true. On the first done tick deathCountdown is 10 and dropItem
                        // runs. It then counts down for 10 ticks, and the 11th done tick removes
                        // the enemy and updates the counters.
                        if (animationDone()) {
                            if (deathCountdown == 0) {
                                removeFromScene();
                                // dying separates kills from non-kill deaths. A kill raises
                                // enemiesKilled and, in gameMode 0, owner.hitCount. Otherwise
                                // coinsSpent rises and any running hitCount is passed to
                                // updateBestStreak and cleared.
                                if(dying) {
                                    GameScreen2.enemiesKilled++;
                                    if(GameScreen2.gameMode == 0) {
                                        owner.hitCount++;
                                        GameScreen2.incrementStat((byte)1);
                                    }
                                } else {
                                    GameScreen2.coinsSpent++;
                                    if(owner.hitCount > 0){
                                        GameScreen2.updateBestStreak(owner.hitCount);
                                        owner.hitCount = 0;
                                    }
                                }
                                if(GameScreen2.gameMode == 0){
                                    if (attackSource == 0) {
                                        GameScreen2.incrementStat((byte)(6 + owner.weapon.gunType));
                                    } else if(attackSource == 1) {
                                        GameScreen2.incrementStat((byte)(6 + Gun.bombGun.gunType));
                                    } else if(attackSource == 2) {
                                        GameScreen2.incrementStat((byte)(6 + Gun.shieldGun.gunType));
                                    }
                                    GameScreen2.incrementStat((byte)0);
                                }
                                // Shows the remaining count: waveEnemyCount minus kills minus
                                // non-kill deaths. Example: 20 - 12 - 3 leaves 5.
                                scene.getScreen("world").getElement("st" + 17).drawText(28, "" + (GameScreen2.waveEnemyCount - GameScreen2.enemiesKilled - GameScreen2.coinsSpent), 9, 14);
                            } else {
                                if(deathCountdown >= 10){
                                    dropItem();
                                }
                                deathCountdown--;
                            }
                        }
                        break;
                    case 21:
                        // Behavior 21 leads into 8, the half-speed walk that ends near the player
                        // in 22. Behaviors 22, 23, 25 and 27 return to standing, 24 goes to 10, 26
                        // to 2 and 28 to 3.
                        if (animationDone()) {
                            setBehavior((byte) 8, (byte) 1, (byte) 3, true);
                        }
                        break;
                    case 22:
                        if (animationDone()) {
                            setBehavior((byte) 0, (byte) 1, (byte) 0, true);
                        }
                        break;
                    case 23:
                        if (animationDone()) {
                            setBehavior((byte) 0, (byte) 1, (byte) 0, true);
                        }
                        break;
                    case 24:
                        if (animationDone()) {
                            setBehavior((byte) 10, (byte) 1, (byte) 3, true);
                        }
                        break;
                    case 25:
                        if (animationDone()) {
                            setBehavior((byte) 0, (byte) 1, (byte) 0, true);
                        }
                        break;
                    case 26:
                        if (animationDone()) {
                            setBehavior((byte) 2, (byte) 1, (byte) 3, true);
                        }
                        break;
                    case 27:
                        if (animationDone()) {
                            setBehavior((byte) 0, (byte) 1, (byte) 0, true);
                        }
                        break;
                    case 28:
                        if (animationDone()) {
                            setBehavior((byte) 3, (byte) 1, (byte) 3, true);
                        }
                        break;
                    case 29:
                    case 32:
                        // Lunge (29 and 32): frame 289 turns to the player and steps 5, and frames
                        // 290 to 292 step 10. Frames 291 and 292 each call strikeTarget, which
                        // does its own range check. Forward steps need a free ray and no enemy
                        // ahead. Beyond 40 units, each of those frames also strafes to the side
                        // chosen by flipped when that side is free.
                        if (!animationDone()) {
                            if (sprite.position.subtract(owner.lastPosition).length() <= 40.0f) {
                                if (sprite.getFrame() == 289) {
                                    sprite.lookAt(owner.lastPosition);
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(5.0f);
                                    }
                                } else if (sprite.getFrame() == 290) {
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(10.0f);
                                    }
                                } else if (sprite.getFrame() == 291) {
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(10.0f);
                                    }
                                    strikeTarget();
                                } else if (sprite.getFrame() == 292) {
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(10.0f);
                                    }
                                    strikeTarget();
                                }
                            } else {
                                if (sprite.getFrame() == 289) {
                                    sprite.lookAt(owner.lastPosition);
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(5.0f);
                                    }
                                    if (!flipped && canMove((byte) 3)) {
                                        sprite.strafe(-getStat((byte) 5));
                                    } else if (flipped && canMove((byte) 2)) {
                                        sprite.strafe(getStat((byte) 5));
                                    }
                                } else if (sprite.getFrame() == 290) {
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(10.0f);
                                    }
                                    if (!flipped && canMove((byte) 3)) {
                                        sprite.strafe(-getStat((byte) 5));
                                    } else if (flipped && canMove((byte) 2)) {
                                        sprite.strafe(getStat((byte) 5));
                                    }
                                } else if (sprite.getFrame() == 291) {
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(10.0f);
                                    }
                                    if (!flipped && canMove((byte) 3)) {
                                        sprite.strafe(-getStat((byte) 5));
                                    } else if (flipped && canMove((byte) 2)) {
                                        sprite.strafe(getStat((byte) 5));
                                    }
                                    strikeTarget();
                                } else if (sprite.getFrame() == 292) {
                                    if (canMove((byte) 1) && hasClearPath()) {
                                        sprite.moveForward(10.0f);
                                    }
                                    if (!flipped && canMove((byte) 3)) {
                                        sprite.strafe(-getStat((byte) 5));
                                    } else if (flipped && canMove((byte) 2)) {
                                        sprite.strafe(getStat((byte) 5));
                                    }
                                    strikeTarget();
                                }
                            }
                        } else {
                            // The finished lunge forces a table advance later in this same update
                            // when moving is set.
                            forceAdvance = true;
                        }
                        break;
                    // сближение с игроком до безопасной дистанции
                    case 31:
                        moveToward(getStat((byte) 4));

                        // The approach (behavior 31) ends within minRange (40). Kind 4 then goes
                        // to 10, kind 1 to 7, and others walk with 3 or 2.
                        if(owner.lastPosition.subtract(sprite.position).length() <= minRange){
                            if(kind == 4) {
                                setBehavior((byte) 10, (byte) 1, (byte) 3, true);
                            } else if (kind == 1){
                                setBehavior((byte) 7, (byte) 1, (byte) 3, true);
                            } else if (preferRetreat) {
                                setBehavior((byte) 3, (byte) 1, (byte) 3, true);
                            } else {
                                setBehavior((byte) 2, (byte) 1, (byte) 3, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // actionTimer counts down only outside phase switches. chooseAttack is called only
                // when it is at 0 or below.
                if(actionTimer > 0){
                    actionTimer--;
                }
                // Переход к анимации смерти, когда здоровье исчерпано
                if ((animationDone()) && (gauges[1] <= 0) && (dying)) {
                    // dying comes from takeHit or from the end of object use. Waiting for
                    // animationDone lets the current flinch or attack finish first. Kind 4 then
                    // uses 19, a lunge uses 30 and others use 20, all with endMode 2.
                    if(kind == 4) {
                        setBehavior((byte) 19, (byte) 1, (byte) 2, true);
                    } else if ((behavior == 29) || (behavior == 32)){
                        setBehavior((byte) 30, (byte) 1, (byte) 2, true);
                    } else {
                        setBehavior((byte) 20, (byte) 1, (byte) 2, true);
                    }
                    moving = false;
                }

                if(hitTimer > 0){
                    hitTimer--;
                }

                // Выбор следующего поведения по таблице переходов
                if (moving) {
                    idleTicks++;
                    boolean doAdvance = false;
                    if (forceAdvance) {
                        doAdvance = true;
                    } else if ((routeStep <= 0) && (behaviorState != 6) && (idleTicks >= idleLimit)) {
                        if((behavior == 4) || (behavior == 5) || (behavior == 6) || (behavior == 12) || (behavior == 13)){
                            // атаку не прерываем
                        } else if((behavior >= 21) && (behavior <= 28)){
                            // переходные анимации не прерываем
                        } else if(behavior == 11){
                        } else {
                            doAdvance = true;
                        }
                    }
                    if(doAdvance) {
                        idleTicks = 0;
                        forceAdvance = false;
                        // Rows are scanned in order, and the first row for the current state that
                        // passes wins. Each candidate row gets a fresh roll. Example: rows with
                        // chances 30 and 100 for one state give the first row 30% and the second
                        // the remaining 70%.
                        for (int i = 0; i < behaviorTable.length; i++) {
                            if (behaviorTable[i][0] == behaviorState) {
                                randomRoll = BaseCanvas.randomInt(100);
                                boolean rowPasses = false;

                                short[] transitionRow = behaviorTable[i];
                                switch(transitionRow[1]){
                                    case 0:
                                        rowPasses = rollBelow(transitionRow[3]);
                                        break;
                                    case 1:
                                        rowPasses = rollBelow(transitionRow[3]) && hitTimer > 0;
                                        break;
                                    case 2:
                                        rowPasses = rollBelow(transitionRow[3]) && owner.lastPosition.subtract(sprite.position).length() > minRange && owner.lastPosition.subtract(sprite.position).length() < maxRange;
                                        break;
                                    default:
                                        rowPasses = false;
                                        break;
                                }
                                if(rowPasses) {
                                    // The new state picks a behavior. 0 stands (walks end with 22,
                                    // 27 or 25; kind 4 uses 10), 1 and 4 walk when the player is
                                    // beyond reach, and 2 plays behavior 1. 3 starts a charge (21,
                                    // then 8) while chargePoints remain, 5 approaches (31), 6
                                    // lunges (32) on the player's segment, and 7 takes the
                                    // double-speed walk. If a state's own test fails, the state
                                    // still changes but the behavior stays.
                                    behaviorState = (byte) behaviorTable[i][2];
                                    switch (behaviorState) {
                                        case 0:
                                            if(kind == 4) {
                                                setBehavior((byte) 10, (byte) 1, (byte) 3, true);
                                            } else if(behavior == 8){
                                                setBehavior((byte) 22, (byte) 1, (byte) 0, true);
                                            } else if(behavior == 3){
                                                setBehavior((byte) 27, (byte) 1, (byte) 0, true);
                                            } else if(behavior == 2){
                                                setBehavior((byte) 25, (byte) 1, (byte) 0, true);
                                            } else {
                                                setBehavior((byte) 0, (byte) 1, (byte) 3, true);
                                            }
                                            break;
                                        case 1:
                                        case 4:
                                            if(kind == 4) {
                                                setBehavior((byte) 10, (byte) 1, (byte) 3, true);
                                            } else if(owner.lastPosition.subtract(sprite.position).length() > owner.getStat((byte)8)){
                                                if(kind == 1){
                                                    setBehavior((byte) 7, (byte) 1, (byte) 3, true);
                                                } else if(preferRetreat){
                                                    setBehavior((byte) 3, (byte) 1, (byte) 3, true);
                                                } else {
                                                    setBehavior((byte) 2, (byte) 1, (byte) 3, true);
                                                }
                                            }
                                            break;
                                        case 2:
                                            if(kind == 4) {
                                                behaviorState = 1;
                                                setBehavior((byte) 10, (byte) 0, (byte) 3, true);
                                            } else {
                                                setBehavior((byte) 1, (byte) 1, (byte) 0, true);
                                            }
                                            break;
                                        case 3:
                                            if(behavior != 8 && chargePoints > 0){
                                                setBehavior((byte) 21, (byte) 1, (byte) 0, true);
                                            }
                                            break;
                                        case 5:
                                            if(owner.lastPosition.subtract(sprite.position).length() > owner.getStat((byte)8)) {
                                                setBehavior((byte) 31, (byte) 1, (byte) 3, true);
                                            }
                                            break;
                                        // уклонение в сторону, если игрок на том же участке маршрута
                                        case 6:
                                            if (pathIndex == owner.pathIndex) {
                                                if(behavior != 32){
                                                    if(flipped){
                                                        flipped = false;
                                                    } else {
                                                        flipped = true;
                                                    }
                                                }
                                                setBehavior((byte)32, (byte)1, (byte)0, true);
                                            }
                                            break;
                                        case 7:
                                            if(owner.lastPosition.subtract(sprite.position).length() > owner.getStat((byte)8)) {
                                                setBehavior((byte) 7, (byte) 1, (byte) 3, true);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    idleTicks = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Переключение кадров анимации
            if (behavior >= 0) {
                // timeScale is a fixed-point factor where 1024 means 1.0. Frame 40 gives time 40
                // at 1024 and 20 at 512.
                int animTime = sprite.getFrame() * sprite.timeScale >> 10;
                sprite.setAnimTime(animTime);
                sprite.setFrame(sprite.getFrame() + 1);
                if (sequenceIndex >= animSequences[behavior].length) {
                    sequenceIndex = (byte) (animSequences[behavior].length - 1);
                }
                int frameRow = animSequences[behavior][sequenceIndex];
                // Passing the row's last frame moves to the next row. After the final row, endMode
                // decides: 0 returns to standing (12 and 13 go to behavior 10), 1 replays the last
                // row, 2 holds the last frame by stepping back one, and 3 restarts the whole
                // sequence.
                if (sprite.getFrame() > frameTable[frameRow][1]) {
                    sequenceIndex++;

                    if (sequenceIndex >= animSequences[behavior].length) {
                        if (mode == 0) {
                            if (behavior != 12 && behavior != 13) {
                                setBehavior((byte) 0, (byte) 1, (byte) 3, true);
                            } else {
                                setBehavior((byte) 10, (byte) 1, (byte) 3, true);
                            }
                        } else if (mode == 1) {
                            sequenceIndex--;
                            sprite.setFrame(frameTable[animSequences[behavior][sequenceIndex]][0]);
                        } else if (mode == 2) {
                            sequenceIndex--;
                            sprite.setFrame(sprite.getFrame() - 1);
                        } else if (mode == 3) {
                            sequenceIndex = 0;
                            sprite.setFrame(frameTable[animSequences[behavior][sequenceIndex]][0]);
                        }
                    }
                    else {
                        int nextRow = animSequences[behavior][sequenceIndex];
                        sprite.setFrame(frameTable[nextRow][0]);
                    }
                }
            }
        }

        private boolean rollBelow(short thr) {
            // A strict comparison against a roll of 0..99, so a chance of 0 never passes and 100
            // or more always passes.
            if (randomRoll < (thr)) {
                return true;
            } else {
                return false;
            }
        }

        // Получение урона: source 2 и 3 проходят даже сквозь блокирующие состояния
        public final void takeHit(int damage, boolean force, byte impact, byte source) {

            // This test comes before the source check, so during a boss switch even sources 2 and
            // 3 are ignored and hitTimer is not restarted.
            if (phaseChanging) {
                return;
            }

            if(source != 2 && source != 3) {
                if ((!pausing) && (phaseChanging)) {
                    return;
                }
                // For other sources, an enemy whose reward is already paid, or one that is
                // staggered (behavior 11), takes no further hits.
                if (dead) {
                    return;
                }
                if (behavior == 11) {
                    return;
                }
            }

            if (owner == null) return;

            // With armor disabled, 80% of hits become forced. Forced hits lower gauge 1 and,
            // except for kind 2, gauge 0; unforced hits lower only gauge 0. Gauge 1 reaching 0 is
            // the kill path, and gauge 0 reaching 0 is the non-kill death.
            if(!GameScreen2.armorEnabled && GameScreen2.randomInt(100) < 80){
                force = true;
            }

            attackSource = source;

            // Negative damage becomes 1, while zero stays 0.
            if(damage < 0){
                damage = 1;
            }

            // Двойной урон
            if(owner.cooldowns[1] > 0 && (damage < 99999)) {
                damage <<= 1;
            }

            hitPoint = null;
            if (aimDistance >= 0) {
                if (owner.lastPosition != null) {
                    // Impact point placed along the player's view line (offset by aimDistance - 5). Its
                    // height grows with distance times the spread at the player's aim level. A
                    // stunned kind 4 is hit low, at height 3.
                    hitPoint = owner.lastPosition.add(owner.viewCamera.direction.scale(-(aimDistance - 5)));
                    hitPoint.y = (15 + (sprite.position.subtract(owner.lastPosition).length() * BaseCanvas.sinOf(owner.tiltAngle)));
                    if((kind == 4) && (stunned)) {
                        hitPoint.y = 3;
                    }
                }
            }

            // A charging kind 3 (behavior 8) spends damage on chargePoints and returns before the
            // gauges and hitTimer change. Example: 200 points and hits of 80 leave 120, then 40,
            // then -40. The last hit clears part 1, ends the charge with behavior 22 and drops
            // ranged attacks.
            if((kind == 3) && (behavior == 8) && (damage < 99999)){
                Effects.spawn((byte) 1, hitPoint, owner.viewCamera.direction);
                chargePoints -= damage;
                if(chargePoints <= 0) {
                    sprite.setPartState(1, (byte)0);
                    setBehavior((byte)22, (byte)1, (byte)0, true);
                    hasRanged = false;
                    Effects.spawn((byte) 8, sprite.position, sprite.direction);
                }
                return;
            }

            if(force){
                gauges[1] -= damage;

                if(kind != 2) {
                    gauges[0] -= damage;
                }

                if(hitPoint != null){
                    Effects.spawn((byte) 0, hitPoint, owner.viewCamera.direction);
                }
            } else {
                gauges[0] -= damage;

                if(hitPoint != null){
                    Effects.spawn((byte) 0, hitPoint, owner.viewCamera.direction);
                }
            }

            // During object use both gauges are held at 1 instead of dropping to 0, so the death
            // checks below do not fire. Case 9 of update finishes the death when the use animation
            // ends. The reward is still paid here, once, guarded by dead.
            if(behavior == 9){
                if(gauges[1] <= 0){
                    gauges[1] = 1.0f;
                    gauges[0] = 1.0f;

                    sprite.setPartState(3, (byte)0);
                    if(!dead) {
                        sprite.position.copy();
                        Vec3 hitP = owner.lastPosition.add(owner.viewCamera.direction.scale(-(aimDistance - 5)));
                        hitP.y = 14;
                        Effects.spawn((byte) 2, hitP, owner.viewCamera.direction);

                        // The second queueReward argument is 10 while owner.cooldowns[0] is
                        // active. Otherwise it is the kill streak for a kill, or 0 for a non-kill
                        // death.
                        if(owner.cooldowns[0] > 0) {
                            owner.queueReward(BaseCanvas.tables[0][enemyType][10], 10);
                            dead = true;
                        } else {
                            owner.queueReward(BaseCanvas.tables[0][enemyType][10], owner.killStreak);
                            dead = true;
                        }
                    }
                    pauseTicks = 0;
                    owner.reloadTimer = 10;
                    notifyScene();
                } else if(gauges[0] <= 0){
                    gauges[0] = 1.0f;
                    if(!dead) {
                        if(owner.cooldowns[0] > 0) {
                            owner.queueReward(BaseCanvas.tables[0][enemyType][10], 10);
                            dead = true;
                        } else {
                            owner.queueReward(BaseCanvas.tables[0][enemyType][10], 0);
                            dead = true;
                        }
                    }
                    pauseTicks = 0;
                }
            }

            // Gauge 1 at 0 is a kill. dying is set and the death animation waits for update. The
            // kill streak rises to at most 10 before it is passed with the reward; for example a
            // streak of 3 becomes 4 and 4 is passed.
            if (gauges[1] <= 0) {
                sprite.setPartState(3, (byte)0);
                sprite.position.copy();
                Vec3 hitP = owner.lastPosition.add(owner.viewCamera.direction.scale(-(aimDistance - 5)));
                if(kind == 4) {
                    hitP.y = 2;
                } else {
                    hitP.y = 14;
                }
                dying = true;
                if (owner.killStreak < 10) {
                    owner.killStreak++;
                }
                owner.reloadTimer = 10;
                if(!dead) {
                    Effects.spawn((byte) 2, hitP, owner.viewCamera.direction);

                    if(owner.cooldowns[0] > 0) {
                        owner.queueReward(BaseCanvas.tables[0][enemyType][10], 10);
                        dead = true;
                    } else {
                        owner.queueReward(BaseCanvas.tables[0][enemyType][10], owner.killStreak);
                        dead = true;
                    }
                }
                notifyScene();

                // отбрасывание назад
                if(!pausing && (owner.weapon.gunType == 1 || owner.weapon.gunType == 13)){
                    if(canKnockBack(-12)){
                        sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-12));
                        sprite.updateTransform();
                    }
                }

                moving = false;
                pauseTicks = 0;
            } else if (gauges[0] <= 0) {
                if(kind == 4) {
                    setBehavior((byte) 19, (byte) 1, (byte) 2, true);
                } else if ((behavior == 29) || (behavior == 32)){
                    setBehavior((byte) 30, (byte) 1, (byte) 2, true);
                } else {
                    setBehavior((byte) 20, (byte) 1, (byte) 2, true);
                }
                dying = false;
                if (owner.killStreak > 1) {
                    owner.killStreak = 0;
                }
                if(!dead) {
                    if(owner.cooldowns[0] > 0) {
                        owner.queueReward(BaseCanvas.tables[0][enemyType][10], 10);
                        dead = true;
                    } else {
                        owner.queueReward(BaseCanvas.tables[0][enemyType][10], 0);
                        dead = true;
                    }
                }

                if(!pausing && (owner.weapon.gunType == 1 || owner.weapon.gunType == 13)){
                    // The frame test holds only while the current row is on its first frame, as it
                    // is right after setBehavior restarted the animation.
                    if(canKnockBack(-12) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                        sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-12));
                        sprite.updateTransform();
                    }
                }

                moving = false;
                pauseTicks = 0;
            }
            // Реакция на попадание без смерти
            else {
                // Показ повреждений на скине при здоровье ниже 40%
                if (!damageShown && getStat((byte) 0) < getValue((byte) 0) * 0.4f) {
                    if(!((kind == 3) && (chargePoints > 0))) {
                        damageShown = true;
                        // Shield only marks part 5, and ranged only marks part 4. With neither,
                        // one of the two is chosen at random and the matching flag is set: 0 marks
                        // part 4 and hasRanged, 1 marks part 5 and hasShield. With both, only
                        // damageShown changes. A kind 3 with charge left waits.
                        if (hasShield && !hasRanged) {
                            sprite.setPartState(5, (byte) 0);
                        } else if (!hasShield && hasRanged) {
                            sprite.setPartState(4, (byte) 0);
                        } else if (!hasShield && !hasRanged) {
                            int visor = BaseCanvas.randomInt(2);
                            if (visor == 0) {
                                hasRanged = true;
                            } else {
                                hasShield = true;
                            }
                            sprite.setPartState(visor + 4, (byte) 0);
                        }
                    }
                }
                // A reaction needs impact >= getStat(11), a route (pathIndex >= 0), no route hop
                // and no object use. In the two walking groups, impact 2 and 3 flinch (3 with a
                // push of 4), and 4 flinches harder with a push of 8. Impact 5 staggers (11) for
                // 0..29 extra ticks, with a push of 12 only for gun types 1 and 13.
                if(impact >= getStat((byte) 11)){
                    if (behavior != 9 && pathIndex >= 0 && routeStep == 0) {
                        // These behaviors flinch into 14 or 17, which end in walk 2. The next
                        // group uses 15 or 18, which end in walk 3.
                        if ((behavior == 14) || (behavior == 2) || (behavior == 17) || (behavior == 0) || (behavior == 4) || (behavior == 5) || (behavior == 6)) {
                            if (impact == 2) {
                                setBehavior((byte) 14, (byte) 1, (byte) 0, true);
                            } else if (impact == 3) {
                                setBehavior((byte) 14, (byte) 1, (byte) 0, true);
                                if(!pausing && canKnockBack(-4) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-4));
                                    sprite.updateTransform();
                                }
                            } else if (impact == 4){
                                setBehavior((byte) 17, (byte) 1, (byte) 0, true);
                                if(!pausing && canKnockBack(-8) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-8));
                                    sprite.updateTransform();
                                }
                            } else if (impact == 5){
                                stepTimer = BaseCanvas.randomInt(30);
                                setBehavior((byte) 11, (byte) 1, (byte) 2, true);
                                if((owner.weapon.gunType == 1 || owner.weapon.gunType == 13) && !pausing && canKnockBack(-12) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-12));
                                    sprite.updateTransform();
                                }
                            }
                        }
                        else if ((behavior == 15) || (behavior == 3) || (behavior == 18)) {
                            if(impact == 2) {
                                setBehavior((byte) 15, (byte) 1, (byte) 0, true);
                            } else if(impact == 3){
                                setBehavior((byte) 15, (byte) 1, (byte) 0, true);
                                if(!pausing && canKnockBack(-4) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-4));
                                    sprite.updateTransform();
                                }
                            } else if(impact == 4){
                                setBehavior((byte) 18, (byte) 1, (byte) 0, true);
                                if(!pausing && canKnockBack(-8) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-8));
                                    sprite.updateTransform();
                                }
                            } else if(impact == 5){
                                stepTimer = BaseCanvas.randomInt(30);
                                setBehavior((byte) 11, (byte) 1, (byte) 2, true);
                                if((owner.weapon.gunType == 1 || owner.weapon.gunType == 13) && !pausing && canKnockBack(-12) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-12));
                                    sprite.updateTransform();
                                }
                            }
                        }
                        else if (kind == 4 && pathIndex >= 0) {
                            if(impact == 3){
                                setBehavior((byte) 16, (byte) 1, (byte) 0, true);
                                if(!pausing && canKnockBack(-4) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-4));
                                    sprite.updateTransform();
                                }
                            } else if(impact == 4){
                                setBehavior((byte) 16, (byte) 1, (byte) 0, true);
                                if (!pausing && canKnockBack(-8) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                    sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-8));
                                    sprite.updateTransform();
                                }
                            } else {
                                setBehavior((byte) 16, (byte) 1, (byte) 0, true);
                            }
                        } else if(impact == 4) {
                            setBehavior((byte) 18, (byte) 1, (byte) 0, true);
                            if (!pausing && canKnockBack(-8) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-8));
                                sprite.updateTransform();
                            }
                        } else if(impact == 5){
                            stepTimer = BaseCanvas.randomInt(30);
                            setBehavior((byte) 11, (byte) 1, (byte) 2, true);
                            if ((owner.weapon.gunType == 1 || owner.weapon.gunType == 13) && !pausing && canKnockBack(-12) && sprite.getFrame() == frameTable[animSequences[behavior][sequenceIndex]][0]){
                                sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-12));
                                sprite.updateTransform();
                            }
                        }
                    }
                }
            }

            // Однократный эффект, когда запас снизился на 100 от максимума
            if((kind == 2) && (gauges[1] <= (stats[1] - 100)) && (!pieceLost)){
                // Fires once gauges[1] is at or below stats[1] - 100. Example: with stats[1] at
                // 117.5 it fires at 17.5 or below.
                sprite.setPartState(6, (byte) 0);
                Effects.spawn((byte) 7, hitPoint, sprite.direction);
                pieceLost = true;
            }

            // Reached by every hit that is not ignored or absorbed by charge points, so condition
            // 1 rows see a recent hit for hitWindow (10) updates.
            hitTimer = hitWindow;
        }

        // Нанесение удара цели: занятому объекту сцены или игроку в радиусе атаки
        private void strikeTarget(){
            // Off route with a scene object, the strike always lands on the object (-25 value,
            // filling stops) and never on the player.
            if (pathIndex < 0 && actorSlot >= 0) {
                GameScreen2.actors[actorSlot].addValue(-25);
                GameScreen2.actors[actorSlot].filling = false;
                return;
            }
            // Kind 4 reaches 1.3 times owner.getStat(8), so 16 gives 20.8. Others hit only within
            // owner.getStat(8). The damage is getStat(2).
            if (kind == 4 && owner.lastPosition.subtract(sprite.position).length() <= owner.getStat((byte) 8) * 1.3f) {
                owner.takeDamage((int) getStat((byte) 2));
                owner.resting = false;
                return;
            }
            if (owner.lastPosition.subtract(sprite.position).length() <= owner.getStat((byte) 8)) {
                owner.takeDamage((int) getStat((byte) 2));
                owner.resting = false;
            }
        }

        // Проверяет, что впереди нет другого активного противника
        private boolean hasClearPath(){
            // Every entry of GameScreen2.enemies is read, so the array must hold no null entries.
            // Inactive enemies, dying ones (19, 20, 30) and the one at index id are ignored.
            // Another enemy blocks when it lies ahead or exactly sideways (dot product >= 0) and
            // within getStat(8) of centerDir.
            for (int i = 0; i < GameScreen2.enemies.length; i++) {
                if (i != id && GameScreen2.enemies[i].active && GameScreen2.enemies[i].behavior != 19
                        && GameScreen2.enemies[i].behavior != 20 && GameScreen2.enemies[i].behavior != 30) {
                    Vec3 other = GameScreen2.enemies[i].sprite.position;
                    Vec3 toOther = other.subtract(sprite.position);
                    if (toOther.dot(sprite.direction) >= 0.0f && centerDir.subtract(other).length() < getStat((byte) 8)) {
                        return false;
                    }
                }
            }
            return true;
        }

        // Перемещение к занятому объекту, по точкам маршрута или прямо к игроку,
        // с обходом препятствий и атакой при достижении дистанции
        private void moveToward(float speed){
            // The arrival radius equals one step, so a target is caught before the enemy can step
            // past it. Example: at speed 1.6 the enemy snaps to a point once within 1.6 of it.
            float arrival = speed;
            boolean freeSteering = true;
            // Off route with no object, the enemy walks straight and looks for a route again, with
            // no steering this call.
            if(pathIndex < 0 && actorSlot == -1) {
                sprite.moveForward(speed);
                pathIndex = findPathIndex();
                freeSteering = false;
            } else if (pathIndex < 0 && actorSlot != -1) {
                // Off route with an object, the enemy turns toward anchorPos while farther than
                // one step; the step itself is taken in the free-steering block below. On arrival
                // it attacks an object with value, uses a free one (behavior 9) or waits facing a
                // busy one.
                if(sprite.position.subtract(GameScreen2.actors[actorSlot].anchorPos).length() > arrival){
                    sprite.lookAt(GameScreen2.actors[actorSlot].anchorPos);
                } else {
                    if(GameScreen2.actors[actorSlot].value > 0) {
                        sprite.position = GameScreen2.actors[actorSlot].anchorPos.copy();
                        sprite.lookAt(GameScreen2.actors[actorSlot].standPos);
                        sprite.updateTransform();
                        if(actionTimer <= 0) {
                            chooseAttack();
                        }
                        freeSteering = false;
                    } else {
                        if (!GameScreen2.actors[actorSlot].inUse) {
                            sprite.position = GameScreen2.actors[actorSlot].standPos.copy();
                            sprite.lookAt(GameScreen2.actors[actorSlot].targetPos);
                            sprite.updateTransform();
                            setBehavior((byte)9, (byte) 1, (byte) 0, true);
                            GameScreen2.actors[actorSlot].inUse = true;
                            freeSteering = false;
                        } else {
                            sprite.lookAt(GameScreen2.actors[actorSlot].standPos);
                            sprite.updateTransform();
                            freeSteering = false;
                        }
                    }
                }
            } else if(routeStep == 2) {
                Vec3 target = new Vec3(GameScreen2.sceneData[1][routeIndex][2], 0, GameScreen2.sceneData[1][routeIndex][3]);

                // On reaching the pair's far point, snap to it, step on, and clear routeStep so
                // route selection resumes.
                if (sprite.position.subtract(target).length() <= arrival) {
                    sprite.position = target.copy();
                    sprite.updateTransform();
                    sprite.moveForward(speed);
                    routeStep = 0;
                    freeSteering = false;
                } else {
                    sprite.lookAt(target);
                    sprite.moveForward(speed);
                }
            } else if(routeStep == 1) {
                Vec3 target = new Vec3(GameScreen2.sceneData[1][routeIndex][0], 0, GameScreen2.sceneData[1][routeIndex][1]);

                if (sprite.position.subtract(target).length() <= arrival) {
                    sprite.position = target.copy();
                    sprite.updateTransform();
                    sprite.moveForward(speed);
                    routeStep = 0;
                    freeSteering = false;
                } else {
                    sprite.lookAt(target);
                    sprite.moveForward(speed);
                }
            } else if(pathIndex == owner.pathIndex){
                // On the same route segment as the player the enemy only turns here. The step and
                // the attack range check follow in the free-steering block.
                sprite.lookAt(owner.lastPosition);
            }
            else {
                // Player behind on the route: target the far point of the previous pair, then its
                // near point (routeStep 1). Player ahead: target this pair's near point, then its
                // far point (routeStep 2). routeIndex is clamped at 0.
                if (owner.pathIndex < pathIndex) {
                    routeIndex = pathIndex - 1;

                    if (routeIndex < 0) routeIndex = 0;

                    Vec3 target = new Vec3(GameScreen2.sceneData[1][routeIndex][2], 0, GameScreen2.sceneData[1][routeIndex][3]);
                    if (sprite.position.subtract(target).length() <= arrival) {
                        sprite.position = target.copy();
                        sprite.lookAt(new Vec3(GameScreen2.sceneData[1][routeIndex][0], 0, GameScreen2.sceneData[1][routeIndex][1]));
                        sprite.updateTransform();
                        // Reaching the first target only sets routeStep. The hop to the pair's
                        // other point happens on later calls.
                        routeStep = 1;
                        freeSteering = false;
                    } else {
                        sprite.lookAt(target);
                    }
                } else {
                    routeIndex = pathIndex;

                    if (routeIndex < 0)
                        routeIndex = 0;

                    Vec3 target = new Vec3(GameScreen2.sceneData[1][routeIndex][0], 0, GameScreen2.sceneData[1][routeIndex][1]);

                    if (sprite.position.subtract(target).length() <= arrival) {
                        sprite.position = target.copy();
                        sprite.lookAt(new Vec3(GameScreen2.sceneData[1][routeIndex][2], 0, GameScreen2.sceneData[1][routeIndex][3]));
                        sprite.updateTransform();
                        routeStep = 2;
                        freeSteering = false;
                    } else {
                        sprite.lookAt(target);
                    }
                }
            }

            // freeSteering stays true only when the enemy is still steering on its own. Every arrival or
            // snap above clears it.
            if(freeSteering){
                // Off route the enemy just walks forward, kind 4 at double speed. During a route
                // hop it keeps stepping toward the hop target.
                if(pathIndex < 0){
                    if(kind == 4) {
                        sprite.moveForward(speed * 2.0f);
                    } else {
                        sprite.moveForward(speed);
                    }
                    return;
                } else {
                    if(routeStep != 0){
                        sprite.moveForward(speed);
                        return;
                    }
                }

                // The forward ray is free and no enemy is ahead. If a side ray was blocked, the
                // enemy steers away. The flag passed to steer is true when the hit object's user
                // id is listed in GameScreen2.vertexSlots.
                if (canMove((byte) 1) && hasClearPath()) {
                    if(rightBlocked) {
                        boolean listedSlot = false;
                        for(int i = 0; i < GameScreen2.vertexSlots.length; i++){
                            if(GameScreen2.vertexSlots[i] == rightPick.getIntersected().getUserID()){
                                listedSlot = true;
                                break;
                            }
                        }
                        if(listedSlot) {
                            sprite.steer(gauges[5], true);
                        } else {
                            sprite.steer(gauges[5], false);
                        }
                    } else if(leftBlocked) {
                        boolean listedSlot = false;
                        for(int i = 0; i < GameScreen2.vertexSlots.length; i++){
                            if(GameScreen2.vertexSlots[i] == leftPick.getIntersected().getUserID()){
                                listedSlot = true;
                                break;
                            }
                        }
                        if(listedSlot) {
                            sprite.steer(gauges[5], true);
                        } else {
                            sprite.steer(gauges[5], false);
                        }
                    } else {
                        // Behavior 8 walks until within 1.5 times the owner's reach (16 gives 24),
                        // then turns into 22. Other kinds except 4 walk while beyond reach, and
                        // behavior 31 zigzags on top of that.
                        if(behavior == 8){
                            if (sprite.position.subtract(owner.lastPosition).length() > owner.getStat((byte)8) * 1.5f) {
                                sprite.moveForward(speed);
                                return;
                            } else {
                                setBehavior((byte) 22, (byte)1, (byte)0, true);
                            }
                        } else if(kind != 4 && sprite.position.subtract(owner.lastPosition).length() > owner.getStat((byte) 8)) {
                            sprite.moveForward(speed);
                            // обход игрока зигзагом
                            if(behavior == 31){
                                if(turnCount < 4 && canMove((byte) 3)){
                                    sprite.strafe(-getStat((byte) 5));
                                } else if(turnCount < 12 && canMove((byte) 2)){
                                    sprite.strafe(getStat((byte) 5));
                                } else if(turnCount < 16 && canMove((byte) 3)){
                                    sprite.strafe(-getStat((byte) 5));
                                } else if(turnCount >= 16){
                                    turnCount = -1;
                                }
                                turnCount++;
                            }
                            return;
                        } else {
                            // Within reach, or for kind 4: behavior 10 still closes in to 1.2
                            // times the reach, and otherwise the enemy attacks when actionTimer
                            // allows.
                            if (behavior == 10 && sprite.position.subtract(owner.lastPosition).length() > owner.getStat((byte) 8) * 1.2f) {
                                sprite.moveForward(speed);
                                return;
                            } else {
                                if (actionTimer <= 0) {
                                    chooseAttack();
                                    return;
                                }
                            }
                        }
                    }
                } else if(!canMove((byte) 1)){
                    if(rightBlocked) {
                        boolean listedSlot = false;
                        for(int i = 0; i < GameScreen2.vertexSlots.length; i++){
                            if(GameScreen2.vertexSlots[i] == rightPick.getIntersected().getUserID()){
                                listedSlot = true;
                                break;
                            }
                        }
                        if(listedSlot) {
                            sprite.steer(gauges[5], true);
                        } else {
                            sprite.steer(gauges[5], false);
                        }
                    } else if(leftBlocked) {
                        boolean listedSlot = false;
                        for(int i = 0; i < GameScreen2.vertexSlots.length; i++){
                            if(GameScreen2.vertexSlots[i] == leftPick.getIntersected().getUserID()){
                                listedSlot = true;
                                break;
                            }
                        }
                        if(listedSlot) {
                            sprite.steer(gauges[5], true);
                        } else {
                            sprite.steer(gauges[5], false);
                        }
                    } else {
                        // Обход препятствия: выбор направления поворота и его сохранение
                        if(!((PartAnimator)PartAnimator.instances.elementAt(partIndex)).contains(sprite.position.add(Vec3.X_AXIS.scale(gauges[4]))) && !((PartAnimator)PartAnimator.instances.elementAt(partIndex)).contains(sprite.position.add(Vec3.X_AXIS.scale(-gauges[4])))){
                            if (lastSideState != 1 && lastSideState != 2) {
                                lastSideState = sprite.steer(gauges[5], true);
                            } else {
                                slide(gauges[5], lastSideState);
                            }
                        } else {
                            if (lastSideState != 3 && lastSideState != 4) {
                                lastSideState = sprite.steer(gauges[5], false);
                            } else {
                                slide(gauges[5], lastSideState);
                            }
                        }
                    }
                } else if (!hasClearPath()) {
                    // Впереди другой противник: смещение в случайную сторону
                    if (strafeTimer == 0) {
                        strafeSide = BaseCanvas.randomInt(2);
                        strafeTimer = 15;
                    } else {
                        strafeTimer--;
                    }
                    if (!canMove((byte) 3) && !canMove((byte) 2)) {
                        strafeTimer = 0;
                    } else if (strafeSide == 0 && canMove((byte) 3)) {
                        sprite.strafe(-getStat((byte) 5));
                    } else if (strafeSide == 0 && !canMove((byte) 3)) {
                        sprite.strafe(getStat((byte) 5));
                    } else if (strafeSide == 1 && canMove((byte) 2)) {
                        sprite.strafe(getStat((byte) 5));
                    } else if (strafeSide == 1 && !canMove((byte) 2)) {
                        sprite.strafe(-getStat((byte) 5));
                    }
                } else {
                    if (canMove((byte) 1)) {
                        lastSideState = 0;
                    }
                }
            }
        }

        private void resumeWalk(){
            // endMode 3 loops the walk until a table transition or a reaction replaces it.
            if(preferRetreat) {
                setBehavior((byte)3, (byte)1, (byte)3, true);
            } else {
                setBehavior((byte)2, (byte)1, (byte)3, true);
            }
        }

        // Выбор анимации атаки по наличию щита и дальнобойного оружия
        private void chooseAttack(){
            // A charged kind 3 always uses 6. From behavior 10 the attacks are 12 or 13: shield
            // picks 12, ranged 13, and both or neither pick at random. Otherwise shield and both
            // use 6, ranged uses 5, and neither picks 4, 5 or 6 with a third each.
            if((kind == 3) && (chargePoints > 0)) {
                setBehavior((byte)6, (byte)1, (byte)0, true);
            } else if(hasShield && hasRanged){
                if(behavior != 10){
                    setBehavior((byte)6, (byte)1, (byte)0, true);
                } else {
                    setBehavior((byte)(12 + BaseCanvas.randomInt(2)), (byte)1, (byte)0, true);
                }
            } else if(hasRanged){
                if(behavior != 10){
                    setBehavior((byte)5, (byte)1, (byte)0, true);
                } else {
                    setBehavior((byte)13, (byte)1, (byte)0, true);
                }
            } else if(hasShield){
                if(behavior != 10){
                    setBehavior((byte)6, (byte)1, (byte)0, true);
                } else {
                    setBehavior((byte)12, (byte)1, (byte)0, true);
                }
            } else {
                if(behavior != 10) {
                    setBehavior((byte) (4 + BaseCanvas.randomInt(3)), (byte) 1, (byte) 0, true);
                } else {
                    setBehavior((byte)(12 + BaseCanvas.randomInt(2)), (byte)1, (byte)0, true);
                }
            }
        }

        // Выпадение предмета после гибели по шансам из таблиц типа противника
        private void dropItem(){
            // No drop in gameMode 2 or off route.
            if(GameScreen2.gameMode == 2)
                return;

            if(pathIndex < 0)
                return;

            byte type = -1;
            int chance;
            // One 0..99 roll picks the category: at most column 11 gives the first item group, at
            // most columns 11 + 12 the second, and anything higher gives nothing. Example: 20 and
            // 10 give 21 roll values for the first group and 10 for the second. A second roll is
            // compared with the cumulative thresholds in tables[14][enemyType], and the first
            // match wins. The second group adds 5 to the index.
            if((chance = (BaseCanvas.randomInt(100))) <= BaseCanvas.tables[0][enemyType][11]){
                int itemRoll = BaseCanvas.randomInt(100);
                for(byte i = 0; i < 6; i++){
                    if(itemRoll <= BaseCanvas.tables[14][enemyType][i]){
                        type = i;
                        break;
                    }
                }
                // Index 5 becomes item 10 only if Gun.allGuns holds a gun of type 10 or 11.
                // Otherwise nothing drops.
                if(type == 5){
                    type = -1;
                    for(int i = 0; i < Gun.allGuns.size(); i++){
                        if (((Gun) Gun.allGuns.elementAt(i)).gunType == 10 || ((Gun) Gun.allGuns.elementAt(i)).gunType == 11) {
                            type = 10;
                            break;
                        }
                    }
                }
            } else if(chance <= (BaseCanvas.tables[0][enemyType][12] + BaseCanvas.tables[0][enemyType][11])){
                int itemRoll = BaseCanvas.randomInt(100);
                for(byte i = 0; i < 5; i++){
                    if(itemRoll <= BaseCanvas.tables[14][enemyType][i]){
                        type = (byte)(i + 5);
                        break;
                    }
                }
            }

            if(type != -1){
                // The attribute array is appended to effectTimers in the same step that adds the
                // item to effects.
                int[] effectAttr = new int[]{
                    type, 100, 1
                };
                SceneGroup item = new SceneGroup();
                item.load("item", 64);
                item.setTexture(0, 0, "item" + type);
                item.updateTransform();
                // The item is placed on the ground (y = 0) under the enemy.
                item.setPosition(sprite.position.x, 0, sprite.position.z);

                GameScreen2.effects.addElement(item);
                GameScreen2.effectTimers.addElement(effectAttr);
            }
        }

        // Смещение позиции вдоль оси в выбранном направлении
        private void slide(float dist, byte direction){
            // Codes 1 and 2 move along +X and -X, and 3 and 4 along +Z and -Z. Any other code
            // moves nothing but still updates the transform.
            switch(direction){
                case 1:
                    sprite.position = sprite.position.add(Vec3.X_AXIS.scale(dist));
                    break;
                case 2:
                    sprite.position = sprite.position.add(Vec3.X_AXIS.scale(-dist));
                    break;
                case 3:
                    sprite.position = sprite.position.add(Vec3.Z_AXIS.scale(dist));
                    break;
                case 4:
                    sprite.position = sprite.position.add(Vec3.Z_AXIS.scale(-dist));
                    break;
                default:
                    break;
            }
            sprite.updateTransform();
        }

        // Лучи вперед и под углом ±20 градусов: нет ли препятствия ближе радиуса, затем проверка смещения
        private boolean canKnockBack(int dist) {

            // Turning to face the player is a side effect that stays even when the check fails, so
            // later moves start from that heading. The forward ray from pickSprite must report
            // free and neither side may be blocked. canShift then tests the shift by the negative
            // dist, for example -12.
            sprite.lookAt(owner.lastPosition);
            if(!castRays(pickSprite, 0) || leftBlocked || rightBlocked){
                return false;
            }

            if(!canShift((byte)1, dist)){
                return false;
            }

            return true;
        }

    // Отбрасывание назад на максимально возможное расстояние и анимация оглушения
        public final void knockBackAndStun() {
            // Tries pushes of 12, 8, 4 and 2 units and takes the first one allowed. Every check
            // tried also turns the enemy toward the player. The stagger runs even when no push
            // fits.
            if (canKnockBack(-12)) {
                sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-12));
                sprite.updateTransform();
            } else if (canKnockBack(-8)) {
                sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-8));
                sprite.updateTransform();
            } else if (canKnockBack(-4)) {
                sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-4));
                sprite.updateTransform();
            } else if (canKnockBack(-2)) {
                sprite.position = sprite.position.add(owner.viewCamera.direction.scale(-2));
                sprite.updateTransform();
            }

            stepTimer = BaseCanvas.randomInt(30);
            setBehavior((byte)11, (byte)1, (byte)2, true);
        }

        private void notifyScene(){
            // Shows the world screen's st6 element. It is called when a hit finishes off the
            // enemy.
            scene.getScreen("world").getElement("st6").setVisible(true);
        }

    private boolean animationDone() {
        // Clamps sequenceIndex as a side effect. Only the current row is tested: the result is
        // true when the next frame would pass that row's last frame. In a sequence with several
        // rows it therefore also turns true at the end of each earlier row.
        if (sequenceIndex>=animSequences[behavior].length) sequenceIndex = (byte) (animSequences[behavior].length-1);
        if (sprite.getFrame() + 1 > frameTable[animSequences[behavior][sequenceIndex]][1]) return true;
        return false;
    }

        public final void dispose() {
            // After dispose, sprite is null, so no other method may run on this instance.
            if (sprite != null) {
                sprite.release();
                sprite = null;
            }
            super.dispose();
        }

        // Запуск новой анимации поведения, если оно отличается от текущего
        public final boolean setBehavior(byte newBehavior, byte frame, byte endMode, boolean force){
            // frame only gates the call: 0 changes nothing. A request for the current behavior is
            // ignored and returns false, so repeating a request never restarts a running
            // animation. On a switch, the sequence restarts at its first row's first frame.
            if(frame != 0 && behavior != newBehavior) {
                behavior = newBehavior;
                mode = endMode;
                sequenceIndex = 0;
                sprite.setFrame(frameTable[animSequences[behavior][sequenceIndex]][0]);
                return true;
            }
            return false;
        }

        // Код 1 - шаг вперед, 2 и 3 - шаг влево и вправо
        boolean canMove(byte dir) {
            // Any code other than 1 or 2 is treated as -90 degrees.
            return castRays(pickSprite, dir == 1 ? 0 : dir == 2 ? 90 : -90);
        }

        Vec3 place() {
            // Returns the sprite's own position object, not a copy, so changing it moves the
            // enemy.
            return sprite.position;
        }
}
