/*
 * Checks that BadHttpServer serves the HTML set on its single instance with gzip compression. It
 * requests the server's URL, expects status 200, reads exactly Content-Length bytes and compares
 * the gunzipped UTF-8 text with the HTML that was set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

public class BadHttpServerTest
{
	@Test
	public void servesTheHtmlCompressed() throws Exception
	{
		String html = "<b>--- CHYBA PŘI DESERIALIZACI! ---</b>".repeat(100);
		BadHttpServer.getInstance().setHtmlString(html);

		HttpURLConnection connection = (HttpURLConnection) new URL(BadHttpServer.getInstance().getURL()).openConnection();
		assertEquals(200, connection.getResponseCode());
		assertEquals("gzip", connection.getContentEncoding());
		// Content-Length here is the compressed size, and readFully throws if fewer bytes arrive.
		byte[] body = new byte[connection.getContentLength()];
		new DataInputStream(connection.getInputStream()).readFully(body);
		connection.disconnect();

		// Unzipping the body must give back exactly the HTML that was set.
		byte[] text = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		assertEquals(html, new String(text, StandardCharsets.UTF_8));
	}
}
