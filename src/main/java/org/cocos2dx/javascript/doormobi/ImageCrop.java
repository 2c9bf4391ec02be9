/*
 * Lets the user pick a gallery image, saves it as a PNG and uploads it, notifying the JavaScript
 * side. openPhoto launches the picker with RESULT_LOAD_IMAGE. The host activity forwards the
 * result to onActivityResult, which decodes the chosen Uri into a Bitmap and saves it through
 * savePhoto. If the saved file is at most 1 MiB, it triggers openPhotoSuccess and passes the file
 * to NativeAPI.uploadFile. State is static: init must supply the activity before openPhoto, and
 * photoName and savePath from openPhoto are read when the result arrives.
 */
package org.cocos2dx.javascript.doormobi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.javascript.AppActivity;

public class ImageCrop {

	private static String TAG = "ImageCrop";
	/**
	 * This field is set by init and used for the content resolver, toasts and launching the
	 * picker, so every entry point needs it set.
	 */
	private static Activity activity = null;
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	
	/* 请求识别码 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final int RESULT_LOAD_IMAGE = 4;// 结果
	
	// 图片保存的目录
	private static String savePath = Environment.getExternalStorageDirectory() + "/CropImage";
	private static Uri imgUri = null;
	private static String photoName = "";
	
	private static String callbackFunc = "";
	private static ImageCrop instance = null;
	
	public static ImageCrop getInstance()
	{
		if (instance==null)
		{
			instance = new ImageCrop();
		}
		return instance;
	}
	
	/**
	 * 把所选图片的Uri解码为Bitmap
	 * @param netUri  选择的图片的Uri
	 * @return 解码失败时为null
	 */
	private Bitmap decodeUriAsBitmap(Uri netUri){
		Bitmap bitmap = null;
		// try-with-resources closes the stream; a stream that cannot be decoded also yields null
		// from decodeStream.
		try (InputStream in = activity.getContentResolver().openInputStream(netUri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * 获取bitmap占用内存
	 * @param bitmap
	 * @return 字节大小
	 */
	public static int getBitmapSize(Bitmap bitmap){
		// Newer APIs report the allocated buffer, which can exceed the pixel data of a reused
		// bitmap. The fallback multiplies bytes per row by height, e.g. 400 rows of 1,600 bytes
		// give 640,000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
	        return bitmap.getAllocationByteCount(); 
	    } 
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { 
	        return bitmap.getByteCount(); 
	    }
	    return bitmap.getRowBytes() * bitmap.getHeight();   
	}
	
	/**
	 * 获取文件大小，仅支持本地文件
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public static long getFileSize(File f) throws IOException {
		long size = 0;
		if (f == null)
			return 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			// available() is taken as the whole file's size; a null or missing file gives 0.
			size = fis.available();
			fis.close();
		}
		return size;
	}
	
	/**
	 * 获取文件大小
	 * @param path 绝对路径
	 * @return
	 */
	public static long getImgFileSize(String path) {
		// 初始文件大小 
		long size = 0; 
		
		// 根据路径获取文件 
		File f = new File(path); 
		// 判断文件是否存在，是否是文件 
		if (f.exists() && f.isFile()) { 
			size = f.length(); 
		} 
		else { 
			Log.e(TAG, "file doesn't exist or is not a file");
		} 
		return size; 
	}
	
	public static void openPhoto(String fileName) {
		photoName = fileName;
		savePath = Const.QPPPNGDIR;
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intentFromGallery, RESULT_LOAD_IMAGE);
	}

	/**
	 * Returns the PNG's path only when storage is mounted and compress succeeds, otherwise null.
	 * The file is deleted when opening or writing throws.
	 */
	public static String savePhoto(Bitmap bitmap, String pathName, String photoName) {
		String imagePath = null;

		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File dirPath = new File(pathName);
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
			File photoPath = new File(pathName, photoName + ".png");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(photoPath);

				if (bitmap != null) {
					// PNG is lossless, so the quality argument 100 has no effect.
					if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
						imagePath = photoPath.getPath();
						fos.flush();
					}
				}
			} catch (FileNotFoundException e) {
				photoPath.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoPath.delete();
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imagePath;
	}
	
	/**
	 * 上传头像
	 */
	private void uploadPic(Bitmap bitmap) {
		// 保存为png后上传至服务器
		String path = savePhoto(bitmap, savePath, photoName);
		Log.e("imagePath", path+"");
		
		// A null path, from a null bitmap or unmounted storage, counts as size 0 and is skipped by
		// the path check below.
		long size = path == null ? 0 : getImgFileSize(path);
		Log.d(TAG, "### size: "+size);
		
		// 1048576 bytes is 1 MiB; a larger file only shows a toast and is neither reported nor
		// uploaded.
		if(size > 1048576) {
			Toast.makeText(activity, "所选图片超过大小限制，请重新选择!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (path != null) {
			// 回调JS
			String jsText = "cc.vv.Tools.triggerEvent(\"openPhotoSuccess\", \""+path+"\")";
			AppActivity.doJsFunction(jsText);
			
			// uploadFile rebuilds the full path from the name, so the name must be photoName plus
			// .png, as savePhoto wrote it.
			NativeAPI.uploadFile(NativeAPI.UploadUrl, photoName + ".png");
		}
	}

	public void init(Activity context) {
		activity = context;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NONE is 0, the same value as Activity.RESULT_CANCELED, so a cancelled pick returns here.
		if (resultCode == NONE)
			return;

		if (requestCode == RESULT_LOAD_IMAGE) {
			if(data==null){
				Log.e(TAG, "data is null");
				return;
			}
			if(data.getData()==null){
				Log.e(TAG, "data.getData() is null");
				return;
			}
			
			startPhotoSelect(data.getData());
			return;
		}
	}
	
	public void startPhotoSelect(Uri uri) {
		Bitmap bmp = this.decodeUriAsBitmap(uri); // 检测图片是否为null
		// A null bitmap is only logged; uploadPic still runs and stops without uploading, because
		// savePhoto then returns null.
		if (bmp == null) {
			Log.e(TAG, "bitmap is null");
		}

		this.uploadPic(bmp);
	}
}
