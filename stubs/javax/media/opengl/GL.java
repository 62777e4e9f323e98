/*
 * Stand-in for JOGL 1's javax.media.opengl.GL, with only the constants and calls that
 * voxelflowabrot uses. Each call is handed on to JOGL 2's GL2 of the drawable being drawn.
 */
package javax.media.opengl;

import java.nio.Buffer;

import com.jogamp.opengl.GL2;

/**
 * JOGL 1 declares GL as an interface implemented by the context's own object. In this stub it is a
 * class, and each beginGL() call wraps the current GL2 in a new one.
 */
public class GL {
	public static final int GL_BLEND = GL2.GL_BLEND, GL_SRC_ALPHA = GL2.GL_SRC_ALPHA, GL_ONE = GL2.GL_ONE,
			GL_POINT_SMOOTH = GL2.GL_POINT_SMOOTH, GL_POINT_SMOOTH_HINT = GL2.GL_POINT_SMOOTH_HINT,
			GL_NICEST = GL2.GL_NICEST, GL_VERTEX_ARRAY = GL2.GL_VERTEX_ARRAY, GL_COLOR_ARRAY = GL2.GL_COLOR_ARRAY,
			GL_FLOAT = GL2.GL_FLOAT, GL_POINTS = GL2.GL_POINTS, GL_POLYGON = GL2.GL_POLYGON,
			GL_TRIANGLE_FAN = GL2.GL_TRIANGLE_FAN, GL_TRIANGLES = GL2.GL_TRIANGLES, GL_QUADS = GL2.GL_QUADS,
			GL_QUAD_STRIP = GL2.GL_QUAD_STRIP, GL_LINE_LOOP = GL2.GL_LINE_LOOP,
			GL_LINE_STRIP = GL2.GL_LINE_STRIP, GL_LINES = GL2.GL_LINES,
			GL_LINES_ADJACENCY_EXT = GL2.GL_LINES_ADJACENCY_EXT;

	final GL2 gl2;

	public GL(GL2 gl2) {
		this.gl2 = gl2;
	}

	public void glEnable(int cap) {
		gl2.glEnable(cap);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		gl2.glBlendFunc(sfactor, dfactor);
	}

	public void glDepthMask(boolean flag) {
		gl2.glDepthMask(flag);
	}

	public void glHint(int target, int mode) {
		gl2.glHint(target, mode);
	}

	public void glPointSize(float size) {
		gl2.glPointSize(size);
	}

	public void glEnableClientState(int array) {
		gl2.glEnableClientState(array);
	}

	public void glDisableClientState(int array) {
		gl2.glDisableClientState(array);
	}

	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		gl2.glVertexPointer(size, type, stride, pointer);
	}

	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		gl2.glColorPointer(size, type, stride, pointer);
	}

	public void glDrawArrays(int mode, int first, int count) {
		gl2.glDrawArrays(mode, first, count);
	}
}
