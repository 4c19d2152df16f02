package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs the game asks of the physics engine, run through its world. */
public class PhysicsEngineTest {
    /**
     * Thirty steps per second. run turns seconds into Math.round(seconds / DT) steps, so 3 s is 90
     * steps.
     */
    private static final float DT = 1.0F / 30.0F;

    private static World newWorld() {
        Aabb bounds = new Aabb();
        bounds.lower.set(-100.0F, -100.0F);
        bounds.upper.set(100.0F, 100.0F);
        // Gravity points down along y at 10 per second squared. Every body in these tests stays
        // inside the ±100 bounds.
        return new World(bounds, new Vec2(0.0F, -10.0F), true);
    }

    private static Body newBody(World world, int type, float x, float y, ObjectParams params) {
        BodyDef def = new BodyDef();
        def.position.set(x, y);
        Body body = world.createBody(def, type);
        if (params != null) {
            // Every shape here gets density 1. Mass data is reset after the shape is added so the
            // body's mass comes from it. With null params the body has no shape, as the anchors
            // use.
            params.density = 1.0F;
            body.addObject(params);
            body.resetMassData();
        }
        return body;
    }

    private static PolygonParams box(float hx, float hy) {
        PolygonParams params = new PolygonParams();
        params.setAsBox(hx, hy);
        return params;
    }

    private static CircleParams circle(float radius) {
        CircleParams params = new CircleParams();
        params.radius = radius;
        return params;
    }

    /** Ground whose top is at y = 0. */
    private static Body ground(World world, ObjectParams params) {
        // A box of half-height 1 centred at y = -1 spans -2 to 0.
        return newBody(world, 0, 0.0F, -1.0F, params);
    }

    private static void run(World world, float seconds) {
        for (int i = 0; i < Math.round(seconds / DT); ++i) {
            world.step(DT, 10);
        }
    }

    @Test
    public void boxDroppedOnGroundComesToRest() {
        World world = newWorld();
        ground(world, box(50.0F, 1.0F));
        Body box = newBody(world, 1, 0.0F, 3.0F, box(0.5F, 0.5F));
        run(world, 3.0F);
        // A box of half-height 0.5 resting on a top at 0 has its centre at 0.5.
        assertEquals(0.5F, box.getPosition().y, 0.02F);
        assertEquals(0.0F, box.getVelocity().length(), 0.01F);
        assertEquals(0.0F, box.getAngle(), 0.01F);
    }

    @Test
    public void motorTurnedWheelRollsAlongGround() {
        World world = newWorld();
        ground(world, box(50.0F, 1.0F));
        // The axle's frame may not turn (flag 0x40), so the motor turns the wheel.
        Body frame = newBody(world, 1, 0.0F, 0.5F, box(0.2F, 0.2F));
        frame.flags |= 0x40;
        // Mass data is reset again because the flag is set after newBody has already reset it
        // once.
        frame.resetMassData();
        Body wheel = newBody(world, 1, 0.0F, 0.5F, circle(0.5F));
        RevoluteJointDef def = new RevoluteJointDef();
        def.bodyA = frame;
        def.bodyB = wheel;
        RevoluteJoint axle = (RevoluteJoint) world.createJoint(def);
        axle.setFrictionLimit(20.0F);
        axle.setTargetSpeed(-6.0F);
        axle.setFrictionEnabled(true);
        run(world, 2.0F);
        // Rolling without slip moves the wheel r * 6 = 3 per second.
        assertEquals(3.0F, wheel.getVelocity().x, 0.3F);
        assertTrue(wheel.getPosition().x > 2.5F);
        assertEquals(0.5F, wheel.getPosition().y, 0.02F);
    }

    private static Body pendulum(World world, boolean limit) {
        Body pivot = newBody(world, 0, 0.0F, 5.0F, null);
        // A rod of length 2 hung from its left end.
        Body bob = newBody(world, 1, 1.0F, 5.0F, box(1.0F, 0.1F));
        RevoluteJointDef def = new RevoluteJointDef();
        def.bodyA = pivot;
        def.bodyB = bob;
        def.localAnchorB.set(-1.0F, 0.0F);
        def.limitEnabled = limit;
        def.lowerAngle = -0.5F;
        def.upperAngle = 0.5F;
        world.createJoint(def);
        return bob;
    }

