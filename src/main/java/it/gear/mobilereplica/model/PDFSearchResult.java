package it.gear.mobilereplica.model;

import java.util.Objects;

/**
 * One search hit: the 1-based page and the line around the match. Two hits are equal when both
 * fields are, so a result list can drop duplicates with contains().
 */
public class PDFSearchResult {

	private int pageNumber;
	private String lineSnippet;

	public int getPageNumber() { return pageNumber; }
	public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }

	public String getLineSnippet() { return lineSnippet; }
	public void setLineSnippet(String lineSnippet) { this.lineSnippet = lineSnippet; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PDFSearchResult)) return false;
		PDFSearchResult other = (PDFSearchResult) o;
		// Objects.equals lets two hits on the same page with null snippets count as equal.
		return pageNumber == other.pageNumber && Objects.equals(lineSnippet, other.lineSnippet);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so hits also work as set or map keys.
		return Objects.hash(pageNumber, lineSnippet);
	}
}
