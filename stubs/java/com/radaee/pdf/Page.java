// Stand-in for Page of the Radaee PDF SDK (commercial, not served): rendering, the text model and
// search, annotations and added content, done with Apache PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class Page {

	private final Document doc;
	private final int pageno;
	private final PDPage page;
	/** The text model: the page's characters with "\r\n" at line ends, and a rect (l, b, r, t) per character. */
	private StringBuilder text;
	private List<float[]> rects;

	Page(Document doc, int pageno) {
		this.doc = doc;
		this.pageno = pageno;
		this.page = doc.pdf.getPage(pageno);
	}

	public void Close() {
	}

	/**
	 * Draws the page into bmp. mat maps PDF space to bitmap pixels; the app passes
	 * (scale, -scale, 0, pageHeight * scale), the page scaled and turned upright.
	 */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		try {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			// also the colour the renderer clears the page with
			g.setBackground(java.awt.Color.WHITE);
			g.clearRect(0, 0, w, h);
			new PDFRenderer(doc.pdf).renderPageToGraphics(pageno, g, mat.a, -mat.d);
			g.dispose();
			int[] pixels = new int[w * h];
			image.getRGB(0, 0, w, h, pixels, 0, w);
			bmp.setPixels(pixels, 0, w, 0, 0, w, h);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void ObjsStart() {
		if (text != null) {
			return;
		}
		text = new StringBuilder();
		rects = new ArrayList<>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> positions) {
					for (TextPosition tp : positions) {
						float b = tp.getPageHeight() - tp.getYDirAdj();
						float[] rect = {tp.getXDirAdj(), b, tp.getXDirAdj() + tp.getWidthDirAdj(), b + tp.getHeightDir()};
						for (char c : tp.getUnicode().toCharArray()) {
							text.append(c);
							rects.add(rect);
						}
					}
				}

				@Override
				protected void writeWordSeparator() {
					addSeparator(' ');
				}

				@Override
				protected void writeLineSeparator() {
					addSeparator('\r');
					addSeparator('\n');
				}
			};
			stripper.setStartPage(pageno + 1);
			stripper.setEndPage(pageno + 1);
			stripper.writeText(doc.pdf, new StringWriter());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A separator sits at the right edge of the character before it, with that character's height. */
	private void addSeparator(char c) {
		if (rects.isEmpty()) {
			return;
		}
		float[] prev = rects.get(rects.size() - 1);
		text.append(c);
		rects.add(new float[]{prev[2], prev[1], prev[2], prev[3]});
	}

	public int ObjsGetCharCount() {
		ObjsStart();
		return text.length();
	}

	/** Characters from (inclusive) to (exclusive), clamped to the page text. */
	public String ObjsGetString(int from, int to) {
		ObjsStart();
		from = Math.max(0, Math.min(from, text.length()));
		to = Math.max(from, Math.min(to, text.length()));
		return text.substring(from, to);
	}

	/**
	 * The first (dir < 0) or last (dir > 0) character of the word at index, words being runs of
	 * non-blank characters. From a blank it moves over the blanks in that direction first.
	 */
	public int ObjsAlignWord(int index, int dir) {
		ObjsStart();
		if (index < 0 || index >= text.length()) {
			return index;
		}
		int i = index;
		int step = dir < 0 ? -1 : 1;
		while (isBlank(i) && i + step >= 0 && i + step < text.length()) {
			i += step;
		}
		while (i + step >= 0 && i + step < text.length() && !isBlank(i + step)) {
			i += step;
		}
		return i;
	}

	private boolean isBlank(int i) {
		return Character.isWhitespace(text.charAt(i));
	}

	/** The character under pt (PDF space), else the nearest one; -1 when the page has no text. */
	public int ObjsGetCharIndex(float[] pt) {
		ObjsStart();
		int best = -1;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < rects.size(); i++) {
			if (isBlank(i)) {
				continue;
			}
			float[] r = rects.get(i);
			double dx = Math.max(Math.max(r[0] - pt[0], pt[0] - r[2]), 0);
			double dy = Math.max(Math.max(r[1] - pt[1], pt[1] - r[3]), 0);
			double dist = dx * dx + dy * dy;
			if (dist < bestDist) {
				best = i;
				bestDist = dist;
			}
		}
		return best;
	}

	/** rect gets (left, bottom, right, top) in PDF space; an index off the text leaves it as it was. */
	public void ObjsGetCharRect(int index, float[] rect) {
		ObjsStart();
		if (index >= 0 && index < rects.size()) {
			System.arraycopy(rects.get(index), 0, rect, 0, 4);
		}
	}

	public class Finder {
		private final List<Integer> hits = new ArrayList<>();

		public int GetCount() {
			return hits.size();
		}

		/** Index in the text model of the first character of hit i. */
		public int GetFirstChar(int i) {
			return hits.get(i);
		}

		public void Close() {
		}
	}

	public Finder FindOpen(String key, boolean matchCase, boolean wholeWord) {
		ObjsStart();
		Finder finder = new Finder();
		if (key == null || key.isEmpty()) {
			return finder;
		}
		String s = text.toString();
		for (int i = 0; i + key.length() <= s.length(); i++) {
			if (s.regionMatches(!matchCase, i, key, 0, key.length())
					&& (!wholeWord || (!isWordChar(s, i - 1) && !isWordChar(s, i + key.length())))) {
				finder.hits.add(i);
			}
		}
		return finder;
	}

	private static boolean isWordChar(String s, int i) {
		return i >= 0 && i < s.length() && Character.isLetterOrDigit(s.charAt(i));
	}

	public int GetAnnotCount() {
		try {
			return page.getAnnotations().size();
		} catch (IOException e) {
			return 0;
		}
	}

	public Annotation GetAnnot(int index) {
		try {
			return new Annotation(page.getAnnotations().get(index));
		} catch (IOException e) {
			return null;
		}
	}

	public class Annotation {
		private final PDAnnotation annot;

		Annotation(PDAnnotation annot) {
			this.annot = annot;
		}

		/** 26 for a RichMedia annotation (the only type the app asks about), else 0. */
		public int GetType() {
			return "RichMedia".equals(annot.getSubtype()) ? 26 : 0;
		}

		/** Name of the movie among the rich-media assets (the first that is not a .swf player), or null. */
		public String GetMovie() {
			Map.Entry<String, PDComplexFileSpecification> movie = movie();
			return movie == null ? null : movie.getKey();
		}

		/** Saves the movie's data to path. */
		public boolean GetMovieData(String path) {
			Map.Entry<String, PDComplexFileSpecification> movie = movie();
			return movie != null && Document.saveFile(movie.getValue(), path);
		}

		private Map.Entry<String, PDComplexFileSpecification> movie() {
			COSDictionary content = annot.getCOSObject().getCOSDictionary(COSName.getPDFName("RichMediaContent"));
			COSDictionary assets = content == null ? null : content.getCOSDictionary(COSName.getPDFName("Assets"));
			if (assets == null) {
				return null;
			}
			List<Map.Entry<String, PDComplexFileSpecification>> list = new ArrayList<>();
			Document.collect(new PDEmbeddedFilesNameTreeNode(assets), list);
			for (Map.Entry<String, PDComplexFileSpecification> entry : list) {
				if (!entry.getKey().toLowerCase().endsWith(".swf")) {
					return entry;
				}
			}
			return null;
		}

		/** (left, bottom, right, top) in PDF space. */
		public float[] GetRect() {
			PDRectangle r = annot.getRectangle();
			return new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
		}

		public boolean RemoveFromPage() {
			COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
			return annots != null && annots.removeObject(annot.getCOSObject());
		}
	}

	/** Adds a link annotation over rect (left, bottom, right, top) that opens uri. */
	public boolean AddAnnotURI(float[] rect, String uri) {
		try {
			PDAnnotationLink link = new PDAnnotationLink();
			link.setRectangle(new PDRectangle(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]));
			PDActionURI action = new PDActionURI();
			action.setURI(uri);
			link.setAction(action);
			List<PDAnnotation> annots = page.getAnnotations();
			annots.add(link);
			page.setAnnotations(annots);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public ResFont AddResFont(Document.DocFont font) {
		return new ResFont(font.font);
	}

	public Document.DocImage AddResImage(Document.DocImage image) {
		return image;
	}

	/** Appends the recorded drawing to the page's content. */
	public boolean AddContent(PageContent content, boolean flush) {
		try (PDPageContentStream cs = new PDPageContentStream(doc.pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
			content.drawTo(cs);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
