/*
 * Holds the address, realm and login strings for the version check that MainActivity runs. Every
 * field stays null until setup() is called, and setup() reads debuggable, so callers set that flag
 * first.
 */
package jp.jaltevex.app.unio.touyokeisanandroid;

public class Consts {
	public boolean debuggable = false;

	public String kNEWAPPURL;
	public String kAPIURL_DOMAIN;
	public String kAPIURL_VERSION;
	public String kAPIURL_PROTOCOL;
	public String kAPI_REALM;
	public String kAPIURL_ID;
	public String kAPIURL_PW;

	Consts() {
	}

	/**
	 * Both branches assign every field and differ only in kNEWAPPURL and kAPIURL_VERSION.
	 */
	public void setup() {
		if (this.debuggable) {
			kNEWAPPURL = "market://details?id=com.example.newapp";
			kAPIURL_DOMAIN ="api.example";
			kAPIURL_VERSION = "api.example/rc.service.example/api_version_android.json";
			kAPIURL_PROTOCOL = "https";
			kAPIURL_ID      = "YOUR_API_ID";
			kAPIURL_PW      = "YOUR_API_PASSWORD";
			kAPI_REALM      = "Please enter your ID and password";
		} else {
			kNEWAPPURL = "http://www.product.example/app_android.html";
			kAPIURL_DOMAIN = "api.example";
			kAPIURL_VERSION = "api.example/service.example/api_version_android.json";
			kAPIURL_PROTOCOL = "https";
			kAPIURL_ID      = "YOUR_API_ID";
			kAPIURL_PW      = "YOUR_API_PASSWORD";
			kAPI_REALM      = "Please enter your ID and password";
		}
	}
}
