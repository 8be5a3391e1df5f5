/*
 * Robolectric tests that drive the example activity through a GPS fix and, where needed, through
 * the NavHost site that Phone.startSite runs as a separate process. They check the welcome
 * picture, the report and the page it loads, and the update dialog and download. JUnit makes a new
 * instance for each test, so every test gets a freshly set-up activity. tearDown pauses that
 * activity and stops any site. updateDialog starts a site offering release 2.0 and returns the
 * dialog it causes; download also presses the dialog's positive button and waits for an installer
 * intent.
 */
package com.cn.sc.wxdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
	/**
	 * The page URL the app is expected to load, with the site's city id after cs=. The tests
	 * expect id 2 for the fix at 31.2, 121.5 and id 4 for the fix at 30.6, 104.1, as nearest
	 * entries in the site's cities.csv.
	 */
	private static final String HOME = "http://www.navhost.example/weixin.php?ctl=daohang&wxid=14&cs=";
	/**
	 * setup() takes the activity through create, start and resume, so each test begins with the
	 * activity shown and its location listener registered.
	 */
	private final ActivityController<example> controller = Robolectric.buildActivity(example.class).setup();
	private final LocationManager locationManager = RuntimeEnvironment.getApplication()
			.getSystemService(LocationManager.class);
	/**
	 * The site's merged output goes here; startSite waits for it to be non-empty, and
	 * reportLoadsNearestCity reads the visit line from it.
	 */
	private final File log = new File("target/navhost-test.log");
	/**
	 * Where the app must save the downloaded package; the installer intent must point at this
	 * file.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "wxdh.apk");
	/**
	 * Stays null in tests that start no site, so tearDown then has no process to stop.
	 */
	private Process site;

	@After
	public void tearDown() throws Exception {
		controller.pause();
		if (site != null) {
			site.destroy();
			site.waitFor();
		}
	}

	@Test
	public void welcomePictureGoesAfterThreeSeconds() throws Exception {
		assertTrue(welcomeShown());
		// Waits past three seconds of real time, then runs the main looper's pending messages so
		// the removal can take effect.
		Thread.sleep(3500);
		ShadowLooper.idleMainLooper();
		assertFalse(welcomeShown());
	}

	@Test
	public void pauseTakesWelcomePictureAway() {
		assertTrue(welcomeShown());
		controller.pause();
		assertFalse(welcomeShown());
	}

	@Test
	public void fixIsKeptAndUpdatesStopWhileSiteIsDownLoadsNothing() throws Exception {
		// Kept so the test can show that a failed report leaves the city id unchanged.
		String cityId = MyApplication.cityId;
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		Phone.fix(locationManager, 30.6, 104.1);
		assertEquals(104.1, MyApplication.lng, 0);
		assertEquals(30.6, MyApplication.lat, 0);
		// The listener registered at startup is gone after the first fix, so no further updates
		// reach the app.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// With no site running the report fails, so no page is loaded.
		assertNull(shadowOf(Phone.webView(controller.get())).getLastLoadedUrl());
		assertEquals(cityId, MyApplication.cityId);
	}

	@Test
	public void reportLoadsNearestCityAndSameReleaseOffersNothing() throws Exception {
		// The site offers 1.0, so NavHost's version comparison finds the app not older and answers
		// with no update.
		site = Phone.startSite("1.0", "Same", Phone.PACKAGE, log);
		Phone.fix(locationManager, 31.2, 121.5);
		assertEquals(HOME + "2", shadowOf(Phone.webView(controller.get())).getLastLoadedUrl());
		// Traces the fix through the report: longitude 121.5 goes out as xpoint and latitude 31.2
		// as ypoint, and the site answered city 2.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(
				"visit imei=null xpoint=121.5 ypoint=31.2 type=robolectric address=null cs=2"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerReleaseIsDownloadedAndInstalled() throws Exception {
		Intent installer = download(Phone.PACKAGE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有版本新版本升级啦", shadowOf(dialog).getTitle());
		// The message is the note that updateDialog passed to the site.
		assertEquals("Faster maps", shadowOf(dialog).getMessage());
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
		// The saved file must equal, byte for byte, the package the site served.
		assertArrayEquals(Files.readAllBytes(Phone.PACKAGE.toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void fileThatIsNotThisAppIsNotInstalled() throws Exception {
		// The site serves pom.xml as the package, so no installer starts within download's
		// polling. The file is still written, as the next line checks.
		assertNull(download(new File("pom.xml")));
		assertTrue(apk.exists());
	}

	@Test
	public void cancelDownloadsNothing() throws Exception {
		AlertDialog dialog = updateDialog(Phone.PACKAGE);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The wait and looper run give any background work time to act before the test checks that
		// no file was written and no activity was started.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(apk.exists());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	private AlertDialog updateDialog(File offered) throws Exception {
		site = Phone.startSite("2.0", "Faster maps", offered, log);
		// The fix must first load city 4; only then is the dialog from the update check read. The
		// result is null if no dialog was shown.
		Phone.fix(locationManager, 30.6, 104.1);
		assertEquals(HOME + "4", shadowOf(Phone.webView(controller.get())).getLastLoadedUrl());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent download(File offered) throws Exception {
		updateDialog(offered).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent installer = null;
		// Polls up to 30 times at 100 ms, about three seconds. Each round runs the main looper so
		// that work posted by the download can start the installer. The result is null if nothing
		// started.
		for (int i = 0; i < 30 && installer == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			installer = shadowOf(controller.get()).getNextStartedActivity();
		}
		return installer;
	}

	private boolean welcomeShown() {
		// The welcome picture is found as an ImageView among the views the window manager holds,
		// because the activity's own content is a WebView.
		ShadowWindowManagerImpl windowManager = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews().stream().anyMatch(view -> view instanceof ImageView);
	}
}
