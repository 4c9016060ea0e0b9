/*
 * Loads a photo from the camera or a content picker, turns it into a pencil sketch, a coloured
 * crayon image or an oil painting on a background thread, shows the result, and can rotate, save
 * or share it. Button touches arrive in onTouch. A picked image sets uri in onActivityResult, and
 * handlePicture then starts a worker chosen by actionType. Workers store resultBmp, set
 * alreadyGenerated and post codes to myHandler, which updates the ImageView and progress dialog on
 * the UI thread. Each effect's radius is read from preferences by initRadius and written by
 * DoSetting, while saving and sharing share the isRunning, isSaved and currentFile flags.
 */
package com.elvavel.sketchmet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.GoogleAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

public class MainActivity extends Activity implements OnTouchListener
{

	private Button bt_home;
	private Button bt_camera;
	private Button bt_handle;
	private Button bt_save;
	private Button bt_email;
	private Button bt_rotate;
	private Button bt_setting;

	private View mainView;
	private ImageView resultImg;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera shot from a picked image.
	 */
	static final int IMAGE_REQUEST_CAMERA = 0;
	static final int IMAGE_REQUEST_PHOTOS = 1;
	/**
	 * Intent extra read in onCreate; it picks the effect, and so the preference key, seek bar
	 * range and worker, falling back to ACTION_SKETCH when absent.
	 */
	public static final String ACTION_TYPE = "ACTION_TYPE";
	public static final int ACTION_SKETCH = 1;
	public static final int ACTION_CRAYON = 2;
	public static final int ACTION_OILPAINT = 3;

	private int actionType;

	/**
	 * Codes for the what field of messages, dispatched by myHandler's switch on the UI thread.
	 */
	protected static final int IMAGEUPDATEIDENTIFIER = 257;
	protected static final int MEMORYERRORIDENTIFIER = 258;
	protected static final int SET_RADIUS_CHANGE_PHOTOS = 259;
	public static final int SHOW_PROCESS = 260;
	public static final int CHANGE_PROCESS = 261;
	public static final int HIDE_PROCESS = 262;
	public static final int SET_MAX_PROCESS = 263;
	public static final int TOAST_MESSAGE = 264;
	public static final int SHARE_IMG = 265;

	protected Bitmap resultBmp;
	/**
	 * Saving scales resultBmp to fit inside a result_size square, keeping its aspect ratio:
	 * 1280x960 gives min(0.625, 0.833) = 0.625, so 800x600, and a 400x300 image is enlarged by 2
	 * to the same size.
	 */
	protected float result_size = 800f;
	/**
	 * Workers pick inSampleSize as the longer side divided by middle_size, rounded up: 2592 / 640
	 * is 4 remainder 32, so 5.
	 */
	protected float middle_size = 640f;
	/**
	 * flag if image is already processed via sketchme
	 */
	protected boolean alreadyGenerated = false;
	protected Uri uri;
	/**
	 * Radius for the sketch blur kernel, also passed to ImageUtil.oilPaint; DoSetting stores seek
	 * bar progress + 1, so it is at least 1 when set there.
	 */
	protected int radius;
	/**
	 * Shared progress dialog; it is shown before work starts and closed by myHandler when a result
	 * or an error arrives.
	 */
	ProgressDialog pd;
	/**
	 * Path of the last saved JPEG; null means the current image has not been written since it last
	 * changed, and SendEmail then saves first.
	 */
	protected String currentFile = null;
	/**
	 * Set while a save or share runs so a second touch cannot start another one.
	 */
	private boolean isRunning = false;
	/**
	 * Stops the save button from writing the same image twice; cleared whenever the image is
	 * regenerated or rotated.
	 */
	private boolean isSaved = false;

