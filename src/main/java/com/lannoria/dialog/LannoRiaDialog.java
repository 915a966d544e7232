/*
 * Builds and shows the game's dialogs from a layout resource. The Builder records a title, a
 * message, up to three buttons, and the close-button and cancel settings. create() inflates the
 * layout, fills the views it finds and wires their clicks. Views missing from the layout are
 * skipped, so a custom layout may leave any of them out. show() is create() followed by
 * Dialog.show(). Builder calls made after create() leave that dialog as it is, except dismissable,
 * which a button reads when it is clicked.
 */
package com.lannoria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lannoria.plugin.R;

/**
 * The game's dialog. Positive, negative and neutral are the layout's button1, button2 and button3,
 * the text sits in message, the title in title and the close button is btn_close.
 */
public class LannoRiaDialog extends Dialog {

	public LannoRiaDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private int layoutResID = R.layout.dialog_lannoria;
		private CharSequence title;
		private CharSequence message;
		/**
		 * Slots 0, 1 and 2 are the positive, negative and neutral buttons; a slot left null hides
		 * its button.
		 */
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
		private boolean cancelable = true;
		private boolean dismissable = true;
		private DialogInterface.OnCancelListener onCancelListener;
		/**
		 * A Boolean, so that null can mean the layout's own visibility is kept.
		 */
		private Boolean cancelButtonVisibility;
		private View.OnClickListener cancelButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setLayoutResID(int layoutResID) {
			this.layoutResID = layoutResID;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getText(title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/**
		 * Text "" keeps the word the layout gives the button; a null listener makes the button
		 * cancel the dialog.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(0, context.getText(text), listener);
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(1, context.getText(text), listener);
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(2, text, listener);
		}

		private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			buttonListeners[index] = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}

		/**
		 * Unless this is called, the close button keeps the visibility its layout gives it.
		 */
		public Builder setCancelButtonVisibility(boolean visible) {
			this.cancelButtonVisibility = visible;
			return this;
		}

		/**
		 * Replaces the close button's cancel.
		 */
		public Builder setCancelButtonListener(View.OnClickListener listener) {
			this.cancelButtonListener = listener;
			return this;
		}

		/**
		 * With false, a button click leaves the dialog open.
		 */
		public Builder setDismissable(boolean dismissable) {
			this.dismissable = dismissable;
			return this;
		}

		public LannoRiaDialog create() {
			final LannoRiaDialog dialog = new LannoRiaDialog(context);
			// The title bar is turned off before setContentView, since window features must be
			// requested before the content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layoutResID);
			setText(dialog, R.id.title, title);
			setText(dialog, R.id.message, message);
			// ids and which run alongside the button slots, so slot 1 binds button2 with
			// BUTTON_NEGATIVE.
			int[] ids = { R.id.button1, R.id.button2, R.id.button3 };
			int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
					DialogInterface.BUTTON_NEUTRAL };
			for (int i = 0; i < ids.length; i++) {
				bindButton(dialog, (TextView) dialog.findViewById(ids[i]), buttonTexts[i], buttonListeners[i], which[i]);
			}
			View close = dialog.findViewById(R.id.btn_close);
			if (close != null) {
				if (cancelButtonVisibility != null) {
					close.setVisibility(cancelButtonVisibility ? View.VISIBLE : View.GONE);
				}
				// A listener given here replaces the cancel entirely, so the dialog stays open
				// unless that listener closes it.
				close.setOnClickListener(cancelButtonListener != null ? cancelButtonListener : new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
			// Cancelling through back or the close button reaches onCancelListener; the dismiss
			// after a button listener does not.
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(onCancelListener);
			return dialog;
		}

		public LannoRiaDialog show() {
			LannoRiaDialog dialog = create();
			dialog.show();
			return dialog;
		}

		private void setText(Dialog dialog, int id, CharSequence text) {
			TextView view = (TextView) dialog.findViewById(id);
			// A null text leaves whatever the layout put in the view.
			if (view != null && text != null) {
				view.setText(text);
			}
		}

		private void bindButton(final Dialog dialog, TextView button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (button == null) {
				return;
			}
			// The text is null for a slot never set, or for one set from a null string.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			// An empty text keeps the layout's own label but still binds the click.
			if (text.length() > 0) {
				button.setText(text);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener the click cancels, which calls onCancelListener, and
					// dismissable is not consulted.
					if (listener == null) {
						dialog.cancel();
						return;
					}
					listener.onClick(dialog, which);
					// dismissable is read from the Builder at click time, so it reflects the last
					// setDismissable call.
					if (dismissable) {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
