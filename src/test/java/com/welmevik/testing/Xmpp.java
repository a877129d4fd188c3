/*
 * Runs one Prosody server for the whole JVM and connects Smack clients to it. start() writes the
 * config from a template, registers every user listed in the accounts file with its SIP password,
 * launches the server and polls port 5222 until it accepts connections. The static process handle
 * is shared, guarded by the synchronized methods, and ended by a shutdown hook. login() calls
 * start() itself, so tests can log in without starting the server first.
 */
package com.welmevik.testing;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Test helper: runs Debian's Prosody from stubs/prosody with its data under target/prosody and the
 * softswitch stand-in's users registered, and signs in other users the way their phones would.
 */
public final class Xmpp {

	private static Process prosody;

	public static synchronized void start() {
		// A process that has exited is started again, while a live one is reused.
		if (prosody != null && prosody.isAlive()) {
			return;
		}
		try {
			File data = new File("target/prosody").getAbsoluteFile();
			data.mkdirs();
			File config = new File(data, "prosody.cfg.lua");
			String template = new String(Files.readAllBytes(new File("stubs/prosody/prosody.cfg.lua").toPath()), "UTF-8");
			// Every "DATA" in the template becomes the absolute data directory.
			Files.write(config.toPath(), template.replace("DATA", data.getPath()).getBytes("UTF-8"));
			Properties accounts = new Properties();
			FileInputStream in = new FileInputStream("stubs/com/welmevik/stubs/softswitch-accounts.properties");
			accounts.load(in);
			in.close();
			// Users come from the comma-separated "users" property; if it is missing, the
			// resulting NullPointerException is wrapped below.
			for (String user : accounts.getProperty("users").split(",")) {
				// Each registration is awaited before the server starts. The output file is
				// truncated on each run, so register.txt keeps only the last user's output.
				new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, "127.0.0.1",
						accounts.getProperty(user + ".sippassword")).redirectErrorStream(true)
						.redirectOutput(new File(data, "register.txt")).start().waitFor();
			}
			prosody = new ProcessBuilder("prosody", "--config", config.getPath(), "-F").redirectErrorStream(true)
					.redirectOutput(new File(data, "out.txt")).start();
			// Adds a hook on each start, so a restarted server also gets stopped at JVM exit.
			Runtime.getRuntime().addShutdownHook(new Thread(Xmpp::stop));
			// Tries every 100 ms for up to 15 seconds, and gives up early if the process has died.
			for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(100)) {
				try {
					new Socket("127.0.0.1", 5222).close();
					return;
				} catch (Exception notYet) {
					if (System.currentTimeMillis() > end || !prosody.isAlive()) {
						throw new IllegalStateException("Prosody did not start; see target/prosody/out.txt");
					}
				}
			}
		} catch (Exception e) {
			// Also catches the IllegalStateException thrown above, so that message appears as the
			// cause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The handle is not cleared, so a later start() sees a dead process and launches a new one.
	 */
	public static synchronized void stop() {
		if (prosody != null) {
			prosody.destroy();
			try {
				prosody.waitFor();
			} catch (InterruptedException e) {
				// Keeps the interrupt status for the caller instead of dropping it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Another user's phone: signed in, answering receipt requests. */
	public static XMPPConnection login(String user, String password) throws Exception {
		start();
		// Registers the receipt parsers so receipt extensions on incoming messages are understood.
		ProviderManager.getInstance().addExtensionProvider("received", DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		ProviderManager.getInstance().addExtensionProvider("request", DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// Enabled before login, so requests in messages that arrive right after sign-in are
		// answered too.
		DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
		connection.login(user, password);
		return connection;
	}
}
