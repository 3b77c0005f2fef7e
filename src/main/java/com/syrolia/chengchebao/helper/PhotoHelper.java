/*
 * Lets activities get a photo from the camera or a content picker, shrink it to about 600 px on
 * its longer side, keep it in the app's photo cache and upload it. takePicture and
 * takePictureThenCropIt start the camera (which writes temp.jpg in the photo dir) or an image
 * picker, or first show a two-item menu to choose between them. The activity passes its result to
 * afterGettingPhoto, which scales only for the request codes of takePictureThenCropIt, into a new
 * UUID-named file, and hands a half-size bitmap and the path to a GetPhotoCallback. uploadPhoto
 * then runs a PhotoTask through the shared instance, and the other static helpers derive file
 * names, build sized URL variants and trim the cache by age.
 */
package com.syrolia.chengchebao.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.model.Photo;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.util.AutoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHelper {
	// 从相册 OR 相机获取图片
	public static final int TAKE_PICTURE = 0;
	public static final int OPEN_PICTURE = 1;
	/**
	 * Any type other than TAKE_PICTURE or OPEN_PICTURE, this one included, makes takePicture and
	 * takePictureThenCropIt show the source menu; the first two also serve as takePicture's
	 * request codes.
	 */
	public static final int TAKE_PICTURE_OPEN_PICTURE = 2;

	public static final String RESID = "resourceid";

	/**
	 * Bounds used by afterGettingPhoto; getScaledImage fits only the longer side to its bound, so
	 * the other side ends up smaller.
	 */
	public static final int PHOTO_WIDTH = 600;
	public static final int PHOTO_HEIGHT = 600;
	
	/**
	 * Passed through uploadPhoto and sent as the upload's category field.
	 */
	public static int PHOTO_CATEGORY_USER = 0;
	public static int PHOTO_CATEGORY_AUTO = 1;
	public static int PHOTO_CATEGORY_MARK = 2;
	public static int PHOTO_CATEGORY_SIGN = 3;
	public static int PHOTO_CATEGORY_SIGN_COMMENT = 4;
	public static int PHOTO_CATEGORY_MODEL = 5;
	public static int PHOTO_CATEGORY_SERIES = 6;
	public static int PHOTO_CATEGORY_BRAND = 7;

	/**
	 * clearCache keeps at most this many of the newest files in the photo and thumb directories.
	 */
	private static final int CACHED_PHOTO_FILES = 20;
	private static final int CACHED_THUMB_FILES = 200;

	/**
	 * PhotoTask is an inner class, so uploadPhoto needs an enclosing instance; this shared one
	 * provides it.
	 */
	public static PhotoHelper _global_helper = new PhotoHelper();

	public static PhotoHelper getInstance() {
		return _global_helper;
	}

	public static boolean isPhotoExisted(String filename) {
		File f = new File(CloudApp.getPhotoDir() + filename);
		return f.exists();
	}

	public static boolean isThumbExisted(String filename) {
		File f = new File(CloudApp.getThumbDir() + filename);
		return f.exists();
	}

	public static boolean isExisted(String filename, boolean isThumb) {
		return isThumb ? isThumbExisted(filename) : isPhotoExisted(filename);
	}

	/**
	 * Returns the text after the last slash, e.g. x/y/a.jpg gives a.jpg; split drops trailing
	 * empty strings, so a URL ending in a slash gives the segment before it.
	 */
	public static String getFilenameFromURL(String url) {
		String[] items = url.split("/");
		String filename = items[items.length - 1];
		return filename;
	}

	/**
	 * Replaces every ".jpg", e.g. a.jpg becomes a_thumb.jpg; a name without ".jpg" comes back
	 * unchanged.
	 */
	public static String getThumbFilenameFromPhotoFilename(String filename) {
		return filename.replace(".jpg", "_thumb.jpg");
	}

	/**
	 * Decodes the image behind the uri, scales it so its longer side fits the
	 * given size and writes it as JPEG to outputFileName.
	 */
	public static boolean getScaledImage(Uri uri, String outputFileName, int sWidth, int sHeight) {
		ContentResolver cr = CloudApp.getContext().getContentResolver();
		try {
			InputStream in = cr.openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions and no pixels; the consumed stream is
			// closed and a new one is opened for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			int mWidth = options.outWidth;
			int mHeight = options.outHeight;
			int sampleSize = 1;
			// Doubles the sample size until both sides are within twice the target, e.g. 4000x3000
			// against 600x600: 4000 and 2000 are over 1200, at 4 the sides are 1000 and 750, so it
			// stops at 4.
			while (mWidth / sampleSize > sWidth * 2 || mHeight / sampleSize > sHeight * 2) {
				sampleSize *= 2;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = cr.openInputStream(uri);
			Bitmap tempBitmap = BitmapFactory.decodeStream(in, null, options);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null when the data cannot be decoded as an image; the method then returns false and
			// writes no file.
			if (tempBitmap == null) {
				return false;
			}
			int bmpWidth = tempBitmap.getWidth();
			int bmpHeight = tempBitmap.getHeight();
			float scale = 0.0f;
			// Scales by the longer side, height when equal: the 1000x750 decode gives 0.6 and
			// about 600x450, while a 300x200 image is enlarged to 600x400.
			if (bmpWidth > bmpHeight) {
				scale = ((float) sWidth) / bmpWidth;
			} else {
				scale = ((float) sHeight) / bmpHeight;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap resizeBmp = Bitmap.createBitmap(tempBitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
			// Frees the source pixels before the JPEG encode allocates more memory. A scale of 1
			// gives back the source itself, which the encode still needs.
			if (resizeBmp != tempBitmap)
				tempBitmap.recycle();
			byte[] photoData = bitmap2Bytes(resizeBmp);
			// Any existing file at this path is truncated; errors opening the uri or writing the
			// file end in the catch below and return false.
			OutputStream myOutput = new FileOutputStream(outputFileName);
			myOutput.write(photoData);
			myOutput.flush();
			myOutput.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes both the full photo and its _thumb variant; a missing file is passed over silently.
	 */
	public static void deletePhotoFromLocalCache(String filename) {
		try {
			File photo = new File(CloudApp.getPhotoPath(filename, false));
			photo.delete();
			File thumb = new File(CloudApp.getPhotoPath(getThumbFilenameFromPhotoFilename(filename), true));
			thumb.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each directory is sorted oldest first, so its first len minus limit entries are deleted,
	 * e.g. 25 photos lose the 5 oldest and 20 remain.
	 */
	public static void clearCache() {
		try {
			File photo_dir = new File(CloudApp.getPhotoDir());
			File[] photos = photo_dir.listFiles();
			int photosLen = photos.length;
			if (photosLen > CACHED_PHOTO_FILES) {
				Arrays.sort(photos, new ComparatorByLastModified());
				for (int i = 0; i < (photosLen - CACHED_PHOTO_FILES); i++) {
					photos[i].delete();
				}
			}
			File thumb_dir = new File(CloudApp.getThumbDir());
			File[] thumbs = thumb_dir.listFiles();
			int thumbsLen = thumbs.length;
			if (thumbsLen > CACHED_THUMB_FILES) {
				Arrays.sort(thumbs, new ComparatorByLastModified());
				for (int i = 0; i < (thumbsLen - CACHED_THUMB_FILES); i++) {
					thumbs[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class ComparatorByLastModified implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			// Returns only the sign of the long difference, which may not fit in the int result.
			long diff = lhs.lastModified() - rhs.lastModified();
			return (diff > 0) ? 1 : ((diff == 0) ? 0 : -1);
		}

		@Override
		public boolean equals(Object o) {
			return true;
		}
	}

	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 80; used for the scaled output of getScaledImage.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}

	public static void takePicture(final Activity act, int type) {
		AutoLog.e("take picture");
		switch (type) {
		case TAKE_PICTURE:
			// The camera always writes the fixed temp.jpg, so each capture replaces the last.
			File myImage = new File(CloudApp.getPhotoPath("temp.jpg", false));
			Uri uriMyImage = Uri.fromFile(myImage);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage);
			act.startActivityForResult(takePictureIntent, TAKE_PICTURE);
			break;
		case OPEN_PICTURE:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			act.startActivityForResult(intent, OPEN_PICTURE);
			break;
		default:
			String[] menu_title_array = { CloudApp.getContext().getString(R.string.photo_source_take),
					CloudApp.getContext().getString(R.string.photo_source_select), };
			// Menu index 0 is the camera and 1 the picker, matching the title array; other indices
			// do nothing.
			MenuHelper.showListMenu(act, CloudApp.getContext().getString(R.string.please_select), menu_title_array, new MenuHelper.ListMenuClickCallback() {

				@Override
				public void clickCallback(int index) {
					switch (index) {
					case 0:
						File myImage = new File(CloudApp.getPhotoPath("temp.jpg", false));
						Uri uriMyImage = Uri.fromFile(myImage);
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage);
						act.startActivityForResult(takePictureIntent, TAKE_PICTURE);
						break;
					case 1:
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						act.startActivityForResult(intent, OPEN_PICTURE);
						break;
					default:
						break;
					}

				}
			});

			break;
		}
	}
	/**
	 * afterGettingPhoto produces a scaled file only for these two request codes.
	 */
	private static final int TAKE_PICTURE_AND_CROP = 3;
	private static final int OPEN_PICTURE_AND_CROP = 4;
	/**
	 * Same flow as takePicture, but with request codes 3 and 4 so the result can be handled by
	 * afterGettingPhoto.
	 */
	public static void takePictureThenCropIt(final Activity act, int type) {
		AutoLog.e("take picture");
		switch (type) {
		case TAKE_PICTURE:
			File myImage = new File(CloudApp.getPhotoPath("temp.jpg", false));
			Uri uriMyImage = Uri.fromFile(myImage);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage);
			act.startActivityForResult(takePictureIntent, TAKE_PICTURE_AND_CROP);
			break;
		case OPEN_PICTURE:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			act.startActivityForResult(intent, OPEN_PICTURE_AND_CROP);
			break;
		default:
			String[] menu_title_array = { CloudApp.getContext().getString(R.string.photo_source_take),
					CloudApp.getContext().getString(R.string.photo_source_select), };
			MenuHelper.showListMenu(act, CloudApp.getContext().getString(R.string.please_select), menu_title_array, new MenuHelper.ListMenuClickCallback() {

				@Override
				public void clickCallback(int index) {
					switch (index) {
					case 0:
						File myImage = new File(CloudApp.getPhotoPath("temp.jpg", false));
						Uri uriMyImage = Uri.fromFile(myImage);
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage);
						act.startActivityForResult(takePictureIntent, TAKE_PICTURE_AND_CROP);
						break;
					case 1:
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						act.startActivityForResult(intent, OPEN_PICTURE_AND_CROP);
						break;
					default:
						break;
					}

				}
			});

			break;
		}
	}

	public static void afterGettingPhoto(int requestCode, int resultCode, Intent data, GetPhotoCallback callback) {
		if (resultCode == Activity.RESULT_OK) {
			String filename = "";
			Uri uriTmpImg = null;
			// A fresh random name per result keeps earlier scaled files; the camera case reads
			// temp.jpg and the picker case reads the content Uri from the result Intent.
			String uploadingImageName = UUID.randomUUID().toString() + ".jpg";
			switch (requestCode) {
			case TAKE_PICTURE_AND_CROP:
				File tmpImg = new File(CloudApp.getPhotoPath("temp.jpg", false));
				uriTmpImg = Uri.fromFile(tmpImg);
				getScaledImage(uriTmpImg, CloudApp.getPhotoPath(uploadingImageName, false), PHOTO_WIDTH, PHOTO_HEIGHT);
				break;
			case OPEN_PICTURE_AND_CROP:
				uriTmpImg = data.getData();
				getScaledImage(uriTmpImg, CloudApp.getPhotoPath(uploadingImageName, false), PHOTO_WIDTH, PHOTO_HEIGHT);
				break;
			}
			filename = CloudApp.getPhotoPath(uploadingImageName, false);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half size for preview, e.g. 600x450 gives 300x225; if scaling failed no
			// file exists, so decodeFile returns null and the callback gets a null bitmap.
			options.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeFile(filename, options);
			callback.onTakePhotoSuccess(resultCode,bm, filename);
		}
	}

	/**
	 * Forwards the request code and the raw Intent for the caller to crop; results that are not
	 * RESULT_OK produce no callback.
	 */
	public static void afterGettingPhotoThenCrop(int requestCode, int resultCode, Intent data, GetPhotoCallback callback) {
		if (resultCode == Activity.RESULT_OK) {
			callback.onTakePhotoSuccess(requestCode,data);
		}
	}

	public interface GetPhotoCallback {
		void onTakePhotoSuccess(int requestCode,Bitmap bitmap, String fileName);
		void onTakePhotoSuccess(int requestCode,Intent data);
	}

	public class PhotoTask extends BaseAsyncTask<Void, Void, Integer> {
		private String filename;
		private long base_id;
		private int category;
		private PhotoUploadCallback callback;
		private Photo photo;

		public PhotoTask(String filename, int category, long base_id, PhotoUploadCallback callback) {
			this.base_id = base_id;
			this.category = category;
			this.filename = filename;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 2; // 0 success ; 1 server fail ; 2 client fail
			DataService ds = new DataService();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("category", String.valueOf(category));
				map.put("base_id", String.valueOf(base_id));
				// Uploads the file with category and base_id as fields; the reply's success flag
				// picks 0 or 1, and any exception, such as a missing key, leaves 2 with photo
				// null.
				JSONObject json = ds.uploadPhoto(filename, map);
				if (json.getBoolean("success")) {
					photo = JsonHelper.jsonToObject(json, Photo.class);
					result = 0;
				} else {
					result = 1;
				}

			} catch (JSONException e) {
				AutoLog.e(e.getMessage());

			} catch (Exception e) {
				AutoLog.e(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			super.onPostExecuteCore(result);
			// photo is null unless result is 0.
			callback.inPostExecuteCore(result, photo);
		}
	}

	public interface PhotoUploadCallback {

		void beforeTaskExecute();

		void inPostExecuteCore(Integer result, Photo photo);

	}

	public void uploadPhoto(String filename, int category, long base_id, PhotoUploadCallback callback) {
		// beforeTaskExecute runs on the calling thread before the task is started.
		callback.beforeTaskExecute();
		new PhotoTask(filename, category, base_id, callback).execute();
	}
	
	/**
	 * Looks for a dot only in the last four characters, as in a three-letter extension: x/a.jpg
	 * becomes x/a-m.jpg; null, empty or the text "null" give null.
	 */
	public static String getPhotoURL_M(String url){
		String result = null;
		if (url != null && !"".equals(url) && !"null".equals(url)) {
			String prefix = null;
			String suffix = null;
			int dotidx = url.indexOf(".", url.length()-4);
			prefix = url.substring(0, dotidx);
			suffix = url.substring(dotidx);
			result = prefix+"-m"+suffix;
		}
		return result;
	}
	/**
	 * Same as getPhotoURL_M with -s, e.g. x/a.jpg becomes x/a-s.jpg.
	 */
	public static String getPhotoURL_S(String url){
		String result = null;
		if (url != null && !"".equals(url) && !"null".equals(url)) {
			String prefix = null;
			String suffix = null;
			int dotidx = url.indexOf(".", url.length()-4);
			prefix = url.substring(0, dotidx);
			suffix = url.substring(dotidx);
			result = prefix+"-s"+suffix;
		}
		return result;
	}
	/**
	 * Same as getPhotoURL_M with -f, e.g. x/a.jpg becomes x/a-f.jpg.
	 */
	public static String getPhotoURL_F(String url){
		String result = null;
		if (url != null && !"".equals(url) && !"null".equals(url)) {
			String prefix = null;
			String suffix = null;
			int dotidx = url.indexOf(".", url.length()-4);
			prefix = url.substring(0, dotidx);
			suffix = url.substring(dotidx);
			result = prefix+"-f"+suffix;
		}
		return result;
	}
	
	
}
