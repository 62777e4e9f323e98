/*
 * Runs the voxelflowabrot sketch two ways and checks what it produces. First it starts the sketch
 * through its main, then checks a screen capture of its window for a bright point cloud near the
 * centre and a gray label at the bottom left. Then it builds a sketch with no window, calls
 * compute() once and checks the stored points against the orbit points in pts. Each orbit point
 * must appear in order and be mirrored in y and z. VoltronTest reuses lit() and capture().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.junit.Test;

import processing.core.PApplet;

/** The sketch as its main starts it, and one compute() step. */
public class SketchTest {

	// Counts the pixels in the given part of the shot that are brighter than 40, and gray only if
	// asked for.
	static int lit(BufferedImage shot, int x0, int y0, int w, int h, boolean grayOnly) {
		int count = 0;
		for (int x = x0; x < x0 + w; x++) {
			for (int y = y0; y < y0 + h; y++) {
				int rgb = shot.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
				// A pixel counts when its largest channel exceeds 40. For example 0xFF804020
				// counts (r = 128), while 0xFF282828 (40 each) does not. The shifts and masks drop
				// the alpha byte.
				if (Math.max(r, Math.max(g, b)) > 40 && (!grayOnly || (r == g && g == b))) {
					count++;
				}
			}
		}
		return count;
	}

	// A shot of the first window's canvas, as it stands on the screen.
	static BufferedImage capture() throws Exception {
		// The first component of frame 0 is the canvas that the PApplet stub adds. The robot reads
		// the screen itself, so the window must be showing, and anything lying over it is captured
		// too.
		Component canvas = Frame.getFrames()[0].getComponent(0);
		return new Robot().createScreenCapture(new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
	}

	@Test
	public void mainDrawsTheCloudAndItsLabel() throws Exception {
		voxelflowabrot.main(new String[0]);
		BufferedImage shot = null;
		boolean cloud = false, label = false;
		// Polls once a second for up to 60 seconds and stops as soon as both the cloud and the
		// label are seen.
		for (int tries = 0; tries < 60 && !(cloud && label); tries++) {
			Thread.sleep(1000);
			Frame[] frames = Frame.getFrames();
			// Shots are taken only after the canvas has been repacked to the sketch's 1200 pixel
			// width, since the regions checked below assume that size.
			if (frames.length == 0 || !frames[0].isShowing() || frames[0].getComponent(0).getWidth() != 1200) {
				continue;
			}
			shot = capture();
			// The 200 by 200 square from (500, 300) is centred on (600, 400), the middle of a 1200
			// by 800 canvas. The label strip covers x 0 to 249 and y 770 to 789.
			cloud = lit(shot, 500, 300, 200, 200, false) > 1000;
			label = lit(shot, 0, 770, 250, 20, true) > 100;
		}
		assertEquals(800, shot.getHeight());
		assertTrue("no point cloud about the centre", cloud);
		assertTrue("no label at the bottom left", label);
	}

	@Test
	public void computeAddsAnOrbitMirroredFourWays() {
		voxelflowabrot sketch = new voxelflowabrot();
		// No window is opened here. size() only sets the dimensions and makes the renderer object.
		sketch.size(1200, 800, PApplet.OPENGL);
		sketch.volt = sketch.new voltron(sketch);
		sketch.compute();
		voxelflowabrot.voltron volt = sketch.volt;
		assertTrue(volt.numPoints > 0);
		assertEquals(0, volt.numPoints % 4);
		int n = sketch.MINITER;
		// The n++ in the loop step moves past the orbit point just matched, so the next group's
		// search starts at the following one.
		for (int i = 0; i < volt.numPoints; i += 4, n++) {
			// each group comes from the next orbit point, from MINITER on, under squared radius 2
			while (volt.points[i * 3] != sketch.pts[n][0] * 350) {
				n++;
			}
			float[] pt = sketch.pts[n];
			assertTrue(pt[0] * pt[0] + pt[1] * pt[1] + pt[2] * pt[2] < 2);
			for (int k = 0; k < 4; k++) {
				// For pt (.1, .2, -.3), the four points are (35, 70, -105), (35, 70, 105), (35,
				// -70, -105) and (35, -70, 105). Each is coloured (.1, .2, .3) with alpha .2.
				float[] expected = { pt[0] * 350, (k < 2 ? 1 : -1) * pt[1] * 350, (k % 2 == 0 ? 1 : -1) * pt[2] * 350,
						Math.abs(pt[0]), Math.abs(pt[1]), Math.abs(pt[2]), .2f };
				for (int c = 0; c < 3; c++) {
					assertEquals(expected[c], volt.points[(i + k) * 3 + c], 0);
				}
				for (int c = 0; c < 4; c++) {
					assertEquals(expected[3 + c], volt.cols[(i + k) * 4 + c], 0);
				}
			}
		}
	}
}
