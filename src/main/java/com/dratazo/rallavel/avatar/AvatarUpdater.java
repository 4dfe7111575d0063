/*
 * Runs the avatar change flow: the picker dialog leads to the camera or the gallery, then a crop,
 * then decode, downscale and local save, then upload, then a submit of the avatar field and a
 * result toast. The host activity must forward its onActivityResult calls here. imageUri is shared
 * state across the steps: it holds the camera output file, and cropImage then replaces it with the
 * crop output file that the REQUEST_CROP result reads.
 */
package com.dratazo.rallavel.avatar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.avatar.AvatarDialog.AvatarDialogCallback;
import com.rallavel.control.UserManager;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.FileUtil;
import com.dratazo.common.util.Logger;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.User;

import java.io.File;

public class AvatarUpdater {

	private Activity activity;
	private ProgressDialog progressDialog;
	private Uri imageUri;

	/**
	 * Request codes let onActivityResult tell the gallery, camera and crop results apart.
	 */
	private static final int REQUEST_PICK = 100;
	private static final int REQUEST_CAPTURE = 200;
	private static final int REQUEST_CROP = 300;

	public AvatarUpdater(Activity activity) {
		this.activity = activity;
	}

	public void showPicker() {
		AvatarDialog dialog = new AvatarDialog(activity);
		dialog.setListener(new AvatarDialogCallback() {

			@Override
			public void onTake() {
				openCamera();
			}

			@Override
			public void onChoose() {
				openGallery();
			}
		});
		dialog.show();
	}

