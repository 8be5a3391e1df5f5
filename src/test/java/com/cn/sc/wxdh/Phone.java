/*
 * Shared helpers for ExampleTest: startSite runs NavHost in a child JVM, fix delivers one fix and
 * waits for the app's background threads, and webView finds the activity's page. run() is a manual
 * check. It reads release, note, lat and lng from system properties, with 2.0, a note, 30.67 and
 * 104.06 as defaults, and prints the stored position, the loaded page, any dialog and then the
 * site's log.
 */
package com.cn.sc.wxdh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Plays the phone with the site's stand-in: one GPS fix (-Dlat, -Dlng). Only -Dtest=Phone runs it. */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	/** The site offers the app's own package, as aapt builds it. */
	static final File PACKAGE = new File("target/resources.ap_");

	@Test
	public void run() throws Exception {
		// Sends the app's Log output to the console along with the printed results.
		ShadowLog.stream = System.out;
		File log = new File("target/navhost.log");
		Process site = startSite(System.getProperty("release", "2.0"), System.getProperty("note", "新版本: 地图更快"), PACKAGE, log);
		try {
			example activity = Robolectric.buildActivity(example.class).setup().get();
			fix(activity.getSystemService(LocationManager.class), Double.parseDouble(System.getProperty("lat", "30.67")),
					Double.parseDouble(System.getProperty("lng", "104.06")));
			System.out.println("located: lng=" + MyApplication.lng + " lat=" + MyApplication.lat);
			System.out.println("page: " + shadowOf(webView(activity)).getLastLoadedUrl());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
		} finally {
			// Runs even if setup or the fix throws, so the site is always stopped and its log
			// printed.
			site.destroy();
			site.waitFor();
			System.out.print(new String(Files.readAllBytes(log.toPath())));
		}
	}

	/** Runs the site's stand-in in its own JVM and waits for its first line. */
	static Process startSite(String release, String note, File offered, File log) throws Exception {
		// Uses the java command of the running JVM to run the site's source file directly. Errors
		// are merged into the log, so a failed start is visible there. get() throws if the JVM
		// cannot report its command.
		Process site = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/navhost/NavHost.java",
				release, note, offered.getPath()).redirectErrorStream(true).redirectOutput(log).start();
		// NavHost prints its first line only after the server has started, so a non-empty log
		// means the port is bound. The loop also ends if the process dies, for example when it
		// cannot bind port 80. There is no other timeout.
		while (log.length() == 0 && site.isAlive()) {
			Thread.sleep(100);
		}
		return site;
	}

	/** Reports a GPS fix, waits for the app's report and update check, then runs its messages. */
	static void fix(LocationManager locationManager, double lat, double lng) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Delivers the fix to the listeners registered on the shadow. The LocationClient stub
		// registers on the main looper, so the idle that follows runs the delivery.
		shadowOf(locationManager).simulateLocation(location);
		ShadowLooper.idleMainLooper();
		// Only live threads are listed, so Statistics threads that have already finished are
		// skipped. Each live one gets up to 10 s. The second idle then runs the messages those
		// threads posted, such as a page load or a dialog.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof MyApplication.Statistics) {
				thread.join(10000);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	static WebView webView(example activity) {
		// The first child of the content frame is the WebView that DroidGap sets as the whole
		// content view.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
