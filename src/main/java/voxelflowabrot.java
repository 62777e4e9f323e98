/*
 * Renders a rotating 3D cloud of points built from a spherical-coordinate power-2 escape-time map.
 * Each frame, draw calls compute, which tries random seeds until at least one orbit yields points
 * to keep. Kept points are mirrored across the y and z axes and appended to the inner voltron
 * store. voltron keeps growable position and colour arrays, copies them into direct float buffers
 * when points were added, and hands them to OpenGL vertex and colour arrays. The needRefresh flag
 * links compute and draw, and voltron's updated flag decides when the buffers are rebuilt.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.core.PFont;
import processing.opengl.PGraphicsOpenGL;

public class voxelflowabrot extends PApplet {
	voltron volt;

	final int MINITER = 200; // minimum iteration count before points are plotted
	final int MAXITER = 1000; // maximum number of iteration to plot
	final float p = 2.0f; // Abrot Funk Exponent

	final int white = color(255);

	/**
	 * One row per iteration, holding that step's x, y and z; the loop writes rows 0 to MAXITER - 1
	 * at most.
	 */
	float pts[][] = new float[MAXITER + 1][3];

	int count = 0;
	float x, y, z;

	PFont font;
	
	/**
	 * compute loops until this is true, so every frame adds at least one new orbit point before
	 * drawing.
	 */
	boolean needRefresh = false; // set to true after render is valid (enough points)

	public void setup() {
		// The OPENGL renderer is needed because the voltron constructor throws unless app.g is a
		// PGraphicsOpenGL.
		size(1200, 800, OPENGL);
		frameRate(1000);
		background(0);
		translate(width / 2, height / 2);
		stroke(255);

		font = loadFont("Arial-Black-12.vlw");

		volt = new voltron(this);
	}

	public void draw() {
		
		// needRefresh is set by compute() that generate 1 "valid" fractal.
		// a valid fractal is one with more than MINITER points
		compute(); 
		
		background(0);
		translate(width / 2, height / 2);

		fill(255, 80);
		textFont(font, 12);

		// getVolt's array size is the float capacity of the position array, three floats per
		// point, not the stored point count; with the initial 30000 floats the label reads 30000 /
		// 1000 / 3 / 2 = 5 in integer division.
		text(" Over " + (volt.getArraySize() / 1000 / 3 / 2) + "K points - FPS : " + frameRate, -(width / 2), height
				- (height / 2 + 15));

		pushMatrix();
		// frameCount * PI / 20 is read as degrees, so at frame 20 the angle is PI degrees, about
		// 0.055 radians.
		rotateY(radians(frameCount * PI / 20));

		pushMatrix();
		volt.plotVox("points", 1);
		popMatrix();

		popMatrix();
		
		needRefresh = false; // this render has been used.
	}

	public void compute() {
		while (!needRefresh) {
			// Computing a abrot fractal
			// We use a spherical variant.
			x = random(-2, 2);
			y = random(-2, 2);
			z = random(-2, 2);

			int iter = 0;
			// The seed is added back on every step, as c in z^p + c.
			float x0 = x, y0 = y, z0 = z; // seed
			float r = sqrt(x * x + y * y + z * z);

			// Iterates until the orbit leaves radius 2 or MAXITER steps are done, recording each
			// step in pts.
			while ( (iter < MAXITER) && (r < 2) ) {
				float rp = pow(r, p);
				// With p = 2 both angles are doubled and the radius is squared, the spherical
				// analogue of squaring a complex number; atan gives a theta between -PI/2 and PI/2
				// before doubling.
				float theta = p * atan(y / x);
				float phi = p * asin(z / r);

				x = rp * cos(phi) * cos(theta) + x0;
				y = rp * cos(phi) * sin(theta) + y0;
				z = rp * sin(phi) + z0;
				
				pts[iter][0] = x;
				pts[iter][1] = y;
				pts[iter][2] = z;

				iter++;
				r = sqrt(x * x + y * y + z * z);
			}

			// Only orbits that escape with r strictly above 2 after more than MINITER steps count;
			// for iter = 350, rows 200 to 349 are checked.
			if ((r > 2) && (iter > MINITER)) {
				for (int n = MINITER; n < iter; n++) {
					// Keeps only steps whose squared length is below 2, a radius under about
					// 1.414, so the escaping tail is not plotted.
					if (pts[n][0] * pts[n][0] + pts[n][1] * pts[n][1] + pts[n][2] * pts[n][2] < 2) {
						// Each kept step is scaled by 350 and added four times with y and z sign
						// flips; the colour is the absolute coordinates and the alpha is 0.2.
						volt.addPoint(pts[n][0] * 350, pts[n][1] * 350, pts[n][2] * 350, abs(pts[n][0]),
								abs(pts[n][1]), abs(pts[n][2]), .2f);
						volt.addPoint(pts[n][0] * 350, pts[n][1] * 350, -pts[n][2] * 350, abs(pts[n][0]),
								abs(pts[n][1]), abs(pts[n][2]), .2f);
						volt.addPoint(pts[n][0] * 350, -pts[n][1] * 350, pts[n][2] * 350, abs(pts[n][0]),
								abs(pts[n][1]), abs(pts[n][2]), .2f);
						volt.addPoint(pts[n][0] * 350, -pts[n][1] * 350, -pts[n][2] * 350, abs(pts[n][0]),
								abs(pts[n][1]), abs(pts[n][2]), .2f);
						needRefresh = true; // This recording is valid !
					}
				}
			}
		}
		}

	/**
	 * Holds points as parallel arrays (xyz in points, rgba in cols, index i at 3i and 4i) plus an
	 * optional byte volume that setVox turns into points.
	 */
	public class voltron {

		PApplet app;
		/**
		 * w, h and d are the volume size set by loadVox; iz, ix and iy are the loop counters of
		 * setVox, kept as fields.
		 */
		int w, h, d, iz, ix, iy;
		byte[] data;

		FloatBuffer vertexBuffer, colorBuffer;
		float[] points;
		int numPoints;
		float[] cols; // r,g,b,alpha
		boolean updated;
		int sectionstate = 0;
		GL gl;

		int startX, startY, startZ;
		int endX, endY, endZ;
		float alphadepth = 1.0f;
		float threshold = 0.0f;
		String DRAWMODE = "COLORIZE";

		public voltron(PApplet theParent) {
			if (theParent.g instanceof PGraphicsOpenGL) {
				// SUCCESS!!
			}
			else {
				throw new RuntimeException("**voltron** > This library requires OpenGL");
			}
			app = theParent;
			updated = false;
			// initial capacity, grown in addPoint
			points = new float[10000 * 3]; // xyz @ 3fpp
			numPoints = 0;
			cols = new float[10000 * 4]; // rgb+a @ 4fpp
			System.out.println("**voltron** > VOLTRON v1.1.0 by Alex Sample - sample edition");
		}

		/*
		 * * VOLTRON OPERATIONS *
		 */

		public void loadVox(String _url, int xWid, int yWid, int zWid) {
			System.out.println("**voltron** > LOADING " + _url);
			w = xWid;
			h = yWid;
			d = zWid;

			startX = 0;
			startY = 0;
			startZ = 0;
			endX = w;
			endY = h;
			endZ = d;

			// Raw bytes laid out as getVox expects, w * h * d bytes in all.
			data = app.loadBytes(_url);
			System.out.println("**voltron** > load " + _url + " COMPLETE");
		}

		public int getVox(int ii, int jj, int ll) {
			if ((ii >= 0 && ii < w) && (jj >= 0 && jj < h) && (ll >= 0 && ll < d)) {
				// Each z plane holds w by h bytes, read unsigned from 0 to 255. Coordinates outside
				// w, h or d return 0.
				return data[(ll * h + jj) * w + ii] & 0xFF;
			}
			else {
				return 0;
			}
		}

		public void setDimens(int xStart, int yStart, int zStart, int xEnd, int yEnd, int zEnd) {
			startX = xStart;
			startY = yStart;
			startZ = zStart;
			endX = xEnd;
			endY = yEnd;
			endZ = zEnd;
		}

		public void setDrawmode(float alpha, float thresholdlevel, String drawmode) {
			DRAWMODE = drawmode;
			// Divides by 1000, so alpha 100 gives 0.1 per byte value and a full voxel of 255 maps
			// to 25.5.
			alphadepth = alpha / 1000;
			threshold = thresholdlevel;
			// The fields are already set when an unknown mode throws.
			if ("ALPHASCALE".equals(DRAWMODE) || "COLORIZE".equals(DRAWMODE) || "THRESHOLD".equals(DRAWMODE)) {}
			else {
				throw new RuntimeException(
				"**voltron** > DRAWMODE Variable must specify ALPHASCALE, COLORIZE or THRESHOLD");
			}
		}

		/**
		 * Does work only for q == 1; voxels are visited every skip steps along each axis and
		 * spaced by depth. iz feeds the x position and ix the y, and all three axes are shifted by
		 * w / 2.
		 */
		public void setVox(int skip, float depth, int q) {
			float alpha = 255, r = 255, g = 255, b = 255;
			if (q == 1) {
				// Draw points from the data according to drawmode...
				for (iz = startZ; iz < endZ; iz += skip) {
					for (ix = startX; ix < endX; ix += skip) {
						for (iy = startY; iy < endY; iy += skip) {
							if ("ALPHASCALE".equals(DRAWMODE)) {
								alpha = getVox(ix, iy, iz) * alphadepth;
							}
							if ("THRESHOLD".equals(DRAWMODE)) {
								float thatalpha = getVox(ix, iy, iz) * alphadepth;
								if (thatalpha > threshold) {
									// Voxels above the threshold get double their scaled value as
									// alpha, others are invisible.
									alpha = thatalpha + thatalpha;
								}
								else {
									alpha = 0;
								}
							}
							if ("COLORIZE".equals(DRAWMODE)) {
								alpha = getVox(ix, iy, iz) * alphadepth;
								// Colour restarts at black for each voxel; alpha values exactly on
								// a band edge such as 0.09 or 0.07 match no band and stay black.
								r = 0;
								g = 0;
								b = 0;
								if (alpha > .09f) {
									r = 0;
									g = 255.0f / alpha;
									b = 255.0f / alpha;
								}
								if ((alpha > .07f) && (alpha < .09f)) {
									r = 255.0f / alpha;
									g = 255.0f / alpha;
									b = 255.0f / alpha;
								}
								if ((alpha > .06f) && (alpha < .07f)) {
									r = 255.0f / alpha;
									g = 165.0f / alpha;
									b = 0;
								}
								if ((alpha > .03f) && (alpha < .06f)) {
									r = 255.0f / alpha;
									g = 0;
									b = 0;
								}
								if ((alpha > .01f) && (alpha < .03f)) {
									g = 255.0f / alpha;
								}
								if ((alpha > .001f) && (alpha < .01f)) {
									g = 50.0f / alpha;
								}
							}
							addPoint(iz * depth - w / 2, ix * depth - w / 2,
									iy * depth - w / 2, r, g, b, alpha);
						}
					}
				}
			}// end of q = 1

			System.out.println("**voltron** > All Points Set");
		}// *************** End SETVOX ***************

		// VOXEL POINT METHODS

		public void addPoint(float xp, float yp, float zp, float r, float g, float b, float a) {
			updated = true;

			// IF THE CURRENT POINT FALLS OUT OF MAX POINT RANGE, COPY THE ARRAYS TO A BIGGER FORM.
			if (numPoints + 1 == points.length / 3) {

				// *** POINTS
				float[] tPoints = new float[points.length * 2];
				System.arraycopy(points, 0, tPoints, 0, points.length);
				points = null;
				points = tPoints;

				// *** COLOURS
				float[] tCols = new float[cols.length * 2];
				System.arraycopy(cols, 0, tCols, 0, cols.length);
				cols = null;
				cols = tCols;

				System.gc();
			}

			// MAP THE POINTS TO THE ARRAY, 3 FLOATS PER VERTEX REQUIRE THESE 3 POSITIONS
			points[numPoints * 3] = xp;
			points[numPoints * 3 + 1] = yp;
			points[numPoints * 3 + 2] = zp;

			// r,g,b,alpha
			cols[numPoints * 4] = r;
			cols[numPoints * 4 + 1] = g;
			cols[numPoints * 4 + 2] = b;
			cols[numPoints * 4 + 3] = a;

			numPoints = numPoints + 1;
		}

		// Draws all points with the given point size
		public void plotVox(String _mode, float size) {

			// REBUILD THE BUFFERS WHEN POINTS WERE ADDED
			if (updated) {
				// Four bytes per float in native order, as the GL array pointers read them; the
				// buffers are rebuilt in full, sized to numPoints, only when addPoint has run
				// since the last build.
				vertexBuffer = ByteBuffer.allocateDirect(4 * 3 * numPoints).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
				vertexBuffer.put(points, 0, numPoints * 3);
				vertexBuffer.rewind();

				colorBuffer = ByteBuffer.allocateDirect(4 * 4 * numPoints).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
				colorBuffer.put(cols, 0, numPoints * 4);
				colorBuffer.rewind();
				updated = false;
			}

			// DRAW POINTS IN MYOPENGL BUFFER.
			gl = ((PGraphicsOpenGL) app.g).beginGL();
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
			gl.glDepthMask(false);
			gl.glEnable(GL.GL_POINT_SMOOTH);
			gl.glHint(GL.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);
			gl.glPointSize(size);

			gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL.GL_COLOR_ARRAY);
			gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertexBuffer);
			gl.glColorPointer(4, GL.GL_FLOAT, 0, colorBuffer);

			// Any mode other than "points" draws nothing.
			if ("points".equals(_mode)) {
				gl.glPointSize(size);
				gl.glDrawArrays(GL.GL_POINTS, 0, numPoints);
			}
			gl.glDisableClientState(GL.GL_COLOR_ARRAY);
			gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
			((PGraphicsOpenGL) app.g).endGL();
		}

		// a larger number of POLYLINE modes
		public void plotVox(String _mode) {

			// REBUILD THE BUFFERS WHEN POINTS WERE ADDED
			if (updated) {
				vertexBuffer = ByteBuffer.allocateDirect(4 * 3 * numPoints).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
				vertexBuffer.put(points, 0, numPoints * 3);
				vertexBuffer.rewind();

				colorBuffer = ByteBuffer.allocateDirect(4 * 4 * numPoints).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
				colorBuffer.put(cols, 0, numPoints * 4);
				colorBuffer.rewind();
				updated = false;
			}

			// DRAW POINTS IN MYOPENGL BUFFER.
			gl = ((PGraphicsOpenGL) app.g).beginGL();
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
			gl.glDepthMask(false);
			gl.glEnable(GL.GL_POINT_SMOOTH);
			gl.glHint(GL.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);

			gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL.GL_COLOR_ARRAY);
			gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertexBuffer);
			gl.glColorPointer(4, GL.GL_FLOAT, 0, colorBuffer);

			if ("poly".equals(_mode)) {
				gl.glDrawArrays(GL.GL_POLYGON, 0, numPoints);
			}
			if ("trifan".equals(_mode)) {
				gl.glDrawArrays(GL.GL_TRIANGLE_FAN, 0, numPoints);
			}
			if ("tri".equals(_mode)) {
				gl.glDrawArrays(GL.GL_TRIANGLES, 0, numPoints);
			}
			if ("quads".equals(_mode)) {
				gl.glDrawArrays(GL.GL_QUADS, 0, numPoints);
			}
			if ("quadstrip".equals(_mode)) {
				gl.glDrawArrays(GL.GL_QUAD_STRIP, 0, numPoints);
			}
			if ("lineloop".equals(_mode)) {
				gl.glDrawArrays(GL.GL_LINE_LOOP, 0, numPoints);
			}
			if ("linestrip".equals(_mode)) {
				gl.glDrawArrays(GL.GL_LINE_STRIP, 0, numPoints);
			}
			if ("lines".equals(_mode)) {
				gl.glDrawArrays(GL.GL_LINES, 0, numPoints);
			}
			if ("lineadj".equals(_mode)) {
				gl.glDrawArrays(GL.GL_LINES_ADJACENCY_EXT, 0, numPoints);
			}

			gl.glDisableClientState(GL.GL_COLOR_ARRAY);
			gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
			((PGraphicsOpenGL) app.g).endGL();
		}

		public void clearVox() {
			// vertexBuffer and colorBuffer are null until a plot builds them, so this must follow
			// a plot. After clearing, updated is false, so plots draw zero points until addPoint
			// runs again.
			vertexBuffer.clear();
			colorBuffer.clear();
			cols = null;
			points = null;
			updated = false;
			numPoints = 0;
			points = new float[10000 * 3]; // xyz @ 3fpp
			cols = new float[10000 * 4]; // rgb+a @ 4fpp
			System.out.println("**voltron** > All Points and Arrays CLEARED");
		}// ************************* END CLEARVOX
		// *************************

		public void sectionEnable(int rotateaxis, int layer, int lines, float size) {

			if (rotateaxis == 1) {
				// DRAW POINTS IN MYOPENGL BUFFER.

				int skip = 4;
				int skip2 = numPoints / h;

				gl = ((PGraphicsOpenGL) app.g).beginGL();
				gl.glEnable(GL.GL_BLEND);
				gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
				gl.glEnable(GL.GL_POINT_SMOOTH);
				gl.glHint(GL.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);
				gl.glPointSize(size);

				gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL.GL_COLOR_ARRAY);
				gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertexBuffer);
				gl.glColorPointer(4, GL.GL_FLOAT, 0, colorBuffer);

				gl.glDrawArrays(GL.GL_POINTS, skip2 * layer, w * h / skip * lines);

				gl.glDisableClientState(GL.GL_COLOR_ARRAY);
				gl.glDisableClientState(GL.GL_VERTEX_ARRAY);

				((PGraphicsOpenGL) app.g).endGL();
			}
		} // end of SectionEnable

		/**
		 * Rebuilds the buffers if needed, then draws range points starting at index offset; only
		 * rotateaxis 1 draws anything.
		 */
		public void plotVoxrange(int rotateaxis, int offset, int range, float size) {

			if (rotateaxis == 1) {
				if (updated) {
					vertexBuffer = ByteBuffer.allocateDirect(4 * 3 * numPoints).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
					vertexBuffer.put(points, 0, numPoints * 3);
					vertexBuffer.rewind();

					colorBuffer = ByteBuffer.allocateDirect(4 * 4 * numPoints).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
					colorBuffer.put(cols, 0, numPoints * 4);
					colorBuffer.rewind();
					updated = false;
				}

				// DRAW POINTS IN MYOPENGL BUFFER.

				gl = ((PGraphicsOpenGL) app.g).beginGL();
				gl.glEnable(GL.GL_BLEND);
				gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
				gl.glEnable(GL.GL_POINT_SMOOTH);
				gl.glHint(GL.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);
				gl.glPointSize(size);

				gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL.GL_COLOR_ARRAY);
				gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertexBuffer);
				gl.glColorPointer(4, GL.GL_FLOAT, 0, colorBuffer);

				gl.glDrawArrays(GL.GL_POINTS, offset, range);

				gl.glDisableClientState(GL.GL_COLOR_ARRAY);
				gl.glDisableClientState(GL.GL_VERTEX_ARRAY);

				((PGraphicsOpenGL) app.g).endGL();
			}
		} // end of plotVoxrange

		/**
		 * Returns the capacity of the position array in floats, which grows in doublings, not
		 * numPoints.
		 */
		public int getArraySize() {
			return points.length;
		}
	}// ***********CLASS***************

	static public void main(String args[]) {
		// Starts the sketch by class name, so the string must match this class.
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "voxelflowabrot" });
	}
}
