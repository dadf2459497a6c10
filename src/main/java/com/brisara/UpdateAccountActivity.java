/*
 * Lets a logged-in member view and edit their account profile, with an optional profile photo.
 * onCreate reads the stored member, loads the current profile and its two image variants from the
 * server, and wires the buttons. The upload button validates the text fields and sends them in a
 * GET request. On success, a background thread posts the current photo as JPEG bytes, then shows a
 * success or failure dialog. Photos come from the gallery or camera through SelectPhotoDialog and
 * onActivityResult, and ProcessDialogAsyncTask shows a spinner that closes on reply or after a
 * timeout.
 */
package com.brisara;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisara.hk.R;

import common.ImageHttpResponseHandler;
import common.ListHttpResponseHandler;
import common.Utils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class UpdateAccountActivity extends BaseActivity implements ICommon {
	/**
	 * Request codes come in gallery and camera pairs, one pair per image slot; image_button0 and
	 * onActivityResult use only the slot-0 pair, 0 for camera and 1 for gallery.
	 */
	public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST0 = 0;
	public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST0 = 1;
	public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST1 = 2;
	public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST1 = 3;
	public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST2 = 4;
	public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST2 = 5;
	public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST3 = 6;
	public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST3 = 7;
	public static final int COMPANY_COMMENT_ADD_CAMERA_REQUEST4 = 8;
	public static final int COMPANY_COMMENT_ADD_GALLERY_REQUEST4 = 9;

	/**
	 * Permission request codes are delivered to onRequestPermissionsResult, not onActivityResult,
	 * so sharing the values 0 and 1 with the photo codes does not clash.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 0;
	private static final int REQUEST_CAMERA = 1;

	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private static String[] PERMISSIONS_CAMERA = {
			Manifest.permission.CAMERA
	};

	/**
	 * Spinner dialog currently on screen; ProcessDialogAsyncTask replaces it and compares against
	 * it so a task closes only its own dialog.
	 */
	ProgressDialog progressDialog;
	String[] type = null;
	String[] typeCode = null;
	String currentTypeCode = "";

	String name = null;
	/**
	 * Content URI created for the camera to write into; it is saved in onSaveInstanceState because
	 * the activity may be recreated while the camera app is in front.
	 */
	private Uri imageUri = null;
	private Intent intent = null;
	/**
	 * Full-size photo that the upload posts; filled either by the profile image loaded in onCreate
	 * or by a newly picked photo.
	 */
	Bitmap photoBitmap = null;
	Bitmap thumbnailBitmap = null;

	ProcessDialogAsyncTask processDialogAsyncTask = null;
	String lat = null;
	String lon = null;
	/**
	 * Stays -1 until onCreate reads the logged-in member's id; the profile query uses it.
	 */
	int mid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing stored member or a non-int id throws here, which sends the user to the login
		// screen with CLEAR_TOP and returns before any layout is set.
		try {
			HashMap<String, Object> me = getMe();
			mid = (int)me.get("id");
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(this, LoginActivity2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		// Restores the camera output URI so a camera result that arrives after recreation can
		// still be read.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}

		setContentView(R.layout.update_account_activity);

		// Storage and camera permissions are requested in two separate calls, each only when not
		// yet granted.
		int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					this,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}

		permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					this,
					PERMISSIONS_CAMERA,
					REQUEST_CAMERA
			);
		}

		((TextView)this.findViewById(R.id.title_textview)).setText(R.string.title_account);

		initButton();
		// Only image slot 0 has a picker button; the dialog's gallery and camera buttons start
		// activities with these request codes.
		View button = this.findViewById(R.id.image_button0);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new SelectPhotoDialog(UpdateAccountActivity.this, COMPANY_COMMENT_ADD_GALLERY_REQUEST0, COMPANY_COMMENT_ADD_CAMERA_REQUEST0).show();
				}
			});
		}

		button = this.findViewById(R.id.upload_button);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("register button:onClick");

					// An empty email is allowed and sent as an empty value; each field is
					// URL-encoded before it is put into the query string.
					String email = ((TextView)UpdateAccountActivity.this.findViewById(R.id.email_textview)).getText().toString();

					if ((email == null) || ("".equals(email))) {
						email = "";
					}
					try {
						email = URLEncoder.encode(email, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}

					String nickname = ((TextView)UpdateAccountActivity.this.findViewById(R.id.nickname_textview)).getText().toString();

					// Nickname must be 2 to 200 characters long, so "A" is rejected as too short;
					// each failed check shows a message and stops before any request is sent.
					if ((nickname == null) || ("".equals(nickname))) {
						new MessageAlertDialog(UpdateAccountActivity.this.getString(R.string.alert_nickname_empty), UpdateAccountActivity.this).show();
						return;
					} else {
						if (nickname.length() < 2) {
							new MessageAlertDialog(UpdateAccountActivity.this.getString(R.string.alert_nickname_short), UpdateAccountActivity.this).show();
							return;
						} else if (nickname.length() > 200) {
							new MessageAlertDialog(UpdateAccountActivity.this.getString(R.string.alert_nickname_long), UpdateAccountActivity.this).show();
							return;
						}
						try {
							nickname = URLEncoder.encode(nickname, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					String wechat = ((TextView)UpdateAccountActivity.this.findViewById(R.id.wechat_textview)).getText().toString();
					// WeChat id must be 4 to 20 characters, so "abc" is rejected and "abcd"
					// passes.
					if ((wechat == null) || ("".equals(wechat))) {
						new MessageAlertDialog(UpdateAccountActivity.this.getString(R.string.alert_wechat_empty), UpdateAccountActivity.this).show();
						return;
					} else {
						if (wechat.length() < 4) {
							new MessageAlertDialog(UpdateAccountActivity.this.getString(R.string.alert_wechat_short), UpdateAccountActivity.this).show();
							return;
						} else if (wechat.length() > 20) {
							new MessageAlertDialog(UpdateAccountActivity.this.getString(R.string.alert_wechat_long), UpdateAccountActivity.this).show();
							return;
						}
						try {
							wechat = URLEncoder.encode(wechat, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					String description = ((TextView)UpdateAccountActivity.this.findViewById(R.id.description_textview)).getText().toString();

					if (description != null) {
						try {
							description = URLEncoder.encode(description, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The spinner starts before the request so the user sees progress; it closes
					// either in onSuccess or after the task's 8-second sleep.
					UpdateAccountActivity.this.processDialogAsyncTask = new ProcessDialogAsyncTask(UpdateAccountActivity.this.getString(R.string.upload_in_progress));
					UpdateAccountActivity.this.processDialogAsyncTask.execute();
					HashMap<String, Object> me = getMe();

					int id = (int)me.get("id");

					String url = null;
					// The name is the unmasked value kept from the profile load, not the masked
					// text on screen, and it is encoded with Uri.encode.
					if (lat != null && lon != null) {
						url = "https://www.app.example/app/UpdateMemberServlet?member_type=0&device_type=0&id=" + id + "&name=" + Uri.encode(UpdateAccountActivity.this.name) + "&email=" + email + "&wechat=" + wechat + "&nickname=" + nickname + "&description=" + description;
					} else {
						url = "https://www.app.example/app/UpdateMemberServlet?member_type=0&device_type=0&id=" + id + "&name=" + Uri.encode(UpdateAccountActivity.this.name) + "&email=" + email + "&wechat=" + wechat + "&nickname=" + nickname + "&description=" + description;
					}

					System.out.println("button:onClick url = " + url);
					Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
						@Override
						public void onSuccess(final HashMap<String, Object> result) {
							// The reply's success must be 1; any other value shows the failure
							// dialog without uploading an image.
							int success = (int)result.get("success");
							System.out.println("register button:onClick success = " + success);

							if (UpdateAccountActivity.this.processDialogAsyncTask != null) {
								UpdateAccountActivity.this.processDialogAsyncTask.close();
							}

							if (success == 1) {
								// The member id returned by the server becomes member_id for the
								// image upload.
								final int id = (int)result.get("id");

								// The image POST blocks, so it runs on a plain thread and hands
								// every UI work back through runOnUiThread.
								new Thread(new Runnable() {
									public void run() {
										// One-element array so the inner runnables can change and
										// read the flag; it stays true when there is no photo,
										// which leads to the success dialog.
										final boolean[] uploaded = { true };
										if (UpdateAccountActivity.this.photoBitmap != null) {
											// A second spinner is created here, but its execute
											// runs on the UI thread, since AsyncTask must be
											// started there.
											UpdateAccountActivity.this.processDialogAsyncTask = new ProcessDialogAsyncTask(getString(R.string.upload_image_in_progress) + " 1...");
											UpdateAccountActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													UpdateAccountActivity.this.processDialogAsyncTask.execute();
												}
											});

											String url1 = "https://www.app.example/app/InsertMemberImageServlet?member_type=0&device_type=0&member_id=" + id + "&row=0";
											System.out.println("UpdateAccountActivity:register image button:onClick url = " + url1);

											HttpClient client = Utils.getHttpClient();
											HttpPost httpPost = new HttpPost(url1);
											// The body is raw JPEG bytes at quality 100, not a
											// multipart form.
											httpPost.setHeader("Content-Type", "image/jpg;charset=utf-8");

											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
											byte[] imageData=baos.toByteArray();

											httpPost.setEntity(new ByteArrayEntity(imageData));
											System.out.println("UpdateAccountActivity:register image button");

											try {
												// Only an integer 1 in the first row's success
												// counts as uploaded; a null or different value
												// gives false, and any exception also gives false.
												uploaded[0] = Integer.valueOf(1).equals(Utils.getData(client.execute(httpPost)).get(0).get("success"));
											} catch (Exception e) {
												e.printStackTrace();
												uploaded[0] = false;
											}

											try {
												if (UpdateAccountActivity.this.processDialogAsyncTask != null) {
													UpdateAccountActivity.this.processDialogAsyncTask.close();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// The result dialog is shown on the UI thread after the
										// upload attempt, or right away when there was no photo.
										UpdateAccountActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (!uploaded[0]) {
													new UpdateAccountFailedAlertDialog(UpdateAccountActivity.this).show();
													return;
												}
												new UpdateAccountSuccessAlertDialog(
														UpdateAccountActivity.this).show();
											}
										});
									}
								}).start();
							} else {
								new UpdateAccountFailedAlertDialog(
										UpdateAccountActivity.this).show();
							}
						}
					});

				}
			});
		}

		// The four remove buttons each only clear their matching text field; nothing is sent until
		// upload.
		button = this.findViewById(R.id.remove_company_name_button);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)UpdateAccountActivity.this.findViewById(R.id.company_name_textview)).setText("");
				}
			});
		}

		button = this.findViewById(R.id.remove_nickname_button);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)UpdateAccountActivity.this.findViewById(R.id.nickname_textview)).setText("");
				}
			});
		}

		button = this.findViewById(R.id.remove_description_button);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)UpdateAccountActivity.this.findViewById(R.id.description_textview)).setText("");
				}
			});
		}

		button = this.findViewById(R.id.remove_wechat_button);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView)UpdateAccountActivity.this.findViewById(R.id.wechat_textview)).setText("");
				}
			});
		}

		// Loads the current profile of the member read in onCreate and fills the form.
		String url = "https://www.app.example/app/SelectMemberServlet?member_type=0&device_type=0&id=" + mid;
		System.out.println("refresh url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				System.out.println("refresh success 000");
				// The list is parsed inside the UI runnable so the views can be set directly; any
				// parse or cast error is swallowed and leaves the form empty.
				UpdateAccountActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							List<HashMap<String, Object>> list = Utils.getData(response, "data");
							if (!list.isEmpty()) {
								final HashMap<String, Object> item = list.get(0);
								final int id = (int)item.get("id");
								final String name2 = (String)item.get("name");
								final String email = (String)item.get("email");
								final String wechat = (String)item.get("wechat");
								final String nickname = (String)item.get("nickname");
								System.out.println("refresh success 001 name2 = " + name2);
								final String description = (String)item.get("description");

								// The real name is kept for the update request even though the
								// screen shows a masked version.
								UpdateAccountActivity.this.name = name2;

								// Mask the last four characters of the name
								String nameDisplayString = name2;
								// Names longer than four characters get their last four replaced,
								// so "abcdefgh" shows as "abcdxxxx"; names of four or fewer are
								// shown as they are.
								if ((nameDisplayString != null) && (nameDisplayString.length() > 4)) {
									nameDisplayString = nameDisplayString.substring(0, nameDisplayString.length() - 4) + "xxxx";
								}
								((TextView)UpdateAccountActivity.this.findViewById(R.id.name_textview)).setText(nameDisplayString);

								((TextView)UpdateAccountActivity.this.findViewById(R.id.email_textview)).setText(email);
								((TextView)UpdateAccountActivity.this.findViewById(R.id.wechat_textview)).setText(wechat);
								((TextView)UpdateAccountActivity.this.findViewById(R.id.nickname_textview)).setText(nickname);
								((TextView)UpdateAccountActivity.this.findViewById(R.id.description_textview)).setText(description);

								// replaceAll takes a regular expression, so the dot matches any
								// character; this request turns "0.png" into "1.png" and fills
								// photoBitmap and the visible image view.
								Utils.getImageAsync("https://www.app.example/app" + ((String)item.get("icon_path")).replaceAll("0.png", "1.png"), new ImageHttpResponseHandler() {
									@Override
									public void onSuccessLoadBitmap(final Bitmap bitmap) {
										UpdateAccountActivity.this.photoBitmap = bitmap;
										System.out.println("setListItemView 002:" + bitmap);
										UpdateAccountActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((ImageView)UpdateAccountActivity.this.findViewById(R.id.imageview0)).setVisibility(View.VISIBLE);
												((ImageView)UpdateAccountActivity.this.findViewById(R.id.imageview0)).setImageBitmap(Utils.resizeBitmap(bitmap, UpdateAccountActivity.this, IMAGE_BOUND));
											}
										});
									}
								});
								// The mirror request turns "1.png" into "0.png" and only stores
								// thumbnailBitmap, with no view update.
								Utils.getImageAsync("https://www.app.example/app" + ((String)item.get("icon_path")).replaceAll("1.png", "0.png"), new ImageHttpResponseHandler() {
									@Override
									public void onSuccessLoadBitmap(final Bitmap bitmap) {
										UpdateAccountActivity.this.thumbnailBitmap = bitmap;
										System.out.println("setListItemView 002:" + bitmap);
									}
								});
							}
						} catch (Exception e) {

						}
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		System.out.println("onDestroy");

		// Frees the native pixel memory of both bitmaps and clears the references so nothing else
		// draws them afterwards.
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
		if (thumbnailBitmap != null) {
			thumbnailBitmap.recycle();
			thumbnailBitmap = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	/**
	 * Maps a checkbox to 1 when checked, otherwise 0, for use as a request value.
	 */
	public int getCheck(CheckBox checkBox) {
		if (checkBox.isChecked()) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		System.out.println("onActivityResult request = " + request);
		Bitmap bitmap = null;
		int rotate = 0;

		try {
			// The camera path reads the file path of the image that the camera wrote to imageUri
			// by querying its MediaStore DATA column.
			if (request == COMPANY_COMMENT_ADD_CAMERA_REQUEST0) {
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = UpdateAccountActivity.this.getContentResolver().query(
						imageUri, projection, null, null, null);

				cursor.moveToFirst();
				String filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
				cursor.close();

				ExifInterface exif = new ExifInterface(filePath);
				// EXIF orientation is turned into degrees: ROTATE_90 gives 90, ROTATE_180 gives
				// 180, ROTATE_270 gives 270, and anything else, including a missing tag, gives 0.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				rotate = 0;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				}

				// Decoding is sampled against a 420 by 560 bound to keep memory down before the
				// rotation copy is made.
				int width = 420;
				int height = 560;

				bitmap = Utils.decodeSampledBitmapFromResource(filePath, width, height);

				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				// createBitmap with the rotation matrix returns a new, upright bitmap, and the
				// thumbnail is derived from that rotated copy.
				this.photoBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				if (this.photoBitmap != null) {
					this.thumbnailBitmap = Utils.resizeIcon(this.photoBitmap);
				}
			} else if (request == COMPANY_COMMENT_ADD_GALLERY_REQUEST0) {
				System.out.println("000");
				// The gallery path resolves the picked content URI to a file path the same way;
				// here the cursor stays open until the orientation has been read.
				Uri uri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				cursor.moveToFirst();

				String imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));

				ExifInterface exif = new ExifInterface(imagePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				System.out.println("001 orientation = " + orientation);

				rotate = 0;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				}

				cursor.close();

				int width = 420;
				int height = 560;

				System.out.println("002 columnWidth = " + width + ",columnHeight = " + height);
				bitmap = Utils.decodeSampledBitmapFromResource(imagePath, width, height);

				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				this.photoBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				if (this.photoBitmap != null) {
					this.thumbnailBitmap = Utils.resizeIcon(this.photoBitmap);
				}

				System.out.println("003");
			}

			// Shows the new photo scaled to IMAGE_BOUND in slot 0; any exception in either path is
			// only logged, so a failed pick leaves the screen as it was.
			if (this.thumbnailBitmap != null) {
				ImageView imageView = (ImageView)this.findViewById(R.id.imageview0);
				if (request == COMPANY_COMMENT_ADD_CAMERA_REQUEST0) {
					imageView.setImageBitmap(Utils.resizeBitmap(this.photoBitmap, this, IMAGE_BOUND));
				} else {
					imageView.setImageBitmap(Utils.resizeBitmap(this.photoBitmap, this, IMAGE_BOUND));
				}
				imageView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes first and then sets the custom exit animation, which must follow finish to
		// apply to this transition.
		this.finish();
		this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reads the first grant result for each request code; no other action is taken on the
		// result.
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE:
				if (grantResults.length > 0) {
					int readExternalStorage = grantResults[0];
				}
				break;
			case REQUEST_CAMERA:
				if (grantResults.length > 0) {
					int readCamera = grantResults[0];
				}
				break;
		}
	}

	/**
	 * Holds the two request codes that its buttons pass to startActivityForResult, so
	 * onActivityResult can tell gallery picks from camera shots.
	 */
	class SelectPhotoDialog extends CustomSelectPhotoDialog {
		int galleryId = -1;
		int cameraId = -1;

		public SelectPhotoDialog(Activity context, int galleryId, int cameraId) {
			super(context);
			this.galleryId = galleryId;
			this.cameraId = cameraId;
		}

		@Override
		public String getMessage() {
			return UpdateAccountActivity.this.getString(R.string.confirm_select_photo);
		}

		@Override
		public void setGalleryButtonOnClick() {
			// Opens the system picker on external images; the chosen content URI comes back in the
			// result intent's data.
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, this.galleryId);
		}

		@Override
		public void setCameraButtonOnClick() {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "New Picture");

			values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");
			// Inserts an empty MediaStore row first, so the camera has a URI to write the
			// full-size image to through EXTRA_OUTPUT.
			imageUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			// Create the capture image intent
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Set extended video recording quality
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

			// Set picture uri
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, this.cameraId);
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	class UpdateAccountSuccessAlertDialog extends CustomAlertDialog {
		public UpdateAccountSuccessAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return UpdateAccountActivity.this.getString(R.string.alert_add_item_success);
		}

		@Override
		public void setOkButtonOnClick() {
			// Does nothing when no member is stored, since the lookup needs the stored country
			// code and phone number.
			HashMap<String, Object> me = getMe();
			if (me == null) {
				return;
			}

			String url = "https://www.app.example/app/SelectMemberServlet?" + getToken() + "&member_type=0&device_type=0&country_code=" + me.get("country_code") + "&tel_no=" + me.get("tel_no");

			System.out.println("VerificationCodeConfirmDialog2: requesting member");
			// Replaces the locally stored member with the fresh server copy, deleting the old one
			// before storing, then opens the order form with CLEAR_TOP.
			Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
				@Override
				public void onSuccess(HashMap<String, Object> result) {
					Utils.deleteObject(UpdateAccountActivity.this, "me", "me");
					Utils.storeObject(UpdateAccountActivity.this, "me", "me", result);

					Intent intent = new Intent(UpdateAccountActivity.this, OrderFormActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					UpdateAccountActivity.this.startActivity(intent);
					UpdateAccountActivity.this.overridePendingTransition(R.drawable.moveout, R.drawable.movein);
				}
			});
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	class UpdateAccountFailedAlertDialog extends CustomAlertDialog {
		public UpdateAccountFailedAlertDialog(Context context) {
			super(context);
		}

		@Override
		public String getMessage() {
			return UpdateAccountActivity.this.getString(R.string.alert_add_item_failed);
		}

		@Override
		public void setOkButtonOnClick() {

		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	class MessageAlertDialog extends CustomAlertDialog {
		String message = null;

		public MessageAlertDialog(String message, Context context) {
			super(context);
			this.message = message;
		}

		@Override
		public String getMessage() {
			return this.message;
		}

		@Override
		public void setOkButtonOnClick() {
			// Dismisses the dialog so the user can correct the field that failed validation.
			this.dismiss();
		}

		@Override
		public String getTitle() {
			return "";
		}
	}

	/**
	 * Spinner task: it shows the dialog before running and closes it after an 8-second background
	 * sleep, unless close was already called because the reply arrived.
	 */
	public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
		String message = "";
		ProgressDialog dialog = null;

		public ProcessDialogAsyncTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 000");
			// Cancels any dialog still on screen from an earlier task, so only one spinner is
			// shown at a time.
			if (UpdateAccountActivity.this.progressDialog != null) {
				if (UpdateAccountActivity.this.progressDialog.isShowing()) {
					UpdateAccountActivity.this.progressDialog.cancel();
				}
				UpdateAccountActivity.this.progressDialog = null;
			}
			UpdateAccountActivity.this.progressDialog = ProgressDialog.show(
					UpdateAccountActivity.this, "", this.message, true, false);
			UpdateAccountActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Remembers which dialog this task opened; close compares against it.
			this.dialog = UpdateAccountActivity.this.progressDialog;
			System.out.println("[log][ProgressDialogAsyncTask][onPreExecute] 001");
		}

		@Override
		protected Object doInBackground(String... args) {
			System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
			try {
				// The sleep serves as a timeout: when the server never answers, onPostExecute
				// still closes the spinner after 8 seconds.
				Thread.sleep(8000);
			} catch (Exception e) {

			}
			return null;
		}

		public void close() {
			System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
			// Acts only when the shared dialog is still this task's own, so an older task timing
			// out cannot close a spinner opened by a newer task.
			if (UpdateAccountActivity.this.progressDialog != null && UpdateAccountActivity.this.progressDialog == this.dialog) {
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
				UpdateAccountActivity.this.progressDialog.dismiss();
				if (UpdateAccountActivity.this.progressDialog.isShowing()) {
					UpdateAccountActivity.this.progressDialog.cancel();
				}
				UpdateAccountActivity.this.progressDialog = null;
				System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread after the sleep; when close already ran, the dialog check
			// fails and nothing happens.
			this.close();
		}
	}

}
