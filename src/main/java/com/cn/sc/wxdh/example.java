package com.cn.sc.wxdh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.DroidGap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class example extends DroidGap {
	private boolean mShow;
	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = null;
	private ImageView imageView;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(3000);
				handle.sendEmptyMessage(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (mShow) {
					mShow = false;
					wm.removeView(imageView);
				}
			} else if (msg.what == 1) {
				final Bundle bundle = (Bundle) msg.obj;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						example.this);
				alertDialog.setTitle("有版本新版本升级啦");
				alertDialog.setMessage(bundle.getString("content"));
				alertDialog.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String updateUrl = bundle
										.getString("android_url");
								updateUrl = updateUrl.replace("\\", "");
								Log.i(TAG, "updateUrl-->"
										+ updateUrl);
								downFile(updateUrl);
							}
						});
				alertDialog.setNegativeButton("取消", null);
				alertDialog.create().show();
			} else if (msg.what == 2) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				File apk = new File(Environment.getExternalStorageDirectory(),
						"wxdh.apk");
				intent.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				PackageInfo info = getPackageManager().getPackageArchiveInfo(
						apk.getPath(), 0);
				if (info != null && getPackageName().equals(info.packageName)) {
					example.this.startActivity(intent);
				}
			} else if (msg.what == 3) {
				String homeUrlString = "http://www.navhost.example/weixin.php?ctl=daohang&wxid=14&cs="
						+ MyApplication.cityId;
				Log.i(TAG, "homeUrlString--->" + homeUrlString);
				loadUrl(homeUrlString);
			}
		};
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.context = example.this;
		MyApplication.handler = handle;
		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.wellcome2);
		LayoutParams imageparam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		imageView.setLayoutParams(imageparam);
		createView(imageView);
		mShow = true;
		new Thread(runnable).start();

	}

	private void createView(View view) {
		wm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
		wmParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.format = PixelFormat.RGBA_8888;
		wm.addView(view, wmParams);
	}

	private void downFile(final String url) {
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					if (200 != response.getStatusLine().getStatusCode()) {
						return;
					}
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(
								Environment.getExternalStorageDirectory(),
								"wxdh.apk");
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					handle.sendEmptyMessage(2);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mShow) {
			mShow = false;
			wm.removeView(imageView);
		}
	}

	@Override
	public void onBackPressed() {
		System.exit(0);
	}
}
