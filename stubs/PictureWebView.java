// Stand-in for the phone's web renderer, which Robolectric has not: WebView.capturePicture() gives
// a Picture of the view drawing itself at its size, where Robolectric's WebView gives null.
package stubs;

import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PictureWebView extends ShadowWebView {
	@Implementation
	protected Picture capturePicture() {
		Picture picture = new Picture();
		// Records only the view's own size; Android's capturePicture covers the whole document.
		realView.draw(picture.beginRecording(realView.getWidth(), realView.getHeight()));
		picture.endRecording();
		return picture;
	}
}
