/*
 * Makes reduced JPEG copies of a photo file. It reads the EXIF rotation, decodes a subsampled
 * bitmap sized toward 800x1280, turns it upright, then cuts centred thumbnails with ThumbnailUtils
 * and writes them as JPEG. The FragmentMod passed in holds shared state: decodeFile records the
 * file's pixel size on it, and the save methods swap that size for quarter turns and read it to
 * pick landscape or portrait. The static size fields are shared too, and saveS1S2Pic overwrites
 * s1BigSide and s2BigSide on every call that decodes.
 */
package com.melvavan.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.melvavan.mod.FragmentMod;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("ParserError")
public class JpegTools {

	/**
	 * 压缩图片的宽度像素，默认800
	 */
	static int maxWidth = 800;
	/**
	 * 压缩图片的高度像素，默认1280
	 */
	static int maxHeight = 1280;
	
	/**
	 * 压缩质量，默认100
	 */
	static int quality = 100;
	
	/**
	 * 图片文件最大尺寸，小于，不压缩
	 */
	static int maxFileSize = 2306868;
	
	/**
	 * s1小图短边像素
	 */
	static int s1SmallSide = 480;
	
	/**
	 * s1小图长边像素
	 */
	static int s1BigSide = 640;
	
	/**
	 * s2小图短边像素
	 */
	static int s2SmallSide = 800;
	
	/**
	 * s2小图长边像素
	 */
	static int s2BigSide = 1280;
	
	
	
