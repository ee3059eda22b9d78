// Stand-in for PageContent of the Radaee PDF SDK (commercial, not served): drawing operations
// recorded here and written onto a page by Page.AddContent, through a PDFBox content stream.
package com.radaee.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;

public class PageContent {

	interface Op {
		void run(PDPageContentStream cs) throws IOException;
	}

	private final List<Op> ops = new ArrayList<>();

	public void Create() {
		ops.clear();
	}

	public void Destroy() {
		ops.clear();
	}

	void drawTo(PDPageContentStream cs) throws IOException {
		for (Op op : ops) {
			op.run(cs);
		}
	}

	public void GSSave() {
		ops.add(PDPageContentStream::saveGraphicsState);
	}

	public void GSRestore() {
		ops.add(PDPageContentStream::restoreGraphicsState);
	}

	public void GSSetMatrix(Matrix m) {
		org.apache.pdfbox.util.Matrix matrix = new org.apache.pdfbox.util.Matrix(m.a, m.b, m.c, m.d, m.e, m.f);
		ops.add(cs -> cs.transform(matrix));
	}

	/** The colour's RGB; its alpha is not used (the app passes 0 for black). */
	public void SetFillColor(int argb) {
		ops.add(cs -> cs.setNonStrokingColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF));
	}

	public void FillPath(Path path, boolean winding) {
		ops.add(cs -> {
			path.drawTo(cs);
			if (winding) {
				cs.fill();
			} else {
				cs.fillEvenOdd();
			}
		});
	}

	public void TextBegin() {
		ops.add(PDPageContentStream::beginText);
	}

	public void TextEnd() {
		ops.add(PDPageContentStream::endText);
	}

	public void TextSetFont(ResFont font, float size) {
		ops.add(cs -> cs.setFont(font.font, size));
	}

	public void TextSetCharSpace(float space) {
		ops.add(cs -> cs.setCharacterSpacing(space));
	}

	public void TextSetWordSpace(float space) {
		ops.add(cs -> cs.setWordSpacing(space));
	}

	public void TextSetLeading(float leading) {
		ops.add(cs -> cs.setLeading(leading));
	}

	public void TextSetRenderMode(int mode) {
		ops.add(cs -> cs.setRenderingMode(RenderingMode.fromInt(mode)));
	}

	/** Horizontal scale in percent. */
	public void TextSetHScale(int scale) {
		ops.add(cs -> cs.setHorizontalScaling(scale));
	}

	public void DrawText(String text) {
		ops.add(cs -> cs.showText(text));
	}

	/** Draws the image over the unit square of the current matrix. */
	public void DrawImage(Document.DocImage image) {
		ops.add(cs -> cs.drawImage(image.image, 0, 0, 1, 1));
	}

	/**
	 * {width, height} of text drawn with font at size w (width) by h (height), with the given
	 * character and word spacing.
	 */
	public float[] TextGetSize(ResFont font, String text, float w, float h, float charSpace, float wordSpace) {
		try {
			float width = font.font.getStringWidth(text) / 1000 * w + charSpace * text.length();
			for (char c : text.toCharArray()) {
				if (c == ' ') {
					width += wordSpace;
				}
			}
			return new float[]{width, h};
		} catch (IOException e) {
			e.printStackTrace();
			return new float[]{0, h};
		}
	}
}
