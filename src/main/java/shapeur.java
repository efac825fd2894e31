import java.util.ArrayList;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.contacts.Contact;

import pbox2d.PBox2D;

import processing.core.PApplet;

public class shapeur extends PApplet {
	// A reference to our box2d world
	PBox2D box2d;

	class Power {
		int powerType;
		Box box;
		ArrayList<Particle> bullets;
		int bulletCount;
		float activationSpeed;
		float activationTimer;
		boolean trigger;
		int position;
		
		Power(int _position) {
			position = _position;
			powerType = powerTypeNone;
			activationSpeed = 0;
			activationTimer = 0;
			trigger = false;
			createHitBox();
			bullets = new ArrayList<Particle>();
		}
		
		Power(int _position, int _powerType, float _activationSpeed) {
			position = _position;
			powerType = _powerType;
			activationSpeed = _activationSpeed;
			activationTimer = 0;
			trigger = false;
			createHitBox();
			bullets = new ArrayList<Particle>();
		}
		
		public void createHitBox() {
			resetMatrix();
			if (position == powerPosN){
				// Offsets are only 3 px, so the four 32 px boxes overlap. A position that matches
				// none of the four constants leaves box null, and draw() then fails.
				box = new Box(0, -3, 0);
			}
			else if (position == powerPosE) {
				box = new Box(3, 0, 0);
			}
			else if (position == powerPosW) {
				box = new Box(-3, 0, 0);
			}
			else if (position == powerPosS) {
				box = new Box(0, 3, 0);
			}
		}
		
		public void draw () {
			box.display();
		}
		
		public int getColor() {
			if (powerType == powerTypeNone)
				return color(0, 0, 0);
			if (powerType == powerTypeGun)
				return color(128, 128, 128);
			return color(0, 0, 0);
		}
		
		public void gunUpdate(float dt) {
			if (trigger && bulletCount < MAX_BULLETS) {
				bullets.add(new Particle(width/2, height/2, 3, box));
				bulletCount += 1;
			}
			// Walk backwards so that remove(i) does not skip the element that shifts into slot i.
			// bulletCount is kept equal to bullets.size(), which limits live bullets to
			// MAX_BULLETS.
			for (int i = bullets.size()-1; i >= 0; i--)
			{
				Particle pi = bullets.get(i);
				if (!pi.done()) {
					pi.display(dt);
				}
				else {
					bullets.remove(i);
					bulletCount -= 1;
				}
			}
		}
		
		public void update(float dt, float a) {
			// The body is turned to -a because Box.display rotates by the negated body angle, so
			// on screen the box turns by a.
			box.body.setTransform(box.body.getPosition(), -a);
			activationTimer += dt;
			// The timer is compared in milliseconds and reset to 0, not reduced by the period.
			// With 33 ms frames, periods of 10, 20 and 30 fire every frame, and 40 fires every
			// second frame (66 > 40).
			if (activationTimer > activationSpeed) {
				trigger = true;
				activationTimer = 0;
			}
			if (powerType == powerTypeNone)
				return;
			if (powerType == powerTypeGun)
				gunUpdate(dt);
			// trigger is cleared only past the early return, so a power of type none keeps it set.
			trigger = false;
		}
	}
	
	class Player {
		
		Power powerN;
		Power powerE;
		Power powerW;
		Power powerS;
		float angle;
		
		Player() {
			powerN = new Power(powerPosN, powerTypeGun, 10.0f);
			powerE = new Power(powerPosE, powerTypeGun, 20.0f);
			powerW = new Power(powerPosW, powerTypeGun, 30.0f);
			powerS = new Power(powerPosS, powerTypeGun, 40.0f);
		}
		
		public void update(float dt) {
			// mouseX from 0 to 799 gives 0 to about 8 radians, more than one full turn.
			player.angle = mouseX * 0.01f;
			powerN.update(dt, angle);
			powerE.update(dt, angle);
			powerW.update(dt, angle);
			powerS.update(dt, angle);
		}
		
		public void draw() {
			pushMatrix();
			translate(width/2, height/2);

			player.powerN.draw();
			player.powerE.draw();
			player.powerW.draw();
			player.powerS.draw();
			translate(-width/2, -height/2);
			popMatrix();
			resetMatrix();
		}
	}
	
	Boundary wall;
	Boundary wall2;
	Boundary wall3;	
	Boundary wall4;	
	
	/**
	 * Starts high so that the first frame's width or height replaces it.
	 */
	float smallestSideSize = 10000;
	float largestSideSize = 0;
	
