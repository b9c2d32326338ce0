// Stand-in for the phone's launcher and for a finger on the WebView: starts MainActivity as the
// launcher would and prints the page that the screen loads, then hands each link of -Dtaps to the top
// screen's WebViewClient as a tap would (OK presses the dialog's positive button) and prints what
// followed. Run: mvn -q test -Dtest=Launch -Dtaps="appfunc://myFirstLink(menu) appfunc://myBackLink()"
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import jp.jaltevex.app.unio.touyokeisanandroid.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	private final Deque<MainActivity> screens = new ArrayDeque<>();
	private int toasts;
	private Dialog dialog;

	/** Starts MainActivity with the intent and waits, a few seconds at most, for the threads that it starts. */
	public static MainActivity start(Intent intent) throws InterruptedException {
		// Threads alive before the launch are noted so only the ones it starts are waited for; a
		// real launcher returns without waiting for the app's threads.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
				// Waits at most five seconds for each new thread named Thread-N, then runs the
				// main looper so their posted results land, which a real launcher never does.
				thread.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void launch() throws Exception {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		for (String link : System.getProperty("taps", "").split(" ")) {
			if (link.isEmpty()) {
				continue;
			}
			System.out.println("tap " + link);
			if (link.equals("OK")) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else {
				WebView view = screens.peek().myWebView;
				if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link)) {
					view.loadUrl(link);
					System.out.println("  the WebView loads " + link);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			followUp();
		}
	}

	private void open(Intent intent) throws InterruptedException {
		MainActivity screen = start(intent);
		screens.push(screen);
		WebView view = screen.myWebView;
		String page = shadowOf(view).getLastLoadedUrl();
		System.out.println("  screen " + screens.size() + " shows " + page);
		// Only onPageFinished is called here, where a real WebView calls onPageStarted first, so
		// scripts injected on start are never printed.
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		if (!page.equals(shadowOf(view).getLastLoadedUrl())) {
			System.out.println("  and runs " + shadowOf(view).getLastLoadedUrl());
		}
		followUp();
	}

	private void followUp() throws InterruptedException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
				open(intent);
			} else {
				System.out.println("  starts " + intent.getAction() + " " + intent.getData() + " " + intent.getType() + extras(intent.getExtras()));
			}
		}
		while (!screens.isEmpty() && screens.peek().isFinishing()) {
			screens.pop();
			System.out.println(screens.isEmpty() ? "  the app closes" : "  back to screen " + screens.size() + ", " + shadowOf(screens.peek().myWebView).getLastLoadedUrl());
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowDialog.getLatestDialog() != dialog) {
			dialog = ShadowDialog.getLatestDialog();
			ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			System.out.println("  dialog: " + shown.getTitle() + " / " + shown.getMessage());
		}
	}

	private static String extras(Bundle extras) {
		StringBuilder text = new StringBuilder();
		for (String key : extras == null ? Set.<String>of() : extras.keySet()) {
			Object value = extras.get(key);
			text.append(" ").append(key).append("=").append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
		}
		return text.toString();
	}
}
