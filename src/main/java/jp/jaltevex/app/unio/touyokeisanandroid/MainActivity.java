package jp.jaltevex.app.unio.touyokeisanandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Each instance shows one page, and myBackLink's finish() returns to the instance below it.
 */
@SuppressLint("SetJavaScriptEnabled") public class MainActivity extends Activity {
	public WebView myWebView;
	public Handler mHandler;
	/**
	 * Replaced by the setTitleSlug extra when one is present; it becomes the file-name suffix in
	 * getFilePath.
	 */
	public String currentContentSlug = "eli";
	/**
	 * Only the two constants below can ever be stored here, because onCreate passes the setJS
	 * extra through pageScriptFor.
	 */
	public String currentPageJS = null;
	/**
	 * Field initializers run per instance, so this is always the current activity; the anonymous
	 * inner classes use it for dialogs, toasts and isDebuggable.
	 */
	public Context context = MainActivity.this;

	private static final String HIDE_CONTENT_DETAIL_JS = "$('.content_detail').hide();";
	private static final String HIDE_SCORE_BACK_BTN_JS = "$('#score_back_btn').hide();";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    WindowManager.LayoutParams.FLAG_FULLSCREEN); //ステータスバーを表示しない
        setContentView(R.layout.activity_main);
		this.myWebView = (WebView)findViewById(R.id.webView1);
		this.myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.myWebView.getSettings().setLoadWithOverviewMode(true);
		this.myWebView.getSettings().setUseWideViewPort(true);
		// JavaScript is needed both for the pages themselves and for the javascript: URLs injected
		// in onPageStarted and onPageFinished.
		this.myWebView.getSettings().setJavaScriptEnabled(true);

		this.myWebView .setWebViewClient(new WebViewClient() { 
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("T1 url", url);
				String[] urlss = url.split("://", 2);
				// A URL with no "://" carries no command, so the WebView loads it normally.
				if(urlss.length < 2){
					return false;
				}
				String[] funcs = urlss[1].split("\\(", 2);
				String funcName = funcs[0];
				String funcBody = "";
				if(funcs.length > 1){
					// Only a ")" at the very end is removed, so "alert(a)b" keeps "a)b" as its
					// body, and "alert()" gives an empty body.
					String[] funcBodies = funcs[1].split("\\)$", 2);
					if(funcBodies.length > 0){
						funcBody = funcBodies[0];
					}
				}
				Log.d("T1 funcName", funcName);
				Log.d("T1 funcBody", funcBody);
				
				// Only the appfunc scheme is dispatched. Other schemes and unknown function names
				// fall through to return false and load in place.
				if(urlss[0].length() > 1 && "appfunc".equals(urlss[0]) ){

					if("alert".equals(funcName)){
						Log.d("T1 funcName", funcName);
						AlertDialog.Builder dlg;
						dlg = new AlertDialog.Builder(context);
						dlg.setPositiveButton("OK",new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int whichButton){
							};
						});
						dlg.setTitle("");
						try {
							// The body is percent-decoded as UTF-8, so pages can pass spaces and
							// non-ASCII text. If decoding throws, the dialog is still shown,
							// without a message.
							dlg.setMessage(URLDecoder.decode(funcBody, "UTF8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						dlg.show();

						return true; 
					} else if("myFirstLink".equals(funcName)){
						Log.d("T1 funcName", funcName);
						// パスワード承認済みとして保存
						SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
						SharedPreferences.Editor sete = pref.edit();
						// Once "valid" is stored, later launches without setUrl open the menu page
						// instead of the top page.
						sete.putString("passwd_auth", "valid");
						sete.commit();

						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						intent.putExtra("setUrl", "file:///android_asset/root/" + funcBody + "/index.html");
						intent.putExtra("setTitleSlug", funcBody);
						startActivity(intent);

						return true;
					} else if("myLink".equals(funcName)){
						Log.d("T1 funcName", funcName);
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						intent.putExtra("setUrl", "file:///android_asset/root/" + funcBody + "/index.html");
						intent.putExtra("setTitleSlug", funcBody);
						startActivity(intent);

						return true;
					} else if("myLinkFromDetail".equals(funcName)){
						Log.d("T1 funcName", funcName);
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						intent.putExtra("setUrl", "file:///android_asset/root/" + funcBody + "/index.html");
						intent.putExtra("setTitleSlug", funcBody);
						// The new instance runs this script after each load to hide
						// .content_detail elements.
						intent.putExtra("setJS", HIDE_CONTENT_DETAIL_JS);
						startActivity(intent);

						return true;
					} else if("myDetailLink".equals(funcName)){
						Log.d("T1 funcName", funcName);
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						// Same target folder as myLink, but it opens caution.html instead of
						// index.html.
						intent.putExtra("setUrl", "file:///android_asset/root/" + funcBody + "/caution.html");
						intent.putExtra("setTitleSlug", funcBody);
						startActivity(intent);

						return true;
					} else if("myDetailLinkNotFromIndex".equals(funcName)){
						Log.d("T1 funcName", funcName);
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						intent.putExtra("setUrl", "file:///android_asset/root/" + funcBody + "/caution.html");
						intent.putExtra("setTitleSlug", funcBody);
						// The new instance hides #score_back_btn on each load.
						intent.putExtra("setJS", HIDE_SCORE_BACK_BTN_JS);
						startActivity(intent);

						return true;
					} else if("myOutLink".equals(funcName)){
						Log.d("T1 funcName", funcName);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// funcBody is used as given, without decoding, and any app that handles
						// ACTION_VIEW for it is started.
						intent.setData(Uri.parse(funcBody));
						startActivity(intent);

						return true;
					} else if("myBackLink".equals(funcName)){
						Log.d("T1 funcName", funcName);
						finish();

						return true;
					} else if("tomail".equals(funcName)){
						Log.d("T1 funcName", funcName);

						// The page is drawn onto a fixed 1024x1024 bitmap, so content beyond 1024
						// pixels in either direction is cut off.
						Picture picture = myWebView.capturePicture();
						Bitmap b = Bitmap.createBitmap( 1024,1024, Bitmap.Config.ARGB_8888 );
						Canvas c = new Canvas( b );
						picture.draw( c );
						File dir = null;
						// Mounted external storage is preferred; otherwise the image goes to the
						// app's private files directory.
						if (readySdcard()) {
							// SDカードがセットされている場合は画像はその下に作成されるフォルダに置く
							dir = new File(getDirPath());
							// ディレクトリがない場合はこの時点で作成
							if (!dir.exists()) {
							    // A failed mkdirs only shows a toast and carries on, so the write
							    // below then throws and shows a second toast.
							    if (!dir.mkdirs()) {
							        System.out.println("ディレクトリ作成失敗");
									Toast.makeText(context, "保存できませんでした", Toast.LENGTH_LONG).show();
							    }
							}
						} else {
							// SDカードがセットされていない場合はアプリ内部のStorageに作成する（ルートフォルダに）
							dir = getFilesDir();
						}

						// ファイル名作成
						File path = new File(getFilePath(dir));
						
						// 画像を保存
						try {
							// The order is save, register in the gallery, then share. An exception
							// at any stage shows the same toast and skips every later step.
							saveImage(path, b);
							try {
								// ギャラリーへの追加
								addToGallery(path);
								// 送信先アプリの起動準備
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								// The share intent attaches the saved JPEG through EXTRA_STREAM as
								// a file URI, with an empty recipient and body, while the declared
								// type stays text/plain.
								intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""}); 
								intent.putExtra(Intent.EXTRA_SUBJECT, "【投与計算アプリ】"); 
								intent.putExtra(Intent.EXTRA_TEXT, ""); 
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path)); 
								startActivity(intent);
							} catch (Exception e) {
							    System.out.println("画像の保存に失敗 : " + e.getMessage());
								Toast.makeText(context, "保存できませんでした", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
						    System.out.println("画像の保存に失敗 : " + e.getMessage());
							Toast.makeText(context, "保存できませんでした", Toast.LENGTH_LONG).show();
						}

						// Returns true even after a failure, so the appfunc URL itself is never
						// loaded.
						return true;
					} else if("camera".equals(funcName)){
						Log.d("T1 funcName", funcName);

						// Capture and save work exactly as in tomail, but the branch ends with a
						// toast showing the saved path instead of a share intent.
						Picture picture = myWebView.capturePicture();
						Bitmap b = Bitmap.createBitmap( 1024,1024, Bitmap.Config.ARGB_8888 );
						Canvas c = new Canvas( b );
						picture.draw( c );
						File dir = null;
						if (readySdcard()) {
							// SDカードがセットされている場合は画像はその下に作成されるフォルダに置く
							dir = new File(getDirPath());
							// ディレクトリがない場合はこの時点で作成
							if (!dir.exists()) {
							    if (!dir.mkdirs()) {
							        System.out.println("ディレクトリ作成失敗");
									Toast.makeText(context, "保存できませんでした", Toast.LENGTH_LONG).show();
							    }
							}
						} else {
							// SDカードがセットされていない場合はアプリ内部のStorageに作成する（ルートフォルダに）
							dir = getFilesDir();
						}

						// ファイル名作成
						File path = new File(getFilePath(dir));
						
						// 画像を保存
						try {
							saveImage(path, b);
							try {
								// ギャラリーへの追加
								addToGallery(path);
							    System.out.println("画像の保存に成功");
							    Toast.makeText(context, "保存されました:" + path.getPath(), Toast.LENGTH_LONG).show();
							} catch (Exception e) {
							    System.out.println("画像の保存に失敗 : " + e.getMessage());
								Toast.makeText(context, "保存できませんでした", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
						    System.out.println("画像の保存に失敗 : " + e.getMessage());
							Toast.makeText(context, "保存できませんでした", Toast.LENGTH_LONG).show();
						}

						return true;
					}
				}
				return false;
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				// The script is injected at both the start and the finish of every load in this
				// instance, including pages reached by ordinary links that stay in this WebView.
				if(currentPageJS != null){
					Log.d("currentPageJS", currentPageJS);
					view.loadUrl("javascript:" + currentPageJS + ";");
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url){
				if(currentPageJS != null){
					Log.d("currentPageJS", currentPageJS);
					view.loadUrl("javascript:" + currentPageJS + ";");
				}
			}
		});
		
		//////////////////////////////////////////////////
		// 設定ファイルからパスワード承認状態の取得 //
		//////////////////////////////////////////////////
		Intent intent = getIntent();
		String setUrl = intent.getStringExtra("setUrl");
		// Any setJS value other than the two hide scripts leaves currentPageJS null, so nothing is
		// injected.
		currentPageJS = pageScriptFor(intent.getStringExtra("setJS"));

		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
		String prefstr = pref.getString("passwd_auth", "");
		Log.d("prefstr", prefstr);

		// Every in-app link sets setUrl, so only an intent without it runs the version check and
		// chooses the start page.
		if(setUrl == null){
			ConnectivityManager cm = (ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			if (nInfo != null && nInfo.isConnected()) {
				// The Handler is created on the UI thread before the worker starts, so
				// getAPIAndSave can post its dialog back to this thread.
				mHandler = new Handler();
				new Thread(getAPIAndSave).start();
			}
			// passwd_auth is "valid" only after myFirstLink has run; otherwise, including when the
			// key is missing, the top page is shown.
			if(prefstr.equals("valid")){
				setUrl = "file:///android_asset/root/menu/index.html";
			} else {
				setUrl = "file:///android_asset/root/top.html";
			}
		}
		Log.d("setUrl", setUrl);
		String slug = intent.getStringExtra("setTitleSlug");
		if(slug != null){
			currentContentSlug = slug;
		}
		myWebView.loadUrl(setUrl);
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the installed package's ApplicationInfo. A failed lookup leaves
	 * the result false, which makes Consts use its non-debuggable values.
	 */
	public static boolean isDebuggable(Context context){
		boolean 		debuggable = false;

		PackageManager  pm = context.getPackageManager();
		try{
			ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}catch(PackageManager.NameNotFoundException e){
			/*debuggable variable will remain false*/
			e.printStackTrace();
		}

		return debuggable;
	}

	/**
	 * Acts as an allow-list for the setJS extra: only an exact match with one of the two hide
	 * scripts is returned, and null or any other string gives null.
	 */
	private static String pageScriptFor(String requested) {
		if (HIDE_CONTENT_DETAIL_JS.equals(requested) || HIDE_SCORE_BACK_BTN_JS.equals(requested)) {
			return requested;
		}
		return null;
	}
	
    /**
     * Inserts a MediaStore row that points at the file's path, with JPEG type, size, name and a
     * modification time in seconds (milliseconds / 1000). The catch only rethrows, so failures
     * reach the caller's toast.
     */
    private void addToGallery(File path) throws Exception{
    	try {
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.SIZE, path.length());
        values.put(MediaStore.Images.Media.TITLE, path.getName());
        values.put(MediaStore.Images.Media.DATA, path.getPath());
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
    
    // SDカードが使用できるかどうかを調べる
    private boolean readySdcard() {
    	// Only MEDIA_MOUNTED counts as usable; read-only or missing storage makes callers fall
    	// back to getFilesDir().
    	String state = Environment.getExternalStorageState();
    	if (state.equals(Environment.MEDIA_MOUNTED)) {
    		return true;
    	} else {
    		return false;
    	}
   	}
    
    // 画像保存先フォルダのパスを返す
    private String getDirPath() {
    	// The folder sits directly under the external storage root and ends with "/", ready for a
    	// file name.
    	return Environment.getExternalStorageDirectory().getPath() + "/適正使用チェッカー/";
    }
    
    // 画像ファイルフルパスを返す
    private String getFilePath(File dir) {
		// Builds "<dir>/yyyyMMddHHmmss_<slug>.jpg" from the Date getters. getYear() counts from
		// 1900 and getMonth() from 0, which explains the +1900 and +1, so month index 0 prints as
		// 01, and hour 9 with minute 5 prints as 0905. Two captures within the same second get the
		// same name and the second overwrites the first.
		Date d = new Date();
   		String path = dir.getAbsolutePath() + "/";
   		path += String.format("%4d%02d%02d%02d%02d%02d_" + currentContentSlug + ".jpg", d.getYear() + 1900, d.getMonth() + 1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
   		return path;
   	}
    
	// 画像保存
	private void saveImage(File path, Bitmap bmp) throws Exception
	{
		FileOutputStream fos = null;
		try {
    		fos = new FileOutputStream(path);
			// Writes JPEG at quality 90. Write errors are rethrown to the caller, while errors
			// from close() are ignored.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} 
		catch (Exception e) {
			throw e;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} 
				catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Runs on the worker thread started in onCreate. It fetches the version JSON with the login
	 * from Consts, saves it in the "pref" preferences, then compares the stored code with the
	 * installed versionCode and posts an update dialog through mHandler.
	 */
	private final Runnable getAPIAndSave = new Runnable() {
		@Override
		public void run() {
			HttpResponse response = null;
			HttpGet req = null;
			
			Consts consts = new Consts();
			consts.debuggable = isDebuggable(context);
			consts.setup();
			req = new HttpGet(consts.kAPIURL_PROTOCOL + "://" + consts.kAPIURL_VERSION);
			DefaultHttpClient http = new DefaultHttpClient();
			// credentials入れとく
			Credentials creds = new UsernamePasswordCredentials(consts.kAPIURL_ID, consts.kAPIURL_PW);
			// The credentials are scoped to the request's host and port. With no port in the URL,
			// getPort() returns -1, which AuthScope treats as any port.
			AuthScope authscope = new  AuthScope(req.getURI().getHost(), req.getURI().getPort());
			http.getCredentialsProvider().setCredentials(authscope, creds);
			Log.d("req.getURI().getHost()", req.getURI().getHost() + "");
			Log.d("req.getURI().getPort()", Integer.toString(req.getURI().getPort()));
			try {
				response = http.execute(req);
				int status_code = response.getStatusLine().getStatusCode();
				Log.d("status code ", Integer.toString(status_code));
				// Any status below 400 counts as success. The body must hold new_version_name,
				// new_version_number as a numeric string and new_version_code; if any of them is
				// missing or malformed, the exception skips commit() and nothing is saved.
				if(status_code < 400) {
					HttpEntity entity = response.getEntity();
					String feedBody = EntityUtils.toString(entity);
					entity.consumeContent();
					JSONObject json = new JSONObject(feedBody);

					SharedPreferences setpref = getSharedPreferences("pref",MODE_PRIVATE);
					SharedPreferences.Editor sete = setpref.edit();
					sete.putString("new_version_name", json.getString("new_version_name"));
					sete.putFloat("new_version_number", Float.valueOf(json.getString("new_version_number")));
					sete.putInt("new_version_code", json.getInt("new_version_code"));
					sete.commit();

					Log.d("get API OK", feedBody);
				} else {

					Log.d("get API 400 Error", "get API 400 Error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("get API FAIL", e.toString());
			} finally {
				// Releases the client's connections whether the request succeeded or threw.
				http.getConnectionManager().shutdown();
			}

			try {
				PackageInfo packageInfo = MainActivity.this.getPackageManager().getPackageInfo( MainActivity.this.getPackageName(), PackageManager.GET_META_DATA);
				
				SharedPreferences setpref = getSharedPreferences("pref",MODE_PRIVATE);
				// Reads the stored code even when this run's fetch failed, so an earlier
				// successful check still shows the dialog. A missing value reads as 0, which shows
				// nothing for any positive versionCode.
				if(setpref.getInt("new_version_code", 0) > packageInfo.versionCode){
					mHandler.post(new Runnable() {
					@Override
						public void run() {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setTitle("最新バージョンがあります");
							alertDialogBuilder.setMessage("最新バージョンのアプリがあります。アップデートをお願いします。");
							alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							// Back and outside taps cannot close the dialog either.
							alertDialogBuilder.setCancelable(false);
							final AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							// ダイアログを閉じずに新バージョンの案内ページを開く
							Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							// getButton returns the button only once the dialog has been shown, so
							// this listener is set after show() and replaces the default
							// dismiss-on-click behaviour.
							theButton.setOnClickListener(new View.OnClickListener() {
									@Override
										public void onClick(View v) {
										Boolean wantToCloseDialog = false;
										if (wantToCloseDialog) {
											alertDialog.dismiss();
										}
										// Consts is rebuilt with the same debuggable flag, so the
										// opened kNEWAPPURL matches the build type used for the
										// API request.
										Consts consts = new Consts();
										consts.debuggable = isDebuggable(context);
										consts.setup();
										Uri uri = Uri.parse(consts.kNEWAPPURL);
										Intent i = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(i);
									}
								});
						}
					});
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
    
}
