// Stand-in for PDFView of the Radaee PDF SDK (commercial, not served): a plain View showing one
// page of a Document at a time, or in double-page mode that page and the next side by side, fitted
// and centred in the view (no scrolling, zoom or page-curl animation), rendered with Page.RenderToBmp.
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;

public class PDFView extends View {

	/** A point on a page, in PDF space (y upwards). */
	public static class PDFPos {
		public int pageno;
		public float x;
		public float y;
	}

	private Document doc;
	private int pageno;
	private boolean doublePage;
	private int viewMode;
	// the pages shown, as rendered
	private final Bitmap[] bitmaps = new Bitmap[2];
	private final int[] bitmapPages = {-1, -1};

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows page 0 of an opened document. */
	public void vOpen(Document doc) {
		this.doc = doc;
		pageno = 0;
		invalidate();
	}

	/** Shows the next page beside the current one (true), or the current one alone. */
	public void vSetDoublePage(boolean doublePage) {
		this.doublePage = doublePage;
		invalidate();
	}

	/** Keeps the view mode of Global.def_view (2 page curl, 3 the other); pages are drawn alike in both. */
	public void vSetViewMode(int mode) {
		viewMode = mode;
	}

	public int vGetViewMode() {
		return viewMode;
	}

	/** Shows page pageno (0-based), kept within the document. */
	public void vGotoPage(int pageno) {
		if (doc == null) {
			return;
		}
		this.pageno = Math.max(0, Math.min(pageno, doc.GetPageCount() - 1));
		invalidate();
	}

	/** The page shown (0-based). */
	public int vGetCurrentPage() {
		return pageno;
	}

	/** Pixels per PDF unit for the pages shown. */
	public float vGetScale() {
		return scale();
	}

	/** Scroll position: always 0, the page does not scroll. */
	public float vGetX() {
		return 0;
	}

	public float vGetY() {
		return 0;
	}

	/** Where a page shown lies: the second one of a double page starts where the first ends. */
	public PDFVPage vGetPage(int pageno) {
		float scale = scale();
		float left = (getWidth() - pagesWidth() * scale) / 2 + (pageno > this.pageno ? doc.GetPageWidth(this.pageno) * scale : 0);
		return new PDFVPage(left, (getHeight() - doc.GetPageHeight(pageno) * scale) / 2, scale, doc.GetPageHeight(pageno));
	}

	/** The point of the page shown under view pixel (x, y), e.g. a tap. */
	public PDFPos vGetPos(float x, float y) {
		PDFPos pos = new PDFPos();
		pos.pageno = shown() > 1 && x >= vGetPage(pageno + 1).GetVX(0) ? pageno + 1 : pageno;
		PDFVPage vpage = vGetPage(pos.pageno);
		pos.x = (x - vpage.GetVX(0)) / scale();
		pos.y = doc.GetPageHeight(pos.pageno) - (y - vpage.GetVY(0)) / scale();
		return pos;
	}

	/** How many pages are shown: two in double-page mode, unless the current one is the last. */
	private int shown() {
		return doublePage && pageno + 1 < doc.GetPageCount() ? 2 : 1;
	}

	private float pagesWidth() {
		return doc.GetPageWidth(pageno) + (shown() > 1 ? doc.GetPageWidth(pageno + 1) : 0);
	}

	/** The pages shown fitted side by side into the view. */
	private float scale() {
		if (doc == null || getWidth() == 0 || getHeight() == 0) {
			return 1;
		}
		float height = Math.max(doc.GetPageHeight(pageno), doc.GetPageHeight(pageno + shown() - 1));
		return Math.min(getWidth() / pagesWidth(), getHeight() / height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (doc == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = scale();
		for (int i = 0; i < shown(); i++) {
			int page = pageno + i;
			int width = Math.max(1, (int) (doc.GetPageWidth(page) * scale));
			// a new page, or a new size of the view or of the pages beside it
			if (bitmapPages[i] != page || bitmaps[i].getWidth() != width) {
				float height = doc.GetPageHeight(page);
				bitmaps[i] = Bitmap.createBitmap(width, Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
				doc.GetPage(page).RenderToBmp(bitmaps[i], new Matrix(scale, -scale, 0, height * scale));
				bitmapPages[i] = page;
			}
			PDFVPage vpage = vGetPage(page);
			canvas.drawBitmap(bitmaps[i], vpage.GetVX(0), vpage.GetVY(0), null);
		}
	}
}
