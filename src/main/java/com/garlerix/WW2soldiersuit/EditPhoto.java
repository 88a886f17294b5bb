/*
 * Lets the user fit a photo under a costume overlay and save the two as one JPEG. onCreate stacks
 * the photo view, the suit and short layers and a control layer. It then loads the photo named by
 * the intent's data URI and decodes the first suit from a zip archive in the external cache
 * directory. The touch listener moves, scales and rotates the photo by editing imageMatrix, and
 * keeps origin and pivot in step so that zoom and rotation turn about the dragged image centre.
 * The save button draws imageMatrix and the stretched suit into a display-sized bitmap, writes it,
 * opens PicPreview and closes this screen.
 */
package com.garlerix.WW2soldiersuit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class EditPhoto extends Activity {

	/* Photo capture ui components */
	private LayoutInflater layoutInflater = null;

	private ImageButton wbButton = null;
	private ImageButton flashButton = null;
	private ImageButton switchCamButton = null;
	private ImageButton shutterButton = null;
	
	
	private ImageView suitImage = null;
	private ImageButton suitLeftButton = null;
	private ImageButton suitRightButton = null;
	
	private ImageView shortImage = null;
	private ImageButton shortLeftButton = null;
	private ImageButton shortRightButton = null;
	
	private ImageView editPhotoImage = null;
	private Bitmap sourceBitmap = null;
	/**
	 * Entry names inside the cache archive; the suit buttons step through them by index and wrap
	 * at both ends.
	 */
	private final String[] suitImageNames = {"s1.png","s2.png","s3.png","s4.png","s5.png","s6.png","s7.png","s8.png","s9.png","s10.png","s11.png","s12.png","s13.png","s14.png","s15.png","s16.png","s17.png","s18.png","s19.png","s20.png","s21.png"};
	/**
	 * With no ids here, both short buttons return at once and never change the short image.
	 */
	private final int[] shortImageIds = {};
	private Bitmap suitBitmap = null;
	private int suitIndex = 0;
	private int shortIndex = 0;
	
	private final int maxClicks = 30;
	/**
	 * Counts suit changes; once it passes maxClicks, which is on the 31st change, it resets to 0
	 * and the rating prompt is requested.
	 */
	private int actionCounter = 0;
	
	AdManager adManager = null;
	
	
	
	// These matrices will be used to scale points of the image
	private Matrix savedMatrix = new Matrix();
	/**
	 * imageMatrix is the live transform shown by editPhotoImage and drawn when saving; savedMatrix
	 * snapshots it at each gesture start, so every move rebuilds from that snapshot instead of
	 * compounding.
	 */
	private Matrix imageMatrix = new Matrix();

	// The 3 states (events) which the user is trying to perform
	private final int modeNone = 0;
	private final int modeDrag = 1;
	private final int modeZoom = 2;
	private int touchMode = modeNone;

	// these PointF objects are used to record the point(s) the user is touching
	private PointF dragStart = new PointF();
	private PointF zoomStart = new PointF();
	private float oldDistance = 1f;
	private double oldAngle = 0;
	private PointF dragMidPoint = new PointF();
	private PointF zoomMidPoint = new PointF();
	/**
	 * pivot stays null until the first drag ends or a second finger joins a drag; until then a
	 * pinch neither scales nor rotates.
	 */
	private PointF pivot = null;
	/**
	 * origin is the summed offset of finished drags, and deltaX/deltaY hold the offset of the drag
	 * in progress; updatePivot places pivot at origin plus half the source bitmap's size.
	 */
	private PointF origin = new PointF();
	private float deltaX = 0;
	private float deltaY = 0;
	
	
	
	OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			ImageView imgView = (ImageView) view;

			// Masking drops the pointer index bits, so second-finger down and up events match the
			// cases below.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// start dragging
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(imageMatrix);
				dragStart.set(event.getX(), event.getY());
				
				Log.d("DBG", "_touchMode=DRAG");
				touchMode = modeDrag;
				break;

			// start pinch zooming
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDistance = getTouchSpacing(event);
				oldAngle = getTouchAngle(event);
				
				// A second finger ends the drag, so its offset is folded into origin and the pivot
				// is moved to the image centre before zooming starts.
				if(touchMode == modeDrag)
				{
					if(origin != null)
						origin.set(origin.x + deltaX, origin.y + deltaY);
					updatePivot(sourceBitmap.getWidth(), sourceBitmap.getHeight());
					deltaX = 0;
					deltaY = 0;
					if(origin != null)
						Log.d("DBG", "origin="+origin.x+","+origin.y+" pos="+event.getX()+","+event.getY()+ " delta="+ deltaX+","+deltaY);
				}
				
				Log.d("DBG", "_oldDist=" + oldDistance);
				// Below 10 pixels of spacing, including the 0 returned when a second pointer can't
				// be read, the mode is left unchanged; this avoids scaling against a near-zero
				// start distance.
				if (oldDistance > 10f) {
					savedMatrix.set(imageMatrix);
					setMidPoint(zoomMidPoint, event);
					touchMode = modeZoom;
					Log.d("DBG", "_touchMode=ZOOM");
				}
				break;

			// stop dragging or pinch zooming
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Committing the offset here makes consecutive drags add up, e.g. origin (0,0)
				// with a drag of (30,-10) and then (5,5) ends at (35,-5).
				if(touchMode == modeDrag)
				{
					if(origin != null)
						origin.set(origin.x + deltaX, origin.y + deltaY);
					updatePivot(sourceBitmap.getWidth(), sourceBitmap.getHeight());
					deltaX = 0;
					deltaY = 0;
					if(origin != null)
						Log.d("DBG", "origin="+origin.x+","+origin.y+" pos="+event.getX()+","+event.getY()+ " delta="+ deltaX+","+deltaY);
				}
				touchMode = modeNone;
				Log.d("DBG", "_touchMode=NONE");
				break;

			// either zoom zooming or dragging
			case MotionEvent.ACTION_MOVE:
				if (touchMode == modeDrag) {
					Log.d("DBG", "_touchMode=DRAG");
					// Each move starts from the snapshot and adds the whole offset from dragStart,
					// so the delta fields always hold this drag's total.
					imageMatrix.set(savedMatrix);
					imageMatrix.postTranslate(event.getX() - dragStart.x,
							event.getY() - dragStart.y);
					deltaX = event.getX() - dragStart.x;
					deltaY = event.getY() - dragStart.y;
					setMidPoint(dragMidPoint, event);
					
				} else if (touchMode == modeZoom) {
					float newDist = getTouchSpacing(event);
					double newAngle = getTouchAngle(event);
					Log.d("DBG", "newDist=" + newDist +" angle "+oldAngle+":"+newAngle);
					if (newDist > 10f) {
						imageMatrix.set(savedMatrix);
						// Scale is relative to the spacing at finger-down, e.g. 100 px growing to
						// 150 px applies 1.5 to the snapshot.
						float scale = (newDist / oldDistance);
						
						if(pivot != null)
						{
							imageMatrix.postScale(scale, scale, pivot.x, pivot.y);
							// The angle change in degrees is applied after the scale, and both
							// turn about the same pivot.
							rotateImage((float) (oldAngle - newAngle));
						}
						
					}
				}
				break;
			}
			// The matrix is pushed to the view after every event, including ones that changed
			// nothing.
			imgView.setImageMatrix(imageMatrix);
			return true;
		}
	};
	
	/**
	 * Distance between the first two pointers; with only one pointer, getX(1) throws and 0 is
	 * returned.
	 */
	private float getTouchSpacing(MotionEvent event) {
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Shows the rating dialog unless its never-show flag is set, and records a first-launch time
	 * when none is stored yet.
	 */
	private void showRatePrompt()
	{
		final String PREFS_NAME = getApplicationContext().getPackageName();
		final String KEY_DONT_SHOW = "flag_dont_show";
		final String KEY_LAUNCH_COUNT = "launch_count";
		final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
		
		
		SharedPreferences sp = EditPhoto.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		
		boolean dontShow = sp.getBoolean(KEY_DONT_SHOW, false);
		
		if(dontShow)
			return;
		
		// 0 is the default for a missing key, so it marks that no first-launch time has been
		// saved.
		long firstLaunchTime = sp.getLong(KEY_FIRST_LAUNCH_TIME, 0);
		if(firstLaunchTime == 0)
		{
			firstLaunchTime = System.currentTimeMillis();
			ed.putLong(KEY_FIRST_LAUNCH_TIME, firstLaunchTime);
		}
		
		RateDialog rd = new RateDialog(EditPhoto.this);
		rd.setTexts("Rate Us!", "Thanks for using our app. Please rate this app to keep us making new free app!", "RATE NOW", "Later", "No");
		rd.setStoreUrl("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
		rd.setPrefKeys(getApplicationContext().getPackageName(), KEY_DONT_SHOW, KEY_LAUNCH_COUNT, KEY_FIRST_LAUNCH_TIME);
		// The editor, with any new first-launch time still pending in it, is handed to showIfDue
		// together with that time.
		rd.showIfDue(EditPhoto.this, ed, getPackageName(), firstLaunchTime);
	}
	
	/**
	 * Rotates imageMatrix about the pivot, creating a (0,0) pivot if none exists, and pushes the
	 * matrix to the photo view.
	 */
	private void rotateImage(float angle) {

		if (pivot == null)
		{
			pivot = new PointF();
		}

		imageMatrix.postRotate(angle, pivot.x, pivot.y);
		editPhotoImage.setImageMatrix(imageMatrix);
		Log.d("DBG", "rotated " + angle + " dgr. pivot=" + pivot.x + ","
				+ pivot.y);
	}
	
	/**
	 * Writes the midpoint of the first two pointers into point; if a second pointer can't be read,
	 * point keeps its old value.
	 */
	private void setMidPoint(PointF point, MotionEvent event)
	{
		try
		{
			float mX = (event.getX(0) + event.getX(1))/2;
			float mY = (event.getY(0) + event.getY(1))/2;
			point.set(mX, mY);
		}catch(IllegalArgumentException e){}
		catch(ArrayIndexOutOfBoundsException e){}
	}

	/**
	 * The old suit is recycled before decoding; if the stream can't be decoded, decodeStream
	 * returns null and the suit view is cleared.
	 */
	private void setBitmapFromStream(InputStream is) {

		if(suitBitmap != null && !suitBitmap.isRecycled())
			suitBitmap.recycle();
		
		suitBitmap = BitmapFactory.decodeStream(is);
		suitImage.setImageBitmap(suitBitmap);
	}

	/**
	 * Decodes the photo into sourceBitmap with subsampling and returns false for a null path, a
	 * missing file or an unreadable header.
	 */
	private boolean loadImage(String filePath) {

		if(filePath == null)
			return false;
		
		File f = new File(filePath);
		if (f.exists() == false)
			return false;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This pass reads only the size into opts; an unreadable file leaves the sizes at -1,
		// which the check below rejects.
		BitmapFactory.decodeFile(filePath, opts);
		
		if(opts.outHeight < 0 || opts.outWidth < 0)
			return false;
		
		int pixCnt =  (opts.outHeight * opts.outWidth);
		int pixLimit = 1280*720;
		// The sample size divides each side, so it is the whole-number square root of the ratio of
		// pixels to the 1280x720 budget, e.g. 4000x3000 = 12,000,000 / 921,600 gives 3. The decoder
		// rounds this down to a power of two (2), so the result can still exceed the budget.
		opts.inSampleSize = (pixCnt) > pixLimit ? (int) Math.sqrt((double) pixCnt/pixLimit) : 1;
		
		// The second pass does the real decode at the chosen sample size.
		opts.inJustDecodeBounds = false;
		try
		{
			sourceBitmap = BitmapFactory.decodeFile(filePath, opts);			
		}catch(Exception e)
		{
			sourceBitmap = null;
			return false;
		}
		editPhotoImage.setImageBitmap(sourceBitmap);
		return true;
	}

	/**
	 * Angle of the line through the first two pointers, in degrees, with y flipped against 480 so
	 * that upward is positive.
	 */
	private double getTouchAngle(MotionEvent event) 
	{
		try
		{
			float height = 480;
			float x1 = event.getX(0);
			float y1 = height - event.getY(0);
			float x2 = event.getX(1);
			float y2 = height - event.getY(1);
			// atan of the slope gives -90 to 90 degrees, so a line and its reverse give the same
			// angle; a vertical line divides a float by zero, which gives infinity and ±90 instead
			// of an exception.
			double angle = Math.atan((y2-y1)/(x2-x1));
			// Multiplying by 180*7/22 converts radians to degrees with 22/7 in place of pi, e.g.
			// 0.5 rad gives about 28.6.
			angle = angle*180*7/22;
			return angle;
		}catch(Exception e){}
		return 0;
	}
	
	/**
	 * Sums the character codes, multiplies by 16 through the shift and keeps the last four digits,
	 * e.g. "ab" gives (97+98)<<4 = 3120.
	 */
	private String computeNameHash(String pkgName)
	{
		// compute name hash
		char[] ca = pkgName.toCharArray();
		int nameHash = 0;
		for (int i = 0; i < ca.length; i++) {
			nameHash += ca[i];
		}
		nameHash = (nameHash << 4) % 10000;
		return new Integer(nameHash).toString();
	}
	
	/** Save merged image to file*/
	private boolean saveEditedPhoto()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Bitmap outBitmap = null;
		File outFile = null;
		FileOutputStream fos = null;
		boolean saved = false;
		
		try
		{
			Date now = new Date();
			// Date.getYear counts from 1900 and getMonth from 0, hence the corrections; the name
			// is IMG_ followed by the date digits, an underscore and the zero-padded time.
			String outFileName = String.format(
					"IMG_%d%02d%02d_%02d%02d%02d.jpg", now.getYear() + 1900,
					now.getMonth() + 1, now.getDate(), now.getHours(),
					now.getMinutes(), now.getSeconds());
	
			
			// With a save target enabled, the stored path is taken relative to external storage;
			// otherwise DCIM/Camera is used.
			if ( Prefs.isSaveTargetEnabled(EditPhoto.this) ) {
				outFile = new File(Environment.getExternalStorageDirectory(), Prefs.getSaveFilePath(EditPhoto.this)+ "/" + outFileName);	
			}
			else
			{
				String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/Camera";
				outFile = new File(cameraDir, outFileName);
			}
			
			// If the directory can't be created, opening the stream below throws and the catch
			// reports it.
			File outDir = new File(outFile.getParent());
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			
			fos = new FileOutputStream(outFile);
			
			Matrix m = new Matrix();
			// The bitmap is display width by display height, matching the on-screen layers.
			int imgWidth = metrics.widthPixels;
			int imgHeight = metrics.heightPixels;
			
			outBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Config.ARGB_8888);
			Canvas c = new Canvas(outBitmap);
			
			// The opaque fill comes first because JPEG keeps no alpha, so parts the photo doesn't
			// cover keep this colour.
			c.drawColor(0xffebc2bb);
			
			// Drawing with imageMatrix reproduces the user's drag, zoom and rotation in output
			// pixels.
			c.drawBitmap(sourceBitmap, imageMatrix, null);
			
			m.reset();
			// The suit is stretched to the full canvas on each axis, e.g. a 480x800 suit on a
			// 720x1280 display scales by 1.5 and 1.6.
			m.postScale((1f*imgWidth/suitBitmap.getWidth()), 
					(1f*imgHeight/suitBitmap.getHeight()));
			
			c.drawBitmap(suitBitmap, m, null);
			
			outBitmap.compress(CompressFormat.JPEG, 80, fos);
			// The stream is closed again in finally, inside a try that ignores errors.
			fos.close();
			
			Intent intent = new Intent(EditPhoto.this, PicPreview.class);
			intent.putExtra("img_path", outFile.getAbsolutePath());
			
			// The extra tells PicPreview that no interstitial follows when the ad manager exists
			// but has none ready.
			if(adManager != null && !adManager.isInterstitialReady())
			{
				intent.putExtra("NO_AD_SHOWN", true);
			}
			startActivity(intent);
			saved = true;
		
		}
		catch(Exception e)
		{
			Toast.makeText(EditPhoto.this, "Error saving file: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			// A file that was opened holds no finished photo, so it is removed.
			if(fos != null)
				outFile.delete();
			// finally still runs after this return, closing the stream and recycling the output
			// bitmap.
			return false;
		}
		finally{
			if(fos != null)
				try { fos.close(); } catch(Exception e) {}
			if(outBitmap != null && !outBitmap.isRecycled())
				outBitmap.recycle();
			// Only a saved photo closes the editor; after a failure the suit and the user's
			// arrangement stay for another try.
			if(saved)
			{
				if(suitBitmap!=null && !suitBitmap.isRecycled())
					suitBitmap.recycle();
				suitBitmap = null;
				
				// The interstitial is shown just before finish, and only when one is ready, which
				// matches the NO_AD_SHOWN extra sent to PicPreview.
				if(adManager != null && adManager.isInterstitialReady())
				{
					adManager.showAnyInterstitial(false);
				}
				finish();
			}
		}
		return true;
	}
	
	/**
	 * Looks up one entry of cache.db in the external cache directory and decodes it straight into
	 * the suit bitmap; any exception is printed and swallowed, so a failure before decoding leaves
	 * the previous suit in place.
	 */
	private void extractFile(String fileToExtract) {

		try {
			ZipFile zipFile = new ZipFile(getExternalCacheDir()
					+ "/cache.db");

			String outPath = getExternalCacheDir().getAbsolutePath();

			// The archive is opened with a password built from MainActivity.passwordPrefix plus the
			// package name hash only when it reports needing one.
			if (zipFile.isEncrypted()) {
				String password = MainActivity.passwordPrefix
						+ computeNameHash(getPackageName());
				zipFile.setPassword(password);
			}

			FileHeader fileHeader = zipFile.getFileHeader(fileToExtract);
			if (fileHeader != null) {
				// A path under the cache directory is built and its parent created, but the
				// entry's bytes go to setBitmapFromStream and not to this file.
				String outFile = outPath + System.getProperty("file.separator")
						+ fileHeader.getFileName();
				File extractedFile = new File(outFile);
				if (fileHeader.isDirectory()) {
					extractedFile.mkdirs();
				} else {
					File parentDirectory = extractedFile.getParentFile();
					if (!parentDirectory.exists()) {
						parentDirectory.mkdirs();
					}

					ZipInputStream inputStream = zipFile.getInputStream(fileHeader);

					// Open input Stream
					setBitmapFromStream(inputStream);

					inputStream.close();
					UnzipUtil.applyFileAttributes(fileHeader, extractedFile);
				}
			} else {
				System.err.println("FileHeader does not exist");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets pivot to origin plus half the given size; if either point is missing, origin is reset
	 * to (0,0) and pivot to the plain centre, e.g. 800x600 gives (400,300).
	 */
	void updatePivot(int iw, float ih)
	{
		
		if(pivot!=null && origin!=null)
			pivot.set(origin.x + iw/2, origin.y + ih/2);
		else
		{	
			origin = new PointF();
			pivot = new PointF(iw/2f, ih/2);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.edit_photo);

		// Each added layer sits above the previous one, so the order is photo, suit, short, then
		// the controls on top.
		addContentView(LayoutInflater.from(EditPhoto.this).inflate(
				R.layout.suit_layer, null), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addContentView(LayoutInflater.from(EditPhoto.this).inflate(
				R.layout.short_layer, null), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layoutInflater = LayoutInflater.from(getBaseContext());
		addContentView(layoutInflater.inflate(R.layout.cam_control, null),
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));

		/* Associate button instance variable with ui components */
		wbButton = (ImageButton) findViewById(R.id.wbButt);
		flashButton = (ImageButton) findViewById(R.id.flashButt);
		switchCamButton = (ImageButton) findViewById(R.id.swtCamButt);
		shutterButton = (ImageButton) findViewById(R.id.shutterButt);

		suitImage = (ImageView) findViewById(R.id.suit_img);
		suitLeftButton = (ImageButton) findViewById(R.id.suitLeftButt);
		suitRightButton = (ImageButton) findViewById(R.id.suitRightButt);

		shortImage = (ImageView) findViewById(R.id.short_img);
		shortLeftButton = (ImageButton) findViewById(R.id.shortLeftButt);
		shortRightButton = (ImageButton) findViewById(R.id.shortRightButt);

		editPhotoImage = (ImageView) findViewById(R.id.editPhotoPic);
		
		/* Set necessary UI components */
		wbButton.setVisibility(View.INVISIBLE);
		flashButton.setVisibility(View.INVISIBLE);
		switchCamButton.setVisibility(View.INVISIBLE);
		shutterButton
				.setImageResource(R.drawable.save_butts);

		/* Add event listeners to ui components */
		suitLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Left steps forward, e.g. index 20 of the 21 names plus one wraps to 0.
				suitIndex++;
				suitIndex = suitIndex % suitImageNames.length;
				
				extractFile(suitImageNames[suitIndex]);
				actionCounter++;
				
				if(actionCounter > maxClicks)
				{
					actionCounter = 0;
					showRatePrompt();
				}
			}
		});
		suitRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				suitIndex--;
				// Right steps back and wraps 0 to the last index, 20.
				if(suitIndex < 0 )
					suitIndex = suitImageNames.length - 1;
				
				extractFile(suitImageNames[suitIndex]);
				actionCounter++;
				
				if(actionCounter > maxClicks)
				{
					actionCounter = 0;
					showRatePrompt();
				}
			}
		});

		shortLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// nothing to cycle through without short images
				if(shortImageIds.length == 0)
					return;
				shortIndex--;
				if(shortIndex < 0)
				{
					shortIndex = shortImageIds.length - 1;
				}
				shortImage.setImageResource(shortImageIds[shortIndex]);
			}
		});
		shortRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// nothing to cycle through without short images
				if(shortImageIds.length == 0)
					return;

				shortIndex++;
				shortIndex = shortIndex % shortImageIds.length;
				shortImage.setImageResource(shortImageIds[shortIndex]);
			}
		});

		shutterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveEditedPhoto();
			}
		});
		
		editPhotoImage.setOnTouchListener(touchListener);
		
		Uri photoFileUri = getIntent().getData();
		// finish() only schedules closing, so the suit extraction and ad setup below still run
		// after a failed load.
		if(loadImage(photoFileUri.getPath()) == false)
		{
			Toast.makeText(EditPhoto.this, "Failed to open file:"+photoFileUri+" to edit. Please retry", Toast.LENGTH_LONG).show();
			finish();
		}
		
		/* load suit bitmap */
		extractFile(suitImageNames[suitIndex]);
		
		// The manager is built after all layers are added, so findViewById can reach the adcontent
		// view.
		adManager = new AdManager(EditPhoto.this, findViewById(R.id.adcontent));
		adManager.init();
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		
		//free bitmap resources
		if(sourceBitmap != null && !sourceBitmap.isRecycled())
			sourceBitmap.recycle();
		sourceBitmap = null;
		
		// The null and isRecycled checks cover a suit already released by a successful save.
		if(suitBitmap != null && !suitBitmap.isRecycled())
			suitBitmap.recycle();
		suitBitmap = null;
		
		if(adManager != null)
			adManager.destroy();
		
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
		
		// Ads are paused and resumed along with the activity's lifecycle.
		if(adManager != null)
			adManager.pause();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		
		if(adManager != null)
			adManager.resume();
		
	}

}
