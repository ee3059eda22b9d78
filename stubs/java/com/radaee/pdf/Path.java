// Stand-in for Path of the Radaee PDF SDK (commercial, not served): an outline in PDF space,
// filled by PageContent.FillPath.
package com.radaee.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class Path {

	private final List<PageContent.Op> ops = new ArrayList<>();

	public void MoveTo(float x, float y) {
		ops.add(cs -> cs.moveTo(x, y));
	}

	public void LineTo(float x, float y) {
		ops.add(cs -> cs.lineTo(x, y));
	}

	public void ClosePath() {
		ops.add(PDPageContentStream::closePath);
	}

	public void Destroy() {
	}

	void drawTo(PDPageContentStream cs) throws IOException {
		for (PageContent.Op op : ops) {
			op.run(cs);
		}
	}
}
