/*
 * Shows the reader's bookmarks and notes as a list inside an AlertDialog, hosted by this Activity,
 * so the user can jump to a page. On creation it reads the front cover count from DataHolder,
 * copies each PageAttachments entry from PDFController into a RowData, and binds those rows to a
 * ListView through ListAdapter. Tapping a row, its bookmark icon, its note icon or its thumbnail
 * sends the page to the controller's bookmarks/notes callback, with a flag that is true only for
 * the note icon. The dialog is then dismissed and the activity finished. Cancelling the dialog
 * also finishes the activity, so the activity never stays open without its dialog after either
 * action.
 */
package it.gear.mobilereplica.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.util.List;
import java.util.Vector;

/**
 * Has no layout of its own; the AlertDialog built in onCreate is the only visible content.
 */
public class BookmarksNotesDialog extends Activity {

    /**
     * Kept so the row and icon handlers can dismiss it before finishing; it stays null until
     * create() runs, which is why those handlers check for null.
     */
    private AlertDialog                     dialog;
    private AlertDialog.Builder             bookmarksNotes;
    /**
     * Filled by prepareScreenContent and handed to the adapter as its backing list, so it must
     * exist before the adapter is built.
     */
    private Vector<RowData>                 listData;
    /**
     * Number of cover pages that come before page 1; getView uses it to turn a stored page number
     * into a cover label or a page label.
     */
    private int                             mFrontCovers;

    /*
     *
     * create the dialog and initialise the class's fields
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DataHolder.mIssueToView must already be set when this activity starts, because this call
        // runs outside the try block below.
        mFrontCovers = DataHolder.mIssueToView.getFrontCoverCount();

        // Must run before the adapter is created below, since the adapter is backed by listData.
        prepareScreenContent();

        try {
            ListView list = new ListView(this);
            // Zero is a fully transparent ARGB colour, so the divider fades from transparent at
            // both ends to the ceruleo colour in the middle.
            int[] colors = {
                            0, getResources().getColor(R.color.ceruleo), 0};
            Drawable divColor = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            list.setDivider(divColor);
            list.setDividerHeight(2);
            // The adapter is given the item layout and the page-info text view, but its overridden
            // getView inflates and fills each row itself.
            list.setAdapter(new ListAdapter(this, R.layout.bookmarks_note_list_item, R.id.list_page_info, listData));
            // ArrayAdapter filters on each item's toString, which for RowData is its index
            // followed by its note text.
            list.setTextFilterEnabled(true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    RowData data = (RowData) ((ListView) parent).getAdapter().getItem(position);
                    // A row tap is handled like a bookmark tap, so false is passed as the note
                    // flag.
                    PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(data.mPage, false);

                    // as soon as we jump to a page we need to terminate the dialog
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    finish();
                }
            });

            bookmarksNotes = new AlertDialog.Builder(BookmarksNotesDialog.this);
            bookmarksNotes.setView(list);

            // Back presses and touches outside the dialog (enabled below) cancel it; finishing
            // here ends the host activity along with it.
            bookmarksNotes.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            this.dialog = bookmarksNotes.create();
            WindowManager.LayoutParams wMLP = this.dialog.getWindow().getAttributes();
            // Anchors the dialog to the top-right corner, with the y value pushing it 100 pixels
            // down from the top edge.
            wMLP.gravity = Gravity.TOP | Gravity.RIGHT;
            wMLP.y = 100;
            this.dialog.getWindow().setAttributes(wMLP);
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();

        }
        catch (Exception e) {
            // Any failure while building or showing the dialog is only printed, and the activity
            // is not finished on this path.
            e.printStackTrace();
        }

    }

    /*
     *
     * populate the listData adapter
     */
    private void prepareScreenContent()	{
    	
        // Builds one RowData per attachment, in the controller's order, using the loop index as
        // the row id; an empty vector gives an empty list.
        Vector<PageAttachments> myNotesBookmarks = PDFController.getInstance().getNotesBookmarks();
        listData = new Vector<RowData>();

        for (int i = 0; i < myNotesBookmarks.size(); i++) {

            RowData data = new RowData(i, myNotesBookmarks.get(i).getPageNum(), myNotesBookmarks.get(i).getNote(), myNotesBookmarks.get(i).getThumbnail(), myNotesBookmarks.get(i).isBookmarked());

            listData.add(data);
        }
    }

    private class ListAdapter extends ArrayAdapter<RowData> {

        ListAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowData rowData = getItem(position);

            // A new row view is inflated only when no recycled one is passed in, and its
            // ViewHolder is stored in the tag so later binds skip the view lookups.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.bookmarks_note_list_item, null);

                ViewHolder viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            TextView pageInfo = holder.getPageInfo();
            pageInfo.setTextColor(getResources().getColor(R.color.ceruleo));