	int powerTypeNone = 0;
	int powerTypeGun = 1;
	int bulletTypeDefault = 0;
	
	float startFrameTime = 0;
	float endFrameTime = 0;
	float dt = 0;	

	int MAX_BULLETS = 64;
	
	int powerPosN = 0;
	int powerPosE = 1;
	int powerPosW = 2;
	int powerPosS = 3;
	
	Player player;
	
	
	public void setup() {
		size(800, 480);
        box2d = new PBox2D(this);
        box2d.createWorld();
        // With zero gravity, bullets move only by their launch force.
        box2d.setGravity(0, 0);


		// Make the listener
		box2d.listenForCollisions();

		// Each wall is 10 px thick and centred 5 px in, so its outer edge lies on the window edge.
		// For example, the bottom wall spans height-10 to height.
		wall = new Boundary(width/2, height-5, width, 10);
		wall2 = new Boundary(width/2, 5, width, 10);
		wall3 = new Boundary(width-5, height/2, 10, height);
		wall4 = new Boundary(5, height/2, 10, height);

		player = new Player();

		frameRate(30);
		endFrameTime = millis();
	}



	public void draw() {
		startFrameTime = endFrameTime;
	    
		if (width < smallestSideSize)
			smallestSideSize = width;
		if (height < smallestSideSize)
			smallestSideSize = height;
		if (width > largestSideSize)
			largestSideSize = width;
		if (height > largestSideSize)
			largestSideSize = height;
        background(0);
        player.update(dt);
        player.draw();

        box2d.step();

		wall.display();
		wall2.display();
		wall3.display();
		wall4.display();

        endFrameTime = millis();
        // dt is the time in milliseconds from the previous frame's end to this one's, so at
        // frameRate(30) it is about 33. On the first frame it is still 0.
        dt = endFrameTime - startFrameTime;
	}

	// Collision event functions!
	public void beginContact(Contact cp) {
	}

	public void endContact(Contact cp) {
	}
	
	// A static rectangular wall
	class Boundary {
		// A boundary is a simple rectangle with x,y,width,and height
		float x;
		float y;
		float w;
		float h;

		// But we also have to make a body for box2d to know about it
		Body b;

		Boundary(float x_,float y_, float w_, float h_) {
			x = x_;
			y = y_;
			w = w_;
			h = h_;

			// Define the polygon
			PolygonShape sd = new PolygonShape();
			// Figure out the box2d coordinates
			float box2dW = box2d.scalarPixelsToWorld(w/2);
			float box2dH = box2d.scalarPixelsToWorld(h/2);
			// We're just a box
			sd.setAsBox(box2dW, box2dH);

			// Create the body
			BodyDef bd = new BodyDef();
			bd.type = BodyType.STATIC;
			bd.position.set(box2d.coordPixelsToWorld(x, y));
			b = box2d.createBody(bd);

			// Attached the shape to the body using a Fixture
			b.createFixture(sd, 1);

			// Some additional stuff I might want to keep track of
			b.setUserData(this);
		}

		// Draw the boundary, if it were at an angle we'd have to do something fancier
		public void display() {
			fill(255);
			noStroke();
			rectMode(CENTER);
			rect(x, y, w, h);
		}
	}
	
	class Box {
		// We need to keep track of a Body and a width and height
		Body body;
		float w;
		float h;
		float a;
	   
		// Constructor
		Box(float x, float y, float a_) {
			w = 32;
			h = 32;
			a = a_;
			makeBody(new Vec2(x, y), w, h, a);
		}

		public void killBody() {
			box2d.destroyBody(body);
		}

		// Is the box ready for deletion?
		public boolean done() {
			// Let's find the screen position of the box
			Vec2 pos = box2d.getBodyPixelCoord(body);
			// Is it off the bottom of the screen?
			if (pos.y > height+w*h) {
			killBody();
			return true;
			}
			return false;
		}

		public void applyForce(Vec2 v) {
			// Apply force to the center of the body
			Vec2 pos = body.getWorldCenter();
			body.applyForce(v,pos);
		}

		public void display() {
			// We look at each body and get its screen position
			Vec2 pos = box2d.getBodyPixelCoord(body);
			// Get its angle of rotation
			float a_ = body.getAngle();
			  
			rectMode(CENTER);
			pushMatrix();
			translate(pos.x,pos.y);
			rotate(-a_);
			fill(175);
			noStroke();
			rect(0,0,w,h);
			popMatrix();
		}

