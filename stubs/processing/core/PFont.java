/*
 * Stand-in for Processing 1.x's processing.core.PFont: what loadFont makes from a .vlw file.
 * It reads the font's size and name from the file and draws with the matching AWT font through
 * JOGL 2's TextRenderer.
 */
package processing.core;

import java.awt.Font;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.jogamp.opengl.util.awt.TextRenderer;

public class PFont {
	final int size;
	final Font font;
	TextRenderer renderer; // made on first draw, with the GL context current

	PFont(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		int glyphCount = in.readInt();
		in.readInt(); // version
		size = in.readInt();
		in.skipBytes(3 * 4); // mbox, ascent, descent
		long bitmapBytes = 0;
		for (int i = 0; i < glyphCount; i++) {
			in.readInt(); // character
			int height = in.readInt();
			int width = in.readInt();
			in.skipBytes(4 * 4); // set width, top and left extent, reserved
			bitmapBytes += (long) width * height;
		}
		// Processing draws text from these glyph bitmaps. This stub skips them, so text takes the
		// look of whatever AWT font the name resolves to.
		in.skipNBytes(bitmapBytes);
		font = new Font(in.readUTF(), Font.PLAIN, size);
	}

	void draw(String s, float r, float g, float b, float a) {
		if (renderer == null) {
			renderer = new TextRenderer(font, true, false);
		}
		renderer.begin3DRendering();
		renderer.setColor(r, g, b, a);
		renderer.draw3D(s, 0, 0, 0, 1);
		renderer.end3DRendering();
	}
}
