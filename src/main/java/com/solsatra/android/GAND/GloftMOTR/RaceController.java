/*
 * Runs a rider-and-vehicle rig of physics bodies and joints, which are held as the targets of a
 * SpriteManager slot array. bind maps fixed slot indices to named parts, and setOrigin (reached
 * through enableRace or begin) creates the bodies and joints at a position. step turns each
 * frame's keys and buttons into joint motor speeds, friction limits, damping, torque and a
 * fuel-limited boost push; it also counts full rotations, tracks air time and scores a landing
 * through onRaceEnd. tick places the camera on a target from updateCamera and eases the applied
 * viewport toward it, while updateSprites draws the parts, the ring-chase animation and the boost
 * flame. Camera, boost, flip and air state live in static fields shared by every instance, and
 * bind must run before setOrigin because setOrigin reads the slots that bind stores.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class RaceController {
    /**
     * Camera target in world units: updateCamera sets it from the rider body, and tick may push it
     * toward a hovered trigger or hold camY against jitter.
     */
    public static float camX;
    public static float camY;
    /**
     * Eased camera position that tick moves toward camX and camY, and that tick and applyCamera
     * add to the view offset when centring the viewport.
     */
    public static float smoothX;
    public static float smoothY;
    /**
     * Extra vertical camera offset kept between -maxSteerHalf and 0: updateCamera lowers it by
     * bounceStep per frame while the rig is airborne with negative y velocity, and raises it back
     * to 0 otherwise.
     */
    private static float bounceOffset;
    private static int bounceTimer;
    /**
     * Frames of boost push left: it is set to 3 when a boost fires, applyBoostPush acts while it
     * is positive, and updateSprites counts it down once per call while drawing the flame.
     */
    public static int boostTicks;
    /**
     * Boost fuel: addBoost caps it at 100, a boost in step needs and spends 30, and enableRace
     * sets it to 30 on a type 44 start.
     */
    public static int boostFuel;
    /**
     * True only during the first two sprite updates in updateSprites, and only in game state 39
     * (copying SpriteManager.selectionActive) or 29 (copying sequenceActive).
     */
    public static boolean selectionOn;
    /**
     * Set only around the updateSprites call inside rebuild, so in game state 29 selectionOn can
     * be true only for that redraw.
     */
    private static boolean sequenceActive;
    /**
     * One row per controlScheme; step reads column 0 as the brake key, 1 as accelerate, 2 as lean
     * back and 3 as lean forward.
     */
    private static final int[][] steerKeys = { { 1, 2, 3, 4 }, { 4, 3, 1, 2 } };
    /**
     * One row per controlScheme; step reads column 0 as the lean-back button and column 1 as the
     * lean-forward button, alongside the steerKeys lean keys.
     */
    private static final int[][] boostKeys = { { 31, 32 }, { 31, 32 } };
    /**
     * Six (x, y) pairs indexed by layoutOffsets[1][0] * 2; bind adds the chosen pair to the world
     * position of two sprites.
     */
    private static short[] offsetTable;

    /**
     * Camera tuning set once in the static block: maxSteer caps the horizontal lead, steerDamp
     * divides the velocity that produces it, and maxSteerHalf (480/800 of maxSteer) bounds
     * bounceOffset.
     */
    private static float maxSteer;
    private static float maxSteerHalf;
    private static float steerDamp;
    /**
     * bounceStep is the per-frame change of bounceOffset, bounceLimit is a fixed rise added to
     * camY, and stuckThreshold is the rider y velocity above which tick eases camY faster.
     */
    private static float bounceStep;
    private static float bounceLimit;
    private static float stuckThreshold;

    /**
     * Six (x, y) pairs indexed by layoutOffsets[1][0] * 2; updateSprites swaps them into
     * playerSprite params 6 and 7 for one draw pass.
     */
    private static short[] chaseOffsets;
    /**
     * Scratch rows of x, y and angle for rebuild, one row per Body slot.
     */
    private static float[][] cache;
    /**
     * Shared result list of collectTargets; each call empties it first, so a caller must read it
     * before the next call.
     */
    private static ObjectList pending;
    /**
     * Eight pairs. The even entry is the frame that step hands to chaseSprite.setActionAndStage,
     * and the odd entry is passed to GameController.collectRing when that animation ends;
     * selectedIndex names the pair.
     */
    public static int[] ringPositions = { 8, 95, 9, 90, 10, 85, 11, 80, 16, 95, 17, 90, 18, 85, 19, 80 };
    /**
     * Smallest change in rider angle between two steps that the flip tracker treats as a change of
     * rotation direction.
     */
    private static final float ANGLE_EPS;
    /**
     * One full turn in radians; the flip tracker reports a flip when the rotation measured from
     * angleRef reaches it.
     */
    private static final float TWO_PI;
    public static boolean pendingExit = false;
    /**
     * Grounded state from the previous step, compared with the current one to detect a landing.
     */
    public static boolean wasOnTrack = true;
    /**
     * Player velocity read at the start of each step.
     */
    public static Vec2 playerVel;
    /**
     * Flip tracker state in step: 0 picks a direction from the angular velocity, 1 follows
     * negative rotation, and 2 follows positive rotation.
     */
    private static byte phase;
    /**
     * Rider angle at the end of the previous step; setOrigin seeds it so that the first step
     * compares against the new pose.
     */
    private static float lastAngle;

    /**
     * Rider angle where the current direction of rotation began; flips are measured from it.
     */
    public static float angleRef;
    /**
     * camY minus smoothY from the previous tick; a sign change against the new difference counts
     * as a reversal.
     */
    private static float lastDeltaY;
    /**
     * Number of reversals seen; the hold of camY applies while it is below 5, and stuckY keeps the
     * held value.
     */
    private static int stuckFrames;
    private static float stuckY;
    /**
     * Air state in step: 1 on the ground, 2 airborne with under 1000 of accumulated airTime, and 3
     * airborne at or past that amount.
     */
    public static byte state;
    /**
     * Extra gate on the boost input in step, checked together with fuel, the input lock and the
     * boost item timer.
     */
    public static boolean boostAllowed;
    /**
     * Edge flags for the accelerate and brake button sounds: a sound plays once when its button
     * goes down, and its flag is re-armed when the button is released.
     */
    private static boolean sfxReadyA = true;

    private static boolean sfxReadyB = true;
    public static final int[][] HUD_RECTS = { { 1, 9, 1, 127 }, { 10, 45, 1, 154 }, { 55, 18, 1, 289 },
            { 73, 36, 1, 343 }, { 109, 18, 1, 451 } };

    /**
     * Twelve (value, palette) rows: column 0 offsets sprite and frame ids and column 1 picks a
     * palette, which layoutHud turns into a mask.
     */
    public static int[][] layoutOffsets = new int[12][2];
    /**
     * Number of steps during which the ring key cannot start a chase; enableRace sets it to 8, and
     * step counts it down on each step that does not start a hazard crash.
     */
    private static int lockTimer;
    private static RaceTimer timerA;
    private static RaceTimer timerB;
    private static RaceTimer timerC;

    /**
     * -1 when no ring chase is running; otherwise the ringPositions pair whose animation
     * chaseSprite is playing.
     */
    public int selectedIndex = -1;
    /**
     * Placement origin from setOrigin, reused by getSpringAt and getTarget so that every part is
     * placed at the same origin.
     */
    private int originX;
    private int originY;
    public SpriteManager playerSprite;
    private SpriteManager leftSprite;
    private SpriteManager rivalSprite1;
    private SpriteManager trailB;
    private SpriteManager rivalSprite3;
    private SpriteManager rivalSprite4;
    private SpriteManager speedSprite;
    private SpriteManager rpmSprite;
    private SpriteManager pedalSprite;
    /**
     * Bodies cached by setOrigin from slot targets; step reads their contacts and velocities each
     * frame.
     */
    public Body player;
    public Body rival1;
    public Body rival2;
    private SpriteManager chaseSprite;
    public Body nearA;
    private SpriteManager chaseSpriteB;
    public Body nearB;
    private SpriteManager trailA;
    private SpriteManager trailC;
    public Body farA;
    private SpriteManager trailD;
    private SpriteManager rivalSprite2;
    public Body farB;
    RevoluteJoint springA;
    RevoluteJoint springB;
    RevoluteJoint springC;
    private RevoluteJoint springD;
    RevoluteJoint springE;
    RevoluteJoint springF;
    RevoluteJoint springG;
    private RevoluteJoint handleSpring;
    private RevoluteJoint throttleSpring;
    private PrismaticJoint steerSpring;
    private RevoluteJoint brakeSpring;
    private PrismaticJoint throttle;
    /**
     * Sprite array stored by bind. Parts are found by fixed index (2, 0, 7, 11, 9, 5, 6, 14, 13,
     * 15, 17, 19, 21, 23, 25 and 27 to 34), so the array needs at least 35 entries.
     */
    private SpriteManager[] slots;

    /**
     * Places the slot at the stored origin with GameController.placeSprite and returns its target
     * cast to RevoluteJoint; a target of any other type throws ClassCastException.
     */
    private RevoluteJoint getSpringAt(int index) {
        SpriteManager sprite = this.slots[index];
        GameController.placeSprite(this.slots, sprite, this.originX, this.originY);
        return (RevoluteJoint) sprite.target;
    }

    /**
     * Adds fuel and caps the total at 100; for example, 97 + 6 gives 100.
     */
    public static void addBoost(int amount) {
        boostFuel = boostFuel + amount;
        if (boostFuel > 100) {
            boostFuel = 100;
        }

    }

    /**
     * True when none of rival2, rival1 and player has a non-sensor contact with manifold points;
     * step reads true as airborne and false as touching ground.
     */
    private boolean isClear() {
        return !hasContact(rival2) && !hasContact(rival1) && !hasContact(player);

    }

    /**
     * Computes the camera target from the rider body: camX leads the body along x in proportion to
     * its x velocity, and camY sits bounceLimit above it plus bounceOffset. Nothing changes when
     * playerSprite or its target is null.
     */
    private void updateCamera() {
        if (playerSprite != null && playerSprite.target != null) {
            Body car = (Body) playerSprite.target;
            Vec2 pos = car.getPosition();
            Vec2 vel = car.getVelocity();
            // The lead is vel.x * maxSteer / steerDamp, clamped to ±maxSteer. With maxSteer 4 and
            // steerDamp 6, vel.x 3 gives 2, and vel.x 12 gives 8, which is clamped to 4.
            float lead = vel.x * maxSteer / steerDamp;
            if (Math.abs(lead) > maxSteer) {
                if (vel.x > 0.0F) {
                    lead = maxSteer;
                } else {
                    lead = -maxSteer;
                }
            }
            camX = pos.x + lead;
            // In any camera mode from 0 upward except 16, the lead is cut to three quarters.
            if (GameController.cameraMode >= 0 && GameController.cameraMode != 16) {
                camX = lead * 3.0F / 4.0F + pos.x;
            }
            // While the rig is airborne outside game state 31 with negative y velocity, the offset
            // steps down and is floored at -maxSteerHalf; otherwise it steps back up and stops at
            // 0.
            if (this.isClear() && 31 != GameController.gameState && vel.y < 0.0F) {
                bounceOffset -= bounceStep;
                if (Math.abs(bounceOffset) > maxSteerHalf) {
                    bounceOffset = -maxSteerHalf;
                }
                bounceTimer = 0;
            } else if (bounceTimer > 0) {
                bounceTimer--;
            } else {
                bounceTimer = 0;
                bounceOffset += bounceStep;
                if (bounceOffset >= 0.0F) {
                    bounceOffset = 0.0F;
                }
            }
            camY = pos.y + bounceLimit + bounceOffset;
        }
    }

    /**
     * Centres the viewport on the eased camera plus the view offset, converting the offset from
     * pixels at 36 per world unit; it does not move smoothX or smoothY.
     */
    public static void applyCamera() {
        float x = MathUtil.identity(GameController.viewOffsetX) / 36.0F;
        float y = MathUtil.identity(GameController.viewOffsetY) / 36.0F;
        GameController.world.viewport.setCenter(x + smoothX, y + smoothY, MathUtil.identity(36.0F));
    }

    /**
     * Scores a landing and is run by step when the air state returns to 1. Nothing happens unless
     * pendingExit is set, and the flag is cleared first so that one landing scores once.
     */
    private void onRaceEnd() {
        if (pendingExit) {
            GameController.onLanding();

            pendingExit = false;
            // Each flag must be read straight after its collectTargets call, because the next call
            // empties pending.
            collectTargets(rival2);
            boolean flagA = pending.items.size() > 0;
            collectTargets(rival1);
            boolean flagB = pending.items.size() > 0;
            int points;
            // Only when exactly one of the two bodies touches something solid is the score based
            // on the distance between their centres, times 100 over quarterTurn; both or neither
            // touching gives 0 before the floor is applied.
            if (flagA ^ flagB) {
                // Both components are made non-negative before they pass through Util.toFixed into
                // GameController.distance.
                Vec2 delta = rival1.getWorldCenter();
                delta.subtract(rival2.getWorldCenter());
                if (delta.x < 0.0F) {
                    delta.x = -delta.x;
                }
                if (delta.y < 0.0F) {
                    delta.y = -delta.y;
                }
                points = GameController.distance(Util.toFixed(delta.x), Util.toFixed(delta.y)) * 100 / GameController.quarterTurn;
            } else {
                points = 0;
            }
            // With a floor of 10, any scoring landing is worth at least 10 points, and the points
            // are added only in game mode 3.
            if (points < 10) {
                points = 10;
            }
            if (GameController.gameMode == 3) {
                GameController.score += points;
            }

        }
    }

    /**
     * This does nothing unless boostTicks is positive. It adds boostSpeed along the player's
     * heading to its current velocity and clamps the length into [minSpeed, maxSpeed]. The result
     * is written to every Body slot so that the rig moves as one.
     */
    private static void applyBoostPush() {
        if (boostTicks > 0) {
            // Angular damping is set on every boost frame while the push is applied.
            GameController.race.player.angularDamping = MathUtil.identity(20.0F);
            float angle = GameController.race.player.getAngle();
            float pushX = SpriteManager.speedMedium * MathUtil.cos(angle);
            float pushY = MathUtil.sin(angle) * SpriteManager.speedMedium;
            Vec2 vel = GameController.race.player.getVelocity();
            // The push along the heading is added to the current velocity before the length limits
            // are applied.
            Vec2 boosted = new Vec2(pushX + vel.x, pushY + vel.y);
            float length = boosted.length();
            // Both limits compare against the length measured before any scaling. A length of 30
            // against a largest speed of 20 scales both components by 20/30.
            if (length > SpriteManager.speedLarge) {
                boosted.x = boosted.x * SpriteManager.speedLarge / length;
                boosted.y = boosted.y * SpriteManager.speedLarge / length;
            }

            if (length < SpriteManager.speedSmall) {
                boosted.x = boosted.x * SpriteManager.speedSmall / length;
                boosted.y = boosted.y * SpriteManager.speedSmall / length;
            }

            GameController.race.pushAll(boosted);
        }

    }

    /**
     * Releases loaded sprites and loads seven sets; each id is a fixed base plus column 0 of a
     * layoutOffsets row, taken in the order rows 0 to 4, then 6, then 5.
     */
    public static void layoutHud() {
        GameController.releaseSprites();
        int spriteId = layoutOffsets[0][0] + 18 + 130;
        GameController.loadSprite(spriteId);
        // The mask is (1 << (palette + 4)) | 1, because + binds tighter than << and << binds
        // tighter than |; palette 2 gives 65.
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[0][1] + 4 | 1);
        spriteId = layoutOffsets[1][0] + 27 + 168;
        GameController.loadSprite(spriteId);
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[1][1] + 4 | 1);
        spriteId = layoutOffsets[2][0] + 41 + 168;
        GameController.loadSprite(spriteId);
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[2][1] + 4 | 1);
        spriteId = layoutOffsets[3][0] + 10 + 200;
        GameController.loadSprite(spriteId);
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[3][1] + 4 | 1);
        spriteId = layoutOffsets[4][0] + 30 + 171;
        GameController.loadSprite(spriteId);
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[4][1] + 4 | 1);
        spriteId = layoutOffsets[6][0] + 51 + 160;
        GameController.loadSprite(spriteId);
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[6][1] + 4 | 1);
        spriteId = layoutOffsets[5][0] + 30 + 185;
        GameController.loadSprite(spriteId);
        GameController.loadSpritePalettes(spriteId, 1 << layoutOffsets[5][1] + 4 | 1);
    }

    /**
     * Turns timers A and B off and restarts timer C from 0.
     */
    public static void resetTimers() {
        timerA.setEnabled(false);
        timerB.setEnabled(false);
        timerC.setEnabled(true);
        timerC.start(0);
    }

    /**
     * Places the slot as a car at the stored origin and returns its target cast to Body.
     */
    private Body getTarget(SpriteManager sprite) {
        GameController.placeCar(this.slots, sprite, this.originX, this.originY);
        return (Body) sprite.target;
    }

    /**
     * Refills pending with the contact edges of car whose other shape is not a sensor, whose
     * sprite type is not 10, and whose first contact batch has points; a body without contacts
     * leaves the list empty.
     */
    private static void collectTargets(Body car) {
        pending.items.removeAllElements();
        if (car.contacts != null) {
            for (ContactEdge contact = car.contacts; contact != null; contact = contact.next) {
                ContactPair joint = contact.pair;
                // The car may be either shape of the pair; the other one is tested.
                SceneObject other = joint.objectA.body == car ? joint.objectB : joint.objectA;
                if (!other.isSensor() && ((SpriteManager) other.userData).type != 10
                    && joint.manifoldCount > 0 && ((ContactBatch) joint.getBatches().get(0)).pointCount > 0) {
                    pending.add(contact);
                }
            }
        }
    }

    /**
     * Returns true at the first circle, polygon-circle or polygon contact of car where neither
     * shape is a sensor and the manifold has points. Contact kinds other than these three never
     * count.
     */
    private static boolean hasContact(Body car) {
        boolean touching;
        if (car.contacts == null) {
            touching = false;
        } else {
            for (ContactEdge contact = car.contacts; contact != null; contact = contact.next) {
                if (contact.pair instanceof CircleContact) {
                    CircleContact joint = (CircleContact) contact.pair;
                    if (!joint.objectA.isSensor() && !joint.objectB.isSensor() && joint != null
                        && joint.manifold != null && joint.manifold.pointCount > 0) {
                        return true;
                    }
                }

                if (contact.pair instanceof PolygonCircleContact) {
                    PolygonCircleContact joint = (PolygonCircleContact) contact.pair;
                    if (!joint.objectA.isSensor() && !joint.objectB.isSensor() && joint != null
                        && joint.manifold != null && joint.manifold.pointCount > 0) {
                        return true;
                    }
                }

                if (contact.pair instanceof PolygonContact) {
                    PolygonContact joint = (PolygonContact) contact.pair;
                    if (!joint.objectA.isSensor() && !joint.objectB.isSensor() && joint != null
                        && joint.manifold != null && joint.manifold.pointCount > 0) {
                        return true;
                    }
                }
            }
            touching = false;
        }

        return touching;
    }

    /**
     * Builds two FloatMath objects and drops them, so only the side effects of their constructors
     * reach the program.
     */
    public RaceController() {
        new FloatMath((byte) 0);
        new FloatMath((byte) 0);
    }

    /**
     * The loop body runs once, for i = 1, so the result is value * value; 0.5 gives 0.25.
     */
    private static float squareOf(float value) {
        float result = 0.0F;

        for (int i = 1; i < 2; ++i) {
            result = value * value;
        }

        return result;
    }

    /**
     * Returns the flip tracker to phase 0 and the air state to grounded, and clears any pending
     * landing score.
     */
    public static void reset() {
        phase = 0;
        state = 1;
        pendingExit = false;
    }

    /**
     * Draws the rig in a fixed pose: each Body is moved to its sprite's offset from playerSprite,
     * shifted by offsetX, with angle 0. The sprites are then drawn once and the saved poses are
     * put back.
     */
    public final void rebuild(int offsetX) {
        Vec2 pos = new Vec2();
        int index = 0;
        // Positions and angles of every Body-backed slot are saved in slot order. The restore loop
        // below walks the slots in the same order and relies on that to match cache rows. cache
        // holds 16 rows, so more than 16 Body slots would overflow it.
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].target instanceof Body) {
                Body car = (Body) this.slots[i].target;
                car.copyPosition(pos);
                cache[index][0] = pos.x;
                cache[index][1] = pos.y;
                cache[index][2] = car.getAngle();
                // The x offset from playerSprite gains offsetX, while the y offset is negated and
                // has 393 added, before GameController.toWorld converts the result into pos.
                GameController.toWorld(this.slots[i].worldX - this.playerSprite.worldX + offsetX, -this.slots[i].worldY + this.playerSprite.worldY + 393, pos);
                car.setTransform(pos, MathUtil.toFloat(0));
                ++index;
            }
        }

        // Clearing selectedIndex and the flame count keeps this extra draw out of the ring-chase
        // branch and stops it from counting down the real flame; sequenceActive lets selectionOn
        // follow this draw in game state 29.
        int savedIndex = this.selectedIndex;
        int savedFlameTicks = GameController.boostFlameTicks;
        GameController.boostFlameTicks = 0;
        this.selectedIndex = -1;
        sequenceActive = true;
        this.updateSprites();
        sequenceActive = false;
        GameController.boostFlameTicks = savedFlameTicks;
        this.selectedIndex = savedIndex;

        index = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].target instanceof Body) {
                pos.x = cache[index][0];
                pos.y = cache[index][1];
                ((Body) this.slots[i].target).setTransform(pos, cache[index][2]);
                ++index;
            }
        }

    }

    /**
     * Sets up the rig for a race start. On a start sprite of type 44, the rig is placed relative
     * to that sprite with 30 fuel, five sprites get layout-driven frame and palette values, and
     * all bodies are stopped. On any other start, the rig is placed at (320, 80).
     */
    public final void enableRace() {
        // The ring key stays locked for the first 8 steps.
        lockTimer = 8;
        SpriteManager start = GameController.levelSprites[SpriteManager.activatedId];
        if (start.type != 44) {
            this.setOrigin(320, 80);
        } else {
            // setOrigin destroys and recreates the bodies, so the velocity reset below works on
            // the new ones.
            this.setOrigin(start.worldX - 60, start.worldY - 160);
            boostFuel = 30;
            GameController.boostMeter = 30;
            // This frame value, layoutOffsets[1][0] + 90, is the one updateSprites puts back after
            // its temporary overrides; changing one means changing the other.
            this.playerSprite.params[4] = (short) (layoutOffsets[1][0] + 27 + 63);
            this.playerSprite.params[5] = 0;
            this.playerSprite.palette = layoutOffsets[1][1];
            this.leftSprite.params[4] = (short) (layoutOffsets[2][0] + 41 + 63);
            this.leftSprite.params[5] = 0;
            this.leftSprite.palette = layoutOffsets[2][1];
            this.trailB.params[4] = (short) (layoutOffsets[3][0] + 10 + 95);
            this.trailB.params[5] = 0;
            this.trailB.palette = layoutOffsets[3][1];
            this.rivalSprite1.params[4] = (short) (layoutOffsets[4][0] + 96);
            this.rivalSprite1.params[5] = 0;
            this.rivalSprite1.palette = layoutOffsets[4][1];
            this.rivalSprite3.params[4] = (short) (layoutOffsets[4][0] + 96);
            this.rivalSprite3.params[5] = 1;
            this.rivalSprite3.palette = layoutOffsets[4][1];
            Vec2 zero = new Vec2(0.0F, 0.0F);
            if (this.player != null) {
                for (int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i].target instanceof Body) {
                        ((Body) this.slots[i].target).setVelocity(zero);
                    }
                }
            }
        }
    }

    /**
     * Runs enableRace between GameController.beginLoading and endLoading, after clearing the page
     * cache and the triggers.
     */
    public final void begin() {
        GameController.beginLoading();
        SpriteManager.clearPageCache();
        SpriteManager.resetTriggers();
        this.enableRace();
        GameController.setFlag(false);
        GameController.endLoading();
    }

    public final Vec2 getPlayerVel() {
        return this.player.getVelocity();
    }

    /**
     * Per-frame camera update: recompute the target, let a hovered trigger sprite push it, hold
     * camY against back-and-forth jitter, then ease smoothX and smoothY toward the target and
     * centre the viewport.
     */
    public final void tick() {
        // Kept from before updateCamera so that the jitter hold below can put camY back to it.
        float previousCamY = camY;
        this.updateCamera();

        if (SpriteManager.hoveredSprite != null) {
            SpriteManager trigger = SpriteManager.hoveredSprite;
            // The viewport is centred on the raw target first, so that getScreenBounds measures
            // the view the target would give.
            GameController.world.viewport.setCenter(camX, camY, MathUtil.identity(36.0F));
            GameController.getScreenBounds(SpriteManager.viewBounds);
            // params[1] picks which edge to test: 3 and 2 compare worldY with viewBounds[1] and
            // [3], while 1 and 0 compare worldX with viewBounds[2] and [0]. The gap in pixels over
            // 36 moves the target; a 72-pixel gap moves it by MathUtil.identity(2).
            if (trigger.params[1] == 3) {
                if (trigger.worldY > SpriteManager.viewBounds[1]) {
                    camY += MathUtil.identity((float) (trigger.worldY - SpriteManager.viewBounds[1]) / 36.0F);
                }
            }

            if (trigger.params[1] == 2) {
                if (trigger.worldY < SpriteManager.viewBounds[3]) {
                    camY += MathUtil.identity((float) (trigger.worldY - SpriteManager.viewBounds[3]) / 36.0F);
                }
            }

            if (trigger.params[1] == 1) {
                if (trigger.worldX < SpriteManager.viewBounds[2]) {
                    camX += MathUtil.identity((float) (trigger.worldX - SpriteManager.viewBounds[2]) / 36.0F);
                }
            }

            if (trigger.params[1] == 0) {
                if (trigger.worldX > SpriteManager.viewBounds[0]) {
                    camX += MathUtil.identity((float) (trigger.worldX - SpriteManager.viewBounds[0]) / 36.0F);
                }
            }

            // The trigger is consumed, so it affects only this tick unless it is set again.
            SpriteManager.hoveredSprite = null;
        }

        // While the vertical target keeps flipping direction, hold it for a few frames to avoid jitter
        float deltaY = camY - smoothY;
        if (deltaY > 0.0F && lastDeltaY < 0.0F || deltaY < 0.0F && lastDeltaY > 0.0F) {
            ++stuckFrames;
            stuckY = previousCamY;
            // camY is held at its previous value only while fewer than 5 reversals have been
            // counted.
            if (stuckFrames < 5) {
                camY = stuckY;
            } else {
                stuckY = 0.0F;
            }
        }

        lastDeltaY = camY - smoothY;
        // The horizontal step is a third of the gap, with a floor of MathUtil.identity(0.2); a gap
        // of 3 gives 1.
        float speed = Math.abs((camX - smoothX) / 3.0F);
        if (speed < MathUtil.identity(0.2F)) {
            speed = MathUtil.identity(0.2F);
        }

        smoothX = Util.approach(smoothX, speed, camX);
        // The vertical step is a fifth of the gap with no floor. When the rider's y velocity
        // exceeds stuckThreshold, it becomes a third with the 0.2 floor. The step is then doubled,
        // so a gap of 10 gives 4 normally, or about 6.67 in the faster case.
        speed = Math.abs((camY - smoothY) / 5.0F);
        if (((Body) this.playerSprite.target).getVelocity().y > stuckThreshold) {
            speed = Math.abs((camY - smoothY) / 3.0F);
            if (speed < MathUtil.identity(0.2F)) {
                speed = MathUtil.identity(0.2F);
            }
        }

        smoothY = Util.approach(smoothY, speed * 2.0F, camY);
        float offsetX = MathUtil.identity(GameController.viewOffsetX) / 36.0F;
        float offsetY = MathUtil.identity(GameController.viewOffsetY) / 36.0F;
        GameController.world.viewport.setCenter(offsetX + smoothX, offsetY + smoothY, MathUtil.identity(36.0F));
    }

    /**
     * Draws the rig parts in a fixed order: playerSprite several times under temporary frame,
     * palette and offset values, then either the chase sprites or the ring-chase animation, then
     * the boost flame, and finally the pending sprites.
     */
    public final void updateSprites() {
        selectionOn = false;
        if (GameController.gameState == 39) {
            selectionOn = SpriteManager.selectionActive;
        }

        if (GameController.gameState == 29) {
            selectionOn = sequenceActive;
        }

        this.rivalSprite3.update(3);
        this.rivalSprite1.update(3);
        // selectionOn is cleared again so that only rivalSprite3 and rivalSprite1 are drawn with
        // it.
        selectionOn = false;
        this.leftSprite.update(3);
        this.trailB.update(3);

        // jitter is set only around the playerSprite passes.
        SpriteManager.jitter = true;
        int layout = layoutOffsets[1][0];
        this.playerSprite.params[4] = (short) (layoutOffsets[6][0] + 51 + 55);
        this.playerSprite.params[5] = 0;
        this.playerSprite.palette = 0;
        // params 6 and 7 are saved and restored around each override, and params 4, 5 and palette
        // are put back to the layoutOffsets[1] values, so the sprite leaves in the same state it
        // entered.
        short savedX = this.playerSprite.params[6];
        short savedY = this.playerSprite.params[7];
        // chaseOffsets has six pairs, so layoutOffsets[1][0] must be 0 to 5.
        this.playerSprite.params[6] = chaseOffsets[layout << 1];
        this.playerSprite.params[7] = chaseOffsets[(layout << 1) + 1];
        this.playerSprite.update(3);
        this.playerSprite.params[6] = savedX;
        this.playerSprite.params[7] = savedY;
        this.playerSprite.params[4] = (short) (layoutOffsets[1][0] + 27 + 63);
        this.playerSprite.params[5] = 0;
        this.playerSprite.palette = layoutOffsets[1][1];
        this.playerSprite.update(3);
        // A negative layoutOffsets[5][0] skips the extra pass drawn at offset (-3, 3).
        if (layoutOffsets[5][0] >= 0) {
            this.playerSprite.params[4] = (short) (layoutOffsets[5][0] + 30 + 80);
            this.playerSprite.params[5] = 0;
            this.playerSprite.palette = layoutOffsets[5][1];
            short savedX2 = this.playerSprite.params[6];
            short savedY2 = this.playerSprite.params[7];
            this.playerSprite.params[6] = -3;
            this.playerSprite.params[7] = 3;
            this.playerSprite.update(3);
            this.playerSprite.params[6] = savedX2;
            this.playerSprite.params[7] = savedY2;
            this.playerSprite.params[4] = (short) (layoutOffsets[1][0] + 27 + 63);
            this.playerSprite.params[5] = 0;
            this.playerSprite.palette = layoutOffsets[1][1];
        }

        SpriteManager.jitter = false;

        // With no chase running, the remaining parts are drawn by their own update. Otherwise the
        // chase frame is drawn rotated with the rider and the chase is resolved.
        if (this.selectedIndex == -1) {
            this.chaseSprite.update(3);
            this.chaseSpriteB.update(3);
            this.trailD.update(3);
            this.rivalSprite2.update(3);
            this.trailA.update(3);
            this.trailC.update(3);
        } else {
            GameController.toScreen(((Body) this.playerSprite.target).getWorldCenter());
            int angle = Util.angleToFixed(((Body) this.playerSprite.target).getAngle());
            // The two fixedSin values are fixed-point. Adding 4096 before >> 13 rounds the
            // division by 8192 to the nearest whole pixel, which gives a frame offset that turns
            // with the rider.
            int cos = GameController.fixedSin(GameController.quarterTurn - angle);
            int sin = GameController.fixedSin(angle);
            int screenX = GameController.screenX;
            int screenY = GameController.screenY;
            int frameData = SpriteManager.readByteAt(GameController.animations[this.chaseSprite.stageId], this.chaseSprite.actionId, this.chaseSprite.lastFrameTime);
            Util.drawSpriteClipped(GameController.animations[this.chaseSprite.stageId], frameData, GameController.graphics,
                screenX + (sin * -8 - cos * -3 + 4096 >> 13), screenY - (cos * -8 + sin * -3 + 4096 >> 13), cos, sin);
            this.chaseSprite.hasStage = true;
            // The chase animation advances only in game state 27.
            if (GameController.gameState == 27) {
                this.chaseSprite.advanceFrame();
            }

            // A finished chase collects the ring of the selected pair, adds 6 fuel and plays sound
            // 30. A chase interrupted by ground contact is dropped instead, with a torque kick
            // when GameController.canCrash allows it.
            if (this.chaseSprite.isEnded()) {
                GameController.collectRing(this.selectedIndex, ringPositions[(this.selectedIndex << 1) + 1]);
                this.selectedIndex = -1;
                addBoost(6);
                GameController.playSound(30);
            } else if (!this.isClear()) {
                this.selectedIndex = -1;
                if (GameController.canCrash()) {
                    player.applyTorque(10000.0F);
                }
            }
        }

        // The flame is drawn while either counter is positive, and both counters count down here
        // once per call.
        if (boostTicks > 0 || GameController.boostFlameTicks > 0) {
            GameController.toScreen(((Body) this.playerSprite.target).getWorldCenter());
            int angle = Util.angleToFixed(((Body) this.playerSprite.target).getAngle());
            int cos = GameController.fixedSin(GameController.quarterTurn - angle);
            int sin = GameController.fixedSin(angle);
            int screenX = GameController.screenX;
            int screenY = GameController.screenY;
            // The flame frame cycles with the global frame count modulo the frame count of
            // animation 55.
            int step = GameController.frameCount % GameController.getFrameCount(GameController.animations[55], 0);
            int frameIndex = GameController.getFrameIndex(GameController.animations[55], 0, step);
            int frameData = SpriteManager.readByteAt(GameController.animations[55], 0, frameIndex);
            Util.drawSpriteClipped(GameController.animations[55], frameData, GameController.graphics,
                screenX + (sin * -28 - (cos << 4) + 4096 >> 13), screenY - (cos * -28 + (sin << 4) + 4096 >> 13), cos, sin);
            if (boostTicks > 0) {
                --boostTicks;
            }

            if (GameController.boostFlameTicks > 0) {
                --GameController.boostFlameTicks;
            }
        }

        SpriteManager.drawPendingSprites();
    }

    /**
     * Destroys the joints in slots 31, 32 and 34 and nulls those targets, so a second call finds
     * nothing to destroy.
     */
    public final void releaseRaw() {
        if (this.slots[31].target != null) {
            GameController.world.destroyJoint((PhysicsConstraint) this.slots[31].target);
            this.slots[31].target = null;
        }

        if (this.slots[32].target != null) {
            GameController.world.destroyJoint((PhysicsConstraint) this.slots[32].target);
            this.slots[32].target = null;
        }

        if (this.slots[34].target != null) {
            GameController.world.destroyJoint((PhysicsConstraint) this.slots[34].target);
            this.slots[34].target = null;
        }

    }

    /**
     * When both rival2 and rival1 touch ground, the handle and brake joints get a target speed of
     * 0 with a friction limit of MathUtil.identity(5000), which holds them where they are.
     */
    public final void resetSprings() {
        if (hasContact(rival2) && hasContact(rival1)) {
            this.handleSpring.setTargetSpeed(0.0F);
            this.handleSpring.setFrictionLimit(MathUtil.identity(5000.0F));
            this.brakeSpring.setTargetSpeed(0.0F);
            this.brakeSpring.setFrictionLimit(MathUtil.identity(5000.0F));
        }

    }

    /**
     * Per-frame control: detects a landing, applies boost, tracks flips and air time, and checks
     * hazards. Unless a crash starts, it then reads input and drives joint motors, damping and
     * torque.
     */
    public final void step() {
        boolean grounded;
        if (!this.isClear()) {
            grounded = true;
        } else {
            grounded = false;
        }

        // On the step that goes from clear to touching, a looping sound id of 27 or 33 is played
        // once more and loopingSound is cleared.
        if (!wasOnTrack && grounded) {

            if (GameController.loopingSound == 27) {
                GameController.playSound(27);
            }

            if (GameController.loopingSound == 33) {
                GameController.playSound(33);
            }

            GameController.loopingSound = -1;
        }

        wasOnTrack = grounded;
        playerVel = this.player.getVelocity();
        // Runs on every step so that a boost keeps pushing for each remaining boostTicks frame.
        applyBoostPush();
        Body rider = (Body) this.playerSprite.target;
        float angle = rider.getAngle();
        // Track the accumulated rotation to count full flips
        switch (phase) {
            // The direction is chosen from the sign of the angular velocity, with zero counting as
            // positive, and rotation is measured from the previous angle.
            case 0:
                if (rider.getAngularVelocity() >= 0.0F) {
                    phase = 2;
                } else {
                    phase = 1;
                }

                angleRef = lastAngle;
                break;
            case 1:
                // A flip is counted when the rotation since angleRef reaches a full turn; from
                // angleRef 0, an angle of -6.3 reports -TWO_PI. A step back of at least ANGLE_EPS
                // restarts measurement from the last angle in the other direction.
                if (angle - angleRef <= -TWO_PI) {
                    GameController.addFlip(-TWO_PI);
                    break;
                }

                if (angle - lastAngle >= ANGLE_EPS) {
                    angleRef = lastAngle;
                    phase = 2;
                }
                break;
            case 2:
                // Mirror of phase 1 for positive rotation.
                if (angle - angleRef >= TWO_PI) {
                    GameController.addFlip(TWO_PI);
                    break;
                }

                if (angle - lastAngle <= -ANGLE_EPS) {
                    angleRef = lastAngle;
                    phase = 1;
                }
                break;
            default:
                break;
        }

        lastAngle = angle;
        boolean airborne = this.isClear();
        // Leaving the ground stamps airTime with one frame time. Each further airborne step adds
        // frameTime, and at 1000 the state becomes 3. Landing from state 2 only runs onRaceEnd,
        // while landing from state 3 also reports airTime. With a frameTime of 50, about 20
        // airborne steps reach state 3.
        switch (state) {
            case 1:
                if (airborne) {
                    state = 2;
                    GameController.airTime = GameController.frameTime;
                }
                break;
            case 2:
                if (!airborne) {
                    state = 1;
                    this.onRaceEnd();
                    break;
                }
                GameController.airTime = GameController.airTime + (long) GameController.frameTime;
                if (GameController.airTime >= 1000L) {
                    state = 3;
                }
                break;
            case 3:
                GameController.airTime = GameController.airTime + (long) GameController.frameTime;
                if (!airborne) {
                    GameController.addAirTime(GameController.airTime);
                    state = 1;
                    this.onRaceEnd();
                }
                break;
            default:
                break;
        }

        boolean inputLocked = GameController.isInputLocked();
        // Any qualifying contact of nearA or nearB is turned into a sprite through
        // SpriteManager.createFromActor and counts as a hazard hit. The list is read before the
        // second collectTargets call replaces it.
        collectTargets(nearA);
        boolean hitHazard;
        if (pending.items.size() > 0) {
            for (int i = 0; i < pending.items.size(); ++i) {
                SpriteManager.createFromActor(nearA, ((ContactEdge) pending.get(i)).pair);
            }

            hitHazard = true;
        } else {
            hitHazard = false;
        }

        collectTargets(nearB);
        if (pending.items.size() > 0) {
            for (int i = 0; i < pending.items.size(); ++i) {
                SpriteManager.createFromActor(nearB, ((ContactEdge) pending.get(i)).pair);
            }
            hitHazard = true;
        }

        // A hazard crash changes state and skips all input handling for this step; without
        // GameController.canCrash the step carries on as normal.
        if (hitHazard && GameController.canCrash()) {
            GameController.changeState(5, 10);
        } else {
            if (lockTimer > 0) {
                --lockTimer;
            }

            // A ring chase can start only when none is running, the rig is airborne, input is not
            // locked and lockTimer has run out. Key 6 or button 36 then picks a pair index through
            // GameController.randomRange with the pair count, 8, as its bound.
            if (this.selectedIndex == -1 && this.isClear() && !inputLocked) {
                this.selectedIndex = lockTimer <= 0 && (GameController.wasKeyPressed(6) || GameController.isButtonDown(36))
                        ? GameController.randomRange(0, ringPositions.length / 2) : -1;
                if (this.selectedIndex != -1) {
                    // actionId is reset to -1 before setActionAndStage starts the chosen frame.
                    this.chaseSprite.actionId = -1;
                    int frame = ringPositions[this.selectedIndex << 1];
                    this.chaseSprite.setActionAndStage(43, frame);
                }
            }

            // A boost needs the key or button, unlocked input, boostAllowed, a zero boost item
            // timer and at least 30 fuel. It spends 30 fuel, gives 3 push frames and 50 flame
            // frames, and pushes once immediately.
            if ((GameController.wasKeyPressed(5) || GameController.isButtonDown(35)) && !inputLocked && boostAllowed
                    && GameController.itemTimers[5] == 0 && boostFuel >= 30) {
                boostFuel -= 30;
                if (boostFuel < 0) {
                    boostFuel = 0;
                }

                boostTicks = 3;
                GameController.boostFlameTicks = 50;
                applyBoostPush();
                GameController.playSound(13);
            }

            // The boost button's cooldown holds while it is down: one press, one boost.
            if (GameController.isButtonDown(35)) {
                GameController.itemTimers[5] = 2;
            }

            boolean brakeKey = GameController.isKeyDown(steerKeys[GameController.controlScheme][0]);
            boolean accelerateKey = GameController.isKeyDown(steerKeys[GameController.controlScheme][1]);
            boolean brake = GameController.isButtonDown(33) | brakeKey;
            boolean accelerate = GameController.isButtonDown(34) | accelerateKey;
            // Pressing accelerate and brake together cancels both.
            if (brake && accelerate) {
                accelerate = false;
                brake = false;
            }

            boolean leanBackKey = GameController.isKeyDown(steerKeys[GameController.controlScheme][2]);
            boolean leanForwardKey = GameController.isKeyDown(steerKeys[GameController.controlScheme][3]);
            boolean leanBack = GameController.isButtonDown(boostKeys[GameController.controlScheme][0]) | leanBackKey;
            boolean leanForward = GameController.isButtonDown(boostKeys[GameController.controlScheme][1]) | leanForwardKey;
            // Locked input clears all four controls, so the joints below fall back to their idle
            // settings.
            if (inputLocked) {
                leanForward = false;
                leanBack = false;
                accelerate = false;
                brake = false;
            }

            // Only the first contact edge of rival2 is examined; when it is a polygon-circle
            // contact with points, touched becomes the other body.
            Body rearWheel = this.rival2;
            Body touched;
            if (rearWheel != null && rearWheel.contacts != null) {
                if (!(rearWheel.contacts.pair instanceof PolygonCircleContact)) {
                    touched = null;
                } else {
                    PolygonCircleContact joint = (PolygonCircleContact) rearWheel.contacts.pair;
                    if (joint != null && joint.manifold != null && joint.manifold.pointCount > 0) {
                        if (joint.objectA.body.equals(rearWheel)) {
                            touched = joint.objectB.body;
                        } else if (joint.objectB.body.equals(rearWheel)) {
                            touched = joint.objectA.body;
                        } else {
                            touched = null;
                        }
                    } else {
                        touched = null;
                    }
                }
            } else {
                touched = null;
            }

            // The surface type of the touched body sets player damping. Type 11 gives 5 when
            // moving in +x and 3 otherwise. Type 15 gives 0 above speed 50 and (50 - speed) / 3
            // below it (10 at speed 20), but 3 when moving in -x. Other types, and no contact,
            // give 0.
            if (touched != null) {
                int type = ((SpriteManager) touched.objects.userData).type;
                Vec2 vel = ((Body) this.playerSprite.target).getVelocity();
                switch (type) {
                    case 11:
                        if (vel.x > 0.0F) {
                            this.player.linearDamping = MathUtil.identity(5.0F);
                            break;
                        }
                        this.player.linearDamping = MathUtil.identity(3.0F);
                        break;
                    case 15: {
                        float speed = vel.length();
                        if (speed > MathUtil.identity(50.0F)) {
                            this.player.linearDamping = 0.0F;
                        } else {
                            this.player.linearDamping = (MathUtil.identity(50.0F) - speed) / 3.0F;
                        }

                        if (vel.x < 0.0F) {
                            this.player.linearDamping = MathUtil.identity(3.0F);
                        }
                        break;
                    }
                    default:
                        this.player.linearDamping = 0.0F;
                        break;
                }
            } else {
                this.player.linearDamping = 0.0F;
            }

            // While rival2's body spins negatively under acceleration on the ground, the player's
            // velocity is cut to 70 percent and written to every Body; (10, -4) becomes (7, -2.8).
            if (((Body) this.rivalSprite3.target).getAngularVelocity() < 0.0F && accelerate && !this.isClear()) {
                Vec2 vel = this.player.getVelocity();
                vel.x = vel.x * 70.0F / 100.0F;
                vel.y = vel.y * 70.0F / 100.0F;
                if (this.player != null) {
                    for (int i = 0; i < this.slots.length; ++i) {
                        if (this.slots[i].target instanceof Body) {
                            ((Body) this.slots[i].target).setVelocity(vel);
                        }
                    }
                }
            }

            // With neither pedal down, the handle and brake joints are left free with a friction
            // limit of 0.
            if (!accelerate && !brake) {
                this.handleSpring.setTargetSpeed(0.0F);
                this.handleSpring.setFrictionLimit(0.0F);
                this.brakeSpring.setTargetSpeed(0.0F);
                this.brakeSpring.setFrictionLimit(0.0F);
            }

            // Button 33 plays a sound numbered 18 plus Util.nextRandom(0, 3), once per press.
            if (GameController.isButtonDown(33)) {
                if (sfxReadyB) {
                    GameController.playSound(Util.nextRandom(0, 3) + 18);
                    sfxReadyB = false;
                }
            } else {
                sfxReadyB = true;
            }

            if (GameController.isButtonDown(34)) {
                if (sfxReadyA) {
                    GameController.playSound(14);
                    sfxReadyA = false;
                }
            } else {
                sfxReadyA = true;
            }

            // The throttle joint resists more the further it turns. Its limit is a base of 1000
            // plus 2000 times the squared angle, scaled by bikeStats[5] / 100, and its target
            // speed is 0.4 of the gap to its rest angle. An angle of 0.5 gives 1500, so the limit
            // is 15 × bikeStats[5].
            float throttleForce = MathUtil.identity(1000.0F) + Math.abs(2000.0F * squareOf(this.throttleSpring.getJointAngle()));
            this.throttleSpring.setFrictionLimit(throttleForce / 100.0F * GameController.bikeStats[5]);
            this.throttleSpring.setTargetSpeed((this.throttleSpring.getRestAngle() - this.throttleSpring.getJointAngle()) * 4.0F / 10.0F);
            // The handle joint speed is +1 for accelerate, -2 for brake and 0 otherwise, times 4.5
            // pi scaled by bikeStats[2] / 100. Its friction limit is bikeStats[1] * 5000 / 100,
            // but only while a pedal is held.
            this.handleSpring.setTargetSpeed((accelerate ? 1 : brake ? -2 : 0)
                    * (MathUtil.identity(4.5F) * MathUtil.getPi() * GameController.bikeStats[2] / 100.0F));
            if (!accelerate && !brake) {
                this.handleSpring.setFrictionLimit(0.0F);
            } else {
                this.handleSpring.setFrictionLimit(MathUtil.identity(GameController.bikeStats[1] * 5000 / 100));
            }

            // The prismatic steer joint follows the same pattern: torque of 2000 plus 4000 times
            // the squared translation, scaled by bikeStats[5] / 100, and a motor speed of 0.4
            // times the rest translation minus ten times the translation.
            float steerTorque = MathUtil.identity(2000.0F) + Math.abs(4000.0F * squareOf(this.steerSpring.getJointTranslation()));
            this.steerSpring.setMaxMotorTorque(steerTorque / 100.0F * GameController.bikeStats[5]);
            this.steerSpring.setMotorSpeed((this.steerSpring.getRestTranslation() - this.steerSpring.getJointTranslation() * 10.0F) * 4.0F / 10.0F);

            // With minLean and maxLean computed alike, the spin margin term is multiplied by zero,
            // so lean equals minLean times bikeStats[3] / 100, capped at maxLean.
            float minLean = MathUtil.identity(GameController.bikeStats[3] * 8000 / 100);
            float maxLean = MathUtil.identity(GameController.bikeStats[3] * 8000 / 100);
            MathUtil.getPi();
            float spin = this.player.getAngularVelocity();
            float margin = 0.7853982F - Math.abs(spin);
            float lean = ((margin < 0.0F ? 0.0F : margin) * (maxLean - minLean) / 0.7853982F + minLean) / 100.0F * GameController.bikeStats[3];
            if (lean > maxLean) {
                lean = maxLean;
            }

            // No lean input gives 0. Lean forward makes the value negative and lean back keeps it
            // positive; forward wins when both are held.
            if (!leanBack && !leanForward) {
                lean = 0.0F;
            } else if (leanForward) {
                lean = -lean;
            }

            // Leaning against the current spin snaps to the full maxLean in that direction, which
            // is then multiplied by 4; with maxLean 80, spin 1 and lean forward, the value becomes
            // -80 and then -320.
            if (lean < 0.0F && spin > 0.0F) {
                lean = -maxLean;
            }

            if (lean > 0.0F && spin < 0.0F) {
                lean = maxLean;
            }

            if (lean * spin < 0.0F) {
                lean *= 4.0F;
            }

            // On the ground, backward lean (lean < 0, nose up) is cut to three quarters and forward lean to an eighth.
            if (!this.isClear()) {
                if (lean < 0.0F) {
                    lean = lean * 3.0F / 4.0F;
                } else {
                    lean /= 8.0F;
                }
            }

            // Torque is applied on every step. In the air with no lean input, an angular damping
            // of MathUtil.identity(90) replaces the usual 0.
            this.player.applyTorque(lean);
            this.player.angularDamping = 0.0F;
            if (lean == 0.0F && this.isClear()) {
                this.player.angularDamping = MathUtil.identity(90.0F);
            }

            // The throttle prismatic motor follows the sign of lean at speed ±10 with torque 200;
            // at lean 0 it keeps its previous settings.
            if (lean > 0.0F) {
                this.throttle.setMaxMotorTorque(MathUtil.identity(200.0F));
                this.throttle.setMotorSpeed(MathUtil.identity(10.0F));
                this.throttle.enableMotor();
            } else if (lean < 0.0F) {
                this.throttle.setMaxMotorTorque(MathUtil.identity(200.0F));
                this.throttle.setMotorSpeed(MathUtil.identity(-10.0F));
                this.throttle.enableMotor();
            }

            // Friction is first switched on for six springs. With no lean, all seven springs are
            // pulled toward their rest angles with a limit of 1000 and a target speed of 0.4 of
            // the gap; with lean, those six lose friction.
            this.springA.setFrictionEnabled(true);
            this.springB.setFrictionEnabled(true);
            this.springC.setFrictionEnabled(true);
            this.springF.setFrictionEnabled(true);
            this.springG.setFrictionEnabled(true);
            this.springE.setFrictionEnabled(true);
            if (lean == 0.0F) {
                this.springA.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springA.setTargetSpeed((this.springA.getRestAngle() - this.springA.getJointAngle()) * 4.0F / 10.0F);
                this.springA.setFrictionEnabled(true);
                this.springB.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springB.setTargetSpeed((this.springB.getRestAngle() - this.springB.getJointAngle()) * 4.0F / 10.0F);
                this.springB.setFrictionEnabled(true);
                this.springC.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springC.setTargetSpeed((this.springC.getRestAngle() - this.springC.getJointAngle()) * 4.0F / 10.0F);
                this.springC.setFrictionEnabled(true);
                this.springF.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springF.setTargetSpeed((this.springF.getRestAngle() - this.springF.getJointAngle()) * 4.0F / 10.0F);
                this.springF.setFrictionEnabled(true);
                this.springG.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springG.setTargetSpeed((this.springG.getRestAngle() - this.springG.getJointAngle()) * 4.0F / 10.0F);
                this.springG.setFrictionEnabled(true);
                this.springD.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springD.setTargetSpeed((this.springD.getRestAngle() - this.springD.getJointAngle()) * 4.0F / 10.0F);
                this.springD.setFrictionEnabled(true);
                this.springE.setFrictionLimit(MathUtil.identity(1000.0F));
                this.springE.setTargetSpeed((this.springE.getRestAngle() - this.springE.getJointAngle()) * 4.0F / 10.0F);
                this.springE.setFrictionEnabled(true);
            } else {
                this.springA.setFrictionEnabled(false);
                this.springB.setFrictionEnabled(false);
                this.springC.setFrictionEnabled(false);
                this.springF.setFrictionEnabled(false);
                this.springG.setFrictionEnabled(false);
                this.springE.setFrictionEnabled(false);
            }
        }

    }

    /**
     * Stores the slot array and maps fixed indices to parts; this must run before setOrigin, which
     * reads them.
     */
    public final void bind(SpriteManager[] sprites) {
        this.slots = sprites;
        this.playerSprite = sprites[2];
        this.leftSprite = sprites[0];
        this.rivalSprite1 = sprites[7];
        this.trailB = sprites[11];
        this.rivalSprite3 = sprites[9];
        this.rivalSprite4 = sprites[5];
        this.speedSprite = sprites[6];
        this.rpmSprite = sprites[14];
        this.pedalSprite = sprites[13];
        this.chaseSprite = this.slots[17];
        this.chaseSpriteB = this.slots[15];
        this.trailA = this.slots[19];
        this.trailC = this.slots[21];
        this.trailD = this.slots[23];
        this.rivalSprite2 = this.slots[25];
        // The offsetTable pair for layoutOffsets[1][0] is added to rivalSprite1 and leftSprite
        // rather than assigned, so each bind call moves them again; layout 2 gives (-2, 0).
        int layout = layoutOffsets[1][0];
        short offsetX = offsetTable[layout << 1];
        short offsetY = offsetTable[(layout << 1) + 1];
        this.rivalSprite1.worldX += offsetX;
        this.rivalSprite1.worldY += offsetY;
        this.leftSprite.worldX += offsetX;
        this.leftSprite.worldY += offsetY;
    }

    /**
     * Gives every Body slot the same velocity; nothing happens before setOrigin has created
     * player.
     */
    public final void pushAll(Vec2 velocity) {
        if (this.player != null) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i].target instanceof Body) {
                    ((Body) this.slots[i].target).setVelocity(velocity);
                }
            }
        }

    }

    /**
     * Stores the origin, destroys the Body slots of any earlier rig, places bodies and joints in
     * this order and caches them in fields, then snaps the camera onto the new rider.
     */
    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        // Bodies are destroyed only when player is set, so the first call only creates.
        if (this.player != null) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i].target instanceof Body) {
                    GameController.destroyBody(this.slots[i]);
                }
            }
        }

        GameController.placeCar(this.slots, this.playerSprite, x, y);
        this.player = (Body) this.playerSprite.target;
        GameController.placeCar(this.slots, this.leftSprite, x, y);
        GameController.placeCar(this.slots, this.rivalSprite1, x, y);
        this.rival1 = (Body) this.rivalSprite1.target;
        GameController.placeCar(this.slots, this.trailB, x, y);
        GameController.placeCar(this.slots, this.rivalSprite3, x, y);
        this.rival2 = (Body) this.rivalSprite3.target;
        GameController.placePedal(this.slots, this.rivalSprite4, x, y);
        this.steerSpring = (PrismaticJoint) this.rivalSprite4.target;
        GameController.placeSprite(this.slots, this.speedSprite, x, y);
        this.throttleSpring = (RevoluteJoint) this.speedSprite.target;
        GameController.placeSprite(this.slots, this.rpmSprite, x, y);
        this.brakeSpring = (RevoluteJoint) this.rpmSprite.target;
        GameController.placeSprite(this.slots, this.pedalSprite, x, y);
        this.handleSpring = (RevoluteJoint) this.pedalSprite.target;
        this.nearA = this.getTarget(this.chaseSprite);
        this.nearB = this.getTarget(this.chaseSpriteB);
        this.getTarget(this.trailA);
        this.farA = this.getTarget(this.trailC);
        this.getTarget(this.trailD);
        this.farB = this.getTarget(this.rivalSprite2);
        this.springG = this.getSpringAt(27);
        this.springF = this.getSpringAt(28);
        this.springB = this.getSpringAt(29);
        this.springC = this.getSpringAt(30);
        this.springD = this.getSpringAt(31);
        this.springE = this.getSpringAt(32);
        this.springA = this.getSpringAt(33);
        SpriteManager motorSprite = this.slots[34];
        GameController.placePedal(this.slots, motorSprite, this.originX, this.originY);
        this.throttle = (PrismaticJoint) motorSprite.target;
        // updateCamera sets camX; both eased positions then start on the target with bounceOffset
        // 0, so the first tick has no ease-in.
        this.updateCamera();
        Body rider = (Body) this.playerSprite.target;
        Vec2 pos = rider.getPosition();
        smoothX = camX;
        smoothY = camY = pos.y + bounceLimit;
        bounceOffset = 0.0F;
        lastAngle = rider.getAngle();
    }

    /**
     * The target is given in pixels (36 per world unit). Every Body slot's centre is shifted by the
     * same delta that moves the rider's centre onto the target.
     */
    public final void shiftAll(int x, int y) {
        // If MathUtil.identity returns its input, x = 360 gives 10 units; with the rider's centre
        // at x 8, every body moves by +2. Centres are written directly, and nothing moves before
        // player is set.
        float worldX = MathUtil.identity(x) / 36.0F;
        float worldY = MathUtil.identity(y) / 36.0F;
        Body rider = (Body) this.playerSprite.target;
        float shiftX = worldX - rider.state.center.x;
        float shiftY = worldY - rider.state.center.y;
        if (this.player != null) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i].target instanceof Body) {
                    Body car = (Body) this.slots[i].target;
                    car.state.center.x += shiftX;
                    car.state.center.y += shiftY;
                }
            }
        }

    }

    static {
        // Fills the lookup tables and tuning constants. The bare new Matrix22(), MathUtil.identity
        // and MathUtil.getPi calls discard their results.
        new Matrix22();
        offsetTable = new short[] { 0, 0, 0, 0, -2, 0,
                -2, 0, -2, 0, 2, 0 };
        MathUtil.identity(800.0F);
        maxSteer = MathUtil.identity(4.0F);
        maxSteerHalf = maxSteer * 480.0F / 800.0F;
        steerDamp = MathUtil.identity(6.0F);
        MathUtil.identity(4.0F);
        bounceStep = MathUtil.identity(0.5F);
        bounceLimit = MathUtil.identity(2.5F);
        stuckThreshold = MathUtil.identity(16.0F);
        chaseOffsets = new short[] { -14, 12, -16, 12, -14, 12, -14, 10, -14, 10, -14, 12 };
        cache = new float[16][3];
        pending = new ObjectList((byte) 0);
        MathUtil.getPi();
        // ANGLE_EPS and TWO_PI are fixed literals rather than values derived from MathUtil.getPi.
        ANGLE_EPS = 0.08726646F;
        MathUtil.getPi();
        TWO_PI = 6.2831855F;
        timerA = new RaceTimer();
        timerB = new RaceTimer();
        timerC = new RaceTimer();
    }
}
