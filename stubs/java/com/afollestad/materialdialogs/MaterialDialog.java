// Stand-in for MaterialDialog of material-dialogs 0.9.x (its AAR needs the Android Support
// Library, which is not served): the Builder members the app calls, on the platform AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {

	public interface SingleButtonCallback {
		void onClick(MaterialDialog dialog, DialogAction which);
	}

	/** Older form of the button callbacks. */
	public abstract static class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}
	}

	private final Builder builder;

	private MaterialDialog(Builder builder) {
		super(builder.context);
		this.builder = builder;
		if (builder.title != null) {
			setTitle(builder.title);
		}
		View view = builder.customView;
		if (view != null && builder.wrapInScroll) {
			ScrollView scroll = new ScrollView(builder.context);
			scroll.addView(view);
			view = scroll;
		}
		if (builder.progress) {
			LinearLayout row = new LinearLayout(builder.context);
			int pad = (int) (24 * builder.context.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			row.addView(new ProgressBar(builder.context));
			TextView message = new TextView(builder.context);
			message.setText(builder.content);
			message.setPadding(pad, 0, 0, 0);
			row.addView(message);
			view = row;
		} else if (builder.content != null) {
			setMessage(builder.content);
		}
		if (view != null) {
			setView(view);
		}
		// the listeners are replaced in onCreate, so that autoDismiss decides about dismissing
		if (builder.positiveText != null) {
			setButton(BUTTON_POSITIVE, builder.positiveText, (d, w) -> { });
		}
		if (builder.negativeText != null) {
			setButton(BUTTON_NEGATIVE, builder.negativeText, (d, w) -> { });
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listen(getButton(BUTTON_POSITIVE), DialogAction.POSITIVE);
		listen(getButton(BUTTON_NEGATIVE), DialogAction.NEGATIVE);
	}

	private void listen(Button button, DialogAction which) {
		if (button == null) {
			return;
		}
		button.setOnClickListener(v -> {
			SingleButtonCallback callback = which == DialogAction.POSITIVE ? builder.onPositive : builder.onNegative;
			if (callback != null) {
				callback.onClick(this, which);
			}
			if (builder.callback != null) {
				if (which == DialogAction.POSITIVE) {
					builder.callback.onPositive(this);
				} else {
					builder.callback.onNegative(this);
				}
			}
			if (builder.autoDismiss) {
				dismiss();
			}
		});
	}

	/** The view given to Builder.customView, without the scroll view around it. */
	public View getCustomView() {
		return builder.customView;
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence content;
		private boolean progress;
		private boolean autoDismiss = true;
		private View customView;
		private boolean wrapInScroll;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private SingleButtonCallback onPositive;
		private SingleButtonCallback onNegative;
		private ButtonCallback callback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder title(int title) {
			return title(context.getText(title));
		}

		public Builder content(int content) {
			this.content = context.getText(content);
			return this;
		}

		/** A spinning progress indicator beside the content; the app only asks for the indeterminate one. */
		public Builder progress(boolean indeterminate, int max) {
			// Both arguments are ignored in this stub, so only a spinner is ever shown, unlike
			// material-dialogs, where indeterminate false gives a horizontal bar that counts up to
			// max.
			this.progress = true;
			return this;
		}

		/** When false, pressing a button leaves the dialog open. */
		public Builder autoDismiss(boolean autoDismiss) {
			this.autoDismiss = autoDismiss;
			return this;
		}

		public Builder customView(int layout, boolean wrapInScroll) {
			return customView(LayoutInflater.from(context).inflate(layout, null), wrapInScroll);
		}

		public Builder customView(View view, boolean wrapInScroll) {
			this.customView = view;
			this.wrapInScroll = wrapInScroll;
			return this;
		}

		public Builder positiveText(int text) {
			this.positiveText = context.getText(text);
			return this;
		}

		public Builder negativeText(int text) {
			this.negativeText = context.getText(text);
			return this;
		}

		public Builder onPositive(SingleButtonCallback callback) {
			this.onPositive = callback;
			return this;
		}

		public Builder onNegative(SingleButtonCallback callback) {
			this.onNegative = callback;
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			this.callback = callback;
			return this;
		}

		public MaterialDialog build() {
			return new MaterialDialog(this);
		}

		public MaterialDialog show() {
			MaterialDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}
}
