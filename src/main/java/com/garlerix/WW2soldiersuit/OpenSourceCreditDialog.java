package com.garlerix.WW2soldiersuit;

import android.app.Dialog;
import android.content.Context;

/**
 * Names the open-source libraries the app ships and their licence.
 */
public class OpenSourceCreditDialog extends Dialog {

	public OpenSourceCreditDialog(Context context) {
		super(context);
		// The title is a fixed string, not a resource, so it stays in English.
		setTitle("Open source");
		setContentView(R.layout.open_source);
	}
}
