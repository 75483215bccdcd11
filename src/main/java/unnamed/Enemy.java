/*
 * Runs every actor from one Sprite subclass: the player's hero through applyInput and updateState,
 * its thrown grenade through updateDrop, and each enemy behaviour through its own update method.
 * Each update method is a per-tick switch on animState that advances frame, wraps it modulo the
 * current animation's length, and resets it to 0 when the state changes. All actors sit in
 * GameScreen.enemySprites with the hero at heroIndex; enemies copy the hero's position into xview
 * and yview and write straight into the hero's fields (attackLanded, animState, strikeLevel,
 * attackKind, charging, heavyHit, enraged) to start its hit-react, and those flags set how much
 * energy the hit costs. attackLanded acts as a once-per-hit guard that the struck actor clears in
 * its own idle, react or attack states, and box tests of several shapes with posY as the bottom
 * edge decide contact. Many AIs wait by starting timer with timer++ and a timerLimit, where 0
 * means no wait is running.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Enemy
        extends Sprite {

    /**
     * On the hero this selects the shielded states. On an attacking enemy, beginAttack overwrites
     * it from GameScreen.hasShield on every call. updateTrap reads its own copy to choose the
     * hero's react state.
     */
    public boolean shielded = false;
    /**
     * Lowered by moveAndHit and hitAllies when this actor is struck; the react states of each AI
     * check it and move to the death state once it is 0 or below.
     */
    public int health = 0;
    /**
     * Amount a struck target loses from health. The hero raises it to 20 for the shielded swing
     * and the skill, and the skill's end puts it back to baseDamage; hitAllies applies the
     * grenade's own value to kind 3 targets.
     */
    public int attackDamage = 0;
    /**
     * Horizontal reach in pixels for hit tests: the hero's swings in states 4 and 5 sweep this
     * far, state 13 sweeps 25 px farther, and enemies pass it to hitsHeroAt with a sign chosen
     * from facingLeft.
     */
    public int attackRange = 0;
    public int numberRise = 0;
    /**
     * Goal position copied from xview and yview by chooseTarget, chooseAttack and the hatchet
     * thrower, so the actor steers to where the hero was when the goal was set rather than where
     * it is now.
     */
    public int targetX;
    public int targetY;
    /**
     * Shield charge. Shielded movement and the shielded swing need it above 0. moveAndHit lowers
     * the striking actor's value by 2 for each target struck and each closed box opened, and the
     * shield pickup raises the hero's to at least 50.
     */
    public int ammo = 0;
    /**
     * Attack presses in the current combo: 1, 2, 3, and then the fourth press wraps it to 0 and
     * clears hitCount.
     */
    private int comboStage = 0;
    /**
     * Targets struck by moveAndHit while comboStage is above 0; matching a comboStage of 3 makes
     * that hit a finisher.
     */
    private int hitCount = 0;
    /**
     * Set by moveAndHit for the knockdown hit and cleared as soon as that target is sent to state
     * 4; the grunt's get-up state clears it as well.
     */
    public boolean finisher = false;
    /**
     * Input gate for the hero. applyInput returns at once while it is false. applyInput and
     * beginAttack clear it, each attack or react state sets it again on its last frame, and the
     * idle states 0 and 12 force it back to true.
     */
    public boolean ready = true;
    /**
     * Milliseconds of the last attack press or attack end, compared with comboTimeout to choose
     * the next swing.
     */
    public long lastAttackTime = 0L;
    /**
     * Window in milliseconds after lastAttackTime that decides which swing applyInput starts.
     */
    public long comboTimeout = 500L;
    /**
     * Once-per-hit guard. moveAndHit, hitAllies and beginAttack pass over an actor whose flag is
     * true, so a swing overlapping for several frames deals damage once. The struck actor's idle,
     * react or attack states clear it, and entering the hero's death state sets it so nothing more
     * lands.
     */
    public boolean attackLanded = false;
    /**
     * Hero life. States 9 and 16 subtract from it, item boxes add 10 up to 220 or refill it to
     * 220, and at 0 or below the hero enters death state 11.
     */
    public int energy = 220;
    public int maxEnergy = 240;
    /**
     * The skill in applyInput needs at least 120 of it; the matching item box refills it to 220.
     */
    public int skillCharge = 220;
    public int maxSkillCharge = 240;
    public int maxGrenades = 4;
    /**
     * Grenades held. The pickup caps it at 4, and after a throw lowers it, it also serves as the
     * index into GameScreen.grenadeSprites.
     */
    public int grenadeCount;
    /**
     * Value attackDamage returns to when the skill state 7 ends.
     */
    public int baseDamage = 5;
    /**
     * Set by the direction keys: true makes walk states 1 and 14 move on y, false on x.
     */
    public boolean vertical = false;
    /**
     * Direction of a vertical walk: true lowers posY by 2 per tick, false raises it.
     */
    public boolean moveUp = false;
    /**
     * Read on the hero only: mode 3 turns every combo hit in moveAndHit into a knockdown finisher.
     */
    public byte mode = 0;
    /**
     * Gates the 5 px push that moveAndHit and hitAllies give a struck target; each attack state
     * sets it true again when it ends.
     */
    private boolean canPush = true;
    /**
     * Direction of the grenade arc in updateDrop: true moves the grenade left 5 px per tick.
     */
    public boolean throwLeft = false;
    /**
     * When set on the hero and no higher-priority flag is set, the hit-react costs 20 energy per
     * deducting frame and clears it on frame 2; updateTrap sets it.
     */
    public boolean heavyHit = false;
    /**
     * Set once the hero's death animation has finished and the hero has been deactivated.
     */
    public boolean deathDone = false;
    /**
     * Back-off tick count in updateMelee. While it is 0 no back-off is running, and only then do
     * the approach plans (subState 0 and 1) run.
     */
    private int stepCount = 0;
    /**
     * Tick count at which the current back-off ends: 50 after a light strike, 33 after a get-up.
     */
    private int stepLimit = 0;
    /**
     * Counts finished flinches (state 7) in updateMelee.
     */
    private int spinCount = 0;
    /**
     * Slide direction of the grunt's knockdown state 4, set by moveAndHit from the target's side
     * of the hero: true slides right 10 px per tick.
     */
    boolean movingRight;
    /**
     * Cleared on the grunt's first engagement and set again when its death animation ends.
     */
    private boolean firstSight = true;
    /**
     * Strength of a grunt strike, copied to the hero: 2 costs 20 energy per deducting frame, 1
     * costs 10, and 0 lets the hero's other flags decide.
     */
    public byte strikeLevel = 0;
    /**
     * Grunt plan while engaged: chooseAttack picks 0 or 1 by distance, a finished light strike
     * sets 2, and a finished get-up sets 3.
     */
    private int subState;
    /**
     * Row the first boss drifts to while not engaged. It starts at five and a half tiles down, and
     * updateBoss swaps it with six and a half; with a tileHeight of 16 the two rows are 88 and
     * 104.
     */
    public int hoverY = (5 * GameScreen.tileHeight) + (GameScreen.tileHeight / 2);
    /**
     * Shared wait counter. A state starts a wait with timer++ and a timerLimit, and the waiting
     * state counts it up each tick until it reaches the limit and goes back to 0.
     */
    public int timer = 0;
    public int timerLimit = 0;
    /**
     * First boss attack kind, copied to the hero: 1 for the multi-hit attack and 2 for the lunge.
     * Either costs the hero 5 energy per deducting frame, and kind 2 also makes beginAttack place
     * the hero 30 px from the attacker.
     */
    public byte attackKind = 0;
    /**
     * Lets a swing shove the hero 5 px on its first landed hit only; the hit clears it and the end
     * of the swing sets it again.
     */
    private boolean knockbackPending = true;
    /**
     * Set during updateBossSpecial's swipe and copied to the hero, where it makes the hit-react
     * cost 5 energy per deducting frame.
     */
    public boolean charging = false;
    /**
     * True once the hero came within an AI's sight distance; the chase and attack branches only
     * run while it is set, and chooseTarget, chooseAttack and chooseBossMove clear it when the
     * hero is more than 100 px away.
     */
    public boolean engaged = false;
    /**
     * Hit-react counter on the bosses and the sentry: after a set number of reacts the actor
     * answers with an attack instead of waiting.
     */
    public int phaseCount = 0;
    /**
     * Hero position copied at the start of each AI tick; updateHatchetThrow uses locals of the
     * same names instead.
     */
    public int xview = 0;
    public int yview = 0;
    /**
     * Centre of the patrol walk, 7 * 24 = 168.
     */
    public int homeX = (7 * 24);
    /**
     * Half-width of the patrol: with homeX at 168 the actor turns below 118 and above 218.
     */
    public int patrolRange = 50;
    /**
     * Ticks spent in the hatchet thrower's state 1; at 40 it attacks again.
     */
    private int waitTimer = 0;
    /**
     * Patrol tick count; only its first value matters, making the patrol begin facing left.
     */
    public int tickCount = 0;
    /**
     * Patrol step in pixels per tick, negative moving left; the patrol ends flip its sign.
     */
    public int patrolSpeed = -2;
    /**
     * Set when the hatchet thrower got near its goal or was blocked, so the next chase tick takes
     * a new snapshot of the hero.
     */
    public boolean targetReached = true;
    /**
     * Hatchet thrower pause after an attack. While it counts up toward pauseLimit the actor keeps
     * walking in its facing direction; 0 means no pause.
     */
    public int pauseTimer = 0;
    public int pauseLimit = 0;
    /**
     * Hit-reacts counted by the hatchet thrower; every second one answers with an attack.
     */
    public int volleyCount = 0;
    /**
     * True while updateAimedAttack waits after a shot; aimTimer counts 20 ticks before it aims
     * again.
     */
    public boolean aimDone = false;
    public int aimTimer = 0;
    /**
     * Set by updateAimedAttack on each shot and copied to the hero, where, if no higher-priority
     * flag is set, the hit-react costs 10 energy per deducting frame and clears it on frame 2.
     */
    public boolean enraged = false;

    public Enemy(Image[] images, String spriteName, int kind, int width, int height) {
        super(images, spriteName, kind, width, height);
    }

    /**
     * Turns the held key bits in keyPrevBits, and the press bits in keyPressedBits for the
     * grenade, into a hero state for updateState to play. It only starts states and never moves
     * the hero itself.
     */
    public final void applyInput() {
        if (!ready) {
            return;
        }
        // Key bits are tested in a fixed priority: 4, 8, 1, 2, 0x20, 0x10, 0x200, the 0x40 press,
        // then the skill. Only the first bit that matches is acted on. The shielded flag switches
        // the hero to states 12 to 17, and most of those need ammo above 0.
        if ((GameScreen.keyPrevBits & 4) != 0) {
            if (!shielded) {
                // The walk restarts at frame -1 only when the state or direction changes, so
                // updateState's frame++ shows frame 0 first, while holding the same key lets the
                // running cycle continue. For example, walking up with moveUp already true leaves
                // frame alone.
                if (animState != 1 || ((animState == 1) && !moveUp)) {
                    frame = -1;
                    animState = 1;
                    moveUp = true;
                }
                vertical = true;
            } else if (ammo > 0) {
                if (animState != 14 || (animState == 14 && !moveUp)) {
                    frame = -1;
                    animState = 14;
                    moveUp = true;
                }
                vertical = true;
            }
        } else if ((GameScreen.keyPrevBits & 8) != 0) {
            if (!shielded) {
                // Same as the up key, with moveUp tested the other way round.
                if (animState != 1 || ((animState == 1) && moveUp)) {
                    frame = -1;
                    animState = 1;
                    moveUp = false;
                }
                vertical = true;
            } else if (ammo > 0) {
                if (animState != 14 || (animState == 14 && moveUp)) {
                    frame = -1;
                    animState = 14;
                    moveUp = false;
                }
                vertical = true;
            }
        } else if ((GameScreen.keyPrevBits & 1) != 0) {
            if (!shielded) {
                // The horizontal keys reuse the walk state and only flip facingLeft; clearing
                // vertical makes updateState move the hero on x.
                if (animState != 1 || ((animState == 1) && !facingLeft)) {
                    frame = -1;
                    facingLeft = true;
                    animState = 1;
                }
                vertical = false;
            } else if (ammo > 0) {
                if (animState != 14 || (animState == 14 && !facingLeft)) {
                    frame = -1;
                    facingLeft = true;
                    animState = 14;
                }
                vertical = false;
            }
        } else if ((GameScreen.keyPrevBits & 2) != 0) {
            if (!shielded) {
                if (animState != 1 || ((animState == 1) && facingLeft)) {
                    frame = -1;
                    facingLeft = false;
                    animState = 1;
                }
                vertical = false;
            } else if (ammo > 0) {
                if (animState != 14 || (animState == 14 && facingLeft)) {
                    frame = -1;
                    facingLeft = false;
                    animState = 14;
                }
                vertical = false;
            }
        } else if ((GameScreen.keyPrevBits & 0x20) != 0) {
            if (!shielded) {
                // comboStage feeds moveAndHit's finisher rule. A fourth press wraps it to 0 and
                // clears hitCount, which turns combo counting off for that swing.
                comboStage++;
                if (comboStage > 3) {
                    comboStage = 0;
                    hitCount = 0;
                }
                ready = false;
                frame = 0;
                GameScreen.hudOffset = randomInRange(5, 10);
                // pick the attack animation from the time since the last attack
                if ((System.currentTimeMillis() - lastAttackTime) < comboTimeout) {
                    animState = 5;
                } else {
                    animState = 4;
                }
                // Example with comboTimeout 500: a press 300 ms after lastAttackTime starts state
                // 4, and one 600 ms after starts state 6.
                if ((System.currentTimeMillis() - lastAttackTime) < comboTimeout + 5L) {
                    animState = 4;
                } else {
                    animState = 6;
                }
                ready = false;
                // The press stamps the time here, and each attack state stamps it again when it
                // ends.
                lastAttackTime = System.currentTimeMillis();
            } else if (ammo > 0) {
                GameScreen.clearKeys();
                ready = false;
                frame = 0;
                GameScreen.hudOffset = randomInRange(15, 25);
                // The shielded swing reaches 25 px farther than the plain swings, and every target
                // it strikes takes 20 damage and 2 ammo.
                animState = 13;
                attackDamage = 20;
            } else {
                // With the shield but no ammo the attack key plays state 17, which drops the
                // shield; clearing hasShield also makes later enemy hits use react state 9.
                animState = 17;
                shielded = false;
                GameScreen.hasShield = false;
            }
        } else if ((GameScreen.keyPrevBits & 0x10) != 0) {
            if (!shielded) {
                // Keys 0x10 and 0x200 dash left and right. The early return leaves ready true, so
                // input is still read during the dash.
                if (animState != 2 || ((animState == 2) && !facingLeft)) {
                    frame = -1;
                    facingLeft = true;
                    animState = 2;
                    return;
                }
            } else if (ammo > 0) {
                if (animState != 15 || ((animState == 15) && !facingLeft)) {
                    frame = -1;
                    facingLeft = true;
                    animState = 15;
                    return;
                }
            }
        } else if ((GameScreen.keyPrevBits & 0x200) != 0) {
            if (!shielded) {
                if (animState != 2 || ((animState == 2) && facingLeft)) {
                    frame = -1;
                    facingLeft = false;
                    animState = 2;
                    return;
                }
            } else if (ammo > 0) {
                if (animState != 15 || ((animState == 15) && facingLeft)) {
                    frame = -1;
                    facingLeft = false;
                    animState = 15;
                    return;
                }
            }
        } else if (((GameScreen.keyPressedBits & 0x40) != 0) && grenadeCount > 0) {
            // clearKeys and ready set to false stop any other key from taking over until state 10
            // ends.
            GameScreen.clearKeys();
            ready = false;
            // grenadeCount is decremented and floored at 0 before the throw. State 10 uses this new
            // value as the index into GameScreen.grenadeSprites, so grenadeSprites needs at least
            // maxGrenades entries.
            grenadeCount = grenadeCount - 1 > 0 ? grenadeCount - 1 : 0;
            frame = 0;
            GameScreen.hudOffset = randomInRange(30, 40);
            animState = 10;
            throwLeft = facingLeft;
        } else if (((GameScreen.keyPrevBits & 0x1011) != 0) && skillCharge >= 120) {
            GameScreen.clearKeys();
            ready = false;
            // Example: a skillCharge of 220 becomes 120, and exactly 120 becomes 0.
            skillCharge = skillCharge - 120 > 0 ? skillCharge - 100 : 0;
            frame = 0;
            animState = 7;
            attackDamage = 20;
        } else {
            // Any other key state, including no key at all, clears the key bits.
            GameScreen.clearKeys();
        }
    }

    /**
     * Plays one tick of the hero's current state: it advances frame, moves posX or posY, runs the
     * hit sweeps, and on the last frame hands control back by setting ready and a new animState.
     * The last-frame tests run before the modulo, so a test for frame equal to the length fires
     * once and the modulo then turns frame into 0.
     */
    public final void updateState() {
        switch (animState) {
            case 0: {
                // Idle re-opens input and clears attackLanded so enemies can hit the hero again.
                if (!ready) {
                    ready = true;
                }
                frame++;
                if (attackLanded) {
                    attackLanded = false;
                }
                frame %= animations[animState].length;
                break;
            }
            case 1: {
                frame++;
                if (!shielded) {
                    // At the end of each walk cycle with no key held, the hero goes back to idle.
                    if (frame >= animations[animState].length) {
                        frame = 0;
                        if (GameScreen.keyPrevBits == 0) {
                            animState = 0;
                        }
                    }
                } else if (ammo > 0 && frame == animations[animState].length && GameScreen.keyPrevBits == 0) {
                    frame = 0;
                    animState = 12;
                }
                // Each tick moves 2 px on y or 4 px on x, but only when hitsAnyActor finds no
                // blocking actor of kind 11 to 14 in the shifted box.
                if (vertical) {
                    if (moveUp) {
                        if (!hitsAnyActor(0, -2)) {
                            posY -= 2;
                        }
                    } else {
                        if (!hitsAnyActor(0, 2)) {
                            posY += 2;
                        }
                    }
                } else if (facingLeft) {
                    if (!hitsAnyActor(-4, 0)) {
                        posX -= 4;
                    }
                } else {
                    if (!hitsAnyActor(4, 0)) {
                        posX += 4;
                    }
                }

                if (frame >= animations[animState].length) {
                    frame = 0;
                }
                break;
            }
            // Dash: moves 5 px per tick on x and goes back to idle at the end of a cycle with no
            // key held.
            case 2: {
                frame++;
                if (frame >= animations[animState].length) {
                    frame = 0;
                    if (GameScreen.keyPrevBits == 0) {
                        animState = 0;
                    }
                }
                if (facingLeft) {
                    if (!hitsAnyActor(-2, 0)) {
                        posX -= 5;
                    }
                } else {
                    if (!hitsAnyActor(2, 0)) {
                        posX += 5;
                    }
                }
                if (frame >= animations[animState].length) {
                    frame = 0;
                }
                break;
            }
            // Plain swing. Each tick sweeps attackRange ahead through moveAndHit, and a struck
            // target keeps attackLanded set, so it normally takes one hit per swing. The last
            // frame returns to idle and re-arms ready, canPush and the time stamp.
            case 4: {
                if (facingLeft) {
                    moveAndHit(-attackRange, 0);
                } else {
                    moveAndHit(attackRange, 0);
                }
                frame++;
                if (frame == animations[animState].length) {
                    lastAttackTime = System.currentTimeMillis();
                    ready = true;
                    frame = 0;
                    animState = 0;
                    attackLanded = false;
                    canPush = true;
                }
                frame %= animations[animState].length;
                break;
            }
            // Same as state 4, except frame advances before the sweep.
            case 5: {
                frame++;
                if (facingLeft) {
                    moveAndHit(-attackRange, 0);
                } else {
                    moveAndHit(attackRange, 0);
                }
                if (frame == animations[animState].length) {
                    lastAttackTime = System.currentTimeMillis();
                    ready = true;
                    frame = 0;
                    animState = 0;
                    attackLanded = false;
                    canPush = true;
                }
                frame %= animations[animState].length;
                break;
            }
            // Heavy swing: each tick runs two sweeps 10 px ahead, one shifted 10 px down and one
            // 20 px up.
            case 6: {
                frame++;
                if (facingLeft) {
                    moveAndHit(-10, 10);
                    moveAndHit(-10, -20);
                } else {
                    moveAndHit(10, 10);
                    moveAndHit(10, -20);
                }
                if (frame == animations[animState].length) {
                    lastAttackTime = System.currentTimeMillis();
                    ready = true;
                    frame = 0;
                    animState = 0;
                    attackLanded = false;
                    canPush = true;
                }
                frame %= animations[animState].length;
                break;
            }
            // Skill. After frame 16 the hero also slides 3 px per tick, and each tick two sweeps
            // 20 px ahead cover a lower and an upper band with the damage raised in applyInput.
            case 7: {
                frame++;
                if (frame > 16) {
                    if (facingLeft) {
                        if (!hitsAnyActor(-2, 0)) {
                            posX -= 3;
                        }
                    } else {
                        if (!hitsAnyActor(2, 0)) {
                            posX += 3;
                        }
                    }
                }
                if (facingLeft) {
                    moveAndHit(-20, 5);
                    moveAndHit(-20, -20);
                } else {
                    moveAndHit(20, 5);
                    moveAndHit(20, -20);
                }

                if (frame == animations[animState].length) {
                    lastAttackTime = System.currentTimeMillis();
                    ready = true;
                    frame = 0;
                    if (!shielded) {
                        animState = 0;
                    } else {
                        animState = 12;
                    }
                    // Undoes the raise to 20 made when the skill began.
                    attackDamage = baseDamage;
                    attackLanded = false;
                    canPush = true;
                }
                frame %= animations[animState].length;
                break;
            }
            // State 8 only loops its animation; nothing in this switch leaves it.
            case 8: {
                frame++;
                frame %= animations[animState].length;
                break;
            }
            // Hit-react: energy is lost on frames 1 and 2, and the first flag that matches sets
            // the cost: strikeLevel 2 takes 20, strikeLevel 1 takes 10, attackKind 1 or 2 or
            // charging take 5, heavyHit takes 20, enraged takes 10, and anything else takes 3.
            // Example: a strong strike starting at frame 0 costs 40 in all, while beginAttack
            // starts kinds 3 to 5 at frame 1, so only frame 2 deducts and the same strike costs
            // 20.
            case 9: {
                frame++;
                if ((frame == 1) || (frame == 2)) {
                    if (strikeLevel == 2) {
                        energy -= 20;
                    } else if (strikeLevel == 1) {
                        energy -= 10;
                    } else if (attackKind == 2) {
                        energy -= 5;
                    } else if (attackKind == 1) {
                        energy -= 5;
                    } else if (charging) {
                        energy -= 5;
                    } else if (heavyHit) {
                        energy -= 20;
                        // heavyHit and enraged clear themselves on frame 2; the attacker clears
                        // the other flags.
                        if (frame >= 2) {
                            heavyHit = false;
                        }
                    } else if (enraged) {
                        energy -= 10;
                        if (frame >= 2) {
                            enraged = false;
                        }
                    } else {
                        energy -= 3;
                    }
                }
                // At the end, energy at 0 or below starts death state 11 with attackLanded true
                // and ready false, so no further hit or input gets in.
                if (frame == animations[animState].length) {
                    ready = true;
                    attackLanded = false;
                    if (energy <= 0) {
                        frame = 0;
                        animState = 11;
                        attackLanded = true;
                        ready = false;
                    } else {
                        frame = 0;
                        animState = 0;
                    }
                }

                frame %= animations[animState].length;
                break;
            }
            case 10: {
                frame++;
                if (frame == 3) {
                    // The projectile is armed on frame 3 only. The index comes from the hero's
                    // grenadeCount, not from this sprite's.
                    GameScreen.grenadeSprites[GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount].active = true;
                    GameScreen.grenadeSprites[GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount].frame = 0;
                    GameScreen.grenadeSprites[GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount].animState = 0;
                    GameScreen.grenadeSprites[GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount].throwLeft = facingLeft;
                    if (!(facingLeft)) {
                        GameScreen.grenadeSprites[GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount].setPosition(posX + 10, posY - 16);
                    } else {
                        GameScreen.grenadeSprites[GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount].setPosition(posX - 10, posY - 16);
                    }
                }
                // After the throw the hero returns to idle, or to shielded idle if the shield is
                // on.
                if (frame == animations[animState].length) {
                    ready = true;
                    frame = 0;
                    if (!shielded) {
                        animState = 0;
                    } else {
                        animState = 12;
                    }
                    attackLanded = false;
                }
                frame %= animations[animState].length;
                break;
            }
            // Death: on the last frame the hero deactivates, savedMusicTrack is set to 0 and
            // deathDone is set.
            case 11: {
                frame++;
                if (frame == animations[animState].length) {
                    frame = 0;
                    active = false;
                    GameScreen.savedMusicTrack = 0;
                    deathDone = true;
                    attackLanded = false;
                    ready = true;
                }
                frame %= animations[animState].length;
                break;
            }
            // Shielded idle, the counterpart of state 0.
            case 12: {
                if (!ready) {
                    ready = true;
                }
                frame++;
                if (attackLanded) {
                    attackLanded = false;
                }
                frame %= animations[animState].length;
                break;
            }
            // Shielded swing sweeping attackRange + 25 ahead. Each target struck costs 2 ammo in
            // moveAndHit, and if ammo has run out by the end the shield is dropped.
            case 13: {
                frame++;
                if (facingLeft) {
                    moveAndHit(-(attackRange + 25), 0);
                } else {
                    moveAndHit((attackRange + 25), 0);
                }
                if (frame >= animations[animState].length) {
                    lastAttackTime = System.currentTimeMillis();
                    ready = true;
                    frame = 0;
                    if (ammo > 0) {
                        frame = 0;
                        animState = 12;
                    } else {
                        shielded = false;
                        animState = 0;
                        GameScreen.hasShield = false;
                    }
                    attackLanded = false;
                    canPush = true;
                }
                frame %= animations[animState].length;
                break;
            }
            // Shielded walk with the same steps as state 1; it returns to shielded idle only while
            // ammo is above 0 and no key is held.
            case 14: {
                frame++;
                if (ammo > 0 && frame >= animations[animState].length && (GameScreen.keyPrevBits == 0)) {
                    frame = 0;
                    animState = 12;
                }
                if (vertical) {
                    if (moveUp) {
                        if (!hitsAnyActor(0, -2)) {
                            posY -= 2;
                        }
                    } else {
                        if (!hitsAnyActor(0, 2)) {
                            posY += 2;
                        }
                    }
                } else if (facingLeft) {
                    if (!hitsAnyActor(-4, 0)) {
                        posX -= 4;
                    }
                } else {
                    if (!hitsAnyActor(4, 0)) {
                        posX += 4;
                    }
                }
                if (frame >= animations[animState].length) {
                    frame = 0;
                }
                break;
            }
            // Shielded dash, 5 px per tick.
            case 15: {
                frame++;
                if (ammo > 0 && frame >= animations[animState].length && GameScreen.keyPrevBits == 0) {
                    frame = 0;
                    animState = 12;
                }
                if (facingLeft) {
                    if (!hitsAnyActor(-2, 0)) {
                        posX -= 5;
                    }
                } else {
                    if (!hitsAnyActor(2, 0)) {
                        posX += 5;
                    }
                }
                if (frame >= animations[animState].length) {
                    frame = 0;
                }
                break;
            }
            // Shielded hit-react with the same energy costs as state 9; it ends in shielded idle
            // instead of idle.
            case 16: {
                frame++;
                if ((frame == 1) || (frame == 2)) {
                    if (strikeLevel == 2) {
                        energy -= 20;
                    } else if (strikeLevel == 1) {
                        energy -= 10;
                    } else if (attackKind == 2) {
                        energy -= 5;
                    } else if (attackKind == 1) {
                        energy -= 5;
                    } else if (charging) {
                        energy -= 5;
                    } else if (heavyHit) {
                        energy -= 20;
                        if (frame >= 2) {
                            heavyHit = false;
                        }
                    } else if (enraged) {
                        energy -= 10;
                        if (frame >= 2) {
                            enraged = false;
                        }
                    } else {
                        energy -= 3;
                    }
                }
                if (frame >= animations[animState].length) {
                    ready = true;
                    attackLanded = false;
                    if (energy <= 0) {
                        frame = 0;
                        animState = 11;
                        attackLanded = true;
                        ready = false;
                    } else {
                        frame = 0;
                        animState = 12;
                    }
                }
                frame %= animations[animState].length;
                break;
            }
            // Shield drop: at its end the hero is unshielded and idle.
            case 17: {
                frame++;
                if (frame == animations[animState].length) {
                    shielded = false;
                    animState = 0;
                    GameScreen.hasShield = false;
                }
                frame %= animations[animState].length;
                break;
            }
        }
    }

    /**
     * Grenade flight. It moves 5 px per tick on x for frames 1 to 12, rising 5 px for frames 1 to
     * 5 and falling 5 px for frames 6 to 12, so it lands 60 px ahead and 10 px lower than it
     * started. From frame 13 it checks for splash every tick until the animation ends and it
     * deactivates.
     */
    public final void updateDrop() {
        if (!active) {
            return;
        }
        switch (animState) {
            case 0: {
                frame++;
                if (!throwLeft) {
                    if (frame < 13) {
                        posX += 5;
                    }
                    if (frame >= 13) {
                        posY += 0;
                    } else if (frame >= 6) {
                        posY += 5;
                    } else if (frame >= 0) {
                        posY -= 5;
                    }
                } else {
                    if (frame < 13) {
                        posX -= 5;
                    }
                    if (frame >= 13) {
                        posY += 0;
                    } else if (frame >= 6) {
                        posY += 5;
                    } else if (frame >= 0) {
                        posY -= 5;
                    }
                }
                // Splash needs an animation longer than 13 frames. hitAllies runs each tick from
                // frame 13, and the attackLanded check keeps most targets from being struck twice.
                if (frame >= 13) {
                    hitAllies();
                }
                if ((frame == animations[animState].length)) {
                    frame = 0;
                    animState = 0;
                    active = false;
                }
                frame %= animations[animState].length;
                break;
            }
        }
    }

    /**
     * Ranged enemy. It idles until the hero is within 80 px on x, then aligns its y with the hero
     * and fires. After each shot or hit-react it waits on timer and then re-chooses through
     * chooseTarget.
     */
    public final void updateArtillerist() {
        // Hero position for this tick; chooseTarget reads these fields too.
        xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;
        try {
            if (!active) {
                return;
            }

            switch (animState) {
                case 0:
                    frame++;

                    // facingLeft is true while the hero is to the right, and state 3 then spawns
                    // the bullet on that side at posX + 35.
                    facingLeft = posX < xview;

                    if (engaged) {
                        // timer is 0 while no wait is running. A state starts a wait with timer++
                        // and sets timerLimit. Example: timer 1 and timerLimit 5 give four more
                        // ticks before chooseTarget runs.
                        if (timer != 0) {
                            timer++;
                            if (timer == timerLimit) {
                                timer = 0;
                                chooseTarget();
                            }
                        }
                    } else if (Math.abs(posX - xview) <= 80) {
                        engaged = true;
                        targetY = yview;
                        frame = 0;
                        animState = 1;
                    }
                    frame %= animations[animState].length;
                    break;
                // Lines up on targetY at 2 px per tick and fires once the gap is 3 px or less.
                // Example: posY 100 and targetY 93 step to 98 and then 96, and at 96 the gap of 3
                // starts state 3.
                case 1:
                    frame++;
                    if (posX >= xview) {
                        facingLeft = false;
                    } else {
                        facingLeft = true;
                    }

                    if (Math.abs(posY - targetY) > 3) {
                        if (posY > targetY) {
                            posY -= 2;
                        } else {
                            posY += 2;
                        }
                    } else {
                        frame = 0;
                        animState = 3;
                    }
                    frame %= animations[animState].length;
                    break;

                // Hit-react: afterwards it waits 5 ticks in state 0, or dies in state 4 if health
                // is 0 or below.
                case 2:
                    frame++;
                    if ((frame == animations[animState].length)) {
                        frame = 0;
                        animState = 0;
                        timer++;
                        timerLimit = 5;
                        attackLanded = false;
                        if (health <= 0) {
                            animState = 4;
                        }
                    }
                    frame %= animations[animState].length;
                    break;
                case 3: {
                    frame++;

                    randomInRange(1, 3);

                    // On frame 2 it takes the first inactive slot in GameScreen.bullets; if every
                    // slot is active, no bullet is fired. The bullet's direction comes from the
                    // hero's side, and it starts 35 px out and 28 px above posY.
                    if (frame == 2) {
                        for (int w = 0; w < GameScreen.bullets.length; w++) {
                            if (GameScreen.bullets[w].active == false) {
                                GameScreen.bullets[w].active = true;
                                if (GameScreen.enemySprites[GameScreen.heroIndex].posX > this.posX) {
                                    GameScreen.bullets[w].facingLeft = false;
                                } else {
                                    GameScreen.bullets[w].facingLeft = true;
                                }
                                if (facingLeft) {
                                    GameScreen.bullets[w].setPosition(posX + 35, posY - 28);
                                } else {
                                    GameScreen.bullets[w].setPosition(posX - 35, posY - 28);
                                }
                                break;
                            }

                        }
                    }
                    // After the shot it waits 5 ticks in state 0 before chooseTarget runs.
                    if ((frame == animations[animState].length)) {
                        frame = 0;
                        animState = 0;
                        timer++;
                        timerLimit = 5;
                    }
                    frame %= animations[animState].length;
                    break;

                }
                // Death: the actor deactivates when the animation ends.
                case 4:
                    frame++;
                    if ((frame == animations[animState].length)) {
                        active = false;
                    }
                    frame %= animations[animState].length;
                    break;
            }
        } catch (Exception v) {
            System.out.println(" UpdataEnemy_Artillerist err e=" + v);
        }
    }

    /**
     * Chooses the artillerist's next move from the gap on x. More than 100 px disengages, 41 to
     * 100 px lines up again on the hero's current row, and 40 px or less stays idle for another
     * 5-tick wait. Example: a gap of 60 gives state 1 with targetY set to the hero's y.
     */
    private final void chooseTarget() {
        targetX = xview;
        targetY = yview;
        if (Math.abs(posX - targetX) > 100) {
            frame = 0;
            animState = 0;
            engaged = false;
        } else if (Math.abs(posX - targetX) > 40) {
            frame = 0;
            animState = 1;
        } else if (Math.abs(posX - targetX) >= 0) {
            frame = 0;
            animState = 0;
            timer++;
            timerLimit = 5;
        }
    }

    /**
     * Sliding trap. It moves 10 px per tick in its facing direction and deactivates once it leaves
     * the camera's view. If it touches the upper two-thirds of the hero's box while the hero is
     * not already hit, it starts the hero's react and sets heavyHit so each deducting frame costs
     * 20, then plays its own hit animation in state 1 and deactivates.
     */
    public final void updateTrap() {
        if (active == false) {
            return;
        }
        switch (animState) {
            case 0:
                frame++;
                frame %= animations[animState].length;
                if (facingLeft) {
                    posX -= 10;
                } else {
                    posX += 10;
                }
                if (touchesHero(0, 0) && GameScreen.enemySprites[GameScreen.heroIndex].attackLanded == false) {
                    GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = true;
                    GameScreen.enemySprites[GameScreen.heroIndex].frame = 0;
                    // Unlike beginAttack, this picks the react state from the trap's own shielded
                    // flag.
                    if (shielded) {
                        GameScreen.enemySprites[GameScreen.heroIndex].animState = 16;
                    } else {
                        GameScreen.enemySprites[GameScreen.heroIndex].animState = 9;
                    }
                    heavyHit = true;
                    GameScreen.enemySprites[GameScreen.heroIndex].heavyHit = heavyHit;
                    animState = 1;
                }
                // Leaving the span from cameraX to cameraX + screenWidth ends the trap.
                if ((posX > GameScreen.cameraX + GameScreen.screenWidth) || (posX < GameScreen.cameraX)) {
                    active = false;
                }
                break;
            case 1:
                frame++;
                if (frame == animations[animState].length) {
                    animState = 0;
                    active = false;
                }
                frame %= animations[animState].length;
                break;
        }
    }

    /**
     * Grunt melee AI. subState 0 aligns its row and then does the strong strike (state 2).
     * subState 1 walks up to within 10 px and does the light strike (state 3). subState 2 backs
     * off for up to 50 ticks after a strike. subState 3 backs off for up to 33 ticks after a
     * hit-react. Reaching cameraLeftLimit or cameraRightLimit ends a back-off early.
     */
    public final void updateMelee() {
        // Hero position for this tick; chooseAttack reads these fields too.
        xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;
        try {
            if (!active) {
                return;
            }
            switch (animState) {
                case 0:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        if (stepCount == 0) {

                            if (subState == 0) {
                                // Steps 1 px per tick toward targetY and strikes once the gap is
                                // under 2. Example: posY 105 and targetY 100 step to 104, 103, 102
                                // and 101, and the gap of 1 then starts state 2.
                                if ((posY - targetY) >= 2) {
                                    posY--;
                                } else if ((posY - targetY) <= -2) {
                                    posY++;
                                } else {
                                    frame = 0;
                                    animState = 2;
                                    strikeLevel = 2;
                                }

                            } else if (subState == 1) {
                                // Walks 3 px per tick toward the hero while more than 10 px away
                                // on x, follows the hero's y 1 px per tick, and starts the light
                                // strike once within 10 px.
                                if ((posX - xview > 0) && (Math.abs(posX - xview) > 10)) {
                                    if (!hitsAnyActor(-4, 0)) {
                                        posX -= 3;
                                    }
                                } else if ((posX - xview < 0) && (Math.abs(posX - xview) > 10)) {
                                    if (!hitsAnyActor(4, 0)) {
                                        posX += 3;
                                    }
                                }
                                if (posY - yview > 0) {
                                    posY--;
                                } else if (posY - yview < 0) {
                                    posY++;
                                }
                                if (Math.abs(posX - xview) <= 10) {
                                    frame = 0;
                                    animState = 3;
                                }
                            }
                        } else {
                            // Back-off. stepCount was 1 when it began and rises every tick, so
                            // with stepLimit 50 it ends on the tick stepCount reaches 51, after 50
                            // ticks.
                            stepCount++;
                            if (subState == 2) {
                                // Moves 3 px per tick, left while facingLeft is false and right
                                // while it is true, unless a blocking actor is in the way.
                                if (!facingLeft) {
                                    if (!hitsAnyActor(-4, 0)) {
                                        posX -= 3;
                                    }
                                } else {
                                    if (!hitsAnyActor(4, 0)) {
                                        posX += 3;
                                    }
                                }
                                // At a camera limit the actor is clamped to it and the back-off
                                // ends at once with a fresh choice.
                                if ((posX >= GameScreen.cameraRightLimit) || (posX <= GameScreen.cameraLeftLimit)) {
                                    if (posX >= GameScreen.cameraRightLimit) {
                                        posX = GameScreen.cameraRightLimit;
                                    } else if (posX <= GameScreen.cameraLeftLimit) {
                                        posX = GameScreen.cameraLeftLimit;
                                    }
                                    stepCount = 0;
                                    stepLimit = 0;
                                    chooseAttack();
                                }

                                if (stepCount > stepLimit) {
                                    stepCount = 0;
                                    stepLimit = 0;
                                    chooseAttack();
                                }

                            } else if (subState == 3) {
                                // Back-off after a get-up, with the same camera clamp and a limit
                                // of 33 ticks.
                                if (posX > xview) {
                                    if (!hitsAnyActor(-4, 0)) {
                                        facingLeft = true;
                                        posX += 3;
                                    }
                                } else if (posX < xview) {
                                    if (!hitsAnyActor(-4, 0)) {
                                        facingLeft = false;
                                        posX -= 3;
                                    }
                                }
                                if ((posX >= GameScreen.cameraRightLimit) || (posX <= GameScreen.cameraLeftLimit)) {
                                    if (posX >= GameScreen.cameraRightLimit) {
                                        posX = GameScreen.cameraRightLimit;
                                    } else if (posX <= GameScreen.cameraLeftLimit) {
                                        posX = GameScreen.cameraLeftLimit;
                                    }
                                    stepCount = 0;
                                    stepLimit = 0;
                                    chooseAttack();
                                }
                                if (stepCount > stepLimit) {
                                    stepCount = 0;
                                    stepLimit = 0;
                                    chooseAttack();
                                }
                            }
                        }
                    }
                    break;

                // Waiting. Once engaged it snapshots the hero and starts the row-aligning plan on
                // the next tick. Both sight branches engage below 100 px, and the first one also
                // clears firstSight.
                case 1:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        targetX = xview;
                        targetY = yview;
                        frame = 0;
                        animState = 0;
                        subState = 0;
                        break;
                    } else if (firstSight) {
                        if (Math.abs(posX - xview) < 100) {
                            engaged = true;
                            firstSight = false;
                        }

                    } else {
                        if (Math.abs(posX - xview) < 100) {
                            engaged = true;
                        }

                    }
                    break;
                case 2:
                    // Strong strike, with frame checked before it advances. On frame 1 it lands
                    // only if the hero is within 3 px on y, and beginAttack turns the hero toward
                    // this actor. On the second-to-last frame strikeLevel is cleared on both
                    // actors and chooseAttack picks the next plan.
                    if ((frame == 1) && (Math.abs(GameScreen.enemySprites[GameScreen.heroIndex].posY - posY) < 3)) {
                        strikeLevel = 2;
                        GameScreen.enemySprites[GameScreen.heroIndex].strikeLevel = strikeLevel;
                        if (posX >= xview) {
                            beginAttack(false);
                        } else if (posX < xview) {
                            beginAttack(true);
                        }
                    }
                    if ((frame == animations[animState].length - 1)) {
                        strikeLevel = 0;
                        GameScreen.enemySprites[GameScreen.heroIndex].strikeLevel = strikeLevel;
                        chooseAttack();
                    }
                    frame++;
                    frame %= animations[animState].length;
                    break;
                case 3: {
                    // Light strike: strikeLevel 1 is set every tick. Frames 0 and 1 test a box
                    // shifted by attackRange, negative while facingLeft is false, and the finished
                    // strike starts the 50-tick back-off in subState 2.
                    strikeLevel = 1;
                    GameScreen.enemySprites[GameScreen.heroIndex].strikeLevel = strikeLevel;
                    if ((frame == 0) || (frame == 1)) {
                        if (!facingLeft) {
                            if (hitsHeroAt(-attackRange, 0)) {
                                beginAttack(false);
                            }
                        } else if (hitsHeroAt(attackRange, 0)) {
                            beginAttack(true);
                        }
                    }

                    if (frame == animations[animState].length - 1) {
                        frame = 0;
                        animState = 0;
                        subState = 2;
                        strikeLevel = 0;
                        GameScreen.enemySprites[GameScreen.heroIndex].strikeLevel = strikeLevel;
                        stepCount++;
                        stepLimit = 50;
                    }
                    frame++;
                    frame %= animations[animState].length;
                }
                break;

                case 4:
                    // Knockdown from a finisher: slides 10 px per tick in the movingRight
                    // direction, then gets up in state 5, or dies in state 6 if health is 0 or
                    // below.
                    frame++;
                    frame %= animations[animState].length;
                    if (movingRight) {
                        posX += 10;
                    } else {
                        posX -= 10;
                    }

                    if (frame == animations[animState].length - 1) {
                        frame = 0;
                        animState = 5;
                        if (health <= 0) {
                            animState = 6;
                            break;
                        }
                    }
                    break;
                case 5:

                    // Get-up: clears attackLanded so the actor can be hit again, then starts the
                    // 33-tick back-off in subState 3.
                    frame++;
                    frame %= animations[animState].length;
                    if (frame == animations[animState].length - 1) {
                        attackLanded = false;
                        finisher = false;
                        frame = 0;
                        animState = 0;
                        subState = 3;
                        stepCount++;
                        stepLimit = 33;
                    }
                    break;

                case 6:
                    // Death: the actor deactivates and firstSight is set again.
                    frame++;
                    if ((frame == animations[animState].length)) {
                        active = false;
                        firstSight = true;
                    }
                    frame %= animations[animState].length;
                    break;

                case 7:
                    // Flinch from a hit that was not a finisher: on the second-to-last frame
                    // chooseAttack picks a new plan, attackLanded is cleared, and death follows if
                    // health is gone.
                    frame++;
                    frame %= animations[animState].length;
                    if (frame == animations[animState].length - 1) {
                        chooseAttack();
                        spinCount++;
                        attackLanded = false;
                        if (health <= 0) {
                            animState = 6;
                        }
                        break;
                    }
                    break;
            }
        } catch (Exception v) {
            v.printStackTrace();
        }
    }

    /**
     * Sets the grunt's next plan from the gap on x, with facingLeft false when the grunt is right
     * of the hero and true when left. More than 100 px waits in state 1 disengaged, 41 to 100 px
     * aligns the row for a strong strike, and 40 px or less closes in for a light strike. Example:
     * a gap of 50 gives subState 0.
     */
    private final void chooseAttack() {
        // a hit during a back-off ends it too, or the approach branch would never run again
        stepCount = 0;
        targetX = xview;
        targetY = yview;
        if (Math.abs(posX - targetX) > 100) {
            frame = 0;
            animState = 1;
            if (posX > xview) {
                facingLeft = false;
            } else if (posX < xview) {
                facingLeft = true;
            }
            engaged = false;
        } else if (Math.abs(posX - targetX) > 40) {
            frame = 0;
            animState = 0;
            subState = 0;
            if (posX > xview) {
                facingLeft = false;
            } else if (posX < xview) {
                facingLeft = true;
            }
        } else if ((Math.abs(posX - targetX) >= 0)) {
            frame = 0;
            stepCount = 0;
            animState = 0;
            subState = 1;
            if (posX > xview) {
                facingLeft = false;
            } else if (posX < xview) {
                facingLeft = true;
            }
        }
    }

    /**
     * First boss. While disengaged it drifts to hoverY and waits in state 1, swapping rows and
     * attacking every 20 ticks. Within 100 px on x it engages, chases at 3 px on x and 1 px on y,
     * and attacks once within 20 px on x and 5 px on y. After an attack it waits on timer; state 4
     * is its hit-react and state 5 its death.
     */
    public final void updateBoss() {
        xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;

        try {
            if (!active) {
                return;
            }
            switch (animState) {
                case 0:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        if ((Math.abs(posX - xview) <= 20) && (Math.abs(posY - yview) <= 5)) {
                            frame = 0;
                            // A randomInRange(0, 3) result of 0 picks the lunge in state 3, and
                            // any other value picks the multi-hit attack in state 2; the return
                            // skips the chase for this tick.
                            int readomCase = randomInRange(0, 3);
                            if (readomCase == 0) {
                                animState = 3;
                                return;
                            } else {
                                animState = 2;
                                return;
                            }
                        }

                        if (posX > xview) {
                            if (!hitsAnyActor(-4, 0)) {
                                facingLeft = false;
                            }
                            posX -= 3;
                        } else if (posX < xview) {
                            if (!hitsAnyActor(4, 0)) {
                                facingLeft = true;
                            }
                            posX += 3;
                        }
                        if (posY > yview) {
                            if (!hitsAnyActor(0, -2)) {
                                posY--;
                            }
                        } else if (posY < yview) {
                            if (!hitsAnyActor(0, 2)) {
                                posY++;
                            }
                        }
                        break;
                    } else if (Math.abs(posX - xview) <= 100) {
                        engaged = true;
                        timer = 0;
                    }
                    // Drifts 1 px per tick to hoverY, and on arrival waits in state 1 with timer
                    // started at 1.
                    if ((posY != hoverY)) {
                        if (posY > hoverY) {
                            if (!hitsAnyActor(0, -2)) {
                                posY--;
                            }
                        } else if (posY < hoverY) {
                            if (!hitsAnyActor(0, 2)) {
                                posY++;
                            }
                        }
                        if (posY == hoverY) {
                            frame = 0;
                            animState = 1;

                            timer++;
                        }
                    }
                    break;

                // Wait. When engaged, it counts timer up to timerLimit, and once timer is 0 it
                // goes back to the chase at the end of the cycle. When disengaged, every 20 ticks
                // it swaps hoverY and attacks.
                case 1:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        if (timer != 0) {
                            timer++;
                            if (timer >= timerLimit) {
                                timer = 0;
                            }
                        } else if (frame >= animations[animState].length - 1) {
                            frame = 0;
                            animState = 0;

                        }
                    } else {
                        timer++;
                        if (timer >= 20) {
                            // alternate between the two hover rows
                            if (hoverY == 5 * GameScreen.tileHeight + (GameScreen.tileHeight / 2)) {
                                hoverY = 6 * GameScreen.tileHeight + (GameScreen.tileHeight / 2);
                            } else {
                                hoverY = 5 * GameScreen.tileHeight + (GameScreen.tileHeight / 2);
                            }

                            frame = 0;
                            int readomCase = randomInRange(0, 3);
                            if (readomCase == 0) {
                                animState = 3;
                            } else {
                                animState = 2;
                            }
                            timer = 0;
                        }
                    }
                    break;
                // Multi-hit attack with attackKind 1. On frames 1, 3, 7, 8, 10 and 12 the hero's
                // attackLanded is cleared first while its energy is above 0, so each of those
                // frames can land a fresh hit. Only the first landed hit of the swing shoves the
                // hero 5 px, and at the end the boss waits 10 ticks in state 1.
                case 2:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        attackKind = 1;
                        GameScreen.enemySprites[GameScreen.heroIndex].attackKind = attackKind;
                        switch (frame) {
                            case 1:
                            case 3:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                                if (GameScreen.enemySprites[GameScreen.heroIndex].energy > 0) {
                                    GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = false;
                                }
                                if (!facingLeft) {
                                    if (hitsHeroAt(-attackRange, 0)) {
                                        if (beginAttack(false)) {
                                            if (knockbackPending) {
                                                GameScreen.enemySprites[GameScreen.heroIndex].posX -= 5;
                                                knockbackPending = false;
                                            }
                                        }

                                    }
                                } else {
                                    if (hitsHeroAt(attackRange, 0)) {
                                        if (beginAttack(true)) {
                                            if (knockbackPending) {
                                                GameScreen.enemySprites[GameScreen.heroIndex].posX += 5;
                                                knockbackPending = false;
                                            }
                                        }
                                    }
                                }
                                break;
                        }

                        if (frame >= animations[animState].length - 1) {
                            frame = 0;
                            animState = 1;
                            knockbackPending = true;
                            attackKind = 0;
                            GameScreen.enemySprites[GameScreen.heroIndex].attackKind = attackKind;
                            timer++;
                            timerLimit = 10;
                        }
                    } else {
                        // When disengaged, the attack deals no damage and just returns to state 0
                        // at its end.
                        if (frame >= animations[animState].length - 1) {
                            frame = 0;
                            animState = 0;
                        }
                    }
                    break;
                // Lunge with attackKind 2: the boss slides 8 px per tick, and frames 5 to 9 test
                // boxes on both sides, so a hit makes beginAttack place the hero 30 px from the
                // boss. attackKind is cleared on frame 9, and the boss then waits 20 ticks.
                case 3:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        attackKind = 2;
                        GameScreen.enemySprites[GameScreen.heroIndex].attackKind = attackKind;
                        if (facingLeft) {
                            posX += 8;
                        } else {
                            posX -= 8;
                        }
                        switch (frame) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                if (GameScreen.enemySprites[GameScreen.heroIndex].energy > 0) {
                                    GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = false;
                                }
                                if (hitsHeroAt(attackRange, 0)) {
                                    if (posX > xview) {
                                        beginAttack(false);
                                    } else if (posX < xview) {
                                        beginAttack(true);
                                    }
                                } else if (hitsHeroAt(-attackRange, 0)) {
                                    if (posX > xview) {
                                        beginAttack(false);
                                    } else if (posX < xview) {
                                        beginAttack(true);
                                    }
                                }
                                if (frame == 9) {
                                    attackKind = 0;
                                    GameScreen.enemySprites[GameScreen.heroIndex].attackKind = attackKind;
                                }
                                break;
                        }

                        if (frame >= animations[animState].length - 1) {
                            frame = 0;
                            animState = 1;
                            timer++;
                            timerLimit = 20;
                            break;
                        }
                        break;
                    } else {
                        if (frame >= animations[animState].length - 1) {
                            frame = 0;
                            animState = 0;
                            break;
                        }
                    }
                    break;
                // Hit-react: the first react waits in state 1 and the second answers with the
                // multi-hit attack, after which the count starts over; health at 0 or below goes
                // to state 5 instead.
                case 4:
                    frame++;
                    frame %= animations[animState].length;
                    if (frame >= animations[animState].length - 1) {
                        frame = 0;
                        phaseCount++;
                        if (phaseCount > 1) {
                            phaseCount = 0;
                            animState = 2;
                        } else {
                            animState = 1;
                        }
                        attackLanded = false;
                        if (health <= 0) {
                            animState = 5;
                            break;
                        }
                    }
                    break;
                // Death ends on the second-to-last frame.
                case 5:
                    frame++;
                    frame %= animations[animState].length;
                    if (frame >= animations[animState].length - 1) {
                        active = false;
                        break;
                    }
                    break;
            }
        } catch (RuntimeException v) {
            System.out.println(" UpdataEnemy_Boss2() err " + v);
        }

    }

    /**
     * Second boss variant. It idles until the hero is within 100 px, then chases until within 20
     * px on x and 3 px on y, and swipes. After each swipe or hit-react it waits on timer, then
     * chooseBossMove decides.
     */
    public final void updateBossSpecial() {
        // Hero position for this tick; chooseBossMove reads these fields too.
        xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;
        try {
            if (!active) {
                return;
            }
            switch (animState) {
                case 0:
                    frame++;
                    // While engaged, state 0 is the wait after a swipe or react, and when timer
                    // reaches timerLimit chooseBossMove picks what follows.
                    if (engaged) {
                        if (timer != 0) {
                            timer++;
                            if (timer >= timerLimit) {
                                timer = 0;
                                chooseBossMove();
                            }
                        } else if (frame >= animations[animState].length - 1) {
                            frame = 0;
                            animState = 0;
                        }
                    } else {
                        if (Math.abs(posX - xview) <= 100) {
                            engaged = true;
                            frame = 0;
                            animState = 1;
                        }
                    }
                    frame %= animations[animState].length;
                    break;
                case 1:
                    frame++;
                    frame %= animations[animState].length;
                    // Chase: it swipes within 20 px on x and 3 px on y, gives up beyond 100 px,
                    // and otherwise steps 3 px on x while more than 3 px off and 1 px on y.
                    if ((Math.abs(posX - xview) <= 20) && (Math.abs(posY - yview) <= 3)) {
                        frame = 0;
                        animState = 2;
                        break;
                    } else if (Math.abs(posX - xview) > 100) {
                        frame = 0;
                        animState = 0;
                        engaged = false;
                        break;
                    } else if ((posX > xview) && (Math.abs(posX - xview) > 3)) {
                        facingLeft = false;
                        if (!hitsAnyActor(-4, 0)) {
                            posX -= 3;
                        }
                    } else if ((posX < xview) && (Math.abs(posX - xview) > 3)) {
                        if (!hitsAnyActor(4, 0)) {
                            facingLeft = true;
                        }
                        posX += 3;
                    }
                    if (posY > yview) {
                        if (!hitsAnyActor(0, -2)) {
                            posY--;
                        }
                    } else if (posY < yview) {
                        if (!hitsAnyActor(0, 2)) {
                            posY++;
                        }
                    }
                    break;
                case 2:
                    // Swipe. The boss holds its own attackLanded true, so the hero's sweeps pass
                    // over it for the whole swipe, and charging on the hero sets the react cost to
                    // 5 energy per deducting frame. Frames 2 to 4 can each land a hit, only the
                    // first shoves the hero 5 px, frame is tested before it advances, and the end
                    // waits 10 ticks.
                    attackLanded = true;
                    charging = true;
                    GameScreen.enemySprites[GameScreen.heroIndex].charging = charging;
                    switch (frame) {
                        case 2:
                        case 3:
                        case 4:
                            if (GameScreen.enemySprites[GameScreen.heroIndex].energy > 0) {
                                GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = false;
                            }
                            if (!facingLeft) {
                                if (hitsHeroAt(-attackRange, 0)) {
                                    if (beginAttack(false)) {
                                        if (knockbackPending) {
                                            GameScreen.enemySprites[GameScreen.heroIndex].posX -= 5;
                                            knockbackPending = false;
                                        }
                                    }
                                }
                            } else {
                                if (hitsHeroAt(attackRange, 0)) {
                                    if (beginAttack(true)) {
                                        if (knockbackPending) {
                                            GameScreen.enemySprites[GameScreen.heroIndex].posX += 5;
                                            knockbackPending = false;
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    if (frame >= animations[animState].length - 1) {
                        attackLanded = false;
                        knockbackPending = true;
                        frame = 0;
                        animState = 0;
                        charging = false;
                        GameScreen.enemySprites[GameScreen.heroIndex].charging = charging;
                        timer++;
                        timerLimit = 10;
                    }
                    frame++;
                    frame %= animations[animState].length;
                    break;
                case 3:
                    // Hit-react: every fourth react answers with an immediate swipe and the others
                    // wait 5 ticks; health at 0 or below goes to death state 4.
                    frame++;
                    if (frame == animations[animState].length - 1) {
                        phaseCount++;
                        if (phaseCount == 4) {
                            phaseCount = 0;
                            frame = 0;
                            animState = 2;
                        } else {
                            frame = 0;
                            animState = 0;
                            timer++;
                            timerLimit = 5;
                        }
                        attackLanded = false;
                        if (health <= 0) {
                            animState = 4;
                        }
                    }
                    frame %= animations[animState].length;
                    break;
                case 4:
                    frame++;
                    frame %= animations[animState].length;
                    if (frame >= animations[animState].length - 1) {
                        active = false;
                        break;
                    }
                    break;
            }
        } catch (RuntimeException v) {
            System.out.println("err UpdataEnemy_Boss2() " + v);
        }
    }

    /**
     * Faces the hero and picks the next state: more than 100 px on x disengages into state 0,
     * within 20 px on x and 3 px on y swipes, and anything else chases in state 1. facingLeft is
     * false whenever the boss is at or right of the hero.
     */
    private void chooseBossMove() {
        if (Math.abs(posX - xview) > 100) {
            if (posX - xview >= 0) {
                facingLeft = false;
            } else if (posX - xview < 0) {
                facingLeft = true;
            }
            frame = 0;
            animState = 0;
            engaged = false;
        } else if ((Math.abs(posX - xview) <= 20) && (Math.abs(posY - yview) <= 3)) {
            if (posX - xview >= 0) {
                facingLeft = false;
            } else if (posX - xview < 0) {
                facingLeft = true;
            }
            frame = 0;
            animState = 2;
        } else {
            if (posX - xview >= 0) {
                facingLeft = false;
            } else if (posX - xview < 0) {
                facingLeft = true;
            }
            frame = 0;
            animState = 1;
        }
    }

    /**
     * Sentry. State 0 plays once and then leads to patrol or chase in state 1, or to death if
     * health is gone. Disengaged, it patrols around homeX and engages below 150 px; engaged, it
     * chases at 2 px on x and 1 px on y and attacks within 30 px on x and 2 px on y. State 3 is
     * its hit-react, states 4 and 5 only loop, and state 6 is death.
     */
    public final void updateSentry() {
        xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;
        if (active == false) {
            return;
        }
        switch (animState) {
            case 0:
                frame++;
                if (frame == animations[animState].length) {
                    if (randomInRange(1, 3) >= 2) {
                        randomInRange(GameScreen.cameraLeftLimit, (GameScreen.cameraRightLimit - GameScreen.cameraLeftLimit));
                        randomInRange(0, 120);
                    } else {
                        randomInRange(1, 3);
                    }
                    if (health > 0) {
                        animState = 1;
                    } else {
                        animState = 6;
                    }
                }
                frame %= animations[animState].length;
                break;
            case 1:
                if (engaged) {
                    frame++;
                    frame %= animations[animState].length;
                    if (posX > xview) {
                        if (!hitsAnyActor(-4, 0)) {
                            facingLeft = true;
                            posX -= 2;
                        }
                    } else if (posX < xview) {
                        if (!hitsAnyActor(4, 0)) {
                            facingLeft = false;
                            posX += 2;
                        }
                    }
                    if (posY > yview) {
                        if (!hitsAnyActor(0, -2)) {
                            posY--;
                        }
                    } else if (posY < yview) {
                        if (!hitsAnyActor(0, 2)) {
                            posY++;
                        }
                    }
                    // Frame is reset only when it sits on the last frame; otherwise the attack
                    // starts from the current frame.
                    if ((Math.abs(posX - xview) <= 30) && (Math.abs(posY - yview) <= 2)) {
                        if (frame == animations[animState].length - 1) {
                            frame = 0;
                        }
                        animState = 2;
                        break;
                    }
                } else {
                    if (Math.abs(posX - xview) < 150) {
                        engaged = true;
                    }
                    frame++;
                    if (tickCount++ == 0) {
                        facingLeft = true;
                    }
                    // patrol back and forth around homeX
                    posX += patrolSpeed;
                    // Example with homeX 168, patrolRange 50 and speed -2: the sentry walks left
                    // until posX drops below 118, turns to +2, walks right until it passes 218,
                    // then turns back to -2.
                    if (posX < homeX - patrolRange) {
                        patrolSpeed = Math.abs(patrolSpeed);
                        facingLeft = false;
                    }
                    if (posX > homeX + patrolRange) {
                        patrolSpeed = -patrolSpeed;
                        facingLeft = true;
                    }
                    frame %= animations[animState].length;
                }
                break;
            case 2:
                // Attack: frames 1 to 3 can each land a hit, testing the side facingLeft points to
                // (positive attackRange while it is false), and only the first shove of the swing
                // moves the hero 5 px. Frame is tested before it advances, and the end returns to
                // state 0.
                switch (frame) {
                    case 1:
                    case 2:
                    case 3:
                        if (GameScreen.enemySprites[GameScreen.heroIndex].energy > 0) {
                            GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = false;
                        }
                        if (!facingLeft) {
                            if (hitsHeroAt(attackRange, 0)) {
                                if (beginAttack(true)) {
                                    if (knockbackPending) {
                                        GameScreen.enemySprites[GameScreen.heroIndex].posX += 5;
                                        knockbackPending = false;
                                    }
                                }
                            }
                        } else {
                            if (hitsHeroAt(-attackRange, 0)) {
                                if (beginAttack(false)) {
                                    if (knockbackPending) {
                                        GameScreen.enemySprites[GameScreen.heroIndex].posX -= 5;
                                        knockbackPending = false;
                                    }
                                }
                            }
                        }
                        break;
                }
                if (frame == animations[animState].length - 1) {
                    knockbackPending = true;
                    frame = 0;
                    animState = 0;
                }
                frame++;
                frame %= animations[animState].length;
                break;
            case 3:
                // Hit-react: every second react answers with an attack and the others go back to
                // state 0; health at 0 or below goes to death state 6.
                frame++;
                if (frame == animations[animState].length) {
                    frame = 0;
                    phaseCount++;
                    if (phaseCount == 2) {
                        phaseCount = 0;
                        animState = 2;
                    } else {
                        animState = 0;
                    }
                    attackLanded = false;
                    if (health <= 0) {
                        animState = 6;
                    }
                }
                frame %= animations[animState].length;
                break;
            case 4:
                frame++;
                frame %= animations[animState].length;
                break;
            case 5:
                frame++;
                frame %= animations[animState].length;
                break;
            case 6:
                frame++;
                if (frame == animations[animState].length) {
                    active = false;
                }
                frame %= animations[animState].length;
                break;
        }
    }

    /**
     * Hatchet thrower. Disengaged, it patrols like the sentry and engages below 150 px. Engaged,
     * it walks toward a snapshot of the hero, takes a new one once near or blocked, and attacks
     * within 30 px on x and 5 px on y at the end of a walk cycle. After an attack it either waits
     * in state 1 or pauses while walking on.
     */
    public final void updateHatchetThrow() {
        // These are locals, so this method does not update the xview and yview fields.
        int xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        int yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;
        try {
            if (!active) {
                return;
            }
            switch (animState) {
                case 0:
                    frame++;
                    frame %= animations[animState].length;
                    if (engaged) {
                        // Pause after an attack: walks 2 px per tick in its facing direction, and
                        // reaching pauseLimit or a blocker sets targetReached so the next chase
                        // tick takes a new snapshot.
                        if (pauseTimer != 0) {
                            pauseTimer++;
                            if (pauseTimer >= pauseLimit) {
                                pauseTimer = 0;
                                targetReached = true;
                            }
                            if (facingLeft) {
                                if (!hitsAnyActor(-4, 0)) {
                                    posX -= 2;
                                } else {
                                    targetReached = true;
                                }
                            } else if (!hitsAnyActor(4, 0)) {
                                posX += 2;
                            } else {
                                targetReached = true;
                            }

                        } else {

                            // A new snapshot is taken only once the last one was reached; the
                            // actor then steps 2 px on x while more than 10 px off and 1 px on y
                            // while more than 2 px off.
                            if (targetReached) {
                                targetX = xview;
                                targetY = yview;
                                targetReached = false;
                            }
                            if (posX > targetX) {
                                facingLeft = true;
                                if (Math.abs(posX - targetX) > 10) {
                                    if (!hitsAnyActor(-4, 0)) {
                                        posX -= 2;
                                    } else {
                                        targetReached = true;
                                    }
                                }
                            } else if (posX < targetX) {
                                facingLeft = false;
                                if (Math.abs(posX - targetX) > 10) {
                                    if (!hitsAnyActor(4, 0)) {
                                        posX += 2;
                                    } else {
                                        targetReached = true;
                                    }
                                }
                            }
                            if (posY > targetY) {
                                if (Math.abs(posY - targetY) > 2) {

                                    if (!hitsAnyActor(0, -2)) {
                                        posY--;
                                    }
                                } else {
                                    targetReached = true;
                                }
                            } else if (posY < targetY) {
                                if (Math.abs(posY - targetY) > 2) {
                                    if (!hitsAnyActor(0, 2)) {
                                        posY++;
                                    }
                                } else {
                                    targetReached = true;
                                }
                            }
                            if (Math.abs(posX - targetX) <= 10 && Math.abs(posY - targetY) <= 5) {
                                targetReached = true;
                            }
                            // The attack starts only on the last frame of the walk cycle, so a
                            // walk cycle finishes before the throw.
                            if ((Math.abs(posX - xview) <= 30) && (Math.abs(posY - yview) <= 5) && (frame == animations[animState].length - 1)) {
                                frame = 0;
                                animState = 2;
                            }
                        }
                    } else {
                        if (Math.abs(posX - xview) < 150) {
                            engaged = true;
                        }
                        if (tickCount++ == 0) {
                            facingLeft = true;
                        }
                        posX += patrolSpeed;
                        if (posX < homeX - patrolRange) {
                            patrolSpeed = Math.abs(patrolSpeed);
                            facingLeft = false;
                        }
                        if (posX > homeX + patrolRange) {
                            patrolSpeed = -patrolSpeed;
                            facingLeft = true;
                        }
                    }
                    break;
                case 1:
                    // Waiting after an attack: after 40 ticks it attacks again, but if the hero
                    // has moved more than 10 px away on either axis before then, it takes a new
                    // snapshot and chases at the end of the cycle.
                    frame++;
                    if (++waitTimer >= 40) {
                        frame = 0;
                        animState = 2;
                        waitTimer = 0;
                    } else if (((Math.abs(posY - yview) > 10) || (Math.abs(posX - xview) > 10)) && frame == animations[animState].length) {
                        targetX = xview;
                        targetY = yview;
                        frame = 0;
                        animState = 0;
                    }
                    frame %= animations[animState].length;
                    break;
                case 2:
                    // Attack: frames 0, 2 and 4 can land a hit, and only the first shoves the hero
                    // 5 px. At the end, a randomInRange(0, 6) result below 4 waits in state 1, and
                    // other values pause for 20 ticks in state 0.
                    switch (frame) {
                        case 0:
                        case 2:
                        case 4:
                            if (GameScreen.enemySprites[GameScreen.heroIndex].energy > 0) {
                                GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = false;
                            }
                            if (!facingLeft) {
                                if (hitsHeroAt(attackRange, 0)) {
                                    if (beginAttack(true)) {
                                        if (knockbackPending) {
                                            GameScreen.enemySprites[GameScreen.heroIndex].posX += 5;
                                            knockbackPending = false;
                                        }
                                    }
                                }
                            } else if (hitsHeroAt(-attackRange, 0)) {
                                if (beginAttack(false)) {
                                    if (knockbackPending) {
                                        GameScreen.enemySprites[GameScreen.heroIndex].posX -= 5;
                                        knockbackPending = false;
                                    }
                                }
                            }
                            break;
                    }
                    if (frame == animations[animState].length - 1) {
                        knockbackPending = true;
                        frame = 0;
                        if (randomInRange(0, 6) < 4) {
                            animState = 1;
                        } else {
                            animState = 0;
                            pauseTimer++;
                            pauseLimit = 20;
                        }
                    }
                    frame++;
                    frame %= animations[animState].length;
                    break;
                case 3:
                    // Hit-react: every second react answers with an attack and the others wait in
                    // state 1; health at 0 or below goes to death state 6.
                    frame++;
                    if (frame == animations[animState].length) {
                        frame = 0;
                        volleyCount++;
                        if (volleyCount == 2) {
                            volleyCount = 0;
                            animState = 2;
                        } else {
                            animState = 1;
                        }
                        attackLanded = false;
                        if (health <= 0) {
                            animState = 6;
                        }
                    }
                    frame %= animations[animState].length;
                    break;
                case 4:
                    // A second react state that ends in death state 5 or in the wait state 1.
                    frame++;
                    if (frame == animations[animState].length) {
                        frame = 0;
                        if (health <= 0) {
                            animState = 5;
                        } else {
                            animState = 1;
                        }
                    }
                    frame %= animations[animState].length;
                    break;
                case 5:
                    frame++;
                    if (frame == animations[animState].length) {
                        active = false;
                    }
                    frame %= animations[animState].length;
                    break;
                case 6:
                    frame++;
                    if (frame == animations[animState].length) {
                        active = false;
                    }
                    frame %= animations[animState].length;
                    break;
            }
        } catch (Exception v) {
            System.out.println(" Updata_Hatchet_quan err e=" + v);
        }
    }

    /**
     * Aimed attacker. Within 100 px, judgeHeroPosition picks one of the aiming states 1 to 5 from
     * where the hero stands. The aim animation plays once and strikes without any box test, then
     * the actor waits 20 ticks and aims again.
     */
    public final void updateAimedAttack() {
        xview = GameScreen.enemySprites[GameScreen.heroIndex].posX;
        yview = GameScreen.enemySprites[GameScreen.heroIndex].posY;
        if (!active) {
            return;
        }
        switch (animState) {
            case 0:
                if (Math.abs(posX - xview) <= 100) {
                    judgeHeroPosition();
                }
                frame++;
                frame %= animations[animState].length;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (aimDone) {
                    aimTimer++;
                    if (aimTimer >= 20) {
                        aimTimer = 0;
                        aimDone = false;
                        judgeHeroPosition();
                    }
                    break;
                } else {
                    frame++;
                    // At the end of the aim the hit goes through beginAttack, so it lands whenever
                    // the hero is not already hit; when posX equals xview neither branch runs and
                    // no hit is made. enraged on the hero makes the react cost 10 energy per
                    // deducting frame.
                    if (frame == animations[animState].length) {
                        frame = 0;
                        aimDone = true;
                        if (posX > xview) {
                            requestEffect();
                            beginAttack(false);
                        } else if (posX < xview) {
                            requestEffect();
                            beginAttack(true);
                        }
                        enraged = true;
                        GameScreen.enemySprites[GameScreen.heroIndex].enraged = enraged;
                    }
                    frame %= animations[animState].length;
                }
                break;
            case 6:
                frame++;
                if (frame == animations[animState].length) {
                    frame = 0;
                    active = false;
                }
                frame %= animations[animState].length;
                break;
        }
    }

    /**
     * Asks GameScreen for flash effect type 5; the item boxes in moveAndHit and hitAllies use
     * types 0 to 4.
     */
    private static void requestEffect() {
        GameScreen.hitFlash = true;
        GameScreen.hitFlashType = 5;
    }

    /**
     * Sorts the hero into sectors using half this actor's width and height. Example with width 40
     * and height 60: a hero 30 px to the left and 10 px off on y gives 1, 30 px left and 40 px off
     * gives 2, within 20 px on x and 40 px off gives 3, 30 px right and 40 px off gives 4, and 30
     * px right and 10 px off gives 5. A hero within 20 px on x and 30 px on y matches none of
     * these, and the state is left as it was.
     */
    private final void judgeHeroPosition() {
        if (Math.abs(posX - xview) > 100) {
            engaged = false;
            frame = 0;
            animState = 0;
        } else if ((posX > xview) && (Math.abs(posX - xview) >= width / 2) && (Math.abs(posY - yview) <= height / 2)) {
            engaged = true;
            frame = 0;
            animState = 1;
        } else if ((posX > xview) && (Math.abs(posX - xview) >= width / 2) && (Math.abs(posY - yview) > height / 2)) {
            engaged = true;
            frame = 0;
            animState = 2;
        } else if ((Math.abs(posX - xview) < width / 2) && (Math.abs(posY - yview) > height / 2)) {
            engaged = true;
            frame = 0;
            animState = 3;
        } else if ((posX < xview) && (Math.abs(posX - xview) >= width / 2) && (Math.abs(posY - yview) > height / 2)) {
            engaged = true;
            frame = 0;
            animState = 4;
        } else if ((posX < xview) && (Math.abs(posX - xview) >= width / 2) && (Math.abs(posY - yview) <= height / 2)) {
            engaged = true;
            frame = 0;
            animState = 5;
        } else {
            System.out.println(" FortJudgeHeroPosition() \u51fa\u73b0\u95ee\u9898!");
        }
    }

    /**
     * Random chooser. State 1 plays a cycle and then picks the next state from randomInRange(0,
     * 10): 3 gives 3, 5 gives 4, 7 gives 5, 9 gives 6, and 0, 1, 2, 4, 6 and 8 give 2, while any
     * other value stays in state 1. States 0 and 2 to 6 hold frame at 0 until the state is changed
     * elsewhere.
     */
    public final void chooseNextState() {
        if (active == false) {
            return;
        }
        switch (animState) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame++;
                if (frame == animations[animState].length) {
                    frame = 0;
                    int readomCase = randomInRange(0, 10);
                    switch (readomCase) {
                        case 9:
                            animState = 6;
                            break;
                        case 5:
                            animState = 4;
                            break;
                        case 7:
                            animState = 5;
                            break;
                        case 3:
                            animState = 3;
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            animState = 2;
                            break;
                    }
                }
                frame %= animations[animState].length;
                break;
            case 2:
                frame = 0;
                break;
            case 3:
                frame = 0;
                break;
            case 4:
                frame = 0;
                break;
            case 5:
                frame = 0;
                break;
            case 6:
                frame = 0;
                break;
        }
    }

    /**
     * Grenade splash: strikes each other actor within 30 px on both axes according to its kind,
     * like moveAndHit but with a fixed 50 damage for kinds 2, 4, 5, 6 and 9, the grenade's
     * attackDamage for kind 3, and no combo counting. Returns whether anything was struck.
     */
    private boolean hitAllies() {
        boolean touched = false;
        for (int i = 0; i < GameScreen.enemySprites.length; i++) {
            if (this.equals(GameScreen.enemySprites[i])) {
                continue;
            }
            switch (GameScreen.enemySprites[i].kind) {
                case 2:
                    if (nearActor(GameScreen.enemySprites[i]) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            // The push is applied first and then clamped. Example: posX 318 with
                            // cameraRightLimit 320 becomes 323 and is clamped to 320.
                            GameScreen.enemySprites[i].posX = (GameScreen.enemySprites[i].posX += 5) >= GameScreen.cameraRightLimit ? GameScreen.cameraRightLimit : GameScreen.enemySprites[i].posX;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX = (GameScreen.enemySprites[i].posX -= 5) <= GameScreen.cameraLeftLimit ? GameScreen.cameraLeftLimit : GameScreen.enemySprites[i].posX;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 7;
                        GameScreen.enemySprites[i].health -= 50;
                        touched = true;
                    }
                    break;
                case 3:
                    if (nearActor(GameScreen.enemySprites[i]) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX += 5;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX -= 5;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 4;
                        GameScreen.enemySprites[i].health -= attackDamage;
                        touched = true;
                    }
                    break;
                case 4:
                case 5:
                case 9:
                    if (nearActor(GameScreen.enemySprites[i]) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX += 5;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX -= 5;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 3;
                        GameScreen.enemySprites[i].health -= 50;
                        touched = true;
                    }
                    break;
                case 6:
                    if (nearActor(GameScreen.enemySprites[i]) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX += 5;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX -= 5;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 2;
                        GameScreen.enemySprites[i].health -= 50;
                        touched = true;
                    }
                    break;
                case 12:
                    // Kind 12 reacts to any contact, without the attackLanded or health checks.
                    if (nearActor(GameScreen.enemySprites[i])) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 6;
                        touched = true;
                    }
                    break;
                case 13:
                    // item box: closed boxes open, open ones grant their pickup
                    if (nearActor(GameScreen.enemySprites[i])) {
                        if (GameScreen.enemySprites[i].animState == 0) {
                            GameScreen.enemySprites[i].frame = 0;
                            // This lowers the grenade sprite's own ammo.
                            ammo -= 2;
                            GameScreen.enemySprites[i].animState = 1;
                        } else if (GameScreen.enemySprites[i].animState == 2) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 0;
                            // Adds 10 to the hero's energy, capped at 220. Example: 200 becomes
                            // 210, and 215 becomes 220.
                            GameScreen.enemySprites[GameScreen.heroIndex].energy = (GameScreen.enemySprites[GameScreen.heroIndex].energy += 10) > 220 ? 220 : GameScreen.enemySprites[GameScreen.heroIndex].energy;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 3) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 1;
                            GameScreen.enemySprites[GameScreen.heroIndex].energy = 220;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 4) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 2;
                            int tempCount = GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount;
                            // The pre-increment caps the count at 4, which matches
                            // maxGrenades's initial value.
                            GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount = (++tempCount <= 4) ? tempCount : 4;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 5) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 3;
                            GameScreen.enemySprites[GameScreen.heroIndex].skillCharge = 220;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 6) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 4;
                            // The shield pickup puts the hero in shielded idle and tops its ammo
                            // up to 50.
                            GameScreen.enemySprites[GameScreen.heroIndex].shielded = true;
                            GameScreen.hasShield = true;
                            if (GameScreen.enemySprites[GameScreen.heroIndex].ammo < 50) {
                                GameScreen.enemySprites[GameScreen.heroIndex].ammo = 50;
                            }
                            GameScreen.enemySprites[GameScreen.heroIndex].animState = 12;
                            GameScreen.enemySprites[i].active = false;
                        }
                    }
                    break;
            }
        }
        return touched;
    }

    /**
     * Square proximity test between position points, used by the grenade splash: both actors must
     * be active and within 30 px on each axis, edges included.
     */
    private final boolean nearActor(Enemy other) {
        if ((active == false) || (other.active == false)) {
            return false;
        }
        int oXh1 = Math.abs(this.posX - other.posX);
        int oYh1 = Math.abs(this.posY - other.posY);
        if ((oXh1 <= 30) && (oYh1 <= 30)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests a box stretched dx ahead of this actor (see overlapsSweep) against every other actor
     * and applies the hit by target kind: push, react state, health loss, and 2 ammo taken from
     * this actor. Returns whether anything was struck; this actor itself does not move.
     */
    private boolean moveAndHit(int dx, int dy) {
        boolean touched = false;
        for (int i = 0; i < GameScreen.enemySprites.length; i++) {
            if (this.equals(GameScreen.enemySprites[i])) {
                continue;
            }
            switch (GameScreen.enemySprites[i].kind) {
                case 2:
                    if (overlapsSweep(GameScreen.enemySprites[i], dx, dy) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            // Kind 2 targets are pushed 5 px, but never past cameraRightLimit on the
                            // right or cameraLeftLimit on the left. The other kinds are pushed
                            // without a limit.
                            GameScreen.enemySprites[i].posX = (GameScreen.enemySprites[i].posX += 5) >= GameScreen.cameraRightLimit ? GameScreen.cameraRightLimit : GameScreen.enemySprites[i].posX;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX = (GameScreen.enemySprites[i].posX -= 5) <= GameScreen.cameraLeftLimit ? GameScreen.cameraLeftLimit : GameScreen.enemySprites[i].posX;
                        }
                        // the last hit of a full combo knocks the target down
                        if (comboStage > 0) {
                            hitCount++;
                            if (((comboStage == hitCount) && (comboStage >= 3)) || (GameScreen.enemySprites[GameScreen.heroIndex].mode == 3)) {
                                finisher = true;
                                comboStage = 0;
                                hitCount = 0;
                                // The finisher slides the target away from the hero: to the right
                                // when it stands at or right of the hero.
                                if (GameScreen.enemySprites[i].posX >= GameScreen.enemySprites[GameScreen.heroIndex].posX) {
                                    GameScreen.enemySprites[i].movingRight = true;
                                } else {
                                    GameScreen.enemySprites[i].movingRight = false;
                                }
                            }
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        // A finisher sends the target to knockdown state 4 with attackLanded held
                        // and is cleared at once, so only this target gets it; other hits start
                        // the flinch state 7.
                        if (finisher) {
                            GameScreen.enemySprites[i].animState = 4;
                            GameScreen.enemySprites[i].attackLanded = true;
                            finisher = false;
                        } else {
                            GameScreen.enemySprites[i].animState = 7;
                        }
                        ammo -= 2;
                        GameScreen.enemySprites[i].health -= attackDamage;
                        touched = true;
                    }
                    break;
                case 3:
                    if (overlapsSweep(GameScreen.enemySprites[i], dx, dy) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX += 5;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX -= 5;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 4;
                        ammo -= 2;
                        GameScreen.enemySprites[i].health -= attackDamage;
                        touched = true;
                    }
                    break;
                case 4:
                case 5:
                case 9:
                    if (overlapsSweep(GameScreen.enemySprites[i], dx, dy) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX += 5;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX -= 5;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 3;
                        ammo -= 2;
                        GameScreen.enemySprites[i].health -= attackDamage;
                        touched = true;
                    }
                    break;
                case 6:
                    if (overlapsSweep(GameScreen.enemySprites[i], dx, dy) && (GameScreen.enemySprites[i].attackLanded == false) && (GameScreen.enemySprites[i].health > 0)) {
                        GameScreen.enemySprites[i].attackLanded = true;
                        if (!facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX += 5;
                        } else if (facingLeft && canPush) {
                            GameScreen.enemySprites[i].posX -= 5;
                        }
                        GameScreen.enemySprites[i].frame = 0;
                        GameScreen.enemySprites[i].animState = 2;
                        ammo -= 2;
                        // Kind 6 targets take 10 more than attackDamage.
                        GameScreen.enemySprites[i].health -= attackDamage + 10;
                        touched = true;
                    }
                    break;
                case 13:
                    if (overlapsSweep(GameScreen.enemySprites[i], dx, dy)) {
                        if (GameScreen.enemySprites[i].animState == 0) {
                            GameScreen.enemySprites[i].frame = 0;
                            ammo -= 2;
                            GameScreen.enemySprites[i].animState = 1;
                        } else if (GameScreen.enemySprites[i].animState == 2) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 0;
                            energy = (energy += 10) > 220 ? 220 : energy;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 3) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 1;
                            GameScreen.enemySprites[GameScreen.heroIndex].energy = 220;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 4) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 2;
                            int tempCount = GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount;
                            GameScreen.enemySprites[GameScreen.heroIndex].grenadeCount = (++tempCount <= 4) ? tempCount : 4;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 5) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 3;
                            GameScreen.enemySprites[GameScreen.heroIndex].skillCharge = 220;
                            GameScreen.enemySprites[i].active = false;
                        } else if (GameScreen.enemySprites[i].animState == 6) {
                            GameScreen.hitFlash = true;
                            GameScreen.hitFlashType = 4;
                            GameScreen.enemySprites[GameScreen.heroIndex].shielded = true;
                            GameScreen.hasShield = true;
                            if (GameScreen.enemySprites[GameScreen.heroIndex].ammo < 50) {
                                GameScreen.enemySprites[GameScreen.heroIndex].ammo = 50;
                            }
                            GameScreen.enemySprites[GameScreen.heroIndex].animState = 12;
                            GameScreen.enemySprites[i].active = false;
                        }
                    }
                    break;
            }
        }
        return touched;
    }

    /**
     * Target box: the other's width centred on other.posX and a quarter of its height ending at
     * other.posY. This actor's box is a strip from posY + dy - height/4 down to posY, so dy moves
     * only its top edge, stretched along x by dx from its own edge. Example: posX 100, width 20
     * and dx -30 give x from 60 to 110. Edges that only touch do not count as overlapping.
     */
    private final boolean overlapsSweep(Enemy other, int dx, int dy) {
        if ((active == false) || (other.active == false)) {
            return false;
        }

        int othersX = (other.posX) - (other.width >> 1);
        int othersY = (other.posY) - (other.height >> 2);
        int othereX = othersX + other.width;
        int othereY = othersY + (other.height >> 2);

        // stretch the own box along the sweep direction
        int sumStartX;
        int sumEndX;
        if (dx < 0) {
            sumStartX = (this.posX + dx) - (this.width >> 1);
            sumEndX = (this.posX + (this.width >> 1));
        } else {
            sumStartX = (this.posX) - (this.width >> 1);
            sumEndX = (this.posX + dx) + (this.width >> 1);
        }
        int sumStartY = (this.posY + dy) - (this.height >> 2);
        int sumEndY = (this.posY);

        if (((sumStartX < othereX) && (sumStartY < othereY) && (sumEndX > othersX) && (sumEndY > othersY))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both boxes are quarter-height strips ending at each actor's posY, with this actor's strip
     * shifted by dx and dy; enemy strikes use it through hitsHeroAt.
     */
    private final boolean overlapsRect(Enemy other, int dx, int dy) {
        if ((active == false) || (other.active == false)) {
            return false;
        }

        int othersX = (other.posX) - (other.width >> 1);
        int othersY = (other.posY) - (other.height >> 2);
        int othereX = othersX + other.width;
        int othereY = othersY + (other.height >> 2);

        int sumStartX = (this.posX + dx) - (this.width >> 1);
        int sumStartY = (this.posY + dy) - (this.height >> 2);
        int sumEndX = sumStartX + this.width;
        int sumEndY = sumStartY + (this.height >> 2);

        if ((sumStartX < othereX) && (sumStartY < othereY) && (sumEndX > othersX) && (sumEndY > othersY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocker test: the other box covers the other's full height above its posY, and this actor's
     * quarter-height lower strip is shifted by dx and dy, so it asks whether a step of dx, dy
     * would put that strip inside the blocker.
     */
    private final boolean overlapsUpper(Enemy other, int dx, int dy) {
        if ((active == false) || (other.active == false)) {
            return false;
        }

        int tempE = (other.posX) - (other.width >> 1);
        int tempN = (other.posY) - (other.height);
        int tempSE = tempE + other.width;
        int tempSW = other.posY;

        int temp34 = (this.posX + dx) - (this.width >> 1);
        int temp67 = (this.posY + dy) - (this.height >> 2);
        int temp12 = temp34 + this.width;
        int temp09 = temp67 + (this.height >> 2);

        if ((temp34 < tempSE) && (temp67 < tempSW) && (temp12 > tempE) && (temp09 > tempN)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like overlapsUpper, except this actor's strip is half its height; hitsAnyActor uses it for
     * kind 12.
     */
    private final boolean overlapsBody(Enemy other, int dx, int dy) {
        if ((active == false) || (other.active == false)) {
            return false;
        }

        int tempE = (other.posX) - (other.width >> 1);
        int tempN = (other.posY) - (other.height);
        int tempSE = tempE + other.width;
        int tempSW = other.posY;

        int temp34 = (this.posX + dx) - (this.width >> 1);
        int temp67 = (this.posY + dy) - (this.height >> 1);
        int temp12 = temp34 + this.width;
        int temp09 = temp67 + (this.height >> 1);

        if ((temp34 < tempSE) && (temp67 < tempSW) && (temp12 > tempE) && (temp09 > tempN)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Movement guard: returns true at the first active actor of kind 11, 13 or 14 (full-height
     * test) or kind 12 (half-height strip) that the shifted box meets. Kind 13 item boxes
     * therefore block movement as well as taking hits.
     */
    private boolean hitsAnyActor(int dx, int dy) {
        for (int i = 0; i < GameScreen.enemySprites.length; i++) {
            if (this.equals(GameScreen.enemySprites[i])) {
                continue;
            }
            switch (GameScreen.enemySprites[i].kind) {
                case 11:
                case 13:
                case 14:
                    if (overlapsUpper(GameScreen.enemySprites[i], dx, dy)) {
                        return true;
                    }
                    break;
                case 12:
                    if (overlapsBody(GameScreen.enemySprites[i], dx, dy)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Enemy strike test against the hero's quarter-height lower strip.
     */
    private final boolean hitsHeroAt(int dx, int dy) {
        return overlapsRect(GameScreen.enemySprites[GameScreen.heroIndex], dx, dy);
    }

    /**
     * The other box covers the top two-thirds of its height; for example, height 60 and posY 200
     * give y from 140 to 180. This actor uses a half-height strip shifted by dx and dy.
     */
    private final boolean overlapsFeet(Enemy other, int dx, int dy) {
        if ((active == false) || (other.active == false)) {
            return false;
        }
        int tempE = (other.posX) - (other.width >> 1);
        int tempN = (other.posY) - (other.height);
        int tempSE = tempE + other.width;
        int tempSW = tempN + (other.height * 2 / 3);

        int temp34 = (this.posX + dx) - (this.width >> 1);
        int temp67 = (this.posY + dy) - (this.height >> 1);
        int temp12 = temp34 + this.width;
        int temp09 = temp67 + (this.height >> 1);

        if ((temp34 < tempSE) && (temp67 < tempSW) && (temp12 > tempE) && (temp09 > tempN)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean touchesHero(int dx, int dy) {
        return overlapsFeet(GameScreen.enemySprites[GameScreen.heroIndex], dx, dy);
    }

    /**
     * Starts the hero's hit-react if the hero is not already hit, and returns whether it did;
     * callers use the result to give the 5 px shove only once.
     */
    private boolean beginAttack(boolean left) {
        // The shield flag is copied into this attacker's shielded flag on every call, even when
        // the hit does not land. It picks between the hero's hit-react states 16 and 9.
        System.out.println("GameCanvas.isSucces  " + GameScreen.hasShield);
        if (GameScreen.hasShield) {
            shielded = true;
        } else {
            shielded = false;
        }

        if (GameScreen.enemySprites[GameScreen.heroIndex].attackLanded == false) {
            GameScreen.enemySprites[GameScreen.heroIndex].facingLeft = left;
            GameScreen.enemySprites[GameScreen.heroIndex].attackLanded = true;
            // Attackers of kind 3, 4 and 5 start the react at frame 1, so updateState's first
            // frame++ reaches 2 and only one energy deduction is made instead of two.
            if (this.kind == 3 || this.kind == 4 || this.kind == 5) {
                GameScreen.enemySprites[GameScreen.heroIndex].frame = 1;
            } else {
                GameScreen.enemySprites[GameScreen.heroIndex].frame = 0;
            }
            if (shielded) {
                GameScreen.enemySprites[GameScreen.heroIndex].animState = 16;
            } else {
                GameScreen.enemySprites[GameScreen.heroIndex].animState = 9;
            }

            // The lunge puts the hero 30 px from this actor: to the right while facingLeft is
            // true, otherwise to the left.
            if (attackKind == 2) {
                if (facingLeft) {
                    GameScreen.enemySprites[GameScreen.heroIndex].posX = this.posX + 30;
                } else {
                    GameScreen.enemySprites[GameScreen.heroIndex].posX = this.posX - 30;
                }
            }

            // The hero loses input and its held key bits, so it cannot act until the react state
            // hands control back.
            GameScreen.enemySprites[GameScreen.heroIndex].ready = false;
            GameScreen.keyPrevBits = 0;
            return true;
        }
        return false;
    }
}