	private void openCamera() {
		// Cleared so an earlier file is not reused when no camera app is found and nothing starts.
		imageUri = null;
		Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					createImageUri());
			activity.startActivityForResult(captureIntent, REQUEST_CAPTURE);
		}
	}

	/**
	 * Creates a timestamped .jpg under the app's external Pictures directory; it also stores the
	 * result in imageUri as a side effect.
	 */
	private Uri createImageUri() {
		File dir = activity
				.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File photo = new File(dir, System.currentTimeMillis() + ".jpg");
		FileUtil.ensureFile(photo);
		imageUri = Uri.fromFile(photo);
		return imageUri;
	}

	private void openGallery() {
		try {
			imageUri = null;
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(pickIntent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any result that is not RESULT_OK is ignored. A picked image goes to the crop step with the
	 * gallery URI, and a capture goes to it with the imageUri file. A crop result uploads
	 * imageUri, which by then points to the crop output.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getData() != null) {
				cropImage(data.getData());
			}
		} else if (requestCode == REQUEST_CAPTURE
				&& resultCode == Activity.RESULT_OK) {
			if (imageUri != null) {
				cropImage(imageUri);
			}
		} else if (requestCode == REQUEST_CROP
				&& resultCode == Activity.RESULT_OK) {
			if (imageUri != null) {
				new BitmapUploadTask(imageUri).execute();
			}
		}
	}

	private class BitmapUploadTask extends AsyncTask<Void, Void, Boolean> {
		private Uri uri;
		private Bitmap bitmap;
		private File file;
		private String fileName;

		public BitmapUploadTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Tries to decode up to 15 times, waiting 200 ms after each null result, so about 3 s
			// in total while the crop output may still be written. Any exception stops the
			// retries.
			int count = 0;
			while (count < 15) {
				try {
					bitmap = BitmapFactory.decodeFile(this.uri.getPath());
					if (bitmap == null) {
						Logger.log("avatar", "bitmap is null, wait");
						// wait needs this object's monitor, hence the synchronized block.
						synchronized (this) {
							this.wait(200);
							++count;
						}
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			if (bitmap == null) {
				Logger.log("avatar", "bitmap is null, abort");
				return false;
			}
			int expectedWidth = 120;
			int expectedHeight = 120;
			// Either side above 120 forces a 120x120 scale without keeping the aspect ratio: a
			// 280x280 crop becomes 120x120, while 100x100 stays as it is.
			if (bitmap.getWidth() > expectedWidth
					|| bitmap.getHeight() > expectedHeight) {
				Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap, expectedWidth, expectedHeight,
						true);
				bitmap.recycle();
				bitmap = outputBitmap;
			}
			Context context = activity.getApplicationContext();
			User userInfo = UserManager.getInstance().getUserInfo(context);
			if (userInfo == null) {
				return false;
			}
			// The saved name joins the user id with the bitmap's hash code, e.g. id 7 gives
			// "7_<hash>.png" in the app's private files directory.
			String simpleName = String.format("%s.png", bitmap.hashCode());
			String saveName = String.format("%s_%s", userInfo.id, simpleName);
			File saveFile = new File(activity.getFilesDir(), saveName);
			FileUtil.saveBitmap(saveFile, bitmap);
			fileName = saveName;
			file = saveFile;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the progress dialog stays open until the upload result closes it. The
			// local user record has its avatar cleared and note set to the local file path.
			if (result && !TextUtils.isEmpty(fileName) && file != null) {
				uploadAvatar(activity, fileName, file);
				// 更新用户头像到本地
				User userInfo = UserManager.getInstance().getUserInfo(activity);
				if (userInfo != null) {
					userInfo.avatar = null;
					userInfo.note = file.getAbsolutePath();
					UserManager.getInstance().saveUserInfo(activity, userInfo);
				}
			} else {
				dismissProgress();
			}
		}
	}

	/**
	 * Asks for a square 280x280 crop written to a new file from createImageUri, which replaces
	 * imageUri before the crop activity starts.
	 */
	private void cropImage(Uri uri) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 280);
			intent.putExtra("outputY", 280);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
			activity.startActivityForResult(intent, REQUEST_CROP);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the file in the background. On success it submits the returned avatar as the user's
	 * "avatar" field and reports the outcome through showResult; a failed upload shows a toast and
	 * dismisses the progress dialog.
	 */
	private void uploadAvatar(final Context context, String fileName, final File file) {
		// 上传图片到服务器
		new AsyncTask<Void, Void, HttpResponse>() {

			@Override
			protected HttpResponse doInBackground(Void... params) {
				return RallaVelApi.uploadAvatar(context, file.getAbsolutePath());
			}
			
			protected void onPostExecute(HttpResponse result) {
				handleResult(result);
			};
			
			protected void handleResult(final HttpResponse response) {
				ThreadUtil.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (ResponseUtils.isSuccess(response)) {
							User user = (User) ResponseUtils.getData(response);
							UserManager.getInstance().submitUserField(context, "avatar", user.avatar.toString(),
									new UserManager.RequestCallback() {
								
								@Override
								public void onStart() {
								}
								
								@Override
								public void onComplete(HttpResponse response) {
									String errorMsg = null;
									// Only a 400 response supplies a server message; any other
									// failure falls back to the generic string.
									if (ResponseUtils.getCode(response) == 400) {
										errorMsg = ResponseUtils.getMessage(response);
									}
									boolean success = ResponseUtils.isSuccess(response);
									showResult(success, errorMsg);
								}
							});
						} else {
							Toast.makeText(activity, R.string.error_update_fail, Toast.LENGTH_SHORT).show();
							dismissProgress();
						}
					}
				});
				super.onPostExecute(response);
			}
		}.execute();
	}

	/**
	 * Always closes the progress dialog first, then shows success, the server message, or the
	 * generic failure text.
	 */
	private void showResult(boolean success, String msg) {
		dismissProgress();
		if (success) {
			Toast.makeText(activity, R.string.msg_update_success, Toast.LENGTH_SHORT).show();
		} else {
			// 头像提交失败
			if (TextUtils.isEmpty(msg)) {
				Toast.makeText(activity, R.string.error_update_fail, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showProgress() {
		// Skips showing the dialog when the activity is finishing; one ProgressDialog instance is
		// reused.
		if (!activity.isFinishing()) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(activity);
			}
			progressDialog.setMessage(activity.getString(R.string.avatar_uploading));
	        progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
