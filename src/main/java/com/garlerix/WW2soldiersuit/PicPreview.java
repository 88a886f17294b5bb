/*
 * Displays a saved photo full screen with buttons to retake, share, open in a viewer or delete it,
 * plus an ad area and a one-time rate prompt. onCreate reads the image path, camera mode and an ad
 * flag from the launching intent's extras, decodes a downsampled bitmap and wires the buttons.
 * Leaving through back or a confirmed delete first calls showRateDialogIfNeeded: when the prompt
 * opens, its buttons finish the activity; otherwise the caller finishes. Lifecycle callbacks
 * forward to the ad manager, and onDestroy detaches the view tree and recycles bitmaps.
 */
package com.garlerix.WW2soldiersuit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class PicPreview extends Activity{

	private ImageView picPreview;
	private ImageButton cameraButton;
	private ImageButton trashButton;
	private ImageButton shareButton;
	private ImageView galleryButton;
	private ImageView folderButton;
	
	private String imagePath = "";
	private String camMode = "";
	
	private MediaPlayer mediaPlayer = null;
	
	final int deleteDialogId = 0;
	
	Bitmap bitmap = null; 

	AdManager adHelper = null;
	
	boolean flag = false;
	

	/**
	 * Depth-first: clears each background drawable's callback so it stops referring to its view,
	 * then empties each group after its children are handled. Groups that refuse removeAllViews,
	 * such as AdapterView, throw UnsupportedOperationException, which is swallowed.
	 */
	private void recycleViewTree(View root){

	    if(root.getBackground() != null)
	        root.getBackground().setCallback(null);

	    if(root instanceof ViewGroup){
	        for(int i = 0; i < ((ViewGroup)root).getChildCount(); i++){
	            recycleViewTree(((ViewGroup)root).getChildAt(i));
	        }
	        try {
	        	((ViewGroup)root).removeAllViews();
			} catch (UnsupportedOperationException e) {
				e.getMessage();
			}
	    }
	}
	
	/**
	 * Returns false only when "flag_dont_show" is stored true; otherwise it shows the prompt and
	 * returns true, leaving the finish to the prompt's buttons.
	 */
	private boolean showRateDialogIfNeeded(){
		
		boolean ret = true;
		SharedPreferences prefs = getSharedPreferences(this.getApplicationContext().getPackageName(), 0); 
		SharedPreferences.Editor editor = prefs.edit();
		boolean dont_show = prefs.getBoolean("flag_dont_show", false);
		if (dont_show) {
	   		ret = false;
	   	} 
		else {
	   		RateNowDialog rd = new RateNowDialog(this);
	   		rd.show();
	   	}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// While the prompt is open, back does not close the activity at once.
		if(!showRateDialogIfNeeded())
		super.onBackPressed();
	}
	
	/**
	 * Non-static so its buttons can reach getPackageName, startActivity, preferences and finish of
	 * the enclosing activity.
	 */
	private class RateNowDialog extends Dialog 
	{
		Button rateButton;
		Button laterButton;
		public RateNowDialog(Context context) {
			super(context);
			this.setContentView(R.layout.ratenow_instant);
			rateButton = (Button) this.findViewById(R.id.ratedialogbutt);
			laterButton = (Button) this.findViewById(R.id.laterdialogbutt);
			rateButton.setOnClickListener(new View.OnClickListener() 
			{

				public void onClick(View v) {
					Log.d("DBG", "ratenow pressed");
				   Uri uri = 
			    		   Uri.parse("https://market.android.com/details?id=" + getPackageName()); 
			   	   Intent gotoMarket = 
			   			   new Intent(Intent.ACTION_VIEW, uri); 
			   	   startActivity(gotoMarket);
			    		   SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), 0); 
			   	   SharedPreferences.Editor editor = prefs.edit();
			   	   // Written to the same preferences file showRateDialogIfNeeded reads, so after
			   	   // rating the prompt is skipped for good.
			   	   editor.putBoolean("flag_dont_show",true);
			   	   editor.commit();

			   	   RateNowDialog.this.dismiss();
			   	   // Like "later", rating completes the back or delete that opened the dialog.
			   	   PicPreview.this.finish();
				}
			});
			laterButton.setOnClickListener(new View.OnClickListener() 
			{
				
				public void onClick(View v) {
					Log.d("DBG", "later pressed");
					RateNowDialog.this.dismiss();
					// "Later" stores no flag, so the prompt comes back on the next back press or
					// delete.
					PicPreview.this.finish();
				}
			});
		}
		
	}

	public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        // adHelper is null until the end of onCreate and again after onDestroy.
	        if(adHelper != null) adHelper.handleConfigurationChanged();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.pic_preview);
        
        picPreview = (ImageView)findViewById(R.id.pic_preview);
        cameraButton = (ImageButton)findViewById(R.id.camera_butt);
        trashButton = (ImageButton)findViewById(R.id.trash_butt);
        shareButton = (ImageButton)findViewById(R.id.share_butt);
        galleryButton = (ImageButton)findViewById(R.id.gallery_butt);
        folderButton = (ImageButton)findViewById(R.id.folder_butt);
		
		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PicPreview.this,CameraPreview.class);
				startActivity(intent);
                // Finishing keeps this preview from staying on the back stack under the new camera
                // screen.
                finish();
			}
		});
		
		trashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Managed dialog: the first call builds it through onCreateDialog with this id,
				// later calls reuse that instance.
				showDialog(deleteDialogId);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent share = new Intent(Intent.ACTION_SEND);
			    share.setType("image/jpeg");
			    // The photo is handed over as a file URI built from the stored path.
			    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
			    startActivity(Intent.createChooser(share, "Share photo via"));
			}
		});
		
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent viewImage = new Intent(android.content.Intent.ACTION_VIEW); 
				viewImage.setDataAndType(Uri.parse("file://" + imagePath), "image/jpg"); 
				startActivity(Intent.createChooser(viewImage, "View photo via")); 	
			}
		});
		
		folderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	
			}
		});
		
		
		
		// With no extras, the path keeps its default and no bitmap is decoded.
		Bundle extras = getIntent().getExtras(); 
		boolean noAdShown = false;

		if (extras != null) {
			if (extras.getString("img_path") != null) {
				this.imagePath = extras.getString("img_path");
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, options);			
				// Calculate inSampleSize
				int scale = 1;
				int currentWidth = options.outWidth;
				int currentHeight = options.outHeight;
				// Halves both sides until the pixel count is at most 786432; e.g. 3264x2448
				// (7,990,272) becomes 1632x1224 (1,997,568), then 816x612 (499,392), giving scale
				// 4.
				while (currentWidth*currentHeight > 786432) {
					currentWidth /= 2;
					currentHeight /= 2;
					scale *= 2;
				}

				options.inJustDecodeBounds = false;
				boolean ok = true;
				// Each OutOfMemoryError doubles inSampleSize and retries; continue jumps to the
				// while test, where ok is false so the loop repeats. A null result is not an error
				// and ends the loop.
				do{
					options.inSampleSize = scale;
						try{
					bitmap = BitmapFactory.decodeFile(imagePath, options);
						}
						catch(OutOfMemoryError e){
							ok = false;
							scale*=2;
							continue;
						}
						ok = true;
				}while(!ok);
				picPreview.setImageBitmap(bitmap);
		        
			}
			if (extras.getString("cam_mode") != null) {
				this.camMode = extras.getString("cam_mode");
			}
								
			// A missing key reads as false, which leaves ads enabled.
			noAdShown = extras.getBoolean("NO_AD_SHOWN");
		}
		
		Toast.makeText(this, "Saved at "+this.imagePath, Toast.LENGTH_SHORT).show();

		adHelper = new AdManager(this, findViewById(R.id.adcontent));

		if (noAdShown) {				
			// Both hides the ad view and disables further ads when the launcher asked for none.
			adHelper.hideAd();			
			adHelper.setAdEnabled(false);
		}
 		
    }
    
	/**
	 * Only deleteDialogId yields a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case deleteDialogId: {
			// Built once, when the dialog is first created; later showings reuse this text.
			String messageString = "Are you sure want to delete " + this.imagePath + " ?";
			AlertDialog.Builder builder = new
			 AlertDialog.Builder(this);
			dialog = builder.setIcon(R.drawable.alert_dialog_icon)
			 .setTitle("Confirm delete")
			  .setMessage(messageString)
			   .setPositiveButton("Confirm",
			    new
			DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton){
				
				File file = new File(imagePath);
				// The delete result is ignored; a missing file skips deletion but still goes on to
				// the prompt or finish.
				if (file.exists())
				{
					file.delete();				
				}
				
				dialog.dismiss();
				// Same exit path as back: if the prompt opened, its buttons finish the activity.
				boolean rateDialogShown = showRateDialogIfNeeded();
				if(!rateDialogShown) PicPreview.this.finish();
		
		  }
		})
		 .setNegativeButton("Cancel",
		  new
		DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton){
				dialog.dismiss();
			}
		})
		  .create();
		 break;		
		}		
			default:
				dialog = null;
		}
		return dialog;
	}
	
	protected void onDestroy() {
		super.onDestroy();

		// Runs before the fields are nulled, while the content view is still reachable.
		recycleViewTree(findViewById(R.id.RootView));
		
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
		// The view's drawable normally wraps the same bitmap, so the isRecycled test prevents
		// recycling it twice; the cast expects a BitmapDrawable.
		if (picPreview.getDrawable() != null && ((BitmapDrawable)picPreview.getDrawable()).getBitmap() != null && !((BitmapDrawable)picPreview.getDrawable()).getBitmap().isRecycled()) {
			((BitmapDrawable)picPreview.getDrawable()).getBitmap().recycle();
		}
		cameraButton = null;
		trashButton = null;
		shareButton = null;
		picPreview = null;
		galleryButton = null;
		folderButton = null;
		imagePath = null;
		camMode = null;
		mediaPlayer = null;
		if (adHelper != null) {				
			adHelper.destroy();
		}
		adHelper = null;
		System.gc();
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (adHelper != null) {				
			// Paired with resume in onResume, as start and stop are paired with onStart and
			// onStop.
			adHelper.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adHelper != null) {				
			adHelper.resume();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		if (adHelper != null) {				
			adHelper.start();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (adHelper != null) {				
			adHelper.stop();
		}
	}

	
}
