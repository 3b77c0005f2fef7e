/*
 * These tests drive the account screens end to end under Robolectric. Each test starts from the
 * logo screen, or from a profile reached through the login dialog, and clicks views by id. It then
 * checks texts, toasts, started Intents and the current user held by UserHelper. Background work
 * is awaited with Host.waitFor polling a Callable, and activity results are handed back by hand
 * with receiveResult. The photo tests write real JPEG files with ImageIO, and the pinch test reads
 * the uploaded crop back to check its pixels.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.syrolia.chengchebao.activity.AgreementActivity;
import com.syrolia.chengchebao.activity.CropImageActivity;
import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.RegisterActivity;
import com.syrolia.chengchebao.activity.RouteListActivity;
import com.syrolia.chengchebao.activity.UserActivity;
import com.syrolia.chengchebao.activity.UserCommentActivity;
import com.syrolia.chengchebao.helper.DialogHelper;
import com.syrolia.chengchebao.helper.UserHelper;

/** Log in, register, profile and profile photo, from the main page. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void setUp() {
		Host.prepare();
		Host.locate(31.212984, 121.593595);
		// The stack is static, so dialogs an earlier test left there would spoil the emptiness
		// check in the login test.
		DialogHelper.alertDialogStack.clear();
	}

	/** The app's start, up to the main page. */
	private static MainTabActivity start() {
		Host.open(LogoActivity.class, null);
		return Host.follow(MainTabActivity.class);
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The login dialog, from the main page's login button. */
	private static AlertDialog loginDialog(MainTabActivity tabs) {
		tabs.findViewById(R.id.loginButton).performClick();
		// The click is expected to open the dialog at once, so the latest alert dialog is taken to
		// be the login dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void submit(AlertDialog dialog, String email, String pwd) {
		((EditText) dialog.findViewById(R.id.login_edt_email)).setText(email);
		((EditText) dialog.findViewById(R.id.login_edt_password)).setText(pwd);
		dialog.findViewById(R.id.submit).performClick();
	}

	/**
	 * The account name changes only after the login finishes, so a direct assert would race it;
	 * this polls until the text equals expected.
	 */
	private static void waitForText(final View root, final int id, final String expected) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(root, id));
			}
		});
	}

	/**
	 * The screens call finish only once their save, registration or upload has come back, so the
	 * tests poll isFinishing.
	 */
	private static void waitForFinish(final Activity a) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** The main page, logged in through the login dialog, then the profile opened from the account name. */
	private static UserActivity profile() {
		// This sets up the account the login below uses; the dialog is then filled with the
		// matching credentials.
		Host.account("li@example.com", "小李", "secret1");
		MainTabActivity tabs = start();
		submit(loginDialog(tabs), "li@example.com", "secret1");
		// Clicking the account name before the login has shown it would act on the anonymous
		// state.
		waitForText(tabs.getWindow().getDecorView(), R.id.account_name, "小李");
		tabs.findViewById(R.id.account_name).performClick();
		return Host.follow(UserActivity.class);
	}

	@Test
	public void loginShowsTheNameInsteadOfTheLoginButton() {
		Host.account("li@example.com", "小李", "secret1");
		MainTabActivity tabs = start();
		assertEquals("匿名用户", text(tabs.getWindow().getDecorView(), R.id.account_name));
		// The user name goes into the email field, and the email assert below shows it still logs
		// in to the same account.
		submit(loginDialog(tabs), "小李", "secret1");
		waitForText(tabs.getWindow().getDecorView(), R.id.account_name, "小李");
		assertEquals(View.GONE, tabs.findViewById(R.id.loginButton).getVisibility());
		assertEquals("li@example.com", UserHelper.getCurrentUser().getEmail());
		assertTrue(DialogHelper.alertDialogStack.isEmpty()); // the closed login and wait dialogs are let go
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServersError() {
		Host.account("li@example.com", "小李", "secret1");
		MainTabActivity tabs = start();
		AlertDialog dialog = loginDialog(tabs);
		submit(dialog, "", "secret1");
		// Empty fields are refused with a toast before any request is made. The dialog stays open,
		// so the same dialog is filled again.
		assertEquals("请输入邮箱！", ShadowToast.getTextOfLatestToast());
		submit(dialog, "li@example.com", "");
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());

		submit(dialog, "li@example.com", "wrong99");
		// A wrong password reaches the server, and its error comes back later as a toast, so the
		// toast is awaited.
		Host.waitToast("用户名或密码错误！");
		assertFalse(UserHelper.isLogin());
		assertEquals("匿名用户", text(tabs.getWindow().getDecorView(), R.id.account_name));
	}

	@Test
	public void registerChecksTheEmailShowsTheAgreementAndLogsIn() {
		MainTabActivity tabs = start();
		tabs.findViewById(R.id.loginButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reg_link).performClick();
		final RegisterActivity reg = Host.follow(RegisterActivity.class);
		// The city spinner fills in the background. The form is submitted only after it has
		// entries, since the last assert expects a city id above 0.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) reg.findViewById(R.id.city)).getCount() > 0;
			}
		});

		reg.findViewById(R.id.reg_agreement_link).performClick();
		AgreementActivity agreement = Host.follow(AgreementActivity.class);
		// The agreement is a page bundled in the app's assets, loaded into the WebView.
		assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) agreement.findViewById(R.id.agreement_content)).getLastLoadedUrl());

		View root = reg.getWindow().getDecorView();
		// An email without an at sign is refused by the form itself, and the screen stays open.
		type(root, R.id.reg_email, "wang.example.com");
		type(root, R.id.reg_username, "老王");
		type(root, R.id.reg_password, "secret2");
		// The agreement is accepted once here; the second submit below relies on it still being
		// accepted.
		reg.findViewById(R.id.reg_agreement).performClick();
		reg.findViewById(R.id.register_submit).performClick();
		assertEquals("请输入正确的邮箱地址！", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());

		type(root, R.id.reg_email, "wang@example.com");
		reg.findViewById(R.id.register_submit).performClick();
		waitForFinish(reg);
		// The registration result is delivered to the main tabs by hand, and the tabs then show
		// the new account's name.
		shadowOf((Activity) tabs).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("老王", text(tabs.getWindow().getDecorView(), R.id.account_name));
		assertEquals("wang@example.com", UserHelper.getCurrentUser().getEmail());
		assertTrue(UserHelper.getCurrentUser().getCity_id() > 0);
	}

	@Test
	public void loggingInOnTheAnonymousProfileOffersTheEditPage() {
		Host.account("li@example.com", "小李", "secret1");
		start();
		// The profile is opened directly rather than from the account name, so it starts anonymous
		// and without an edit button.
		UserActivity user = Host.open(UserActivity.class, new Intent(Host.app(), UserActivity.class));
		assertEquals(View.GONE, user.findViewById(R.id.editButton).getVisibility());
		user.findViewById(R.id.loginButton).performClick();
		submit(ShadowAlertDialog.getLatestAlertDialog(), "li@example.com", "secret1");
		// Logging in from the profile's own button updates this screen in place.
		waitForText(user.getWindow().getDecorView(), R.id.account_name, "小李");
		assertEquals(View.VISIBLE, user.findViewById(R.id.editButton).getVisibility());
	}

	@Test
	public void profileShowsTheAccountAndSavesTheForm() {
		final UserActivity user = profile();
		View root = user.getWindow().getDecorView();
		assertEquals("小李", text(root, R.id.account_name));
		// A fresh account shows level 1, no progress toward 1000, and no distance or time.
		assertEquals("等级 1", text(root, R.id.account_level));
		assertEquals("0/1000", text(root, R.id.account_lvdtl));
		assertEquals("0.0公里,0.0小时", text(root, R.id.account_exper));

		user.findViewById(R.id.user_path).performClick();
		// These two entries only start other screens, so only the started Intents are checked and
		// neither screen is opened.
		assertEquals(RouteListActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		user.findViewById(R.id.user_comment).performClick();
		assertEquals(UserCommentActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		user.findViewById(R.id.editButton).performClick();
		// The edit button flips the ViewFlipper to its second child, the form.
		assertEquals(1, ((ViewFlipper) user.findViewById(R.id.mainFlipper)).getDisplayedChild());
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) user.findViewById(R.id.city)).getCount() > 0;
			}
		});
		((Spinner) user.findViewById(R.id.sex)).setSelection(2);
		type(root, R.id.old_password, "secret1");
		// A five-character new password fails the six-character minimum before any request is
		// made.
		type(root, R.id.new_password, "short");
		user.findViewById(R.id.save_submit).performClick();
		assertEquals("密码至少需要6位！", ShadowToast.getTextOfLatestToast());

		type(root, R.id.new_password, "secret9");
		user.findViewById(R.id.save_submit).performClick();
		// On success the screen toasts and finishes. The city check shows that the form's city
		// selection was saved along with the rest.
		waitForFinish(user);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("f", UserHelper.getCurrentUser().getSex());
		assertTrue(UserHelper.getCurrentUser().getCity_id() > 0);
	}

	/**
	 * Android's media store, as far as an old app's camera Intent meets it: on starting the camera,
	 * Android has it scan the file the picture is to go to and passes on the Uri it hands back;
	 * here that is the file's own Uri.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The method and extras are ignored; every call answers with the file Uri of the path
		 * given in arg.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			// The test never reaches the remaining methods: onCreate reports success and the data
			// methods return null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void photoFromTheCameraOpensTheCropScreen() throws Exception {
		// The provider is registered under the media store's authority before the profile opens,
		// so the camera launch reaches it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		UserActivity user = profile();
		user.findViewById(R.id.account_photo).performClick();
		// Item 0 of the photo dialog starts the camera and item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent take = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());

		// the camera's part: it writes the picture where it was asked to and hands back no Intent
		Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A real JPEG is written where the app asked, so the crop screen has something to decode.
		ImageIO.write(new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		// The result carries no Intent, so the app must find the picture through the EXTRA_OUTPUT
		// path it chose itself.
		shadowOf(user).receiveResult(take, Activity.RESULT_OK, null);
		CropImageActivity crop = Host.follow(CropImageActivity.class);
		// A set orgBitmap shows that the crop screen decoded the camera's file.
		assertNotNull(ReflectionHelpers.getField(crop, "orgBitmap"));
	}

	@Test
	public void photoFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
		final UserActivity user = profile();
		user.findViewById(R.id.account_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// the gallery's part: it hands back a picture
		File picture = new File(Host.app().getCacheDir(), "picked.jpg");
		ImageIO.write(new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CropImageActivity crop = Host.follow(CropImageActivity.class);
		// The navigation bar's right button confirms the crop; its result is then handed back to
		// the profile by hand.
		crop.findViewById(R.id.NavigationRightButton).performClick();
		waitForFinish(crop);
		shadowOf(user).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// a finished crop does not open the crop screen again
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// The stored photo name ends in .jpg; the photo view is awaited after that because it
		// fills in later.
		assertNotNull(UserHelper.getCurrentUser().getPhoto_url());
		assertTrue(UserHelper.getCurrentUser().getPhoto_url().endsWith(".jpg"));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) user.findViewById(R.id.account_photo)).getDrawable() != null;
			}
		});
	}

	/** The gallery hands back this picture; the crop screen opens on it. */
	private static CropImageActivity cropPicked(UserActivity user, Uri picture) {
		user.findViewById(R.id.account_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(Host.app()).getNextStartedActivity();
		// The gallery's answer carries the picture as the Intent's data; the file need not exist.
		shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		return Host.follow(CropImageActivity.class);
	}

	@Test
	public void aPictureThatCannotBeReadClosesTheCropScreen() {
		UserActivity user = profile();
		// the picked picture is gone by the time the crop screen reads it
		CropImageActivity crop = cropPicked(user, Uri.fromFile(new File(Host.app().getCacheDir(), "gone.jpg")));
		// The crop screen finishes itself while starting up and explains why with a toast.
		assertTrue(crop.isFinishing());
		assertEquals("无法读取这张图片！", ShadowToast.getTextOfLatestToast());
	}

	/** A touch of one or two fingers at these points. */
	private static MotionEvent touch(int action, float... xy) {
		// xy holds x, y pairs, and pointer ids follow their order: two pairs give pointers 0 and
		// 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0 and x and y precision are 1; meta state, buttons, device,
		// edge flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Native graphics mode makes the bitmap scaling and cropping produce real pixels that can be
	 * read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPinchZoomsThePhotoAndTheCropIsWhatTheFrameShows() throws Exception {
		UserActivity user = profile();
		// a picture whose colour tells where each pixel lies: red is x / 2, green is y / 2
		BufferedImage image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 480; x++)
			for (int y = 0; y < 480; y++)
				image.setRGB(x, y, (x / 2) << 16 | (y / 2) << 8);
		File picture = new File(Host.app().getCacheDir(), "picked.jpg");
		ImageIO.write(image, "jpg", picture);
		CropImageActivity crop = cropPicked(user, Uri.fromFile(picture));

		// two fingers 100 px apart about the frame's centre spread to 200 px
		View frame = crop.findViewById(R.id.cropimage_frame);
		ImageView photo = (ImageView) crop.findViewById(R.id.cropimage_origin_iv);
		// The fingers are placed about the frame's centre, and the last asserts expect the same
		// image point under that centre after the zoom.
		float cx = frame.getLeft() + frame.getWidth() / 2f, cy = frame.getTop() + frame.getHeight() / 2f;
		// Pointer index 1, shifted into the action's index bits, marks the second finger's down
		// and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 50, cy));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, cx - 50, cy, cx + 50, cy));
		// Spreading the fingers from 100 to 200 px apart doubles their distance, so the image
		// scale should become 2.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, cx - 100, cy, cx + 100, cy));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - 100, cy));
		float[] m = new float[9];
		photo.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);

		crop.findViewById(R.id.NavigationRightButton).performClick();
		waitForFinish(crop);
		// the upload is the frame's size, and its centre is what the frame's centre showed
		BufferedImage cropped = ImageIO.read(new URL(Host.app().getString(R.string.photo_server) + UserHelper.getCurrentUser().getPhoto_url()));
		assertEquals(frame.getWidth(), cropped.getWidth());
		assertEquals(frame.getHeight(), cropped.getHeight());
		int centre = cropped.getRGB(cropped.getWidth() / 2, cropped.getHeight() / 2);
		// The centre pixel's red and green must be cx / 2 and cy / 2, meaning image pixel (cx, cy)
		// sits under the frame's centre. For cx = 240 that gives red 120. A tolerance of 4 allows
		// for JPEG loss.
		assertEquals(cx / 2, centre >> 16 & 0xff, 4);
		assertEquals(cy / 2, centre >> 8 & 0xff, 4);
	}
}
