// Stand-in for PDFVPage of the Radaee PDF SDK (commercial, not served): where a page lies in a
// PDFView, to turn PDF-space points into view pixels.
package com.radaee.view;

public class PDFVPage {

	private final float left;
	private final float top;
	private final float scale;
	private final float pageHeight;

	PDFVPage(float left, float top, float scale, float pageHeight) {
		this.left = left;
		this.top = top;
		this.scale = scale;
		this.pageHeight = pageHeight;
	}

	/** The page's left edge in the view, for the view scrolled to x (PDFView.vGetX). */
	public int GetVX(float x) {
		return (int) (left - x);
	}

	/** The page's top edge in the view, for the view scrolled to y (PDFView.vGetY). */
	public int GetVY(float y) {
		return (int) (top - y);
	}

	/** PDF x to pixels from the page's left edge. */
	public float ToDIBX(float x) {
		return x * scale;
	}

	/** PDF y (upwards) to pixels down from the page's top edge. */
	public float ToDIBY(float y) {
		return (pageHeight - y) * scale;
	}
}
