/*
 * Stand-in for Processing 1.x's processing.opengl.PGraphicsOpenGL: the OPENGL renderer that
 * size(..., OPENGL) makes. beginGL() hands on JOGL 2's GL2 of the frame being drawn as JOGL 1's
 * GL and saves the GL state and matrix, which endGL() puts back.
 */
package processing.opengl;

import javax.media.opengl.GL;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;

public class PGraphicsOpenGL {

	public GL beginGL() {
		GL2 gl2 = GLContext.getCurrentGL().getGL2();
		gl2.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl2.glPushClientAttrib((int) GL2.GL_CLIENT_ALL_ATTRIB_BITS);
		gl2.glMatrixMode(GL2.GL_MODELVIEW);
		gl2.glPushMatrix();
		return new GL(gl2);
	}

	public void endGL() {
		GL2 gl2 = GLContext.getCurrentGL().getGL2();
		gl2.glMatrixMode(GL2.GL_MODELVIEW);
		gl2.glPopMatrix();
		gl2.glPopClientAttrib();
		gl2.glPopAttrib();
	}
}
