/*
 * Builds a four-page PDF with PDFBox whose outline has two top-level entries, the second with two
 * children, and opens it through the Document stub. It runs LoadPDFIndexTask.call() directly, on
 * the test thread, so the index it stores in DataHolder can be read right after. The assertions
 * walk the PDFIndex tree: a root titled Master holds the top-level entries in order, each with its
 * 0-based page and its child count.
 */
package it.gear.mobilereplica.tasks;

import static org.junit.Assert.assertEquals;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadPDFIndexTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexHoldsTheOutlineOfTheDocumentWithItsPages() throws Exception {
		File file = tmp.newFile("issue.pdf");
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < 4; i++) {
				pdf.addPage(new PDPage());
			}
			PDDocumentOutline outline = new PDDocumentOutline();
			PDOutlineItem news = entry("Attualità", pdf.getPage(1));
			news.addLast(entry("Politica", pdf.getPage(2)));
			news.addLast(entry("Esteri", pdf.getPage(3)));
			outline.addLast(entry("Copertina", pdf.getPage(0)));
			outline.addLast(news);
			pdf.getDocumentCatalog().setDocumentOutline(outline);
			pdf.save(file);
		}

		Document doc = new Document();
		// 0 is the success code of Open; an empty password opens this unencrypted file.
		assertEquals(0, doc.Open(file.getPath(), ""));
		assertEquals(4, doc.GetPageCount());
		// Cleared first so that the assertions read the index stored by this call, not one left
		// over from another test.
		DataHolder.setIndexData(null);
		new LoadPDFIndexTask(doc).call();
		doc.Close();

		PDFIndex root = DataHolder.getIndexData();
		assertEquals("Master", root.getTitoloIndice());
		assertEquals(2, root.getFigli().size());
		check(root.getFigli().get(0), "Copertina", 0, 0);
		PDFIndex news = root.getFigli().get(1);
		// The parent entry keeps its own page (1), while its two children point at pages 2 and 3.
		check(news, "Attualità", 1, 2);
		check(news.getFigli().get(0), "Politica", 2, 0);
		check(news.getFigli().get(1), "Esteri", 3, 0);
	}

	/**
	 * Each entry gets a fit-page destination, which Document.Outline.GetDest resolves to the
	 * page's 0-based index.
	 */
	private static PDOutlineItem entry(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		PDPageFitDestination dest = new PDPageFitDestination();
		dest.setPage(page);
		item.setDestination(dest);
		return item;
	}

	private static void check(PDFIndex index, String title, int page, int children) {
		assertEquals(title, index.getTitoloIndice());
		assertEquals(page, index.getNumeroPagina());
		assertEquals(children, index.getFigli().size());
	}
}
