/*
 * Exercises a voltron made as the sketch makes it. The tests load a raw byte volume and read
 * voxels back, turn voxels into coloured points in three draw modes and within a narrowed range,
 * grow the point arrays, and draw into a real window. The first three tests use a sketch with no
 * window. The last runs the Probe subclass through the PApplet stub's main, which calls setup()
 * and then draw() on every frame of its animation thread. The test thread swaps Probe's scene,
 * waits for later frames, and then captures the screen with SketchTest's helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.Test;

import processing.core.PApplet;

/** The volume, store and draw calls of a voltron made as the sketch makes it. */
public class VoltronTest {
	// A 3 by 2 by 2 volume, x fastest, then y, then z.
	static final int[] VOXELS = { 200, 80, 65, 40, 20, 5, 0, 128, 255, 100, 50, 25 };
	// COLORIZE's r, g and b for each voxel, times its alpha
	static final int[][] BANDS = { { 0, 255, 255 }, { 255, 255, 255 }, { 255, 165, 0 }, { 255, 0, 0 },
			{ 0, 255, 0 }, { 0, 50, 0 }, { 0, 0, 0 }, { 0, 255, 255 }, { 0, 255, 255 }, { 0, 255, 255 },
			{ 255, 0, 0 }, { 0, 255, 0 } };

	static voxelflowabrot.voltron voltron() {
		voxelflowabrot sketch = new voxelflowabrot();
		sketch.size(400, 300, PApplet.OPENGL);
		return sketch.new voltron(sketch);
	}

	static void loadVolume(voxelflowabrot.voltron volt) throws Exception {
		File file = File.createTempFile("volume", ".raw");
		file.deleteOnExit();
		byte[] bytes = new byte[VOXELS.length];
		for (int i = 0; i < bytes.length; i++) {
			// (byte) 200 is -56, so the test's expectation that getVox returns 200 shows the
			// volume's bytes are read as unsigned.
			bytes[i] = (byte) VOXELS[i];
		}
		Files.write(file.toPath(), bytes);
		volt.loadVox(file.getPath(), 3, 2, 2);
	}

	@Test
	public void getVoxReadsTheLoadedVolume() throws Exception {
		voxelflowabrot.voltron volt = voltron();
		loadVolume(volt);
		for (int i = 0; i < VOXELS.length; i++) {
			// Voxel (x, y, z) sits at index x + 3y + 6z. For example, index 7 maps to (1, 0, 1),
			// and 1 + 0 + 6 gives 7 again.
			assertEquals(VOXELS[i], volt.getVox(i % 3, i / 3 % 2, i / 6));
		}
		// One past the end on each axis, and a negative x, all read as 0 rather than throwing.
		assertEquals(0, volt.getVox(3, 0, 0));
		assertEquals(0, volt.getVox(0, 2, 0));
		assertEquals(0, volt.getVox(0, 0, 2));
		assertEquals(0, volt.getVox(-1, 0, 0));
	}

	@Test
	public void setVoxAddsAPointPerVoxelInEachDrawmode() throws Exception {
		voxelflowabrot.voltron volt = voltron();
		loadVolume(volt);
		// An unknown mode name and a null mode are both rejected with a RuntimeException.
		assertThrows(RuntimeException.class, () -> volt.setDrawmode(1, 0, "GLOW"));
		assertThrows(RuntimeException.class, () -> volt.setDrawmode(1, 0, null));
		volt.setDrawmode(4, 0, "ALPHASCALE");
		volt.setVox(1, 1, 1);
		volt.setDrawmode(4, .5f, "THRESHOLD");
		volt.setVox(1, 1, 1);
		// A new String rather than the literal shows that the mode is matched by content.
		volt.setDrawmode(1, 0, new String("COLORIZE"));
		volt.setVox(1, 1, 1);
		// Each setVox(1, 1, 1) call here added one point for each of the 12 voxels, so three calls
		// give 36.
		assertEquals(36, volt.numPoints);
		for (int i = 0; i < 36; i++) {
			// z, then x, then y: each point stands at (z, x, y) less w / 2
			int z = i % 12 / 6, x = i % 6 / 2, y = i % 2, voxel = x + 3 * y + 6 * z;
			assertEquals(z - 1, volt.points[i * 3], 0);
			assertEquals(x - 1, volt.points[i * 3 + 1], 0);
			assertEquals(y - 1, volt.points[i * 3 + 2], 0);
			float alpha = volt.cols[i * 4 + 3], v = VOXELS[voxel];
			if (i < 24) {
				float scaled = v * .004f;
				// ALPHASCALE 4 gives v * .004, so v = 200 gives .8. THRESHOLD .5 doubles that to
				// 1.6, while v = 100 gives .4, which is under .5, so its alpha is 0.
				assertEquals(i < 12 ? scaled : scaled > .5f ? 2 * scaled : 0, alpha, 0);
				assertEquals(255, volt.cols[i * 4], 0);
			}
			else {
				assertEquals(v * .001f, alpha, 0);
				for (int c = 0; c < 3; c++) {
					// COLORIZE 1 gives alpha v * .001, and the colour is stored divided by that
					// alpha. Voxel 0 (v = 200) has alpha .2 and cols (0, 1275, 1275), which times
					// .2 gives (0, 255, 255).
					assertEquals(BANDS[voxel][c], volt.cols[i * 4 + c] * alpha, .01f);
				}
			}
		}
		// After setDimens, only x 1 to 2 with y 1 and z 1 are visited, which are voxels 10 and 11.
		// So two points are added, still coloured by COLORIZE.
		volt.setDimens(1, 1, 1, 3, 2, 2);
		volt.setVox(1, 1, 1);
		assertEquals(38, volt.numPoints);
		assertEquals(VOXELS[10] * .001f, volt.cols[36 * 4 + 3], 0);
		assertEquals(VOXELS[11] * .001f, volt.cols[37 * 4 + 3], 0);
	}

