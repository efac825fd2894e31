// Stand-in for the PBox2D helper library, which no registry serves: only the
// members that shapeur.java calls, handing the physics on to JBox2D's World.
package pbox2d;

import java.lang.reflect.Method;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import processing.core.PApplet;

public class PBox2D {
	// Pixels in one world metre; world y points up, pixel y down
	static final float SCALE = 10;

	PApplet parent;
	World world;

	public PBox2D(PApplet p) {
		parent = p;
	}

	public void createWorld() {
		world = new World(new Vec2(0, -10), true);
	}

	public void setGravity(float x, float y) {
		world.setGravity(new Vec2(x, y));
	}

	// Advances the world by one step of 1/60 s
	public void step() {
		world.step(1.0f / 60, 8, 3);
	}

	public Body createBody(BodyDef bd) {
		return world.createBody(bd);
	}

	public void destroyBody(Body b) {
		world.destroyBody(b);
	}

	public float scalarPixelsToWorld(float val) {
		return val / SCALE;
	}

	public Vec2 coordPixelsToWorld(float pixelX, float pixelY) {
		return new Vec2(pixelX / SCALE, -pixelY / SCALE);
	}

	public Vec2 coordPixelsToWorld(Vec2 screen) {
		return coordPixelsToWorld(screen.x, screen.y);
	}

	public Vec2 getBodyPixelCoord(Body b) {
		Vec2 pos = b.getPosition();
		return new Vec2(pos.x * SCALE, -pos.y * SCALE);
	}

	// Hands each contact that begins or ends on to the sketch's own
	// beginContact(Contact) and endContact(Contact)
	public void listenForCollisions() {
		world.setContactListener(new ContactListener() {
			public void beginContact(Contact c) {
				call("beginContact", c);
			}

			public void endContact(Contact c) {
				call("endContact", c);
			}

			public void preSolve(Contact c, Manifold m) {
			}

			public void postSolve(Contact c, ContactImpulse i) {
			}
		});
	}

	void call(String name, Contact c) {
		try {
			Method m = parent.getClass().getMethod(name, Contact.class);
			m.invoke(parent, c);
		} catch (Exception e) {
			throw new RuntimeException(name + " failed in the sketch", e);
		}
	}
}
