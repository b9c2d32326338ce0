// Stand-in for the version API, which can't be had here: an HTTPS server for api.example on
// 127.0.0.1 port 443 (its self-signed certificate in stubs/api.example.p12, password changeit) that
// serves the files of a folder by their path, behind HTTP Basic auth with the ID and password given.
// Run from the project's folder: java stubs/VersionServer.java FOLDER ID PASSWORD
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionServer {
	// Consts.kAPI_REALM
	private static final String REALM = "Please enter your ID and password";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		start(Path.of(args[0]), args[1], args[2]);
		System.out.println("serving " + args[0] + " at https://api.example/");
	}

	public static HttpsServer start(Path folder, String id, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/api.example.p12")) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator(REALM) {
			@Override
			public boolean checkCredentials(String user, String pw) {
				return user.equals(id) && pw.equals(password);
			}
		});
		server.start();
		return server;
	}
}