	/**
	 * Preference keys, one per effect, under which each effect's chosen radius is kept between
	 * runs.
	 */
	private final String SP_NORMAL_SKETCH = "SP_NORMAL_SKETCH";
	private final String SP_COLOR_SKETCH = "SP_CORLOR_SKETCH";
	private final String SP_OIL_PAINT = "SP_OIL_PAINT";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		Intent intent = getIntent();
		actionType = intent.getIntExtra(ACTION_TYPE, ACTION_SKETCH);
		bt_home = (Button) findViewById(R.id.bt_home);
		bt_camera = (Button) findViewById(R.id.bt_camera);
		bt_handle = (Button) findViewById(R.id.bt_handle);
		bt_save = (Button) findViewById(R.id.bt_save);
		bt_email = (Button) findViewById(R.id.bt_email);
		resultImg = (ImageView) findViewById(R.id.show_img);
		bt_setting = (Button) findViewById(R.id.bt_setting);
		bt_rotate = (Button) findViewById(R.id.bt_rotate);

		bt_camera.setOnTouchListener(this);
		bt_handle.setOnTouchListener(this);
		bt_save.setOnTouchListener(this);
		bt_email.setOnTouchListener(this);
		bt_setting.setOnTouchListener(this);
		bt_home.setOnTouchListener(this);
		bt_rotate.setOnTouchListener(this);

		pd = new ProgressDialog(this);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);

		mainView = findViewById(R.id.main_view);
		randomAd();

		// Runs after actionType is read so the radius comes from the matching effect's key.
		initRadius();
	}

	/**
	 * Inflates the ad layout, picks one of four containers with equal chance, empties it and
	 * inserts the ad, then hands the ad view to AdManager.show.
	 */
	private void randomAd()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.ad, null);
		GoogleAdView ad_view = (GoogleAdView) view.findViewById(R.id.ad_area);
		Random rand = new Random();
		switch (rand.nextInt(4))
		{
		case 0:
			LinearLayout ad_layout_1 = (LinearLayout) findViewById(R.id.ad_layout_1);
			ad_layout_1.removeAllViews();
			ad_layout_1.addView(view);
			break;
		case 1:
			LinearLayout ad_layout_2 = (LinearLayout) findViewById(R.id.ad_layout_2);
			ad_layout_2.removeAllViews();
			ad_layout_2.addView(view);
			break;
		case 2:
			LinearLayout ad_layout_3 = (LinearLayout) findViewById(R.id.ad_layout_3);
			ad_layout_3.removeAllViews();
			ad_layout_3.addView(view);
			break;
		case 3:
			LinearLayout ad_layout_4 = (LinearLayout) findViewById(R.id.ad_layout_4);
			ad_layout_4.removeAllViews();
			ad_layout_4.addView(view);
			break;
		}
		AdManager.show(ad_view, false);

	}

	/**
	 * Only RESULT_OK is handled; a cancelled camera or picker leaves the current image and uri
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			mainView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
			if (requestCode == IMAGE_REQUEST_CAMERA)
			{
				try
				{
					// The same file that the capture intent in bt_camera was told to write,
					// camera.jpg at the root of external storage.
					uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg"));
					handlePicture();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (requestCode == IMAGE_REQUEST_PHOTOS)
			{
				// The picker returns the chosen image's content uri in the result intent, unlike
				// the camera, which writes to a fixed file.
				uri = data.getData();
				try
				{
					handlePicture();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * isOnlySave is true from the save button and the back dialog, false from SendEmail; when
	 * false an image already marked saved is written again so a path is available. On success
	 * currentFile holds the new path; a memory failure shows a toast, and any other failure is
	 * only logged.
	 */
	public void SaveFile(boolean isOnlySave)
	{
		if (!alreadyGenerated)
		{
			Toast.makeText(this, "No file to save!", Toast.LENGTH_LONG).show();
		}
		else if (isSaved && isOnlySave)
		{
			Toast.makeText(this, "This picture has been saved.", Toast.LENGTH_LONG).show();
		}
		else
		{
			if (isRunning)
			{
				Toast.makeText(this, "This picture is saving..", Toast.LENGTH_SHORT).show();
			}
			else
			{
				isRunning = true;
				System.gc();
				FileOutputStream out = null;
				try
				{
					// Writing needs mounted external storage; otherwise the user is only asked to
					// insert a card.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{

						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sketchmepro/";
						File dirPath = new File(path);

						// The name is the current time in milliseconds, so each save creates a new
						// file rather than overwriting.
						String fileName = new Date().getTime() + ".jpg";
						File jpg = new File(path + fileName);
						if (!dirPath.exists())
							dirPath.mkdir();
						if (!jpg.exists())
							jpg.createNewFile();
						float sx = result_size / resultBmp.getWidth();
						float sy = result_size / resultBmp.getHeight();
						float next_size = Math.min(sx, sy);
						Matrix matrix = new Matrix();
						matrix.postScale(next_size, next_size);
						// resultBmp itself is replaced by the scaled copy, so later rotations and
						// saves work on the resized image.
						resultBmp = Bitmap.createBitmap(resultBmp, 0, 0, resultBmp.getWidth(), resultBmp.getHeight(), matrix, true);
						System.gc();
						out = new FileOutputStream(jpg);

						resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

						Uri data = Uri.parse("file://" + jpg.getAbsolutePath());
						// Asks the media scanner to index the new file so it appears in gallery
						// apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
						Toast.makeText(this, "saved in /sdcard/sketchmepro", Toast.LENGTH_LONG).show();
						currentFile = path + fileName;
						isSaved = true;
					}
					else
					{
						Toast.makeText(this, "Please insert SD Card!", Toast.LENGTH_LONG).show();
					}
				}
				catch (OutOfMemoryError e)
				{
					Toast.makeText(this, "Memory is not enough, please try small picture.", Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					// Reset in finally so a failed save does not block every later save or share.
					isRunning = false;
				}
			}
		}
	}

