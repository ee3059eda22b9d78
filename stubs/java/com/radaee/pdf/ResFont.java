// Stand-in for ResFont of the Radaee PDF SDK (commercial, not served): a font ready to draw text
// on a page.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.font.PDFont;

public class ResFont {

	final PDFont font;

	ResFont(PDFont font) {
		this.font = font;
	}
}