	@Test
	public void addPointKeepsEveryPointAsTheArraysDouble() {
		voxelflowabrot.voltron volt = voltron();
		// 30000 floats hold 10000 points of three. 25000 points need two doublings, to 60000 and
		// then 120000 floats, and cols grows alongside to 40000 points of four floats, 160000 in
		// all.
		assertEquals(30000, volt.getArraySize());
		for (int i = 0; i < 25000; i++) {
			volt.addPoint(i, -i, 2 * i, i % 7, 1, 2, .5f);
		}
		assertEquals(120000, volt.getArraySize());
		assertEquals(160000, volt.cols.length);
		for (int i = 0; i < 25000; i++) {
			assertEquals(-i, volt.points[i * 3 + 1], 0);
			assertEquals(2 * i, volt.points[i * 3 + 2], 0);
			assertEquals(i % 7, volt.cols[i * 4], 0);
			assertEquals(.5f, volt.cols[i * 4 + 3], 0);
		}
	}

	/** A sketch that draws whatever the test hands it. */
	public static class Probe extends voxelflowabrot {
		/**
		 * volatile, so the test thread sees the instance that setup() stores on the animation
		 * thread, and the animation thread sees each scene the test swaps in.
		 */
		static volatile Probe running;
		volatile Consumer<voltron> scene = volt -> {
		};

		public void setup() {
			size(400, 300, OPENGL);
			volt = new voltron(this);
			// Set last, after volt exists, so once the test sees running it can use probe.volt.
			running = this;
		}

		public void draw() {
			background(0);
			scene.accept(volt);
		}

		void at(float x, float y, Runnable plot) {
			pushMatrix();
			translate(x, y);
			plot.run();
			popMatrix();
		}
	}

	static BufferedImage shot(Probe probe) throws Exception {
		// Waits for three more frames so that at least one whole draw() has run with the current
		// scene before the screen is read.
		for (int until = probe.frameCount + 3; probe.frameCount < until;) {
			Thread.sleep(50);
		}
		return SketchTest.capture();
	}

	// whether the point i of the grid below, drawn at (x, y), lit its pixel
	static boolean lit(BufferedImage shot, int x, int y, int i) {
		// Point i sits at (60*(i%2) + 120*(i/4), 60*(i/2%2)). Points 0 to 3 form a 60 pixel square
		// from (0, 0) and points 4 to 7 one from (120, 0); for example, point 6 is at (120, 60).
		return SketchTest.lit(shot, x + 60 * (i % 2) + 120 * (i / 4), y + 60 * (i / 2 % 2), 1, 1, false) > 0;
	}

	@Test(timeout = 60000)
	public void drawsOnScreenWhereEachCallShould() throws Exception {
		PApplet.main(new String[] { Probe.class.getName() });
		// Waits until setup() has run and the frame has been repacked to 400 pixels wide.
		while (Probe.running == null || Frame.getFrames()[0].getComponent(0).getWidth() != 400) {
			Thread.sleep(100);
		}
		Probe probe = Probe.running;
		loadVolume(probe.volt);
		for (int i = 0; i < 8; i++) {
			// Eight white points of alpha 1 are placed on the grid that lit() checks, at z = 0,
			// where the stub's camera maps one unit to one pixel.
			probe.volt.addPoint(60 * (i % 2) + 120 * (i / 4), 60 * (i / 2 % 2), 0, 1, 1, 1, 1);
		}
		String points = new String("points"), tri = new String("tri"); // modes made at run time
		probe.scene = volt -> {
			probe.at(10, 20, () -> volt.plotVox(points, 6));
			probe.at(210, 20, () -> volt.plotVox(tri));
			probe.at(10, 160, () -> volt.plotVoxrange(1, 2, 3, 6));
			probe.at(210, 160, () -> volt.sectionEnable(1, 1, 2, 6));
		};
		BufferedImage shot = shot(probe);
		for (int i = 0; i < 8; i++) {
			assertTrue(lit(shot, 10, 20, i));
			// Of the eight points, plotVoxrange lights only points 2 to 4, and sectionEnable
			// lights only points 4 and 5.
			assertEquals(i >= 2 && i <= 4, lit(shot, 10, 160, i));
			assertEquals(i == 4 || i == 5, lit(shot, 210, 160, i));
		}
		// triangle 0, 1, 2 covers the half of its square above the diagonal
		assertTrue(SketchTest.lit(shot, 225, 35, 1, 1, false) > 0);
		// (225, 35) is 15, 15 into the square from (210, 20), inside the triangle (0, 0), (60, 0),
		// (0, 60). (255, 65) is 45, 45 in, past the edge where x + y = 60.
		assertEquals(0, SketchTest.lit(shot, 255, 65, 1, 1, false));

		probe.scene = volt -> {
			if (volt.numPoints > 0) {
				// clearVox runs on the first frame of this scene, so the points call then has
				// nothing to draw.
				volt.clearVox();
			}
			volt.plotVox("points", 6);
		};
		// Every pixel of the 400 by 300 canvas must have no channel above 40.
		assertEquals(0, SketchTest.lit(shot(probe), 0, 0, 400, 300, false));
		// Eight points never outgrew the starting 30000 floats, so this checks that clearVox
		// leaves the arrays at that size.
		assertEquals(30000, probe.volt.getArraySize());
	}
}
