package it.gear.mobilereplica.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a PDF outline (indice): its title, its 0-based page and its child entries (figli).
 */
public class PDFIndex {

	private String titoloIndice;
	private int numeroPagina;
	/**
	 * Final and created here, so getFigli is never null. It returns this live list, not a copy.
	 */
	private final List<PDFIndex> figli = new ArrayList<>();

	public String getTitoloIndice() { return titoloIndice; }
	public void setTitoloIndice(String titoloIndice) { this.titoloIndice = titoloIndice; }

	public int getNumeroPagina() { return numeroPagina; }
	public void setNumeroPagina(int numeroPagina) { this.numeroPagina = numeroPagina; }

	public List<PDFIndex> getFigli() { return figli; }
	public void addFigli(PDFIndex figlio) { figli.add(figlio); }
}
