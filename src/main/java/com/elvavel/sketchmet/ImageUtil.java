/*
 * Provides one static oil-paint routine. Four parallel arrays of intensity+1 entries hold, for
 * each gray bucket, a pixel count and the red, green and blue sums. These arrays live for the
 * whole image and change only by the pixels that enter or leave the window. Each step therefore
 * costs one window edge, not the whole window area. The input bitmap is recycled, so callers must
 * use only the returned bitmap.
 */
package com.elvavel.sketchmet;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ImageUtil {
	private static String TAG = "ImageUtil";
	private static final boolean mIsDebug = false;

	
	/**
	 * Oil-paint filter. Around each pixel it takes a window and sorts its pixels into intensity+1
	 * gray buckets. The output pixel is the mean colour of the fullest bucket. The handler gets
	 * SET_MAX_PROCESS with arg1 = height first, then CHANGE_PROCESS with arg1 = row for each row,
	 * then HIDE_PROCESS when done.
	 */
	public static Bitmap oilPaint(Bitmap origin, int radius, int intensity,Handler handler) {
		Message msg;
		long startTime=System.currentTimeMillis();
		int w = origin.getWidth();
		int h = origin.getHeight();
		
		// Progress: set maximum
		msg=handler.obtainMessage();
		msg.what=MainActivity.SET_MAX_PROCESS;
		msg.arg1=h;
		handler.sendMessage(msg);
		
		Log.d(TAG, "width / height : "+w+"/"+h);
		
		// Radius limit
		if (radius < 1) {
			// Clamping to 1..8 keeps the window at most 17x17, which is 289 pixels. The int colour
			// sums stay far below overflow.
			radius = 1;
		} else if (radius > 8) {
			radius = 8;
		}
		// Intensity limit
		if (intensity < 1) {
			// Intensity sets the bucket count, from 2 to 256. grayLevel = gray*intensity/255 maps
			// gray 0..255 onto 0..intensity. For example, with intensity 20, gray 128 gives
			// 2560/255 = 10 and gray 255 gives 20.
			intensity = 1;
		} else if (intensity > 255) {
			intensity = 255;
		}
		// Histogram array
		int[] histogram = new int[intensity + 1];
		int[] blueBucket = new int[intensity + 1];
		int[] greenBucket = new int[intensity + 1];
		int[] redBucket = new int[intensity + 1];
		int grayLevel;
		int pixelColor;
		int gray;
		int max, maxIndex;
		int left, right, top, bottom, xx, yy;
		// isNewLine marks that the last step moved down a row. The old edges record the previous
		// window, so a clamped edge that did not move is neither added nor removed again.
		boolean isNewLine=false;
		int oldLeft=0,oldRight=0;
		int oldBottom=0;

		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int idx = 0; idx < intensity + 1; idx++) {
			histogram[idx] = 0;
			blueBucket[idx] = 0;
			greenBucket[idx] = 0;
			redBucket[idx] = 0;
		}
		// Rows are scanned alternately left-to-right and right-to-left so the
		// window histogram can be updated incrementally instead of rebuilt.
		for (int y = 0; y < h;) {	
			// Progress: current row
			msg=handler.obtainMessage();
			msg.what=MainActivity.CHANGE_PROCESS;
			msg.arg1=y;
			handler.sendMessage(msg);			
			// The window spans rows [top, bottom), half-open and clamped to the image.
			top = y - radius;
			bottom = y + radius + 1;
			if (top < 0) {
				top = 0;
			}
			if (bottom > h) {
				bottom = h;
			}
				for (int x = 0; x < w; x++) {

					left = x - radius;
					right = x + radius + 1;
					if (left < 0) {
						left = 0;
					}
					if (right > w) {
						right = w;
					}
					if(!isNewLine){
						// At the first pixel the buckets are empty, so the whole clamped window is
						// loaded once. Every later pixel only updates the edges.
						if(y==0&&x==0){					
							for (yy=top; yy < bottom; yy++) {
								for (xx=left; xx < right; xx++) {
									
									pixelColor = origin.getPixel(xx, yy);
									gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
											+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor & 0xFF));
									grayLevel = gray * intensity / 255;
									histogram[grayLevel]++;
									redBucket[grayLevel] += (pixelColor >> 16) & 0xFF;
									greenBucket[grayLevel] += (pixelColor >> 8) & 0xFF;
									blueBucket[grayLevel] += pixelColor & 0xFF;
								}
							}
							
						}else{
							for (int row = top; row < bottom; row++) {

								// Left does not move while clamped at 0. For example, with radius
								// 2, going from x=1 to x=2 leaves left at 0, so nothing is
								// removed. At x=3, left becomes 1 and column 0 (left-1) leaves.
								if (oldLeft != left) {
									pixelColor = origin.getPixel(left - 1, row);
									gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
											+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor & 0xFF));
									grayLevel = gray * intensity / 255;
									histogram[grayLevel]--;
									redBucket[grayLevel] -= (pixelColor >> 16) & 0xFF;
									greenBucket[grayLevel] -= (pixelColor >> 8) & 0xFF;
									blueBucket[grayLevel] -= pixelColor & 0xFF;
								}
								// Once right is clamped at w it stops changing, so no column is
								// added near the right border.
								if (oldRight != right) {
									pixelColor = origin.getPixel(right - 1, row);
									gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
											+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor & 0xFF));
									grayLevel = gray * intensity / 255;
									histogram[grayLevel]++;
									redBucket[grayLevel] += (pixelColor >> 16) & 0xFF;
									greenBucket[grayLevel] += (pixelColor >> 8) & 0xFF;
									blueBucket[grayLevel] += pixelColor & 0xFF;
								}
							}
						}
					}else{
						// The first pixel of this row is reached by moving down from the end of
						// the previous row. Row top-1 drops out, and row bottom-1 enters unless
						// bottom stayed clamped at h.
						for (int col = left; col < right; col++) {

							if (top-1 >=0) {
								pixelColor = origin.getPixel(col, top - 1);
								gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
										+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor  & 0xFF));
								grayLevel = gray * intensity / 255;
								histogram[grayLevel]--;
								redBucket[grayLevel] -= (pixelColor >> 16) & 0xFF;
								greenBucket[grayLevel] -= (pixelColor >> 8) & 0xFF;
								blueBucket[grayLevel] -= pixelColor  & 0xFF;
	
							}
							if (oldBottom != bottom) {
								pixelColor = origin.getPixel(col, bottom - 1);	
								gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
										+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor  & 0xFF));
								grayLevel = gray * intensity / 255;
								histogram[grayLevel]++;
	
								redBucket[grayLevel] += (pixelColor >> 16) & 0xFF;
								greenBucket[grayLevel] += (pixelColor >> 8) & 0xFF;
								blueBucket[grayLevel] += pixelColor  & 0xFF;
	
							}
						}
					}
					// The strict > means that, on a tie, the lowest gray bucket wins. The window
					// always holds the current pixel, so max is at least 1.
					isNewLine=false;
					max = 0;
					maxIndex = 0;
					for (int i = 0; i < intensity + 1; i++) {
						if (histogram[i] > max) {
							max = histogram[i];
							maxIndex = i;
						}
					}
					// Saving the edges lets the next step tell which sides actually moved.
					oldRight=right;
					oldLeft=left;
					// The output is the mean colour of the winning bucket. For example, three
					// pixels with a red sum of 300 give r = 100.
					int r = redBucket[maxIndex] / max;
					int g = greenBucket[maxIndex] / max;
					int b = blueBucket[maxIndex] / max;

					image.setPixel(x, y, 0xFF000000 | (r << 16) | (g << 8) | b);
				}//end for(x)

			// Stored so the next vertical step adds a bottom row only if bottom changed.
			oldBottom=bottom;


			y++;
			if (y >= h)
				break;
			isNewLine=true;//換行
			// Top and bottom are recomputed here for the right-to-left row, because the loop
			// header runs only before left-to-right rows.
			top = y - radius;
			bottom = y + radius + 1;
			if (top < 0) {
				top = 0;
			}
			if (bottom > h) {
				bottom = h;
			}
			// Starting at x=w-1 puts the first pixel directly below the last one processed, so
			// that step is vertical.
			for (int x = w - 1; x >= 0; x--) {

				left = x - radius;
				right = x + radius + 1;
				if (left < 0) {
					left = 0;
				}
				if (right > w) {
					right = w;
				}
				if(isNewLine){
					for (int col = left; col < right; col++) {

						if (top-1 >=0) {
							pixelColor = origin.getPixel(col, top - 1);
							gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
									+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor  & 0xFF));
							grayLevel = gray * intensity / 255;
							histogram[grayLevel]--;
							redBucket[grayLevel] -= (pixelColor >> 16) & 0xFF;
							greenBucket[grayLevel] -= (pixelColor >> 8) & 0xFF;
							blueBucket[grayLevel] -= pixelColor  & 0xFF;
	
						}
						if (oldBottom != bottom) {
							pixelColor = origin.getPixel(col, bottom - 1);	
							gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
									+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor  & 0xFF));
							grayLevel = gray * intensity / 255;
							histogram[grayLevel]++;
	
							redBucket[grayLevel] += (pixelColor >> 16) & 0xFF;
							greenBucket[grayLevel] += (pixelColor >> 8) & 0xFF;
							blueBucket[grayLevel] += pixelColor  & 0xFF;
	
						}
					}
				}else{
							
						// Moving left from x+1 to x, column x+1+radius, which equals the new
						// right, leaves the window and column left enters. Both are skipped while
						// that edge is clamped.
						for (int row = top; row < bottom; row++) {

							if (oldRight != right) {
								pixelColor = origin.getPixel(right, row);
								gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
										+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor & 0xFF));
								grayLevel = gray * intensity / 255;
								histogram[grayLevel]--;
								redBucket[grayLevel] -= (pixelColor >> 16) & 0xFF;
								greenBucket[grayLevel] -= (pixelColor >> 8) & 0xFF;
								blueBucket[grayLevel] -= pixelColor & 0xFF;
							}
							if (oldLeft != left) {
								pixelColor = origin.getPixel(left, row);
								gray = (int) (0.11 * ((pixelColor >> 16) & 0xFF)
										+ 0.59 * ((pixelColor >> 8) & 0xFF) + 0.30 * (pixelColor & 0xFF));
								grayLevel = gray * intensity / 255;
								histogram[grayLevel]++;
								redBucket[grayLevel] += (pixelColor >> 16) & 0xFF;
								greenBucket[grayLevel] += (pixelColor >> 8) & 0xFF;
								blueBucket[grayLevel] += pixelColor & 0xFF;
							}
						}
				}
				isNewLine=false;
				max = 0;
				maxIndex = 0;
				// 找出數量最多的顏色
				for (int i = 0; i < intensity + 1; i++) {
					if (histogram[i] > max) {
						max = histogram[i];
						maxIndex = i;
					}
				}
				oldRight=right;
				oldLeft=left;
				int r = redBucket[maxIndex] / max;
				int g = greenBucket[maxIndex] / max;
				int b = blueBucket[maxIndex] / max;
				image.setPixel(x, y, 0xFF000000 | (r << 16) |(g << 8) | b );// average

			}// for (int x = w - 1; x >= 0; x--)
			y++;
			if (y >= h)
				break;
			isNewLine=true;
			// Stored before the next left-to-right row, whose vertical step compares against it.
			oldBottom=bottom;
		}
		// Progress: done
		msg=handler.obtainMessage();
		msg.what=MainActivity.HIDE_PROCESS;
		handler.sendMessage(msg);
		
		// The source is recycled here, so only the returned bitmap is valid after the call.
		if (!origin.isRecycled()) {
			origin.recycle();
		}
		if (origin.isRecycled()) {
			origin.recycle();
		}
		System.gc();
		Log.d(TAG, "return bitmap..cost : "+((System.currentTimeMillis()-startTime))+" ms");
		return image;
	}
}
