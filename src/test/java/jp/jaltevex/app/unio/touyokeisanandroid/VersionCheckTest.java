package jp.jaltevex.app.unio.touyokeisanandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Launch;
import stubs.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	/**
	 * Host and path of the version file; a debuggable build asks for the same path under the "rc."
	 * host instead.
	 */
	private static final String VERSION = "service.example/api_version_android.json";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpsServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void launchAgainst(String path, int code, String password) throws Exception {
		Path file = folder.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		// The version number is sent as the string "1.1" but stored as a float, while the code is
		// the value the tests vary to be newer or not.
		Files.writeString(file, "{\"new_version_name\": \"1.1\", \"new_version_number\": \"1.1\", \"new_version_code\": " + code + "}");
		// The server accepts only "YOUR_API_ID" with the given password, so any other password
		// here makes it refuse the app's request.
		server = VersionServer.start(folder.getRoot().toPath(), "YOUR_API_ID", password);
		Launch.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static SharedPreferences pref() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
	}

	/**
	 * Clicks OK and expects a VIEW intent, with the dialog still showing afterwards, since the
	 * button does not dismiss it.
	 */
	private static Uri pressOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(dialog.isShowing());
		return intent.getData();
	}

	@Test
	public void aNewerVersionIsStoredAndAnnouncedAndOkOpensItsPage() throws Exception {
		// Code 2 counts as newer than the installed app, so the alert is shown; code 1 in the next
		// test does not.
		launchAgainst(VERSION, 2, "YOUR_API_PASSWORD");
		assertEquals("1.1", pref().getString("new_version_name", null));
		assertEquals(1.1f, pref().getFloat("new_version_number", 0), 0);
		assertEquals(2, pref().getInt("new_version_code", 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("最新バージョンがあります", shadowOf(dialog).getTitle().toString());
		// The alert cannot be cancelled, so OK is the only way onward.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(Uri.parse("http://www.product.example/app_android.html"), pressOk(dialog));
	}

	@Test
	public void aVersionThatIsNotNewerIsStoredWithoutDialog() throws Exception {
		launchAgainst(VERSION, 1, "YOUR_API_PASSWORD");
		assertEquals(1, pref().getInt("new_version_code", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aDebuggableAppAsksTheRcPathAndOpensTheStorePage() throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// Sets the debuggable flag on the package info Robolectric reports, which makes the app
		// use the rc path and the store link.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		launchAgainst("rc." + VERSION, 2, "YOUR_API_PASSWORD");
		assertEquals(Uri.parse("market://details?id=com.example.newapp"), pressOk(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aRefusedRequestStoresNothingAndShowsNoDialog() throws Exception {
		launchAgainst(VERSION, 2, "another password");
		// With a refused login nothing from the file reaches the preferences, not even the version
		// code.
		assertFalse(pref().contains("new_version_code"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
