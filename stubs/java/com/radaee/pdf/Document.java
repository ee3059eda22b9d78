// Stand-in for Document of the Radaee PDF SDK (commercial, not served): the members the app calls,
// done with Apache PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class Document {

	PDDocument pdf;
	private String path;
	private String password;
	private List<Map.Entry<String, PDComplexFileSpecification>> embedded;

	public class Outline {
		private final PDOutlineItem item;

		Outline(PDOutlineItem item) {
			this.item = item;
		}

		public String GetTitle() {
			return item.getTitle();
		}

		/** 0-based page index, -1 when the entry points nowhere in this document. */
		public int GetDest() {
			try {
				PDPage page = item.findDestinationPage(pdf);
				return page == null ? -1 : pdf.getPages().indexOf(page);
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetChild() {
			return item.getFirstChild() == null ? null : new Outline(item.getFirstChild());
		}

		public Outline GetNext() {
			return item.getNextSibling() == null ? null : new Outline(item.getNextSibling());
		}
	}

	/** Pages imported through one context share their cloned resources. */
	public static class ImportContext {
		final Document src;
		final PDFCloneUtility cloner;

		ImportContext(Document src, PDDocument dst) {
			this.src = src;
			this.cloner = new PDFCloneUtility(dst);
		}

		/**
		 * An empty body in this stub, leaving the cloner to garbage collection, unlike the Radaee
		 * SDK, where Destroy releases the native import context.
		 */
		public void Destroy() {
		}
	}

	public static class DocFont {
		final PDFont font;

		DocFont(PDFont font) {
			this.font = font;
		}
	}

	public static class DocImage {
		final PDImageXObject image;

		DocImage(PDImageXObject image) {
			this.image = image;
		}
	}

	/** The whole file is read into memory, so Save() may write over it. 0 = opened, -1 = wrong password, -3 = not readable. */
	public int Open(String path, String password) {
		try {
			int ret = OpenMem(Files.readAllBytes(Paths.get(path)), password);
			if (ret == 0) {
				this.path = path;
			}
			return ret;
		} catch (IOException e) {
			return -3;
		}
	}

	public int OpenMem(byte[] data, String password) {
		Close();
		try {
			pdf = PDDocument.load(data, password == null ? "" : password);
			this.password = password == null ? "" : password;
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
	}

	/** Writes an empty PDF to path and keeps it open. */
	public int Create(String path) {
		Close();
		try {
			pdf = new PDDocument();
			pdf.save(path);
			this.path = path;
			this.password = "";
			return 0;
		} catch (IOException e) {
			Close();
			return -3;
		}
	}

	public boolean IsOpened() {
		return pdf != null;
	}

	public void Close() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pdf = null;
		path = null;
		embedded = null;
	}

	/** PDFBox needs no cache file. */
	public void SetCache(String path) {
	}

	public int GetPageCount() {
		return pdf.getNumberOfPages();
	}

	public float GetPageWidth(int pageno) {
		PDPage page = pdf.getPage(pageno);
		return page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
	}

	public float GetPageHeight(int pageno) {
		PDPage page = pdf.getPage(pageno);
		return page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
	}

	public Page GetPage(int pageno) {
		return new Page(this, pageno);
	}

	public ImportContext ImportStart(Document src) {
		return new ImportContext(src, pdf);
	}

	/** Deep-copies page srcPage of the context's document in at position dstPage. */
	public boolean ImportPage(ImportContext ctx, int srcPage, int dstPage) {
		try {
			PDPage from = ctx.src.pdf.getPage(srcPage);
			COSDictionary dict = from.getCOSObject();
			// without its /Parent, so the source's page tree is not copied along
			COSBase parent = dict.getItem(COSName.PARENT);
			dict.removeItem(COSName.PARENT);
			PDPage copy;
			try {
				copy = new PDPage((COSDictionary) ctx.cloner.cloneForNewDocument(dict));
			} finally {
				dict.setItem(COSName.PARENT, parent);
			}
			copy.setMediaBox(from.getMediaBox());
			copy.setCropBox(from.getCropBox());
			copy.setRotation(from.getRotation());
			if (from.getResources() != null && !copy.getCOSObject().containsKey(COSName.RESOURCES)) {
				copy.setResources(new PDResources((COSDictionary) ctx.cloner.cloneForNewDocument(from.getResources())));
			}
			PDPageTree pages = pdf.getPages();
			if (dstPage < pages.getCount()) {
				pages.insertBefore(copy, pages.get(dstPage));
			} else {
				pages.add(copy);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes back to the opened file; an encrypted document keeps the password it was opened with. */
	public boolean Save() {
		if (path == null) {
			return false;
		}
		return SaveAs(path, false);
	}

	/** The app passes false for the flag, on documents that are not encrypted. */
	public boolean SaveAs(String dst, boolean flag) {
		try {
			if (pdf.isEncrypted()) {
				pdf.protect(policy(password, password, pdf.getCurrentAccessPermission().getPermissionBytes()));
			}
			pdf.save(dst);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Either half of the file identifier; one is made when the document has none. */
	public byte[] GetID(int index) {
		COSArray ids = pdf.getDocument().getDocumentID();
		if (ids == null || ids.size() < 2) {
			byte[] id = new byte[16];
			new SecureRandom().nextBytes(id);
			ids = new COSArray();
			ids.add(new COSString(id));
			ids.add(new COSString(id));
			pdf.getDocument().setDocumentID(ids);
		}
		return ((COSString) ids.getObject(index)).getBytes();
	}

	public int GetPermission() {
		return pdf.getCurrentAccessPermission().getPermissionBytes();
	}

	public boolean IsEncrypted() {
		return pdf.isEncrypted();
	}

	/**
	 * Writes an encrypted copy to dst; this document stays as it is. The app always passes
	 * method 4, taken as AES (256 bit). id is the 32-byte file identifier (both halves).
	 */
	public boolean EncryptAs(String dst, String userPassword, String ownerPassword, int permission, int method, byte[] id) {
		try {
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			pdf.save(plain);
			try (PDDocument copy = PDDocument.load(plain.toByteArray())) {
				if (id != null && id.length >= 32) {
					COSArray ids = new COSArray();
					ids.add(new COSString(Arrays.copyOfRange(id, 0, 16)));
					ids.add(new COSString(Arrays.copyOfRange(id, 16, 32)));
					copy.getDocument().setDocumentID(ids);
				}
				copy.protect(policy(userPassword, ownerPassword, permission));
				copy.save(dst);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static StandardProtectionPolicy policy(String userPassword, String ownerPassword, int permission) {
		StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPassword, userPassword, new AccessPermission(permission));
		policy.setEncryptionKeyLength(256);
		return policy;
	}

	public int GetEmbedFilesCount() {
		return embeddedFiles().size();
	}

	public String GetEmbedFileName(int index) {
		Map.Entry<String, PDComplexFileSpecification> entry = embeddedFiles().get(index);
		String name = entry.getValue().getFilename();
		return name != null ? name : entry.getKey();
	}

	public boolean GetEmbedFileData(int index, String savePath) {
		return saveFile(embeddedFiles().get(index).getValue(), savePath);
	}

	private List<Map.Entry<String, PDComplexFileSpecification>> embeddedFiles() {
		if (embedded == null) {
			embedded = new ArrayList<>();
			PDDocumentNameDictionary names = pdf.getDocumentCatalog().getNames();
			if (names != null && names.getEmbeddedFiles() != null) {
				collect(names.getEmbeddedFiles(), embedded);
			}
		}
		return embedded;
	}

	/** Name-tree entries in tree order, also used for rich-media assets. */
	static void collect(PDNameTreeNode<PDComplexFileSpecification> node, List<Map.Entry<String, PDComplexFileSpecification>> out) {
		try {
			if (node.getNames() != null) {
				out.addAll(node.getNames().entrySet());
			}
			if (node.getKids() != null) {
				for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
					collect(kid, out);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static boolean saveFile(PDComplexFileSpecification spec, String savePath) {
		PDEmbeddedFile file = spec.getEmbeddedFileUnicode() != null ? spec.getEmbeddedFileUnicode() : spec.getEmbeddedFile();
		if (file == null) {
			return false;
		}
		try (InputStream in = file.createInputStream(); OutputStream out = new FileOutputStream(savePath)) {
			IOUtils.copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A TrueType font found by name among the system fonts (/system/fonts on a device,
	 * /usr/share/fonts elsewhere), else Helvetica. The style is not used.
	 */
	public DocFont NewFontCID(String name, int style) {
		for (String dir : new String[]{"/system/fonts", "/usr/share/fonts"}) {
			try (Stream<Path> files = Files.walk(Paths.get(dir))) {
				Optional<Path> ttf = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(name + ".ttf")).findFirst();
				if (ttf.isPresent()) {
					return new DocFont(PDType0Font.load(pdf, ttf.get().toFile()));
				}
			} catch (IOException e) {
				// no such folder
			}
		}
		return new DocFont(PDType1Font.HELVETICA);
	}

	public DocImage NewImage(Bitmap bitmap, boolean hasAlpha) {
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			BufferedImage image = new BufferedImage(w, h, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, w, h, pixels, 0, w);
			return new DocImage(LosslessFactory.createFromImage(pdf, image));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The first top-level outline entry, null when the document has no outline. */
	public Outline GetOutlines() {
		PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
		if (outline == null || outline.getFirstChild() == null) {
			return null;
		}
		return new Outline(outline.getFirstChild());
	}
}
