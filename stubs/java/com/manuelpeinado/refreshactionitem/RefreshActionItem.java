/*
 * Stand-in for the RefreshActionItem library, which no registry serves: an action view with a
 * refresh button that calls its listener, and a spinner that replaces the button while progress
 * is shown. Only the members that the app calls.
 */
package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class RefreshActionItem extends FrameLayout {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	private final Button button;
	private final ProgressBar progress;
	private RefreshActionListener listener;

	public RefreshActionItem(Context context) {
		super(context);
		button = new Button(context);
		button.setText("Refresh");
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onRefreshButtonClick(RefreshActionItem.this);
			}
		});
		progress = new ProgressBar(context);
		progress.setVisibility(GONE);
		addView(button);
		addView(progress);
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		this.listener = listener;
	}

	public void showProgress(boolean show) {
		progress.setVisibility(show ? VISIBLE : GONE);
		button.setVisibility(show ? GONE : VISIBLE);
	}
}