/**
 * Opens a seek bar dialog; its range comes from initSeekBar and its position is radius - 1 because
 * the bar starts at 0 and radius at 1. On ok the new radius is stored under the current effect's
 * key, the saved and generated flags are cleared and the picture is processed again; cancel
 * changes nothing.
 */
public void DoSetting(){
final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
SeekBar seekBar = (SeekBar) textEntryView.findViewById(R.id.seekBar);
initSeekBar(seekBar);
seekBar.setProgress(radius - 1);
new AlertDialog.Builder(this).setTitle("setting").setView(textEntryView).setPositiveButton("ok", new DialogInterface.OnClickListener(){
public void onClick(DialogInterface dialog, int whichButton){
isSaved = false;
alreadyGenerated = false;
SeekBar seekBar = (SeekBar) textEntryView.findViewById(R.id.seekBar);
int value = seekBar.getProgress() + 1;
radius = value;
SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
SharedPreferences.Editor editor = sp.edit();
switch (actionType)
{
case ACTION_SKETCH:
editor.putInt(SP_NORMAL_SKETCH, value);
break;
case ACTION_CRAYON:
editor.putInt(SP_COLOR_SKETCH, value);
break;
case ACTION_OILPAINT:
editor.putInt(SP_OIL_PAINT, value);
break;
}
editor.commit();
// Reprocesses the current uri with the new radius; with no uri the worker only closes the progress
// dialog.
handlePicture();
}
}).setNegativeButton("cancel", new DialogInterface.OnClickListener()
{ public void onClick(DialogInterface dialog, int whichButton){ } }).show();
}

	/**
	 * While a save is running, the touch is ignored, with a toast only when no path exists yet.
	 * Otherwise an unsaved image is saved first, and the share chooser opens only if that left a
	 * path in currentFile.
	 */
	public void SendEmail()
	{
		if (isRunning)
		{
			if (currentFile == null)
			{
				Toast.makeText(this, "This picture is saving..", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			if (currentFile == null)
				SaveFile(false);
			// Set only after SaveFile returns, because SaveFile refuses to run while isRunning is
			// true.
			isRunning = true;
			if (currentFile != null)
			{
				Uri uri = Uri.parse("file://" + currentFile);
				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_SUBJECT, " from Sketchmepro");
				it.putExtra(Intent.EXTRA_TEXT,
						"Wonderful painting converted by my Sketchmepro, it's simple but lots of fun!\n Sketchmepro: \n https://market.android.com/details?id=com.elvavel.sketchmepro");
				it.putExtra(Intent.EXTRA_STREAM, uri);
				it.setType("image/jpeg");
				startActivity(Intent.createChooser(it, "Send Email"));
			}
			isRunning = false;
		}
	}

	/**
	 * Acts only on ACTION_DOWN, so each touch triggers once; returning false leaves the button's
	 * normal touch handling in place.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		{
			switch (v.getId())
			{
			case R.id.bt_home:
				finish();
				break;
			case R.id.bt_camera:
				// Source dialog at 70% of the screen width: second_text launches the camera
				// writing to camera.jpg, third_text opens a chooser for any image.
				View rv = View.inflate(this, R.layout.dialog_layout, null);
				final Dialog dialog = new Dialog(this, R.style.dialog_style);
				dialog.addContentView(rv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

				lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.7);
				dialog.getWindow().setAttributes(lp);

				rv.findViewById(R.id.second_text).setOnClickListener(new OnClickListener()
				{
					public void onClick(View view)
					{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg")));
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						startActivityForResult(intent, IMAGE_REQUEST_CAMERA);
						dialog.cancel();
					}
				});
				rv.findViewById(R.id.third_text).setOnClickListener(new OnClickListener()
				{
					public void onClick(View view)
					{
						Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
						innerIntent.setType("image/*");
						Intent wrapperIntent = Intent.createChooser(innerIntent, null);
						startActivityForResult(wrapperIntent, IMAGE_REQUEST_PHOTOS);
						dialog.cancel();
					}
				});
				dialog.show();
				break;
			case R.id.bt_handle:
				// Effect dialog reusing the same layout. Each choice shows the progress dialog,
				// sets actionType, reloads that effect's radius and starts the matching worker
				// directly on the current uri.
				View rv2 = View.inflate(this, R.layout.dialog_layout, null);
				final Dialog dialog2 = new Dialog(this, R.style.dialog_style);
				dialog2.addContentView(rv2, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				WindowManager.LayoutParams lp2 = dialog2.getWindow().getAttributes();
				lp2.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.7);
				dialog2.getWindow().setAttributes(lp2);

				TextView sketch = (TextView) rv2.findViewById(R.id.first_text);
				sketch.setClickable(true);
				sketch.setText(getResources().getText(R.string.sketch_choice));
				TextView crayon = (TextView) rv2.findViewById(R.id.second_text);
				crayon.setText(getResources().getText(R.string.crayon_choice));
				TextView oilpaint = (TextView) rv2.findViewById(R.id.third_text);
				oilpaint.setText(getResources().getText(R.string.oilpaint_choice));
				sketch.setOnClickListener(new OnClickListener()
				{
					public void onClick(View view)
					{
						pd.setProgress(0);
						pd.show();
						dialog2.dismiss();
						actionType = ACTION_SKETCH;
						initRadius();
						handleBySketch();
					}
				});

				crayon.setOnClickListener(new OnClickListener()
				{
					public void onClick(View view)
					{
						pd.setProgress(0);
						pd.show();
						dialog2.dismiss();
						actionType = ACTION_CRAYON;
						initRadius();
						handleBySketch();
					}
				});

				oilpaint.setOnClickListener(new OnClickListener()
				{
					public void onClick(View view)
					{
						pd.setProgress(0);
						pd.show();
						dialog2.dismiss();
						actionType = ACTION_OILPAINT;
						initRadius();
						handleByOilpaint();
					}
				});

				dialog2.show();

				break;
			case R.id.bt_save:
				SaveFile(true);
				break;
			case R.id.bt_setting:
				DoSetting();
				break;
			case R.id.bt_email:
				SendEmail();
				break;
			// Rotates 90 degrees into a new bitmap and clears isSaved and currentFile so the next
			// save or share writes the rotated image.
			case R.id.bt_rotate:
				try
				{
					if (resultBmp != null)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						resultBmp = Bitmap.createBitmap(resultBmp, 0, 0, resultBmp.getWidth(), resultBmp.getHeight(), matrix, true);
						isSaved = false;
						currentFile = null;
						myHandler.sendEmptyMessage(IMAGEUPDATEIDENTIFIER);
					}
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					Message message = new Message();
					message.what = MEMORYERRORIDENTIFIER;
					myHandler.sendMessage(message);
				}

				break;
			}
		}
		return false;
	}

	/**
	 * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
	 * there and may touch views posted from worker threads. MEMORYERRORIDENTIFIER is also sent for
	 * any exception in a worker, and restores the original background when no result exists.
	 */
	Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case CHANGE_PROCESS:
				pd.setProgress(msg.arg1);
				break;
			case SET_MAX_PROCESS:
				pd.setMax(msg.arg1);
				break;
			case HIDE_PROCESS:
				pd.setProgress(0);
				pd.cancel();
				break;
			case IMAGEUPDATEIDENTIFIER:
				resultImg.setImageBitmap(resultBmp);
				resultImg.invalidate();
				// A finishing activity skips closing the dialog here.
				if (MainActivity.this != null && pd != null && !MainActivity.this.isFinishing())
				{
					pd.setProgress(0);
					pd.cancel();
				}
				break;
			case SET_RADIUS_CHANGE_PHOTOS:
				if (uri != null)
					handlePicture();
				break;
			case TOAST_MESSAGE:
				Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case MEMORYERRORIDENTIFIER:
				if (resultBmp == null)
					mainView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
				Toast.makeText(MainActivity.this, "Memory is not enough, please try small picture", Toast.LENGTH_LONG).show();
				pd.setProgress(0);
				pd.cancel();
				break;
			}
		}
	};

	/**
	 * Back is consumed and a dialog asks whether to save; Yes saves and finishes after a 120 ms
	 * delay posted to myHandler, No finishes at once. Other keys get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			new AlertDialog.Builder(this).setTitle("Message").setMessage("Do you want to save this picture?").setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					myHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							SaveFile(true);
							finish();
						}
					}, 120);

				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).create().show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the saved and generated state, then loads the radius for actionType, defaulting to 10
	 * for sketch and crayon and 4 for oil paint.
	 */
	protected void initRadius()
	{
		isSaved = false;
		alreadyGenerated = false;
		currentFile = null;

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		switch (actionType)
		{
		case ACTION_SKETCH:
			radius = sp.getInt(SP_NORMAL_SKETCH, 10);
			break;
		case ACTION_CRAYON:
			radius = sp.getInt(SP_COLOR_SKETCH, 10);
			break;
		case ACTION_OILPAINT:
			radius = sp.getInt(SP_OIL_PAINT, 4);
			break;
		}
	}

	protected void initSeekBar(SeekBar seekbar)
	{
		// Sketch and crayon allow radius 1 to 61, oil paint 1 to 11, since DoSetting adds 1 to the
		// progress.
		switch (actionType)
		{
		case ACTION_SKETCH:
			seekbar.setMax(60);
			break;
		case ACTION_CRAYON:
			seekbar.setMax(60);
			break;
		case ACTION_OILPAINT:
			seekbar.setMax(10);
			break;
		}
	}

	/**
	 * Clears isSaved, shows the progress dialog and dispatches by actionType; crayon shares the
	 * sketch worker, which checks actionType itself.
	 */
	protected void handlePicture()
	{
		isSaved = false;
		pd.setProgress(0);
		pd.show();
		switch (actionType)
		{
		case ACTION_SKETCH:
			handleBySketch();
			break;
		case ACTION_CRAYON:
			handleBySketch();
			break;
		case ACTION_OILPAINT:
			handleByOilpaint();
			break;
		}
	}

	private void handleBySketch()
	{

		if (uri == null)
		{
			pd.cancel();
		}
		else
		{
			new SketchMeThread(uri).start();
		}
	}

	/**
	 * Decodes the image twice, first for bounds, then with the sample size, reopening the stream
	 * because the first decode consumed it. The bitmap, radius and myHandler go to
	 * ImageUtil.oilPaint; every failure is reported as a memory error.
	 */
	private void handleByOilpaint()
	{
		if (uri == null)
		{
			pd.cancel();
		}
		else
		{
			new Thread()
			{
				public void run()
				{
					InputStream input = null;
					try
					{
						// first pass only reads the bounds to pick a sample size
						input = getContentResolver().openInputStream(uri);
						BitmapFactory.Options op = new BitmapFactory.Options();
						op.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(input, null, op);
						int longerSide = Math.max(op.outHeight, op.outWidth);
						int size = longerSide / (int) middle_size;
						if (longerSide % (int) middle_size > 0)
							size += 1;

						op.inJustDecodeBounds = false;
						op.inSampleSize = size;
						input.close();
						input = null;
						System.gc();
						System.gc();
						input = getContentResolver().openInputStream(uri);
						Bitmap mBitmap = BitmapFactory.decodeStream(input, null, op);
						resultBmp = ImageUtil.oilPaint(mBitmap, radius, 10, myHandler);
						Message message = new Message();
						message.what = IMAGEUPDATEIDENTIFIER;
						myHandler.sendMessage(message);
						alreadyGenerated = true;
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						Message message = new Message();
						message.what = MEMORYERRORIDENTIFIER;
						myHandler.sendMessage(message);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Message message = new Message();
						message.what = MEMORYERRORIDENTIFIER;
						myHandler.sendMessage(message);
					}
					finally
					{
						if (input != null)
						{
							try
							{
								input.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						System.gc();
						System.gc();
					}
				}
			}.start();
		}
	}

	/**
	 * Keeps its own copy of the uri given at start, so a later change to the activity's uri field
	 * does not affect a running conversion.
	 */
	private class SketchMeThread extends Thread
	{
		Uri mUri;

		SketchMeThread(Uri uri)
		{
			mUri = uri;
		}

		public void run()
		{
			InputStream input = null;
			try
			{

				input = getContentResolver().openInputStream(mUri);
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(input, null, op);

				int longerSide = Math.max(op.outHeight, op.outWidth);

				Log.d("main", "outheight / outwidth : " + op.outHeight + "/" + op.outWidth);
				int size = longerSide / (int) middle_size;

				if (longerSide % (int) middle_size > 0)
					size += 1;

				op.inJustDecodeBounds = false;
				op.inSampleSize = size;

				Log.d("main", "scaleSize : " + size);

				input.close();
				input = null;
				System.gc();
				System.gc();

				input = getContentResolver().openInputStream(mUri);

				Bitmap mBitmap = BitmapFactory.decodeStream(input, null, op);

				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);

				ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);

				Drawable temp = new BitmapDrawable(mBitmap);
				temp.setColorFilter(colorFilter);
				mBitmap = ((BitmapDrawable) temp).getBitmap();

				picw = mBitmap.getWidth();
				pich = mBitmap.getHeight();
				// convolveAndTranspose advances progress once per input row; the first pass has
				// pich rows and the second picw, so pich + picw marks completion.
				pd.setMax(pich + picw);
				pd.setProgress(0);

				// pix holds colours, then the blur, then output; src holds grey values; invert
				// holds 255 minus grey; original is filled only for crayon.
				pix = new int[picw * pich];
				src = new int[picw * pich];
				original = null;
				invert = new int[picw * pich];
				mBitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);
				if (actionType == ACTION_CRAYON)
				{
					// crayon mode keeps the colour pixels for tinting
					original = new int[picw * pich];
					mBitmap.getPixels(original, 0, picw, 0, 0, picw, pich);
				}
				// Pixels are already copied into arrays, so the decoded bitmap is freed before the
				// large buffers are used.
				mBitmap.recycle();

				mBitmap = null;
				int z;
				for (int y = 0; y < pich; y++)
				{
					for (int x = 0; x < picw; x++)
					{
						z = y * picw + x;
						r = (pix[z] >> 16) & 0xff;
						g = (pix[z] >> 8) & 0xff;
						b = pix[z] & 0xff;
						// Grey is the weighted sum of channels: pure red 0xFF0000 gives 0.299 *
						// 255, truncated to 76, and invert 179.
						src[z] = (int) (0.299 * r + 0.587 * g + 0.114 * b);
						invert[z] = 0xff - src[z];
					}
				}

				kernel = makeKernel(radius);
				// Blurs the inverted grey; the result ends up in pix.
				filter(invert, pix, picw, pich);

				invert = null;
				for (int i = 0; i < src.length; i++)
				{
					// Saves the blurred value before pix[i] is overwritten, because colorBurn
					// needs it.
					z = pix[i];
					// colorDodge brightens src by the blurred inverse. For example, src 100 with pix
					// 128 gives 100 + 12800/128 = 200.
					pix[i] = clamp(colorDodge(src[i], pix[i]), 0, 255);
					// Continuing the example, colorBurn(100, 128) is 100 - 155 * 127 / 128 = -53,
					// clamped to 0, so the sum below stays 200.
					src[i] = clamp(colorBurn(src[i], z), 0, 255);
					pix[i] += src[i];
					pix[i] = clamp(pix[i], 0, 255);

					if (actionType == ACTION_CRAYON)
					{

						// Each colour channel is blended with the sketch value, then squared over
						// 255 to darken it (128 becomes 64), and its saturation boosted by
						// effect_hue.
						or = (original[i] & 0x00ff0000) >> 16;
						og = (original[i] & 0x0000ff00) >> 8;
						ob = (original[i] & 0x000000ff);

						or = highlight(pix[i], or);
						og = highlight(pix[i], og);
						ob = highlight(pix[i], ob);

						or = or * or / 255;
						og = og * og / 255;
						ob = ob * ob / 255;

						pix[i] = effect_hue(or, og, ob);
					}
					else
					{
						// Repeats the grey value in red, green and blue with full alpha.
						pix[i] = 0xFF000000 | pix[i] << 16 | pix[i] << 8 | pix[i];
					}
				}

				resultBmp = Bitmap.createBitmap(picw, pich, Bitmap.Config.ARGB_8888);
				resultBmp.setPixels(pix, 0, picw, 0, 0, picw, pich);
				Message message = new Message();
				message.what = IMAGEUPDATEIDENTIFIER;
				myHandler.sendMessage(message);
				alreadyGenerated = true;
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				Message message = new Message();
				message.what = MEMORYERRORIDENTIFIER;
				myHandler.sendMessage(message);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Message message = new Message();
				message.what = MEMORYERRORIDENTIFIER;
				myHandler.sendMessage(message);
			}
			finally
			{
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				pix = null;
				src = null;
				original = null;
				invert = null;
				System.gc();
				System.gc();
			}
		}

		/**
		 * Per-thread working buffers, released in run's finally block; r, g, b, or, og and ob are
		 * scratch channel values.
		 */
		protected int[] pix, src, original, invert;

		protected int picw, pich, r, g, b, or, og, ob;
		protected float[] kernel;

		public int clamp(int x, int min, int max)
		{
			if (x < min)
				return min;
			if (x > max)
				return max;
			return x;
		}

		/**
		 * Blurs rows of from into to, transposed, then blurs those rows, the original columns,
		 * back into from, transposed again, so from is in the original layout; the copy leaves the
		 * result in to as well. Grey values sit in the low byte, so only the blue term is non-zero
		 * in each pass and the blur returns in the low byte.
		 */
		public void filter(int[] from, int[] to, int width, int height)
		{
			// H
			convolveAndTranspose(kernel, from, to, width, height, CLAMP_EDGES);
			// V
			convolveAndTranspose(kernel, to, from, height, width, CLAMP_EDGES);
			System.arraycopy(from, 0, to, 0, to.length);
		}

		/**
		 * Brightens src more as pix grows: pix 0 leaves src unchanged, pix 255 gives src * 256.
		 */
		public int colorDodge(int src, int pix)
		{
			return src + (src * pix) / (256 - pix);
		}

		public int colorBurn(int src, int pix)
		{
			// A zero pix returns 0 instead of dividing by zero.
			if (pix == 0)
				return 0;
			return src - (((255 - src) * (255 - pix)) / pix);
		}

		/**
		 * Below or at 128, a scales b down; above it, the inverses are scaled. Example a 200, b
		 * 100: 255 - 55 * 155 / 128 = 255 - 66 = 189.
		 */
		public int highlight(int a, int b)
		{
			if (a <= 128)
				return (a * b) / 128;

			return 255 - ((255 - a) * (255 - b)) / 128;
		}

		/**
		 * Edge modes for convolveAndTranspose; filter always passes CLAMP_EDGES.
		 */
		public int CLAMP_EDGES = 1;
		public int WRAP_EDGES = 2;

		/**
		 * Converts to HSV, multiplies saturation by 5.5 and converts back to an opaque colour.
		 */
		public int effect_hue(int r, int g, int b)
		{
			float hsv[] = new float[3];
			Color.RGBToHSV(r, g, b, hsv);
			hsv[1] *= 5.5f;

			return Color.HSVToColor(hsv);
		}
		
