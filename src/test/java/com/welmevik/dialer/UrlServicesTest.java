/*
 * Serves an in-memory zip from a local JDK HttpServer and checks that UrlServices.DownloadFromUrl
 * unpacks it into the app's files directory and removes the downloaded archive. A second call, to
 * a path the server does not serve, is expected to throw IOException.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlServicesTest {

	@Test
	public void theThemePackIsDownloadedAndUnpackedAndAFailedDownloadIsReported() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("theme/colors.txt"));
		out.write("AppColor=1565C0".getBytes("UTF-8"));
		// Closing the stream writes the zip's central directory, so the byte count sent below is
		// final.
		out.close();
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/PhoneUI.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			new UrlServices().DownloadFromUrl(context,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/PhoneUI.zip", "PhoneUI.zip");
			File files = context.getFilesDir();
			assertEquals("AppColor=1565C0", new String(Files.readAllBytes(new File(files, "theme/colors.txt").toPath()), "UTF-8"));
			// The archive named by the third argument is expected to be gone after unpacking.
			assertFalse(new File(files, "PhoneUI.zip").exists());
			try {
				// No context covers /Missing.zip, so the JDK server answers 404.
				new UrlServices().DownloadFromUrl(context,
						"http://127.0.0.1:" + server.getAddress().getPort() + "/Missing.zip", "PhoneUI.zip");
				fail("a failed download is reported");
			} catch (IOException expected) {
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
