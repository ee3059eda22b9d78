/*
 * Builds a PDFIndex tree from the document's outline, under a root titled "Master", and publishes
 * it with DataHolder.setIndexData. addOutlineEntries adds one entry per outline node. It fills
 * that entry's children recursively, then recurses into the next sibling under the same parent. A
 * document without outlines leaves the index data unchanged.
 */
package it.gear.mobilereplica.tasks;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.utils.DataHolder;

/**
 *
 * This class represents a background job responsible of loading pdf's index
 *
 */
public class LoadPDFIndexTask extends BackgroundTask<Void, Void> {

	private final Document doc;

	public LoadPDFIndexTask(Document doc) {
		this.doc = doc;
	}

	@Override
	public Void call() {

		try {

			Document.Outline outLine = doc.GetOutlines();
			PDFIndex root = new PDFIndex();

			if (outLine != null) {
				root.setTitoloIndice("Master");
				addOutlineEntries(outLine, root);

				DataHolder.setIndexData(root);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Siblings are followed by recursion, not a loop, so the stack depth grows with the number of
	 * entries on one level. An exception drops the current node and every sibling after it.
	 */
	private void addOutlineEntries(Document.Outline outLine, PDFIndex parent) {
		try {
			PDFIndex cur = new PDFIndex();
			cur.setTitoloIndice(outLine.GetTitle());
			cur.setNumeroPagina(outLine.GetDest());

			// subitem
			Document.Outline childs = outLine.GetChild();


			if (childs != null) {
				addOutlineEntries(childs, cur);
			}

			parent.addFigli(cur);

			// next
			Document.Outline next = outLine.GetNext();
			if (next != null) {
				addOutlineEntries(next, parent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