/**
 * Convolves each input row with the one-dimensional kernel and writes pixel (x, y) to x * height +
 * y, transposing the image: index starts at y and steps by height. Edge samples are clamped to the
 * row's first or last pixel, and output carries no alpha.
 */
public void convolveAndTranspose(float[] kernel, int[] inPixels, int[] outPixels, int width, int height, int edgeAction)
{
    int cols = kernel.length;
    int cols2 = cols / 2;
    for(int y=0;y<height;y++){
        int index = y;
        int ioffset = y * width;
        for(int x=0;x<width;x++){
            float r = 0, g = 0, b = 0;
            int moffset = cols2;
            for(int col=-cols2;col<=cols2;col++){
                float f = kernel[moffset+col];
                // Zero weights are skipped.
                if(f != 0){
                    int ix = x+col;
                    if(ix<0){
                        if(edgeAction == CLAMP_EDGES)
                            ix = 0;
                        else if(edgeAction == WRAP_EDGES)
                            ix = (x+width) % width;
                    }else if(ix>=width){
                        if(edgeAction == CLAMP_EDGES)
                            ix = width-1;
                        else if(edgeAction == WRAP_EDGES)
                            ix = (x+width) % width;
                    }
                    int rgb = inPixels[ioffset+ix];
                    r += ((rgb >> 16) & 0xff) * f;
                    g += ((rgb >> 8) & 0xff) * f;
                    b += (rgb & 0xff) * f;
                }
            }
            // Channel sums are truncated to int before packing.
            outPixels[index] = ((int)r<<16) | ((int)g<<8) | (int)b;
            index += height;
        }
        pd.setProgress(pd.getProgress()+1);
    }
}

		/**
		 * Builds a normalised Gaussian of length 2 * radius + 1 with sigma radius / 3. For radius
		 * 3, sigma is 1 and the raw weights exp(-d * d / 2) sum to about 2.506, so the centre
		 * weight is about 0.399; dividing by total makes weights sum to 1, so blurring keeps
		 * overall brightness.
		 */
		public float[] makeKernel(int radius)
		{
			int rows = radius * 2 + 1;
			float[] matrix = new float[rows];
			float sigma = radius / 3.0f;
			float sigma22 = 2 * sigma * sigma;
			float sigmaPi2 = (float) (2 * Math.PI * sigma * sigma);
			float sqrtSigmaPi2 = (float) Math.sqrt(sigmaPi2);
			float total = 0.0F;
			int index = 0;
			for (int row = -radius; row <= radius; row++)
			{
				float distance = row * row;
				matrix[index] = (float) Math.exp(-distance / sigma22) / sqrtSigmaPi2;
				total += matrix[index];
				index++;
			}
			for (int i = 0; i < rows; i++)
				matrix[i] /= total;
			return matrix;
		}
	}
}
