/*
 * Loads a photo, either the camera's temporary file or a picked content URI, shrinks it while
 * decoding and rescales it so its shorter side lies between 322dp and 600dp, then shows it in an
 * ImageView placed by a Matrix. Touch drags and pinches and the rotate and zoom buttons all edit
 * the shared matrix and savedMatrix. On OK the 312dp frame is mapped back into bitmap pixels and
 * cut out. The result is written to a file with a random name and uploaded. When the upload
 * finishes, the user's photo URL is stored locally and the screen returns RESULT_OK.
 */
package com.syrolia.chengchebao.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Photo;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.util.Constants;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.FrameView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CropImageActivity extends BaseActivity {

	Button cancel;
	Button submit;
	Button rotate;
	Button zoomin;
	Button zoomout;
	ImageView orgImage;
	FrameView frameView;
	Bitmap orgBitmap;
	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AutoLog.i("CropImageActivity:onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);

		user = UserHelper.getCurrentUser();

		Intent data = getIntent();
		// A missing extra yields 0, which matches neither request code, so uriTmpImg stays null.
		int source = data.getIntExtra(Constants.KEY_PHOTO_SOURCE, 0);

		Uri uriTmpImg = null;
		switch (source) {
		case Constants.REQ_CODE_TAKE_PHOTO:
			uriTmpImg = Uri.fromFile(new File(CloudApp
					.getPhotoPath("temp.jpg", false)));
			break;
		case Constants.REQ_CODE_SELECT_PHOTO:
			uriTmpImg = data.getData();
			break;
		}

		ContentResolver cr = CloudApp.getContext().getContentResolver();
		try {
			InputStream in = cr.openInputStream(uriTmpImg);

			// 压缩图片
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size comes from a separate bounds-only decode, because this stream is
			// consumed by the real decode.
			options.inSampleSize = computeSampleSize(uriTmpImg);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

			Matrix matrix = new Matrix();

			// At most one of the two rescales below applies, since 600dp exceeds 322dp. If
			// dip2px(600) is 1200, a 1600px shorter side gets scale 0.75 and ends at 1200px.
			int minWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());

			if (minWidth > Utils.dip2px(600)) {
				float scale = ((float) Utils.dip2px(600)) / ((float) minWidth);
				matrix.postScale(scale, scale);
			}

			if (minWidth < Utils.dip2px(322)) {
				float scale = ((float) Utils.dip2px(322)) / ((float) minWidth);
				matrix.postScale(scale, scale);
			}

			// The matrix holds only the uniform scale chosen above. filter false skips bilinear
			// smoothing.
			orgBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, false);

		} catch (Exception e) {
			e.printStackTrace();
			// An unknown source or an unreadable image leaves no bitmap to crop, so the screen
			// closes with a notice.
			ToastHelper.showError("无法读取这张图片");
			finish();
		}
		frameView = (FrameView) findViewById(R.id.cropimage_frame);

		cancel = (Button) findViewById(R.id.NavigationLeftButton);
		submit = (Button) findViewById(R.id.NavigationRightButton);
		cancel.setText(getString(R.string.btn_cancel));
		submit.setText(getString(R.string.btn_ok));

		rotate = (Button) findViewById(R.id.cropimage_rotate);
		zoomin = (Button) findViewById(R.id.cropimage_zoomin);
		zoomout = (Button) findViewById(R.id.cropimage_zoomout);

		cancel.setOnClickListener(new ClickEvent());
		submit.setOnClickListener(new ClickEvent());
		rotate.setOnClickListener(new ClickEvent());
		zoomin.setOnClickListener(new ClickEvent());
		zoomout.setOnClickListener(new ClickEvent());

		orgImage = (ImageView) findViewById(R.id.cropimage_origin_iv);
		orgImage.setOnTouchListener(new MoveListener());
		orgImage.setImageBitmap(orgBitmap);

		imagePoint = new PointF();
		touchPoint = new PointF();
		imagePoint.set(orgImage.getLeft(), orgImage.getTop());

	}

	static final int NONE = 0;
	static final int DRAG = 1; // 拖拽
	static final int ZOOM = 2; // 缩放

	/**
	 * Written by the touch listener, which uses it to choose how each ACTION_MOVE is applied.
	 */
	int mode = NONE;

	/**
	 * Finger spacing when the second finger lands. Later spacings are divided by it to get the
	 * pinch scale.
	 */
	float oldDist = 1f;
	PointF start = new PointF();
	PointF mid = new PointF();

	/**
	 * matrix is the live transform shown on the ImageView. savedMatrix is its snapshot at gesture
	 * start and after each button press. Moves rebuild matrix from the snapshot, so deltas never
	 * pile up, and submit reads the snapshot.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	/**
	 * Distance between the first two pointers, so it needs two fingers down. Points (0,0) and
	 * (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Average of the first two pointers, used as the pinch pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private class MoveListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking removes the pointer-index bits, so a second or later finger still matches
			// POINTER_DOWN and POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers closer than 5px do not start a zoom, which keeps the divisor away from
				// zero. The mode stays DRAG.
				if (oldDist > 5f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture. The remaining finger does nothing until a
				// new ACTION_DOWN.
				savedMatrix.set(matrix);
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					// The offset is measured from the touch-down point and applied to the
					// snapshot. A finger that has moved 30px right adds exactly 30 to the
					// translation.
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 5f) {
						matrix.set(savedMatrix);
						// Fingers that start 100px apart and end 150px apart give a scale of 1.5
						// around mid.
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			}

			orgImage.setImageMatrix(matrix);

			return false;
		}

	}

	private PointF imagePoint = null;
	private PointF touchPoint = null;

	private void finishCrop() {
		finish();
	}

	int degrees = 0;

	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (cancel == v) {
				finishCrop();
			} else if (submit == v) {

				
				float[] values = new float[9];
				savedMatrix.getValues(values);

				AutoLog.d("############" + orgBitmap.getWidth());
				AutoLog.d("############"
						+ Math.max((int) ((frameView.getLeft() - values[2]) / values[0]),
								0));
				AutoLog.d("############" + (values[0] > 0));
				AutoLog.d("############" + Utils.dip2px((((float)312)/values[0])));
				
				
				// The crop box is the 312dp frame mapped back through the image matrix into bitmap
				// pixels, so a drag, zoom or rotation moves and sizes it as it moved the image. It
				// never starts below 0 nor is larger than the bitmap.
				int w = Utils.dip2px(312);
				int h = Utils.dip2px(312);
				
				int x = frameView.getLeft();
				int y = frameView.getTop();

				Matrix inverse = new Matrix();
				savedMatrix.invert(inverse);
				RectF box = new RectF(x, y, x + w, y + h);
				// If savedMatrix scales by 2 and shifts x by -100, a frame at left 20 and 624px
				// wide maps to bitmap left 60 and width 312.
				inverse.mapRect(box);
				// Width and height are capped at the bitmap size, and the origin is clamped at 0,
				// before the edge checks below.
				w = Math.min(Math.round(box.width()), orgBitmap.getWidth());
				h = Math.min(Math.round(box.height()), orgBitmap.getHeight());
				x = Math.max((int) box.left, 0);
				y = Math.max((int) box.top, 0);
				
				AutoLog.d("########## values:["+values[0]+","+values[1]+","+values[2]+","+values[3]+","+values[4]+","+values[5]+","+values[6]+","+values[7]+","+values[8]+"]");
				AutoLog.d("########## ow:" + orgBitmap.getWidth());
				AutoLog.d("########## oh:" + orgBitmap.getHeight());
				AutoLog.d("########## x:" + x);
				AutoLog.d("########## y:" + y);
				AutoLog.d("########## w:" + w);
				AutoLog.d("########## h:" + h);

				// A box that overruns the right edge is moved to x = 0. w is already at most the
				// width, so the region fits. For width 1000, x 800 and w 400, x becomes 0.
				if((x+w) > orgBitmap.getWidth()){
					x = 0;
				}

				if((y+h) > orgBitmap.getHeight()){
					y = 0;
				}
				
				// The live matrix is passed again, so its rotation and scale are applied to the
				// cut pixels.
				Bitmap croppedBitmap = Bitmap.createBitmap(orgBitmap, x, y, w, h, matrix, false);

				// A random UUID gives every upload its own file.
				String uploadingImageName = UUID.randomUUID().toString() + ".jpg";
				boolean isReturnFilename = false;
				String filename = CloudApp.getPhotoPath(uploadingImageName, isReturnFilename);
				// 保存方法

				byte[] photoData = PhotoHelper.bitmap2Bytes(croppedBitmap);

				OutputStream myOutput;
				try {
					myOutput = new FileOutputStream(filename);

					myOutput.write(photoData);
					myOutput.flush();
					myOutput.close();

					// beforeTaskExecute shows the wait dialog. When the upload finishes,
					// inPostExecuteCore copies the new photo URL into user, saves it, closes the
					// dialog and returns RESULT_OK.
					PhotoHelper.getInstance().uploadPhoto(filename,
							PhotoHelper.PHOTO_CATEGORY_USER, user.getUser_id(),
							new PhotoHelper.PhotoUploadCallback() {
						

								@Override
								public void inPostExecuteCore(Integer count,
										Photo task_photo) {
									user.setPhoto_url(task_photo.getPhoto_url());
									// 不保存到远程
									
									UserHelper.saveUserToLocal(user);
									
									closeWaitDialog();
									Intent it=new Intent();
									setResult(RESULT_OK,it);
									finishCrop();
									
								}

								

								@Override
								public void beforeTaskExecute() {
									waitDialog(null,"上传中，请稍后");
								}
							});

				} catch (Exception e) {
					// A failed write or upload start only prints the trace, and the screen stays
					// open.
					e.printStackTrace();
				}

			} else if (rotate == v) {
				matrix.set(savedMatrix);
				int w = Utils.dip2px(312);
				int h = Utils.dip2px(312);
				int x = frameView.getLeft();
				int y = frameView.getTop();
				degrees += 90;
				// setRotate replaces the whole matrix, dropping any earlier drag or zoom. The
				// pivot is the centre of the 312dp frame, and degrees grows by 90 with each press.
				matrix.setRotate(degrees, w / 2 + x, h / 2 + y);
				orgImage.setImageMatrix(matrix);
				// The rotation is saved so the next drag or zoom starts from it.
				savedMatrix.set(matrix);
			} else if (zoomin == v) {
				matrix.set(savedMatrix);
				// Scaling is about the view's origin, not the frame. 0.8 is 1/1.25, so one zoom-in
				// followed by one zoom-out cancels out.
				float scale = 1.25f;
				matrix.postScale(scale, scale);

				float[] values = new float[9];
				matrix.getValues(values);

				orgImage.setImageMatrix(matrix);
				savedMatrix.set(matrix);
			} else if (zoomout == v) {
				matrix.set(savedMatrix);
				float scale = 0.8f;
				matrix.postScale(scale, scale);
				orgImage.setImageMatrix(matrix);
				savedMatrix.set(matrix);
			}
		}

	}
	
	
	/**
	 * 计算图片的缩放值
	 */
	private int computeSampleSize(Uri uri) {
		// Doubles the power-of-two sample size while both halved dimensions stay at or above
		// 400px. A 3000x2000 image goes 1, 2, 4 and stops at 4, since 3000/8 is 375. It decodes to
		// 750x500.
		int inSampleSize = 1;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the dimensions are read, with no pixels allocated.
			o.inJustDecodeBounds = true;

			ContentResolver cr = CloudApp.getContext()
					.getContentResolver();
			InputStream in = cr.openInputStream(uri);

			BitmapFactory.decodeStream(in, null, o);

			while (true) {
				// A failed bounds decode leaves outWidth at -1, which breaks at once and returns
				// 1.
				if ((o.outWidth / inSampleSize / 2) < 400
						|| (o.outHeight / inSampleSize / 2) < 400) {
					break;
				}
				inSampleSize *= 2;
			}

		} catch (Exception e) {
			// 发生异常时直接返回1
			inSampleSize = 1;
		}

		return inSampleSize;
	}

}
