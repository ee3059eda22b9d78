// Stand-in for PDFView of the Radaee PDF SDK (commercial, not served): a plain View showing one
// page of a Document at a time, fitted and centred in the view (no scrolling or zoom), rendered
// with Page.RenderToBmp.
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
	private Bitmap bitmap;
	private int bitmapPage = -1;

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
		bitmapPage = -1;
		invalidate();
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

	/** Pixels per PDF unit for the page shown. */
	public float vGetScale() {
		return scale(pageno);
	}

	/** Scroll position: always 0, the page does not scroll. */
	public float vGetX() {
		return 0;
	}

	public float vGetY() {
		return 0;
	}

	public PDFVPage vGetPage(int pageno) {
		float scale = scale(pageno);
		return new PDFVPage((getWidth() - doc.GetPageWidth(pageno) * scale) / 2, (getHeight() - doc.GetPageHeight(pageno) * scale) / 2, scale,
				doc.GetPageHeight(pageno));
	}

	/** The point of the page shown under view pixel (x, y), e.g. a tap. */
	public PDFPos vGetPos(float x, float y) {
		PDFVPage vpage = vGetPage(pageno);
		float scale = scale(pageno);
		PDFPos pos = new PDFPos();
		pos.pageno = pageno;
		pos.x = (x - vpage.GetVX(0)) / scale;
		pos.y = doc.GetPageHeight(pageno) - (y - vpage.GetVY(0)) / scale;
		return pos;
	}

	private float scale(int pageno) {
		if (doc == null || getWidth() == 0 || getHeight() == 0) {
			return 1;
		}
		return Math.min(getWidth() / doc.GetPageWidth(pageno), getHeight() / doc.GetPageHeight(pageno));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bitmapPage = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (doc == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = scale(pageno);
		if (bitmapPage != pageno) {
			float height = doc.GetPageHeight(pageno);
			bitmap = Bitmap.createBitmap(Math.max(1, (int) (doc.GetPageWidth(pageno) * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
			doc.GetPage(pageno).RenderToBmp(bitmap, new Matrix(scale, -scale, 0, height * scale));
			bitmapPage = pageno;
		}
		PDFVPage vpage = vGetPage(pageno);
		canvas.drawBitmap(bitmap, vpage.GetVX(0), vpage.GetVY(0), null);
	}
}
