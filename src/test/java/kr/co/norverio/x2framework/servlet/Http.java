/*
 * Sends one HTTP request to the example application on localhost and keeps the status code
 * together with the body decoded as UTF-8. get sends no body. post writes the body with the given
 * header pairs, and postForm adds the form content type to that.
 */
package kr.co.norverio.x2framework.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP exchange with the example application in Jetty (port from -Djetty.port).
 */
public class Http {
	public static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");

	public final int status;
	public final String body;

	private Http(int status, String body) {
		this.status = status;
		this.body = body;
	}

	public static Http get(String path) throws IOException {
		return send(path, null, null);
	}

	/**
	 * POSTs a body; headers are name, value pairs, e.g. "Content-Type", "text/plain".
	 */
	public static Http post(String path, String body, String... headers) throws IOException {
		return send(path, body, headers);
	}

	public static Http postForm(String path, String form) throws IOException {
		return post(path, form, "Content-Type", "application/x-www-form-urlencoded");
	}

	/**
	 * A body turns output on, which makes HttpURLConnection send a POST; headers are read only in
	 * that branch, so get's null headers array is never touched.
	 */
	private static Http send(String path, String body, String[] headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			// Headers go in name, value pairs; an odd count leaves the last name without a value
			// and throws.
			for (int i = 0; i < headers.length; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		// A status of 400 or more is read from the error stream, because getInputStream throws for
		// those statuses; the error stream can be null, and the loop then leaves the body empty.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return new Http(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}
}
