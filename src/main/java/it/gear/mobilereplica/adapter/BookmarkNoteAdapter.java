package it.gear.mobilereplica.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.wki.edicolapro.R;

/**
 * One card per bookmark or note: page thumbnail (a placeholder until it is loaded), document
 * title and page, note text and bookmark mark. The cards take no clicks themselves: the grid
 * handles click and long click.
 */
public class BookmarkNoteAdapter extends ArrayAdapter<PageAttachments> {

	public BookmarkNoteAdapter(Context context, List<PageAttachments> attachments) {
		super(context, 0, attachments);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View card = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.bookmarks_note_list_item, parent, false);
		PageAttachments attachment = getItem(position);

		ImageView thumbnail = card.findViewById(R.id.list_thumbnail);
		byte[] image = attachment.getThumbnail();
		if (image == null) {
			thumbnail.setImageResource(android.R.drawable.ic_menu_gallery);
		} else {
			thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}

		// pages are 1-based; the issue's first pages are covers
		Issue issue = attachment.getIssue();
		int covers = issue == null ? 0 : issue.getFrontCoverCount();
		String page = attachment.getPageNum() - 1 < covers ? getContext().getString(R.string.cover)
				: getContext().getString(R.string.text_page) + " " + (attachment.getPageNum() - covers);
		String title = attachment.getPdfTitle();
		((TextView) card.findViewById(R.id.list_page_info)).setText(title == null ? page : title + " - " + page);

		((TextView) card.findViewById(R.id.list_note)).setText(attachment.getNote());
		card.findViewById(R.id.list_note_btn).setVisibility(attachment.getNote() != null ? View.VISIBLE : View.GONE);
		card.findViewById(R.id.list_bookmark_btn).setVisibility(attachment.isBookmarked() ? View.VISIBLE : View.GONE);
		return card;
	}
}
