/*
 * Fetches a URL with one blocking GET and returns its body as a UTF-8 string; any status other
 * than 200 ends in an IOException that carries the URL and the code.
 */
package cn.seldanix.baidulocation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCommunication {

	/*
	 * GETs the url (through the JVM's proxy settings) and gives the body.
	 */
	public static String getFileStringFromServer(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds for connecting and ten for each read, so a silent server ends in a
		// SocketTimeoutException instead of a hang.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("GET " + url + ": " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				body.write(buffer, 0, count);
			}
			in.close();
			// Decoding once at the end, not per chunk, keeps a multi-byte character split across
			// two 4096-byte reads intact.
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
