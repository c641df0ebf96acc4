/*
 * Decodes, scales, slices and rounds Android bitmaps. decodeBitmap reads only the image bounds
 * first, picks a power-of-two sample size from them, then decodes once at that size with settings
 * copied from the shared Appconfig options. cutAll and cutRow split a bitmap into equal grid cells
 * through cutBitmap, and each cell then passes through getRoundedCornerBitmap. loadImage opens a
 * file through getBitmapFromExpansion, which hands a stream to decodeBitmapWithReasonableOptions,
 * and then fits the result into a target box while keeping its aspect ratio.
 */
package com.obnolio.luek.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obnolio.luek.support.Appconfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapHelper {
	public static Drawable resize(Context context, String file, int w, int h) {
		Bitmap bmp = BitmapFactory.decodeFile(file);
		bmp = Bitmap.createScaledBitmap(bmp, w, h, false);
		return new BitmapDrawable(context.getResources(), bmp);
	}
	
	public static Bitmap decodeBitmap(String file, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call fills only outWidth and outHeight in options and
		// decodes no pixels, so the full decode below happens once, at the reduced size.
		BitmapFactory.decodeFile(file, options);

		// Calculate inSampleSize
		int size = calculateInSampleSize(options, reqWidth, reqHeight);
		
		// Decode bitmap with inSampleSize set
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// Settings are copied into a fresh Options object instead of reusing the shared one, so
		// setting inSampleSize here leaves the shared options untouched for the other decode
		// calls.
		decodeOptions.inPreferredConfig = Appconfig.reasonableBitmapOptions.inPreferredConfig;
		decodeOptions.inScaled = Appconfig.reasonableBitmapOptions.inScaled;
		decodeOptions.inSampleSize = size;
		return BitmapFactory.decodeFile(file, decodeOptions);
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		// The sample size stays 1 when the image already fits within both requested bounds.
		if (height > reqHeight || width > reqWidth) {
	
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
	
			// Keep doubling inSampleSize while half of each dimension,
			// divided by it, is still larger than the requested size.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				// Example: a 4000x3000 image requested at 500x500 has halves of 2000 and 1500. The
				// size goes 1 to 2 (2000 and 1500 both exceed 500), then 2 to 4 (1000 and 750
				// exceed 500), then stops, because 2000/4 = 500 is not greater than 500. The
				// decode is about 1000x750, no smaller than the request.
				inSampleSize *= 2;
			}
		}
	
		return inSampleSize;
	}
	
	public static Bitmap decodeBitmapWithReasonableOptions(Object resource) {
		return decodeBitmapWithReasonableOptions(resource, null);
	}
	
	public static Bitmap decodeBitmapWithReasonableOptions(Object resource, Resources res) {
		Bitmap bitmap = null;
		// Integer ids are decoded only when Resources is given; an Integer with null res, or any
		// other type, falls through to return null.
		if (resource instanceof Integer && res!= null){
			Integer rid = (Integer)resource;
			bitmap = BitmapFactory.decodeResource(res, rid, Appconfig.reasonableBitmapOptions);
		}else if (resource instanceof String){
			String file = (String)resource;
			bitmap = BitmapFactory.decodeFile(file, Appconfig.reasonableBitmapOptions);
		}else if (resource instanceof InputStream) {
			InputStream in = (InputStream)resource;
			bitmap = BitmapFactory.decodeStream(in, null, Appconfig.reasonableBitmapOptions);
		}else return null;
		return bitmap;
	}
	
	/**
	 * Cells are collected row by row, left to right, so cell (i, j) lands at index j*gridColumn +
	 * i; in a 3-column grid, column 0 of row 1 is at index 3.
	 */
	public static Bitmap[] cutAll(Bitmap bmp, int gridColumn, int gridRow) {
		List<Bitmap> bmps = new ArrayList<Bitmap>();

		for(int j = 0; j < gridRow; j++) {
			for(int i = 0; i < gridColumn; i++) {
				Bitmap b = cutBitmap(bmp, gridColumn, gridRow, i, j);
				bmps.add(b);
			}
		}
		return bmps.toArray(new Bitmap[bmps.size()]);
	}
	
	public static Bitmap[] cutRow(Bitmap bmp, int gridColumn, int gridRow, int row) {
		List<Bitmap> bmps = new ArrayList<Bitmap>();

		for(int i = 0; i < gridColumn; i++) {
			Bitmap b = cutBitmap(bmp, gridColumn, gridRow, i, row);
			bmps.add(b);
		}
		return bmps.toArray(new Bitmap[bmps.size()]);
	}

	public static Bitmap cutBitmap(Bitmap bmp, int gridColumn, int gridRow, int i, int j) {
		// Cell size uses integer division, so leftover edge pixels are never copied; a 10 px wide
		// bitmap with 3 columns gives 3 px cells and drops the last pixel column.
		Bitmap endbmp = Bitmap.createBitmap(bmp.getWidth()/gridColumn,bmp.getHeight()/gridRow, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(endbmp);
	 
	    int bw = bmp.getWidth() / gridColumn;
	    int bh = bmp.getHeight() / gridRow;
	    // The source rect selects cell (i, j) by whole-cell offsets, and the destination covers
	    // the whole new bitmap, so pixels copy one to one.
	    canvas.drawBitmap(
	    		bmp, 
	    		new Rect(bw * i, bh * j, bw * (i + 1), bh * (j + 1)), 
	    		new Rect(0, 0, bmp.getWidth()/gridColumn, bmp.getHeight()/gridRow), 
	    		null
 		);
	 
	    return BitmapHelper.getRoundedCornerBitmap(endbmp);
	}
	
	public static Bitmap getRoundedCornerBitmap(Bitmap input) {
		Bitmap output = Bitmap.createBitmap(input.getWidth(), input
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
		final RectF rectF = new RectF(rect);
		// The radius scales with height: the vertical radius is 5% of it and the horizontal one
		// adds 6 px, so a height of 200 gives 16 by 10.
		final float roundPx = input.getHeight()*0.05f;

		paint.setAntiAlias(true);
		// Clearing to fully transparent keeps everything outside the rounded rectangle transparent
		// in the result.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx+6.0f, roundPx, paint);

		// SRC_IN keeps input pixels only where the rounded rectangle was drawn, which cuts the
		// corners off.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, rect, rect, paint);

		return output;
	}
	
	/** 从文件 filename 中加载原始位图。如果找到，它将会被等比缩放到 width*height 的范围内。
	 * 如果 width 或者 height 为 0，则该方向使用原图的尺寸。
	 * @param filename 文件路径。
	 * @param assets 传给解码方法的资源，可为 null。
	 * @param width 新图的宽度，若为 0，则使用原图宽度。
	 * @param height 新图的高度，若为 0，则使用原图高度。
	 * @return 新的位图，filename 非法或者加载失败，返回 null。
	 */
	public static Bitmap loadImage(String filename, Resources assets, int width, int height) {
		if (filename == "" || filename == null) return null;
		Bitmap origin = getBitmapFromExpansion(filename, assets);
		if (origin == null) return null;
		int h = (height == 0)?origin.getHeight():height;
		int w = (width == 0)?origin.getWidth():width;
		Matrix mat = new Matrix();
		// CENTER scales uniformly so the whole image fits inside w by h; a 400x200 image fitted
		// into 100x100 gets scale 0.25 and becomes 100x50.
		mat.setRectToRect(
				new RectF(0,0,origin.getWidth(),origin.getHeight()), 
				new RectF(0,0,w,h), 
				Matrix.ScaleToFit.CENTER);
		Bitmap ret = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), mat, true);
		// The original is recycled here, so callers must not hold a reference to it; an identity
		// matrix gives the original itself back, which is then kept.
		if (ret != origin) origin.recycle();
		return ret;
	}
	
	/** 从文件路径 filename 中加载原始位图，文件打不开时返回 null。 */
	public static Bitmap getBitmapFromExpansion(String filename, Resources res){
		// If the file cannot be opened the stream stays null and the decode call returns null; an
		// opened stream is closed after decoding.
		InputStream is = null;
		try {
			File file = new File(filename);
			is = new FileInputStream(file);
		} catch (IOException e) {
			
		}
		Bitmap bitmap = BitmapHelper.decodeBitmapWithReasonableOptions(is, res);
		try {
			if (is != null) is.close();
		} catch (IOException e) {
		}
		return bitmap;
	}
	
}
