package jp.jaltevex.app.unio.touyokeisanandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Launch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Prefix of every asset page; a page is this plus the slug and the file name, e.g. "eli" +
	 * "/index.html".
	 */
	private static final String ROOT = "file:///android_asset/root/";

	/**
	 * Same MAIN/LAUNCHER intent the home screen sends, so the activity picks its start page as on
	 * a real launch.
	 */
	private static MainActivity launch() throws Exception {
		return Launch.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * True when the client takes the link itself, false when it leaves the load to the WebView.
	 */
	private static boolean tap(MainActivity screen, String link) {
		WebView view = screen.myWebView;
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
	}

	/**
	 * Each call removes the oldest started intent from Robolectric's queue, giving null once it is
	 * empty, so a second call never sees the same intent.
	 */
	private static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Fails unless the link was handled, then launches whatever activity it queued as the new
	 * screen.
	 */
	private static MainActivity open(MainActivity screen, String link) throws Exception {
		assertTrue(tap(screen, link));
		return Launch.start(nextIntent());
	}

	private static String loaded(MainActivity screen) {
		return shadowOf(screen.myWebView).getLastLoadedUrl();
	}

	@Test
	public void launchIsFullScreenOnTheTopPage() throws Exception {
		MainActivity screen = launch();
		assertEquals(ROOT + "top.html", loaded(screen));
		// Masks the window flags, so the test passes whatever other flags are set.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void firstLinkApprovesAndOpensThePageAndLaunchThenOpensTheMenu() throws Exception {
		assertEquals(ROOT + "menu/index.html", loaded(open(launch(), "appfunc://myFirstLink(menu)")));
		// The first link stores "valid" under passwd_auth, and that stored value is what sends the
		// next launch straight to the menu instead of top.html.
		assertEquals("valid", RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).getString("passwd_auth", ""));
		assertEquals(ROOT + "menu/index.html", loaded(launch()));
	}

	@Test
	public void linksOpenTheIndexOrCautionPageOfTheSlug() throws Exception {
		MainActivity index = open(launch(), "appfunc://myLink(eli)");
		assertEquals(ROOT + "eli/index.html", loaded(index));
		// The slug inside the parentheses is kept on the screen as well as used in the page path.
		assertEquals("eli", index.currentContentSlug);
		MainActivity caution = open(index, "appfunc://myDetailLink(cau)");
		assertEquals(ROOT + "cau/caution.html", loaded(caution));
		assertEquals("cau", caution.currentContentSlug);
	}

	@Test
	public void linksThatHideInjectTheirScriptWhenThePageStartsAndFinishes() throws Exception {
		MainActivity index = open(launch(), "appfunc://myLinkFromDetail(eli)");
		assertEquals(ROOT + "eli/index.html", loaded(index));
		// Robolectric never runs a page load, so the client's callback is called by hand; it
		// answers by loading a javascript: URL, which becomes the last loaded URL.
		shadowOf(index.myWebView).getWebViewClient().onPageStarted(index.myWebView, ROOT + "eli/index.html", null);
		// The whole string, including the doubled semicolon, is compared, so any change in how the
		// script is wrapped fails here.
		assertEquals("javascript:$('.content_detail').hide();;", loaded(index));

		MainActivity caution = open(launch(), "appfunc://myDetailLinkNotFromIndex(eli)");
		assertEquals(ROOT + "eli/caution.html", loaded(caution));
		// This link hides its button on finish rather than on start, so onPageFinished is the
		// callback driven here.
		shadowOf(caution.myWebView).getWebViewClient().onPageFinished(caution.myWebView, ROOT + "eli/caution.html");
		assertEquals("javascript:$('#score_back_btn').hide();;", loaded(caution));
	}

	@Test
	public void aScriptThatIsNotOneOfTheTwoIsNotInjected() throws Exception {
		// The setUrl and setJS extras give the page and script directly; a script that is neither
		// of the two hide scripts is dropped, so the page URL stays the last loaded one.
		MainActivity screen = Launch.start(new Intent().putExtra("setUrl", ROOT + "eli/index.html").putExtra("setJS", "alert(1)"));
		shadowOf(screen.myWebView).getWebViewClient().onPageFinished(screen.myWebView, ROOT + "eli/index.html");
		assertEquals(ROOT + "eli/index.html", loaded(screen));
	}

	@Test
	public void outLinkViewsTheSiteAndBackLinkFinishes() throws Exception {
		MainActivity screen = launch();
		assertTrue(tap(screen, "appfunc://myOutLink(http://www.product.example/)"));
		Intent intent = nextIntent();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://www.product.example/"), intent.getData());
		// Opening the outside site leaves this screen running; only the back link finishes it.
		assertFalse(screen.isFinishing());
		assertTrue(tap(screen, "appfunc://myBackLink()"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void alertShowsTheDecodedTextWithOk() throws Exception {
		// The argument is percent-decoded as UTF-8 before it becomes the dialog's message.
		assertTrue(tap(launch(), "appfunc://alert(%E3%81%8A%E7%9F%A5%E3%82%89%E3%81%9B%20a)"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("お知らせ a", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void otherLinksAreLeftToTheWebView() throws Exception {
		MainActivity screen = launch();
		assertFalse(tap(screen, "http://www.product.example/"));
		// An appfunc link with an unknown function name is refused like any other scheme, and none
		// of the three starts an activity.
		assertFalse(tap(screen, "appfunc://unknown(eli)"));
		assertFalse(tap(screen, "about:blank"));
		assertNull(nextIntent());
	}

	/**
	 * Checks that exactly one image exists, named 14 digits then the slug "_eli" and ".jpg", that
	 * it starts with the JPEG marker FF D8, and that the first media store insert names it with
	 * the JPEG MIME type.
	 */
	private static File savedImage(File dir) throws Exception {
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d{14}_eli\\.jpg"));
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		ContentValues row = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(files[0].getPath(), row.getAsString(MediaStore.Images.Media.DATA));
		return files[0];
	}

	@Test
	public void cameraSavesThePageInTheFolderOnExternalStorage() throws Exception {
		// With storage mounted, the image goes to the named folder on external storage instead of
		// the app's files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(tap(open(launch(), "appfunc://myLink(eli)"), "appfunc://camera()"));
		File image = savedImage(new File(Environment.getExternalStorageDirectory(), "適正使用チェッカー"));
		assertEquals("保存されました:" + image.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tomailSavesThePageInTheFilesFolderWithoutExternalStorageAndSendsIt() throws Exception {
		MainActivity screen = open(launch(), "appfunc://myLink(eli)");
		assertTrue(tap(screen, "appfunc://tomail()"));
		File image = savedImage(screen.getFilesDir());
		Intent intent = nextIntent();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("【投与計算アプリ】", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {""}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.fromFile(image), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void tomailWhereTheFolderCannotBeMadeSaysSoAndSendsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file already at the folder's path keeps the folder from being made, so saving
		// fails, a toast says so and no send intent follows.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "適正使用チェッカー").createNewFile());
		MainActivity screen = open(launch(), "appfunc://myLink(eli)");
		assertTrue(tap(screen, "appfunc://tomail()"));
		assertEquals("保存できませんでした", ShadowToast.getTextOfLatestToast());
		assertNull(nextIntent());
	}
}
