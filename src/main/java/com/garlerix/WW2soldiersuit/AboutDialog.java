/*
 * Shows a title-less about panel whose images and texts open web or store pages, and whose
 * open-source button replaces this dialog with a credits dialog. The dialog is itself the click
 * listener for the link views: onClick maps the clicked view's id to a URI, wraps it in a VIEW
 * intent and starts it through the stored context. onStop drops the log text, two image references
 * and the context.
 */
package com.garlerix.WW2soldiersuit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialog extends Dialog implements android.view.View.OnClickListener {

	
	ImageView facebookLikeImage;
	ImageView cartImage;

	TextView logText;
	TextView buyText;
	Button openSourceButton = null;
	ImageView voteImage = null;  
	TextView voteText = null;
	
	Context context;
	
	public AboutDialog(Context context) {
		super(context);
		// Window features must be requested before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		logText = (TextView) findViewById(R.id.aboutLog);
		buyText = (TextView) findViewById(R.id.about_buy);
		openSourceButton = (Button)findViewById(R.id.abtOpnSrcButt);
		voteImage = (ImageView) findViewById(R.id.abtVoteImg);
		voteText = (TextView) findViewById(R.id.abtVoteTxt);
		
		// Kept because onClick and the credits button start activities and dialogs through this
		// context.
		this.context = context;
		
		facebookLikeImage = (ImageView) findViewById(R.id.fb_like);
		cartImage = (ImageView) findViewById(R.id.cart);
		
		facebookLikeImage.setOnClickListener(this);
		cartImage.setOnClickListener(this);
		
		buyText.setOnClickListener(this);
		voteImage.setOnClickListener(this);
		voteText.setOnClickListener(this);
		// This button gets its own listener, so the id dispatch in onClick never sees it.
		openSourceButton.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) {
				OpenSourceCreditDialog osd = 
						new OpenSourceCreditDialog(AboutDialog.this.context);
				osd.show();
             	// The credits dialog is built on the stored context, not on this dialog, so
             	// dismissing this one afterwards does not take it down.
             	AboutDialog.this.dismiss();

			}
		});
	}

	public void onClick(View v) {
		// Stays null in the buy branch, so the final check starts nothing there; ids that match no
		// branch return before it.
		Intent browserIntent = null;

		if (v.getId() == R.id.fb_like || v.getId() == R.id.textFB) {
			Uri uri = 
					Uri.parse("https://www.facebook.com/pages/Example-Page/100000000000000"); 
			browserIntent = new Intent(Intent.ACTION_VIEW, uri); 
		}
		else if(v.getId() == R.id.about_buy || v.getId() == R.id.cart) {
			// the buy links open nothing
		}
		else if(v.getId() == R.id.abtVoteImg || v.getId() == R.id.abtVoteTxt) {
		   Uri uri = 
	    		   Uri.parse("https://market.android.com/details?id=" + getContext().getPackageName()); 
	   	   browserIntent = 
	   			   new Intent(Intent.ACTION_VIEW, uri); 
		}
		else return;
		
		if (browserIntent != null) {
			context.startActivity(browserIntent);
		}
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		logText = null;
		facebookLikeImage = null;
		cartImage = null;
		context = null;
		System.gc();
	}
 
}
