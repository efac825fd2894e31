/*
 * Tests the shapeur Processing sketch by running it one frame at a time and inspecting its JBox2D
 * world, the player's turning, gun bullet caps, bullet removal and contact callbacks. Each test
 * calls start first, which sets the shared field s that every helper and close read. frame asks
 * for one redraw and waits for frameCount to advance. until repeats frames until a check passes.
 * close disposes the sketch after each test.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;

// Each test starts the real sketch in a window (run under xvfb-run -a where
// there is no display), stops its loop, and runs its frames one at a time.
public class ShapeurTest {
	shapeur s;

	/**
	 * Waits up to 20 s for the first frame, which shows setup ran, then calls noLoop so that only
	 * frame() advances the sketch afterwards.
	 */
	void start(shapeur sketch) throws InterruptedException {
		s = sketch;
		PApplet.runSketch(new String[] { "shapeur" }, s);
		long end = System.currentTimeMillis() + 20000;
		while (s.frameCount < 1) {
			assertTrue("setup() did not run", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		s.noLoop();
		s.frameRate(1000);
		Thread.sleep(300);
	}

	@After
	public void close() {
		s.noLoop();
		s.dispose();
		s.frame.dispose();
	}

	/**
	 * Keeps the count from before redraw and polls every millisecond until it changes, failing
	 * after 5 s, so the caller sees state from at least one further draw.
	 */
	void frame() throws InterruptedException {
		int f = s.frameCount;
		s.redraw();
		long end = System.currentTimeMillis() + 5000;
		while (s.frameCount == f) {
			assertTrue("no frame was drawn", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	// Runs frames until what is checked has happened, within a minute
	void until(BooleanSupplier done) throws InterruptedException {
		// done is checked before any frame, so a condition that already holds runs no frame at
		// all.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frame();
		}
	}

	World world() {
		return s.wall.b.getWorld();
	}

	shapeur.Power[] powers() {
		return new shapeur.Power[] { s.player.powerN, s.player.powerE, s.player.powerW, s.player.powerS };
	}

	shapeur.Particle firstBullet(shapeur.Power gun) throws InterruptedException {
		until(() -> gun.bullets.size() > 0);
		return gun.bullets.get(0);
	}

	/**
	 * Pixel distance from the window centre; on the 800x480 window, a body at (430, 240) gives 30.
	 */
	float fromCentre(shapeur.Particle p) {
		Vec2 pos = s.box2d.getBodyPixelCoord(p.body);
		return PApplet.dist(pos.x, pos.y, s.width / 2, s.height / 2);
	}

	@Test
	public void startBuildsWorldAndPlayer() throws Exception {
		start(new shapeur());
		assertEquals(800, s.width);
		assertEquals(480, s.height);
		assertEquals(new Vec2(0, 0), world().getGravity());
		int statics = 0;
		for (Body b = world().getBodyList(); b != null; b = b.getNext())
			if (b.getType() == BodyType.STATIC)
				statics++;
		// The four power boxes, checked below to be static, count toward these eight static
		// bodies.
		assertEquals(8, statics);
		for (Body b : new Body[] { s.wall.b, s.wall2.b, s.wall3.b, s.wall4.b })
			assertSame(world(), b.getWorld());
		for (shapeur.Power p : powers()) {
			assertEquals(s.powerTypeGun, p.powerType);
			assertEquals(BodyType.STATIC, p.box.body.getType());
			assertSame(world(), p.box.body.getWorld());
		}
	}

	@Test
	public void mouseTurnsPlayer() throws Exception {
		start(new shapeur());
		for (int x : new int[] { 100, 250 }) {
			s.mouseX = x;
			frame();
			// The angle is mouseX times 0.01, so x = 250 gives 2.5, and each power box body holds
			// the negated angle.
			assertEquals(x * 0.01f, s.player.angle, 1e-6);
			for (shapeur.Power p : powers())
				assertEquals(-s.player.angle, p.box.body.getAngle(), 1e-6);
		}
	}

	@Test
	public void gunsFireUpToMaxBullets() throws Exception {
		start(new shapeur());
		// bullets last a real second, so a cap that a gun fills at any frame rate
		s.MAX_BULLETS = 8;
		shapeur.Power gun = s.player.powerN;
		shapeur.Particle p = firstBullet(gun);
		assertEquals(BodyType.DYNAMIC, p.body.getType());
		float near = fromCentre(p);
		// A bullet that starts within 40 px of centre and is farther away one frame later is
		// moving outward.
		assertTrue("bullet starts away from the player: " + near, near < 40);
		frame();
		assertTrue(fromCentre(p) > near);
		until(() -> capsHold() && gun.bullets.size() == s.MAX_BULLETS);
		// the gun fires again while it holds MAX_BULLETS
		float[] timer = { gun.activationTimer };
		until(() -> {
			boolean fired = gun.activationTimer < timer[0];
			timer[0] = gun.activationTimer;
			return capsHold() && fired;
		});
		assertEquals(s.MAX_BULLETS, gun.bullets.size());
	}

	/**
	 * Returns true or fails an assertion, so it can sit inside an until condition and check all
	 * four guns on every frame.
	 */
	boolean capsHold() {
		for (shapeur.Power g : powers()) {
			assertEquals(g.bullets.size(), g.bulletCount);
			assertTrue(g.bullets.size() <= s.MAX_BULLETS);
		}
		return true;
	}

	@Test
	public void spentBulletIsRemoved() throws Exception {
		start(new shapeur());
		shapeur.Power gun = s.player.powerN;
		shapeur.Particle p = firstBullet(gun);
		// Setting lifetime to 0 makes the bullet due for removal; its body must then leave the
		// world as well.
		p.lifetime = 0;
		until(() -> !gun.bullets.contains(p));
		assertEquals(gun.bullets.size(), gun.bulletCount);
		for (Body b = world().getBodyList(); b != null; b = b.getNext())
			assertNotSame(p.body, b);
		// at the game's 30 frames a second, a bullet's 1000 ms run out in a second
		shapeur.Particle q = firstBullet(gun);
		long end = System.currentTimeMillis() + 1500;
		while (gun.bullets.contains(q)) {
			assertTrue("bullet outlived its 1000 ms", System.currentTimeMillis() < end);
			// Sleeping 33 ms between frames gives about 30 frames a second, so the 1500 ms limit
			// leaves a margin over the bullet's 1000 ms.
			Thread.sleep(33);
			frame();
		}
	}

	/**
	 * Counts bullet-wall contacts before passing them on to shapeur's handlers. The physics helper
	 * finds beginContact and endContact by reflection on the sketch's runtime class, so these
	 * overrides receive the calls.
	 */
	public static class Recording extends shapeur {
		int begun, ended;

		static boolean bulletOnWall(Contact c) {
			Object a = c.getFixtureA().getBody().getUserData();
			Object b = c.getFixtureB().getBody().getUserData();
			// Fixture order in a contact is not fixed, so both orders are checked.
			return a instanceof Particle && b instanceof Boundary || a instanceof Boundary && b instanceof Particle;
		}

		public void beginContact(Contact c) {
			if (bulletOnWall(c))
				begun++;
			super.beginContact(c);
		}

		public void endContact(Contact c) {
			if (bulletOnWall(c))
				ended++;
			super.endContact(c);
		}
	}

	@Test
	public void bulletHittingWallReachesContactEvents() throws Exception {
		Recording r = new Recording();
		start(r);
		until(() -> r.begun > 0);
		until(() -> r.ended > 0);
	}
}
