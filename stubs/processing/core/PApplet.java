/*
 * Stand-in for Processing 1.x's processing.core.PApplet, with only the members that
 * voxelflowabrot calls. main() opens an AWT Frame holding JOGL 2's GLCanvas and runs setup()
 * once, then draw() on every frame, with the GL context current; the drawing calls are handed
 * on to JOGL 2's GL2.
 */
package processing.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import processing.opengl.PGraphicsOpenGL;

public class PApplet {
	public static final String OPENGL = "processing.opengl.PGraphicsOpenGL";
	public static final float PI = (float) Math.PI;

	public int width = 100, height = 100;
	public PGraphicsOpenGL g; // made by size(..., OPENGL)
	public int frameCount;
	public float frameRate = 10; // measured frames per second

	float targetFrameRate = 60;
	long lastFrameTime;
	boolean setupDone;
	Frame frame;
	GLCanvas canvas;
	GL2 gl; // of the frame being drawn
	Random random = new Random();
	float fillR = 1, fillG = 1, fillB = 1, fillA = 1;
	PFont textFont;
	float textSize;

	public void setup() {
	}

	public void draw() {
	}

	static public void main(String args[]) {
		Color bgcolor = Color.GRAY;
		for (String arg : args) {
			if (arg.startsWith("--bgcolor=")) {
				bgcolor = Color.decode(arg.substring("--bgcolor=".length()));
			}
		}
		try {
			PApplet applet = (PApplet) Class.forName(args[args.length - 1]).getDeclaredConstructor().newInstance();
			applet.open(bgcolor);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	void open(Color bgcolor) {
		canvas = new GLCanvas(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
		canvas.setPreferredSize(new Dimension(width, height));
		canvas.addGLEventListener(new GLEventListener() {
			public void init(GLAutoDrawable drawable) {
			}

			public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
			}

			public void dispose(GLAutoDrawable drawable) {
			}

			public void display(GLAutoDrawable drawable) {
				handleDraw(drawable.getGL().getGL2());
			}
		});
		frame = new Frame();
		frame.setBackground(bgcolor);
		frame.add(canvas);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		new Thread(() -> {
			while (true) {
				long start = System.nanoTime();
				canvas.display();
				LockSupport.parkNanos((long) (1e9 / targetFrameRate) - (System.nanoTime() - start));
			}
		}, "Animation Thread").start();
	}

	void handleDraw(GL2 gl2) {
		gl = gl2;
		long now = System.nanoTime();
		if (lastFrameTime != 0) {
			frameRate = 0.9f * frameRate + 0.1f * 1e9f / (now - lastFrameTime);
		}
		lastFrameTime = now;
		camera();
		if (setupDone) {
			frameCount++;
			draw();
		}
		else {
			setup();
			setupDone = true;
		}
	}

	// Processing's default 3D view: 60 degree perspective, y pointing down, z = 0 at pixel scale.
	void camera() {
		float eyeZ = (height / 2f) / (float) Math.tan(PI / 6);
		float near = eyeZ / 10, top = near * (float) Math.tan(PI / 6), right = top * width / height;
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum(-right, right, -top, top, near, eyeZ * 10);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glScalef(1, -1, 1);
		gl.glTranslatef(-width / 2f, -height / 2f, -eyeZ);
	}

	public void size(int w, int h, String renderer) {
		width = w;
		height = h;
		if (OPENGL.equals(renderer)) {
			g = new PGraphicsOpenGL();
		}
		if (canvas != null) {
			canvas.setPreferredSize(new Dimension(w, h));
			EventQueue.invokeLater(frame::pack);
		}
	}

	public void frameRate(float fps) {
		targetFrameRate = fps;
	}

	public int color(float gray) {
		// Processing clamps gray to 0 to 255 before packing it. This stub does not clamp, so a
		// value over 255 spills past the blue byte into the other channels.
		return 0xFF000000 | (int) gray * 0x010101;
	}

	public void background(float gray) {
		gl.glClearColor(gray / 255, gray / 255, gray / 255, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
	}

	public void translate(float x, float y) {
		gl.glTranslatef(x, y, 0);
	}

	public void rotateY(float angle) {
		gl.glRotatef((float) Math.toDegrees(angle), 0, 1, 0);
	}

	public void pushMatrix() {
		gl.glPushMatrix();
	}

	public void popMatrix() {
		gl.glPopMatrix();
	}

	// Nothing the sketch draws through this stand-in takes a stroke.
	public void stroke(float gray) {
	}

	public void fill(float gray, float alpha) {
		fillR = fillG = fillB = gray / 255;
		fillA = alpha / 255;
	}

	public void textFont(PFont font, float size) {
		textFont = font;
		textSize = size;
	}

	public void text(String s, float x, float y) {
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		float scale = textSize / textFont.size;
		gl.glScalef(scale, -scale, scale); // glyphs are drawn y up
		textFont.draw(s, fillR, fillG, fillB, fillA);
		gl.glPopMatrix();
	}

	// Files are looked for in the sketch's data folder first, then taken as a path.
	Path dataPath(String name) {
		Path path = Paths.get("data", name);
		return Files.exists(path) ? path : Paths.get(name);
	}

	public PFont loadFont(String name) {
		try (InputStream in = Files.newInputStream(dataPath(name))) {
			return new PFont(in);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte[] loadBytes(String name) {
		try {
			// A missing file throws UncheckedIOException in this stub, whereas Processing's
			// loadBytes prints an error and returns null.
			return Files.readAllBytes(dataPath(name));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public float random(float low, float high) {
		// When high is not above low, Processing returns low. This stub instead returns a value
		// between the two: random(5, 2) falls in (2, 5].
		return low + random.nextFloat() * (high - low);
	}

	static public final float sqrt(float a) {
		return (float) Math.sqrt(a);
	}

	static public final float pow(float a, float b) {
		return (float) Math.pow(a, b);
	}

	static public final float sin(float angle) {
		return (float) Math.sin(angle);
	}

	static public final float cos(float angle) {
		return (float) Math.cos(angle);
	}

	static public final float asin(float value) {
		return (float) Math.asin(value);
	}

	static public final float atan(float value) {
		return (float) Math.atan(value);
	}

	static public final float abs(float n) {
		return Math.abs(n);
	}

	static public final float radians(float degrees) {
		return degrees * PI / 180;
	}
}