		// This function adds the rectangle to the box2d world
		public void makeBody(Vec2 center, float w_, float h_, float a) {
	   
			// Define a polygon (this is what we use for a rectangle)
			PolygonShape sd = new PolygonShape();
			float box2dW = box2d.scalarPixelsToWorld(w_/2);
			float box2dH = box2d.scalarPixelsToWorld(h_/2);
			sd.setAsBox(box2dW, box2dH);
	   
			// Define a fixture
			FixtureDef fd = new FixtureDef();
			fd.shape = sd;
			// Parameters that affect physics
			fd.density = 1;
			fd.friction = 0.3f;
			fd.restitution = 0.2f;
	   
			// Define the body and make it from the shape
			BodyDef bd = new BodyDef();
			bd.type = BodyType.STATIC;
			bd.position.set(box2d.coordPixelsToWorld(center));
			bd.angle = a;
	   
			body = box2d.createBody(bd);
			body.createFixture(fd);
		}
	}
	
	// A round bullet
	class Particle {
		// We need to keep track of a Body and a radius
		Body body;
		float r;
		int col;
		float lifetime;
		boolean delete = false;
		float startAngle;
		Particle(float x, float y, float r_, Box parentBox) {
			r = r_;
			lifetime = 1000;
			// This function puts the particle in the Box2d world
			Vec2 pixelLocation = box2d.getBodyPixelCoord(parentBox.body);
			// Offsets the spawn point by up to 4 px around a circle that turns with time, so
			// bullets fired in a row do not start at the same spot.
			pixelLocation.x += cos(millis()*0.01f)*4;
			pixelLocation.y += sin(millis()*0.01f)*4;
			startAngle = parentBox.body.getAngle();
			makeBody(pixelLocation.x, pixelLocation.y, r);
			body.setUserData(this);
			col = color(175);
		}

		public void killBody() {
			box2d.destroyBody(body);
		}

		public void delete() {
			delete = true;
		}
		
		public void change() {
	   
		}

		// Is the particle ready for deletion?
		public boolean done() {
			if (delete) {
				killBody();
				return true;
		   }
		   return false;
		}

		// Drawing the particle
		public void display(float dt) {
			// Once lifetime runs out, the body is not destroyed here. done() destroys it on the
			// next gunUpdate, one frame later.
			lifetime -= dt;
			if (lifetime < 0) {
				delete();
				return;
			}
			// We look at each body and get its screen position
			Vec2 pos = box2d.getBodyPixelCoord(body);
			// Get its angle of rotation
			float a = body.getAngle();
			 
			pushMatrix();
			translate(pos.x,pos.y);	  
			rotate(a);
			
			// With e ms elapsed, the outer alpha is 255 - 0.8e, which reaches 0 at about 319 ms,
			// and red reaches 0 at 960 ms. The inner alpha 255 - 0.2e is still 55 when lifetime
			// ends.
			fill(192 - (1000-lifetime) * 0.2f, 0, 0, 255 - (1000-lifetime) * 0.8f);
			ellipse(0, 0, r*2, r*2);
			
			fill(192 - (1000-lifetime) * 0.02f, 192 - (1000-lifetime) * 0.02f, 0, 255 - (1000-lifetime) * 0.2f);
			ellipse(0, 0, r*0.5f, r*2.5f);
			popMatrix();
		}

		public void makeBody(float x, float y, float r_) {

			  // Define a body
			BodyDef bd = new BodyDef();
			// Set its position
			bd.position = box2d.coordPixelsToWorld(x+width/2,y+height/2);
			bd.type = BodyType.DYNAMIC;
			body = box2d.createBody(bd);
	   
			// Make the body's shape a circle
			body.setBullet(true);
			CircleShape cs = new CircleShape();
			cs.m_radius = box2d.scalarPixelsToWorld(r_);
			FixtureDef fd = new FixtureDef();
			fd.shape = cs;
			// Parameters that affect physics
			fd.density = 0.1f;
			fd.friction = 0.2f;
			fd.restitution = 0.5f;
			fd.filter.groupIndex = -1; // Negative group: bullets never collide with each other
			body.createFixture(fd);
			body.setAngularVelocity(random(-10, 10));
			// startAngle is the parent's body angle, which is -a, so this force equals (sin a, cos
			// a) * 500. It acts only on the step that follows.
			Vec2 force = new Vec2(sin(-startAngle) * 500, cos(startAngle) * 500);
			Vec2 pos = body.getWorldCenter();
			body.applyForce(force, pos);
		}
	}

	public static void main(String[] args) {
		String[] appletArgs = { "shapeur" };
		if (args != null) {
			PApplet.main(concat(appletArgs, args));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