            // Page numbers start at 1, so with mFrontCovers = 2, pages 1 and 2 are labelled as
            // covers and page 3 is shown as the page-text string followed by 1.
            if (rowData.mPage-1 < mFrontCovers) {
                pageInfo.setText(getString(R.string.cover));
            }
            else {
                pageInfo.setText(getString(R.string.text_page) + " " + (rowData.mPage - mFrontCovers));
            }

            // Visibility is set in both branches because a recycled row keeps whatever state its
            // previous item left; the getter also points the icon's tag at this row.
            if (rowData.mBookmarked) {
                ImageView bookmark = holder.getBookmarkBtn(rowData);
                bookmark.setVisibility(View.VISIBLE);
            }
            else {
                ImageView bookmark = holder.getBookmarkBtn(rowData);
                bookmark.setVisibility(View.GONE);
            }

            TextView noteText = holder.getNote();
            noteText.setTextColor(getResources().getColor(R.color.ceruleo_transparent));
            noteText.setText(rowData.mDetail);
            // The note icon appears whenever the note text is non-null, including an empty string.
            if (rowData.mDetail != null) {
                ImageView note = holder.getNoteBtn(rowData);
                note.setVisibility(View.VISIBLE);
            }
            else {
                ImageView note = holder.getNoteBtn(rowData);
                note.setVisibility(View.GONE);
            }

            ImageView thumbnail = holder.getImage(rowData);
            // The thumbnail is decoded again on every bind and must be a non-null byte array;
            // decodeByteArray returns null for undecodable data, which leaves the image view
            // empty.
            Bitmap resizedBitmap = BitmapFactory.decodeByteArray(rowData.mImage, 0, rowData.mImage.length);
            thumbnail.setImageBitmap(resizedBitmap);

            return convertView;
        }

        /**
         * Finds each child view of one row lazily, caches it, and attaches click listeners the
         * first time an icon is requested.
         */
        private class ViewHolder {

            private View        mRow;
            private TextView    pageInfo                = null;
            private TextView    note                    = null;
            private ImageView   bookmarkBtn             = null;
            private ImageView   noteBtn                 = null;
            private ImageView   thumbnail               = null;

            ViewHolder(View row) {
                mRow = row;
            }

            TextView getPageInfo() {
                if (null == pageInfo) {
                    pageInfo = mRow.findViewById(R.id.list_page_info);
                }
                return pageInfo;
            }

            ImageView getBookmarkBtn(RowData data) {
                if (null == bookmarkBtn) {
                    bookmarkBtn = mRow.findViewById(R.id.list_bookmark_btn);
                    // The listener is set only on the first call for each row view; the tag is set
                    // on every bind, so a reused view opens the page of the row it now shows.
                    bookmarkBtn.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            handleButtonsAction((RowData) view.getTag(), false);
                        }
                    });
                }
                bookmarkBtn.setTag(data);
                return bookmarkBtn;
            }

            /**
             * Follows the same pattern as the bookmark icon, but its click passes true so the
             * callback knows the note was chosen.
             */
            ImageView getNoteBtn(RowData data) {
                if (null == noteBtn) {
                    noteBtn = mRow.findViewById(R.id.list_note_btn);
                    noteBtn.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            handleButtonsAction((RowData) view.getTag(), true);
                        }
                    });
                }
                noteBtn.setTag(data);
                return noteBtn;
            }

            public TextView getNote() {
                if (null == note) {
                    note = mRow.findViewById(R.id.list_note);
                }
                return note;
            }

            /**
             * Tapping the thumbnail behaves like tapping the bookmark icon, passing false as the
             * note flag.
             */
            ImageView getImage(RowData data) {
                if (null == thumbnail) {
                    thumbnail = mRow.findViewById(R.id.list_thumbnail);
                    thumbnail.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            handleButtonsAction((RowData) view.getTag(), false);
                        }
                    });
                }
                thumbnail.setTag(data);
                return thumbnail;
            }

            /**
             * Shared by all three icon listeners; it repeats the row-tap steps of reporting the
             * page, dismissing the dialog and finishing the activity.
             */
            private void handleButtonsAction(RowData data, boolean isNote) {

                // When the user choose a bookmark/note we need to jump to the chosen page
                PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(data.mPage, isNote);

                // as soon as we jump to a page we need to terminate the dialog
                if (dialog != null) {
                    dialog.dismiss();
                }
                finish();
            }
        }
    }

    /**
     * Holds a copy of one PageAttachments entry's page number, note text, thumbnail bytes and
     * bookmark flag, plus its position in the list.
     */
    private class RowData {

        int     mId;
        int     mPage;
        String  mDetail;
        byte [] mImage;
        boolean mBookmarked;

        RowData(int id, int page, String detail, byte[] image, boolean bookmarked) {
            mId = id;
            mPage = page;
            mDetail = detail;
            mImage = image;
            mBookmarked = bookmarked;
        }

        @Override
        public String toString() {
            return mId + " " + mDetail;
        }
    }

}