	/**
	 * 把大图压缩并存到小图文件夹中
	 * @param newFilename 大图的全                    路径 名称
	 * @param newSmallFile 小图的全路径名称
	 * @param width 缩略图的宽度
	 * @param height 缩略图的高度
	 * @param orientation 图片的角度
	 * @param size 图片的尺寸
	 * @param fragment FragmentMod对象
	 * @return 是否压缩成功
	 */
	@SuppressLint("NewApi")
	public static boolean saveSmallPic(String newFilename,String newSmallFile,int width,int height,int orientation,int size,FragmentMod fragment) {
		// Zero size and zero orientation together mean the caller has no metadata, so orientation
		// comes from EXIF and size from the byte count the stream reports.
		if(size == 0 && orientation == 0) {
			try {
				FileInputStream fis = new FileInputStream(newFilename);
				size = fis.available();
				fis.close();
				orientation = getPhotoDirection(newFilename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		boolean blnSave = false;
		Bitmap bmp = null,smallBmp = null;
		File f;
		FileOutputStream fOut = null;
		try {
			// correctDirection returns null when decoding or rotating fails; the null check below
			// then decodes again without rotation, and that decodeFile call resets the photo size,
			// undoing the swap made here.
			if(orientation > 0) {
				Log.d("debug", "旋转：" + newFilename);
				bmp = correctDirection(newFilename, orientation,fragment);
				// decodeFile stores the size as saved in the file, before rotation, so a quarter
				// turn needs width and height swapped to match the upright bitmap; 180 degrees
				// keeps the shape.
				if(orientation == 90 || orientation == 270) {
					int photowidth = fragment.getPhotoWidth();
					fragment.setPhotoWidth(fragment.getPhotoHeight());
					fragment.setPhotoHeight(photowidth);
				}
			}
			if(bmp == null) {
				bmp = decodeFile(newFilename,fragment);
			}
			// Direction 1 means landscape and 2 means portrait; a square photo counts as 2.
			if(fragment.getPhotoWidth() > fragment.getPhotoHeight()) {
				fragment.setPhotoDirection(1);
			} else {
				fragment.setPhotoDirection(2);
			}
			// The target box is turned to follow the photo's shape, e.g. width 480 and height 640
			// become 640 by 480 for a 4000x3000 photo.
			if(fragment.getPhotoWidth() > fragment.getPhotoHeight()) {
				int tempWidth = width;
				width = height;
				height = tempWidth;
			}
			// extractThumbnail scales and centre-crops to exactly width by height; if it returns
			// null, the full decoded bitmap is written instead.
			smallBmp =  ThumbnailUtils.extractThumbnail(bmp, width, height);
			if(smallBmp == null) {
				smallBmp = bmp;
			}
			f = new File(newSmallFile);
			fOut = new FileOutputStream(f,false);
			// The compress result is the method's result; any exception before or during this step
			// leaves it false.
			blnSave = smallBmp.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
			fOut.flush();
			fOut.close();
			// When the thumbnail fell back to bmp, both names point at one bitmap, so the
			// isRecycled check below keeps it from being recycled twice.
			if(smallBmp != null) {
				if(!smallBmp.isRecycled()){
					smallBmp.recycle();
				}
				smallBmp = null;
			}
			if(bmp != null){
				if(!bmp.isRecycled()){
					bmp.recycle();
				}
				bmp = null;
			}
			System.gc();//调用此方法时强制Java运行时进行一次GC操作，相对于其他的GC操作，这个方法用得较少
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream when an exception skipped the close above; closing an already
			// closed FileOutputStream again has no effect.
			JauntwayTools.closeQuietly(fOut);
		}
		return blnSave;
	}
	
	/**
	 * 生成_s1和_s2两张小图
	 * @param newFilename 大图的全                    路径 名称
	 * @param fragment FragmentMod对象
	 * @return 是否压缩成功
	 */
	public static boolean saveS1S2Pic(String newFilename,FragmentMod fragment) {
		boolean blnSave = false;
		/**
		 * 小图路径由FragmentInfo的smallPicPath中的_s0.替换得到
		 * _s1.图片短边为480
		 * _s2.图片短边为800
		 */
		//压缩图片之前判断文件是否曾被压缩过。
		String newSmallFile = fragment.getSmallPicPath().replace("_s0.", "_s2.");
		File fileIsExist = new File(newSmallFile);
		if(fileIsExist.exists()){
			blnSave = true;
		}else{			
			// Unlike saveSmallPic, the rotation is always read from EXIF here.
			int orientation = getPhotoDirection(newFilename);
			Bitmap bmp = null,s1Bmp = null,s2Bmp = null;
			File s1File,s2File;
			FileOutputStream s1Out = null,s2Out = null;
			try {
				if(orientation > 0) {
					Log.d("debug", "旋转：" + newFilename);
					bmp = correctDirection(newFilename, orientation,fragment);
					if(orientation == 90 || orientation == 270) {
						int photowidth = fragment.getPhotoWidth();
						//获取真正宽高
						fragment.setPhotoWidth(fragment.getPhotoHeight());
						fragment.setPhotoHeight(photowidth);
					}
				}
				if(bmp == null) {
					bmp = decodeFile(newFilename,fragment);
				}
				newSmallFile = fragment.getSmallPicPath().replace("_s0.", "_s1.");

				//根据大图的宽高比，获取小图长边尺寸
				double photoWidth = fragment.getPhotoWidth();
				double photoHeight = fragment.getPhotoHeight();
				// The long side follows the photo's aspect ratio and is truncated: 3000x4000 and
				// 4000x3000 both give 480*4000/3000=640 and 800*1.333=1066. A landscape photo
				// puts the long side across.
				boolean landscape = photoWidth > photoHeight;
				// A square photo gives a ratio of 1, so both sides are equal: 480x480 for s1 and
				// 800x800 for s2.
				double longToShort = Math.max(photoWidth, photoHeight) / Math.min(photoWidth, photoHeight);
				s1BigSide = (int)(s1SmallSide * longToShort);
				s2BigSide = (int)(s2SmallSide * longToShort);
				s1Bmp = landscape ? ThumbnailUtils.extractThumbnail(bmp, s1BigSide, s1SmallSide) : ThumbnailUtils.extractThumbnail(bmp, s1SmallSide, s1BigSide);
				// 压缩S1小图
				s1File = new File(newSmallFile);
				s1Out = new FileOutputStream(s1File,false);
				// s1 is encoded at quality 50 and s2 at 80; blnSave is overwritten by the s2
				// result, so the return value reflects only the second file.
				blnSave = s1Bmp.compress(Bitmap.CompressFormat.JPEG, 50, s1Out);
				s1Out.flush();
				s1Out.close();
		
				if(s1Bmp != null) {
					if(!s1Bmp.isRecycled()){
						s1Bmp.recycle();
						s1Bmp = null;
					}
				}

				newSmallFile = fragment.getSmallPicPath().replace("_s0.", "_s2.");
				// 压缩S2小图
				s2Bmp = landscape ? ThumbnailUtils.extractThumbnail(bmp, s2BigSide, s2SmallSide) : ThumbnailUtils.extractThumbnail(bmp, s2SmallSide, s2BigSide);
				s2File = new File(newSmallFile);
				s2Out = new FileOutputStream(s2File,false);
				blnSave = s2Bmp.compress(Bitmap.CompressFormat.JPEG, 80, s2Out);
				s2Out.flush();
				s2Out.close();
				if(s2Bmp != null) {
					if(!s2Bmp.isRecycled()){
						s2Bmp.recycle();
						s2Bmp = null;
					}	
				}
				// The source bitmap is recycled only after both thumbnails have been cut from it.
				if(bmp != null){
					if(!bmp.isRecycled()){
						bmp.recycle();
						bmp = null;
					}
				}
				System.gc();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed here in case an exception skipped the normal close
				// calls.
				JauntwayTools.closeQuietly(s1Out);
				JauntwayTools.closeQuietly(s2Out);
			}
		}
		return blnSave;
	}
	
	/**
	 * 
	 * @param newFilename 大图的全路径 名称
	 * @param fragment FragmentMod对象
	 * @return Bitmap 图片
	 */
	private static Bitmap decodeFile(String newFilename,FragmentMod fragment){
			// Decode image size
			Bitmap bitmap = null;
			// Two passes: the first reads only the dimensions without allocating pixels, and the
			// second decodes at the chosen sample size. Any exception returns null.
			try{
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(newFilename, o);
				// Stored before any rotation; callers depend on these values being the file's own
				// size.
				fragment.setPhotoWidth(o.outWidth);
				fragment.setPhotoHeight(o.outHeight);
				// For 4000x3000 the ratios are round(3000/1280)=2 and round(4000/800)=5, so 5 is
				// requested and each side is cut by about that factor.
				int scale = calculateInSampleSize(o, maxWidth, maxHeight);
				o.inSampleSize = scale;
				o.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(newFilename, o);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return bitmap;
	   }
    
	/**
	 * 获取图片的方向
	 * @param path 图片所在路径
	 * @return degree 方向
	 */
    public static int getPhotoDirection(String path){
    	int degree = 0;
		try {  
		    //Get Rotate  
			ExifInterface exifInterface = new ExifInterface(path);  
		    // Only the three pure rotations map to a degree; a missing tag, normal orientation, or
		    // a flipped or transposed value all give 0, as does a file that cannot be read.
		    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  
		    switch (orientation) {  
		    case ExifInterface.ORIENTATION_ROTATE_90:  
		        degree = 90;  
		        break;  
		    case ExifInterface.ORIENTATION_ROTATE_180:  
		        degree = 180;  
		        break;  
		    case ExifInterface.ORIENTATION_ROTATE_270:  
		        degree = 270;  
		        break;  
		    }  
	   } catch (Exception ex) {  
	    ex.printStackTrace();  
	   }
		return degree;
    }
		
	/**
	 * 
	 * @param path 图片所在路径
	 * @param degree 修复方向
	 * @param fragment FragmentMod对象
	 * @return Bitmap 修复后的图片
	 * @throws Exception
	 */
	public static Bitmap correctDirection(String path, int degree,FragmentMod fragment)throws Exception {
		Bitmap returnBm = null;
		try {
			// If decodeFile returns null, rotate fails inside its own catch and returns null; an
			// OutOfMemoryError also ends in null, while other exceptions are rethrown.
			Bitmap bmp = decodeFile(path,fragment);
			returnBm = rotate(bmp,degree);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}catch (Exception ex) {
			throw ex;
		}
		return returnBm;
	}
	
	/**
	 * 按指定角度旋转图片
	 * @param bitmap
	 * @param degree
	 * @return
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		Bitmap bmp = null;
		// Rotating about the centre with createBitmap gives a bitmap sized to the rotated bounds,
		// so 90 degrees turns 800x600 into 600x800; filtering smooths the resampling.
		try {
			// 获取这个图片的宽和高
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// 创建操作图片用的matrix对象
			Matrix mtx = new Matrix();
			// 旋转图片 动作
			mtx.setRotate(degree, (float) w / 2, (float) h / 2);
			// 创建新的图片
			bmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
			// Density is copied so the new bitmap keeps the source's display scaling.
			bmp.setDensity(bitmap.getDensity());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * 保存bitmap到指定文件
	 * @param sourceFile 压缩后的图片保存路径
	 * @param bmp 图片
	 * @return 是否保存成功
	 */
	public static boolean saveBitmap2file(Bitmap bmp,String sourceFile) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 95;
		boolean bln = false;
		BufferedOutputStream stream = null;
		try{
			// Quality is fixed at 95 here, not the class field.
			stream = new BufferedOutputStream(new FileOutputStream(sourceFile));
			bln = bmp.compress(format, quality, stream);
			stream.flush();
			stream.close();
			// The caller's bitmap is recycled after a successful write, so the caller must not
			// draw or reuse it afterwards; on an exception it is left intact.
			bmp.recycle();
			bmp = null;
			System.gc();
		}catch(FileNotFoundException ef){
			ef.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return bln;
	}
	
	/**
	 * 压缩图片
	 * @param sourceFile 原路径
	 */
	private static void compressImage(String sourceFile) {
		ByteArrayOutputStream baos = null;
		FileOutputStream outstream = null;
		Bitmap image = null;
		try {
			Log.d("debug", "压缩图片："+sourceFile);
			
			BitmapFactory.Options optBitmap = new BitmapFactory.Options();
			// Decoding always halves each side, e.g. 4000x3000 becomes 2000x1500, whatever the
			// file size.
			optBitmap.inSampleSize = 2;
			image = BitmapFactory.decodeFile(sourceFile,optBitmap);
			baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options = 100;
			// Quality drops by 5 while the encoded bytes exceed maxFileSize and quality is still
			// at least 50, so the lowest value reached is 45; a file already under the limit stays
			// at 100.
			while (baos.size() > maxFileSize && options >= 50) {
				baos.reset();
				options = options - 5;
				image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			Log.d("debug","图片质量："+options);
			
			// The source file is overwritten with one more encode at the chosen quality.
			// Exceptions other than FileNotFoundException pass to the caller once the finally
			// block has run.
			outstream = new FileOutputStream(sourceFile,false);
			image.compress(Bitmap.CompressFormat.JPEG,options, outstream);
			Log.d("debug","压缩图片成功");
		} 
		catch (FileNotFoundException ef) {
			ef.printStackTrace();
		} 
		finally{//finally 块的功能便是，不管有没有出现异常，finally块中代码都会执行;
			try {
				if(baos != null){
					baos.close();
					baos = null;
				}
				if(outstream != null){
					outstream.flush();
					outstream.close();
					outstream = null;
				}
				if(image != null){
					if(!image.isRecycled()){
						image.recycle();
					}
					image = null;
				}
				System.gc();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * @param options Bitmap工厂设置
	 * @param reqWidth 宽度
	 * @param reqHeight 高度
	 * @return 缩放比例
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// An image within both limits keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
				// Calculate ratios of height and width to requested height and width
				final int heightRatio = Math.round((float) height/(float) reqHeight);
				// Rounding means a ratio under 1.5 still gives 1, e.g. 1000x1000 gives
				// round(1.25)=1 and round(0.78)=1, so the result can exceed the requested size.
				final int widthRatio = Math.round((float) width/(float) reqWidth);
				// Choose the larger ratio as inSampleSize value
				inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		// The larger ratio is returned so that both sides shrink by at least the factor needed for
		// the larger overrun.
		return inSampleSize;
	} 	
}
