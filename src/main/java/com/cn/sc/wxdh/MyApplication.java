package com.cn.sc.wxdh;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";
	public static Context context;

	public static double lng = 1000;
	public static double lat = 1000;
	public static String address = " ";
	public static String cityId = " ";
	public static Handler handler;
	TelephonyManager telephonyManager;
	String imei, model;
	private MyLocationListenner myListener = new MyLocationListenner();
	public LocationClient mLocationClient = null;

	@Override
	public void onCreate() {
		super.onCreate();
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.disableCache(true);
		option.setPoiExtraInfo(true);
		mLocationClient = new LocationClient(this); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		model = Build.MODEL;
	}

	/**
	 * 定位监听，收到位置后保存坐标和地址，停止定位并启动统计线程
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				lng = location.getLongitude();
				lat = location.getLatitude();
				address = location.getAddrStr();
				mLocationClient.stop();
				Statistics ls = new Statistics(imei, model);
				ls.start();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 统计接口
	 * 
	 */
	class Statistics extends Thread {
		String mImeiString = "", mModel = "";

		Statistics(String imeiString, String model) {
			mImeiString = imeiString;
			mModel = model;
		}

		public void run() {
			super.run();
			int i = 0;
			while (lat == 1000 || lng == 1000 || i > 2) {
				i++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			String baseUrl = "http://www.navhost.example/mapp/index.php?i_type=1&r_type=1&act=wxdhtj&imei="
					+ mImeiString
					+ "&xpoint="
					+ lng
					+ "&ypoint="
					+ lat
					+ "&type=" + mModel + "&address=" + address;
			baseUrl = baseUrl.replace(" ", "");
			Log.i("baseUrl--->", baseUrl);
			String statisticsString = getResponse(baseUrl);
			if (!"".equals(statisticsString)) {
				try {
					JSONObject statisticsObject = new JSONObject(
							statisticsString);
					cityId = statisticsObject.optString("cs");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(3);
			}
			PackageManager packageManager = getPackageManager();
			// 获取当前应用的版本名
			PackageInfo packInfo = null;
			String version = "";
			try {
				packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				version = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String updateUrl = "http://www.navhost.example/mapp/index.php?i_type=1&r_type=1&act=wxdhupdate&version=";
			updateUrl = updateUrl + version;
			Log.i("updateUrl--->", updateUrl);
			String updateString = getResponse(updateUrl);
			if (!"".equals(updateString)) {
				try {
					JSONObject jsonObject = new JSONObject(updateString);
					int returnInt = jsonObject.optInt("return");
					if (returnInt == 1) {
						String maxVersion = jsonObject.optString("maxVersion");
						String content = jsonObject.optString("content");
						String android_url = jsonObject
								.optString("android_url");
						Bundle bundle = new Bundle();
						bundle.putString("maxVersion", maxVersion);
						bundle.putString("content", content);
						bundle.putString("android_url", android_url);
						if (handler != null) {
							Message message = new Message();
							message.obj = bundle;
							message.what = 1;
							handler.sendMessage(message);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String getResponse(String baseUrl) {
		String result = "";
		HttpGet getMethod = new HttpGet(baseUrl);
		/* 建立HTTP Get对象 */
		HttpResponse response;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			response = httpClient.execute(getMethod);
			/* 发送请求并等待响应 */
			int resCode = response.getStatusLine().getStatusCode();
			Log.i(TAG,
					"resCode = "
							+ response.getStatusLine().getStatusCode());
			if (200 == resCode) {
				/* 若状态码为200 ok */
				result = EntityUtils.toString(response.getEntity(), "utf-8");
			}
			Log.i(TAG, "result = " + result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
}