    @Test
    public void pendulumSwingsOnItsAnchorWithinItsLimit() {
        World world = newWorld();
        Body bob = pendulum(world, false);
        float lowest = 5.0F;
        for (int i = 0; i < 60; ++i) {
            world.step(DT, 10);
            // The rod's left end, in body coordinates, must stay on the pivot at every step.
            Vec2 anchor = bob.localPointToWorld(new Vec2(-1.0F, 0.0F));
            assertEquals(0.0F, anchor.x, 0.01F);
            assertEquals(5.0F, anchor.y, 0.01F);
            lowest = Math.min(lowest, bob.getPosition().y);
        }
        // Hanging straight down, the centre is one unit below the pivot: 5 - 1 = 4.
        assertEquals(4.0F, lowest, 0.05F);

        world = newWorld();
        bob = pendulum(world, true);
        for (int i = 0; i < 60; ++i) {
            world.step(DT, 10);
            // The rod starts level at angle 0 and falls clockwise. The lower limit stops it near
            // -0.5, with 0.05 of slack.
            assertTrue(bob.getAngle() > -0.5F - 0.05F);
        }
        assertEquals(-0.5F, bob.getAngle(), 0.05F);
    }

    @Test
    public void distanceJointKeepsItsLengthFromStaticBody() {
        World world = newWorld();
        Body anchor = newBody(world, 0, 0.0F, 5.0F, null);
        Body weight = newBody(world, 1, 3.0F, 5.0F, box(0.25F, 0.25F));
        DistanceJointDef def = new DistanceJointDef();
        def.bodyA = anchor;
        def.bodyB = weight;
        def.length = 3.0F;
        world.createJoint(def);
        for (int i = 0; i < 45; ++i) {
            world.step(DT, 10);
            Vec2 p = weight.getPosition();
            // The distance from the anchor at (0, 5) must stay 3 at every step.
            assertEquals(3.0F, new Vec2(p.x, p.y - 5.0F).length(), 0.02F);
        }
        // It swings toward the bottom instead of dropping straight.
        assertTrue(weight.getPosition().x < 1.5F);
    }

    @Test
    public void prismaticJointMovesOnlyAlongItsAxisDrivenByItsMotor() {
        World world = newWorld();
        Body base = newBody(world, 0, 0.0F, 5.0F, null);
        Body slider = newBody(world, 1, 0.0F, 5.0F, box(0.25F, 0.25F));
        PrismaticJointDef def = new PrismaticJointDef();
        def.bodyA = base;
        def.bodyB = slider;
        // A diagonal axis: the slider must stay on the line y - 5 = x through the base.
        def.localAxis.set(1.0F, 1.0F);
        PrismaticJoint joint = (PrismaticJoint) world.createJoint(def);
        joint.setMaxMotorTorque(100.0F);
        joint.setMotorSpeed(2.0F);
        joint.enableMotor();
        run(world, 1.0F);
        Vec2 p = slider.getPosition();
        assertEquals(p.x, p.y - 5.0F, 0.01F);
        assertEquals(0.0F, slider.getAngle(), 0.01F);
        assertEquals(2.0F, joint.getJointSpeed(), 0.05F);
        // Motor speed 2 held for one second gives a translation near 2.
        assertEquals(2.0F, joint.getJointTranslation(), 0.1F);
    }

    @Test
    public void listenerHearsEachNewContactOnce() {
        World world = newWorld();
        final int[] heard = new int[1];
        final ContactEvent[] last = new ContactEvent[1];
        world.listener = new PhysicsListener() {
            public void onContact(ContactEvent event) {
                heard[0]++;
                last[0] = event;
            }
        };
        Body ground = ground(world, box(50.0F, 1.0F));
        Body ball = newBody(world, 1, 0.0F, 2.0F, circle(0.5F));
        run(world, 2.0F);
        // The ball rests on the ground for most of the two seconds, yet only the first touch is
        // heard.
        assertEquals(1, heard[0]);
        assertTrue(last[0].shapeA.getBody() == ground && last[0].shapeB.getBody() == ball);
        // The contact point lies on the ground's top at y = 0.
        assertEquals(0.0F, last[0].position.y, 0.02F);
    }

    @Test
    public void filteredShapesDoNotCollide() {
        World world = newWorld();
        // A shared negative group never collides.
        PolygonParams floor = box(50.0F, 1.0F);
        floor.groupIndex = -1;
        ground(world, floor);
        PolygonParams falling = box(0.5F, 0.5F);
        falling.groupIndex = -1;
        Body box = newBody(world, 1, 0.0F, 3.0F, falling);
        run(world, 1.5F);
        // With no collision the box falls freely: 3 - ½·10·1.5² = -8.25, well under -3.
        assertTrue(box.getPosition().y < -3.0F);
    }
}
