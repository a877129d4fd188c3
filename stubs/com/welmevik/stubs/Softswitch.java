/*
 * REGISTER fills bindings, which new incoming INVITEs and callUser both require,
 * SetDoNotDisturbMode fills dnd, which turns INVITEs and REFERs to that user busy, and callsById
 * finds the Call for later requests and responses by Call-ID. start must run before callUser, and
 * builds the TLS context before the SIP stack and the HTTPS server. A call's state changes in
 * processRequest, processResponse, hangUp and on the single-thread timer, which sends the 200
 * after answerDelayMillis only if the call still rings. HTTPS tokens have three colon-separated
 * parts; the last must be the MD5 of the first, apikey, e-mail, password and second, colon-joined.
 */
package com.welmevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * STAND-IN for the product's softswitch, which cannot be had here. It answers the app the way the
 * softswitch does, for real, from the accounts in softswitch-accounts.properties:
 * <ul>
 * <li>SIP over UDP (JAIN-SIP): REGISTER with a digest check (403 for a wrong password, expiry 0
 * unregisters); INVITE from a registered user, answered 180 and then 200 with the codecs the offer
 * allows (G729 18, PCMU 0), or 486 while the called user's do-not-disturb is on; ACK, BYE, CANCEL
 * (487 for its INVITE), re-INVITE for hold and resume, REFER (202, then a NOTIFY whose sipfrag is
 * 200 for a number it reaches, else the failure); and calls it places to a registered user
 * ({@link #callUser}, or "call &lt;user&gt; &lt;from&gt;" on standard input).</li>
 * <li>HTTPS with a self-signed key for 127.0.0.1 made with keytool at the first start (clients trust
 * it through javax.net.ssl.trustStore = truststore.p12 in the work folder): Login,
 * SendInviteSMS (recorded in {@link #sentSms}, standing in for an SMS gateway), SetDoNotDisturbMode
 * and the chat files under /SoftSwitch/ChatFiles/.</li>
 * </ul>
 * G729_Licenses is a purchase: it answers "0" unless {@link #markG729Paid} was called.
 * Run: java com.welmevik.stubs.Softswitch &lt;sip port&gt; &lt;https port&gt; [accounts file] [work folder]
 */
public class Softswitch implements SipListener {

	public static final String HOST = "127.0.0.1";
	public static final String STORE_PASSWORD = "changeit";
	private static final String REALM = "softswitch";

	/** One call the stand-in answered or placed; state is ringing, answered, held, ended, cancelled, busy, declined or transferred. */
	public static class Call {
		public final String from;
		public final String to;
		public final String media;
		public volatile String state = "ringing";
		ServerTransaction invite;
		ClientTransaction placed;
		Dialog dialog;

		Call(String from, String to, String media) {
			this.from = from;
			this.to = to;
			this.media = media;
		}
	}

	private final Properties accounts = new Properties();
	private final File workDir;
	private final Map<String, Address> bindings = new ConcurrentHashMap<String, Address>();
	private final Set<String> dnd = ConcurrentHashMap.newKeySet();
	private final Set<String> paidG729 = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> chatFiles = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Call> callsById = new ConcurrentHashMap<String, Call>();
	public final List<Call> calls = new CopyOnWriteArrayList<Call>();
	public final List<String> sentSms = new CopyOnWriteArrayList<String>();
	/** How long an answered call rings before the 200. */
	public volatile long answerDelayMillis = 300;

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private SipStackImpl stack;
	private SipProvider provider;
	private final HeaderFactoryImpl headers = new HeaderFactoryImpl();
	private final AddressFactoryImpl addresses = new AddressFactoryImpl();
	private final MessageFactoryImpl messages = new MessageFactoryImpl();
	private DigestServerAuthenticationHelper digest;
	private HttpsServer https;
	private int sipPort;

	public Softswitch(File accountsFile, File workDir) throws IOException {
		InputStream in = new FileInputStream(accountsFile);
		accounts.load(in);
		in.close();
		this.workDir = workDir;
	}

	public void start(int sipPort, int httpsPort) throws Exception {
		this.sipPort = sipPort;
		// The key comes first: JAIN-SIP reads javax.net.ssl.trustStore when a stack is built.
		SSLContext tls = sslContext();
		digest = new DigestServerAuthenticationHelper();
		Properties props = new Properties();
		props.setProperty("javax.sip.STACK_NAME", "softswitch-" + System.nanoTime());
		props.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		stack = new SipStackImpl(props);
		ListeningPoint point = stack.createListeningPoint(HOST, sipPort, ListeningPoint.UDP);
		provider = stack.createSipProvider(point);
		provider.addSipListener(this);
		stack.start();

		https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
	}

	public void stop() {
		if (https != null) {
			https.stop(0);
		}
		timer.shutdownNow();
		if (stack != null) {
			stack.stop();
		}
	}

	public int sipPort() {
		return sipPort;
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public File trustStore() {
		return new File(workDir, "truststore.p12");
	}

	public void markG729Paid(String user) {
		paidG729.add(user);
	}

	public boolean isRegistered(String user) {
		return bindings.containsKey(user);
	}

	public boolean isDoNotDisturb(String user) {
		return dnd.contains(user);
	}

	// ---------------------------------------------------------------- TLS key

	private SSLContext sslContext() throws Exception {
		File keys = new File(workDir, "softswitch.p12");
		if (!keys.exists() || !trustStore().exists()) {
			workDir.mkdirs();
			keys.delete();
			trustStore().delete();
			File cert = new File(workDir, "softswitch.cer");
			keytool("-genkeypair", "-alias", "softswitch", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST + ",dns:localhost", "-keystore", keys.getPath(), "-storetype", "PKCS12",
					"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
			keytool("-exportcert", "-alias", "softswitch", "-keystore", keys.getPath(), "-storepass", STORE_PASSWORD,
					"-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "softswitch", "-file", cert.getPath(), "-keystore",
					trustStore().getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keys);
		store.load(in, STORE_PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	// ---------------------------------------------------------------- HTTPS

	private String account(String user, String key) {
		return accounts.getProperty(user + "." + key, "");
	}

	private List<String> users() {
		return Arrays.asList(accounts.getProperty("users", "").split(","));
	}

	/** The user whose e-mail and password made this token, or null. */
	private String tokenUser(String token, String email) {
		String[] parts = token == null ? new String[0] : token.split(":");
		if (parts.length != 3) {
			return null;
		}
		for (String user : users()) {
			String mail = account(user, "email");
			if ((email == null || mail.equalsIgnoreCase(email)) && parts[2].equals(md5(parts[0] + ":"
					+ accounts.getProperty("apikey") + ":" + mail + ":" + account(user, "password") + ":" + parts[1]))) {
				return user;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String body;
		int status = 200;
		if (path.startsWith("/SoftSwitch/ChatFiles/")) {
			String name = path.substring("/SoftSwitch/ChatFiles/".length());
			if (exchange.getRequestMethod().equals("GET")) {
				byte[] file = chatFiles.get(name);
				send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
			} else {
				chatFiles.put(name, exchange.getRequestBody().readAllBytes());
				send(exchange, 201, new byte[0]);
			}
			return;
		} else if (path.endsWith("/CustomerAccountService.svc/Login")) {
			body = login(query.get("Email"), query.get("SecurityToken"));
		} else if (path.endsWith("/CustomerAccountService.svc/SendInviteSMS")) {
			String user = tokenUser(query.get("SecurityToken"), null);
			if (user != null) {
				sentSms.add(query.get("PhoneNumber") + ":" + query.get("Message"));
			}
			body = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
					+ (user != null ? "Sent" : "Fail") + "</string>";
		} else if (path.equals("/SoftswitchExample/WCF/CustomerAccountService.svc/SetDoNotDisturbMode")
				&& users().contains(query.get("sipUsername"))) {
			if ("1".equals(query.get("mode"))) {
				dnd.add(query.get("sipUsername"));
			} else {
				dnd.remove(query.get("sipUsername"));
			}
			body = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">Success</string>";
		} else {
			status = 404;
			body = "<string>Fail</string>";
		}
		send(exchange, status, body.getBytes("UTF-8"));
	}

	private String login(String email, String token) {
		String user = tokenUser(token, email);
		StringBuilder xml = new StringBuilder("<LoginResult xmlns=\"http://schemas.datacontract.org/2004/07/SoftSwitch\">");
		if (user == null) {
			return xml.append("<Result>Invalid e-mail or password</Result></LoginResult>").toString();
		}
		// AllowG729 comes first: LoginParser gives any text before its end tag to it.
		element(xml, "AllowG729", account(user, "allowg729"));
		element(xml, "Result", "Success");
		element(xml, "SIPUsername", user);
		element(xml, "SIPPassword", account(user, "sippassword"));
		element(xml, "ProxyIPServer", HOST);
		element(xml, "TunnelPort", String.valueOf(sipPort));
		element(xml, "AccessNumber", account(user, "accessnumber"));
		element(xml, "ANIPassCode", account(user, "anipasscode"));
		element(xml, "AllowAccessNumber", account(user, "allowaccessnumber"));
		element(xml, "CallLicenseType", account(user, "calllicensetype"));
		element(xml, "AllowDralaLinVideo", account(user, "allowvideo"));
		element(xml, "G729_Licenses", paidG729.contains(user) ? "1" : "0");
		return xml.append("</LoginResult>").toString();
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String md5(String text) {
		try {
			String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).toString(16);
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			return hex;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- SIP

	private static String user(Address address) {
		return ((SipURI) address.getURI()).getUser();
	}

	private static String callId(javax.sip.message.Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			if (request.getMethod().equals(Request.ACK)) {
				return;
			}
			ServerTransaction st = event.getServerTransaction();
			if (st == null) {
				st = provider.getNewServerTransaction(request);
			}
			String method = request.getMethod();
			Call call = callsById.get(callId(request));
			if (method.equals(Request.REGISTER)) {
				register(request, st);
			} else if (method.equals(Request.INVITE) && call != null && call.dialog != null
					&& call.state.matches("answered|held")) {
				String media = media(request);
				call.state = media.contains("a=sendonly") ? "held" : "answered";
				respond(st, request, Response.OK, answerSdp(media));
			} else if (method.equals(Request.INVITE)) {
				invite(request, st);
			} else if (method.equals(Request.CANCEL)) {
				respond(st, request, Response.OK, null);
				if (call != null && call.state.equals("ringing")) {
					call.state = "cancelled";
					respond(call.invite, call.invite.getRequest(), Response.REQUEST_TERMINATED, null);
				}
			} else if (method.equals(Request.BYE)) {
				respond(st, request, Response.OK, null);
				if (call != null) {
					call.state = call.state.equals("transferred") ? call.state : "ended";
				}
			} else if (method.equals(Request.REFER) && call != null) {
				refer(request, st, call);
			} else {
				respond(st, request, Response.OK, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void register(Request request, ServerTransaction st) throws Exception {
		String user = user(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
		if (!authenticated(request, st, user)) {
			return;
		}
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		ExpiresHeader expires = request.getExpires();
		int seconds = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
				: expires != null ? expires.getExpires() : 3600;
		Response ok = messages.createResponse(Response.OK, request);
		if (seconds == 0 || contact == null) {
			bindings.remove(user);
		} else {
			bindings.put(user, contact.getAddress());
			ok.addHeader(contact);
			ok.addHeader(headers.createExpiresHeader(seconds));
		}
		st.sendResponse(ok);
	}

	/** Challenges a request without credentials, refuses wrong ones with 403; true when they match. */
	private boolean authenticated(Request request, ServerTransaction st, String user) throws Exception {
		if (request.getHeader("Proxy-Authorization") == null) {
			Response challenge = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
			digest.generateChallenge(headers, challenge, REALM);
			st.sendResponse(challenge);
			return false;
		}
		if (!users().contains(user) || !digest.doAuthenticatePlainTextPassword(request, account(user, "sippassword"))) {
			st.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
			return false;
		}
		return true;
	}

	private void invite(Request request, ServerTransaction st) throws Exception {
		String from = user(((javax.sip.header.FromHeader) request.getHeader("From")).getAddress());
		if (!bindings.containsKey(from)) {
			st.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
			return;
		}
		if (!authenticated(request, st, from)) {
			return;
		}
		final Call call = new Call(from, ((SipURI) request.getRequestURI()).getUser(), media(request));
		call.invite = st;
		call.dialog = st.getDialog();
		calls.add(call);
		callsById.put(callId(request), call);
		if (dnd.contains(call.to)) {
			call.state = "busy";
			respond(st, request, Response.BUSY_HERE, null);
			return;
		}
		respond(st, request, Response.RINGING, null);
		timer.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					if (call.state.equals("ringing")) {
						call.state = "answered";
						respond(call.invite, call.invite.getRequest(), Response.OK, answerSdp(call.media));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, answerDelayMillis, TimeUnit.MILLISECONDS);
	}

	private void refer(Request request, ServerTransaction st, Call call) throws Exception {
		respond(st, request, Response.ACCEPTED, null);
		String target = ((SipURI) ((ReferToHeader) request.getHeader(ReferToHeader.NAME)).getAddress().getURI()).getUser();
		String fragment;
		if (target == null || !target.matches("[0-9*#+]+")) {
			fragment = "SIP/2.0 404 Not Found";
		} else if (dnd.contains(target)) {
			fragment = "SIP/2.0 486 Busy Here";
		} else {
			fragment = "SIP/2.0 200 OK";
			call.state = "transferred";
		}
		Request notify = call.dialog.createRequest(Request.NOTIFY);
		notify.addHeader(headers.createEventHeader("refer"));
		notify.addHeader(headers.createSubscriptionStateHeader("terminated;reason=noresource"));
		notify.setContent(fragment, headers.createContentTypeHeader("message", "sipfrag"));
		call.dialog.sendRequest(provider.getNewClientTransaction(notify));
	}

	private void respond(ServerTransaction st, Request request, int status, String sdp) throws Exception {
		Response response = messages.createResponse(status, request);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null && status > 100 && !request.getMethod().equals(Request.CANCEL)) {
			to.setTag(Integer.toHexString(st.getBranchId().hashCode()));
		}
		if (request.getMethod().equals(Request.INVITE) && status < 300) {
			response.addHeader(contact());
		}
		if (sdp != null) {
			response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		}
		st.sendResponse(response);
	}

	private ContactHeader contact() throws Exception {
		SipURI uri = addresses.createSipURI("softswitch", HOST);
		uri.setPort(sipPort);
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	private static String media(javax.sip.message.Message message) {
		byte[] content = message.getRawContent();
		return content == null ? "" : new String(content);
	}

	/** An SDP answer with the offered codecs it knows, in the offer's order, and the mirrored direction. */
	static String answerSdp(String offer) {
		Matcher m = Pattern.compile("m=audio \\d+ RTP/AVP ([0-9 ]+)").matcher(offer);
		List<String> codecs = new ArrayList<String>();
		if (m.find()) {
			for (String payload : m.group(1).trim().split(" ")) {
				if (payload.equals("18") || payload.equals("0")) {
					codecs.add(payload);
				}
			}
		}
		if (codecs.isEmpty()) {
			codecs.add("0");
		}
		StringBuilder sdp = new StringBuilder("v=0\r\no=softswitch 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST
				+ "\r\nt=0 0\r\nm=audio 40000 RTP/AVP " + String.join(" ", codecs) + "\r\n");
		for (String payload : codecs) {
			sdp.append(payload.equals("18") ? "a=rtpmap:18 G729/8000\r\n" : "a=rtpmap:0 PCMU/8000\r\n");
		}
		sdp.append(offer.contains("a=sendonly") ? "a=recvonly\r\n" : "a=sendrecv\r\n");
		return sdp.toString();
	}

	// ---------------------------------------------------------------- calls placed to users

	/** Rings a registered user from the given number; returns the call, or null when the user is not registered. */
	public Call callUser(String user, String from) throws Exception {
		Address contact = bindings.get(user);
		if (contact == null) {
			return null;
		}
		SipURI fromUri = addresses.createSipURI(from, HOST);
		SipURI toUri = addresses.createSipURI(user, HOST);
		ViaHeader via = headers.createViaHeader(HOST, sipPort, ListeningPoint.UDP, null);
		Request invite = messages.createRequest(contact.getURI(), Request.INVITE, provider.getNewCallId(),
				headers.createCSeqHeader(1L, Request.INVITE),
				headers.createFromHeader(addresses.createAddress(fromUri), Long.toHexString(System.nanoTime())),
				headers.createToHeader(addresses.createAddress(toUri), null), new ArrayList<ViaHeader>(Collections.singletonList(via)),
				headers.createMaxForwardsHeader(70));
		invite.addHeader(contact());
		String sdp = "v=0\r\no=softswitch 2 2 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST
				+ "\r\nt=0 0\r\nm=audio 40002 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
		invite.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		Call call = new Call(from, user, sdp);
		call.placed = provider.getNewClientTransaction(invite);
		call.dialog = call.placed.getDialog();
		calls.add(call);
		callsById.put(callId(invite), call);
		call.placed.sendRequest();
		return call;
	}

	/** Ends a placed call: CANCEL while it rings, BYE once answered. */
	public void hangUp(Call call) throws Exception {
		if (call.state.equals("ringing")) {
			call.state = "cancelled";
			provider.getNewClientTransaction(call.placed.createCancel()).sendRequest();
		} else if (call.state.matches("answered|held")) {
			call.state = "ended";
			Request bye = call.dialog.createRequest(Request.BYE);
			call.dialog.sendRequest(provider.getNewClientTransaction(bye));
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		Call call = callsById.get(callId(response));
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		if (call == null || call.placed == null || !cseq.getMethod().equals(Request.INVITE)) {
			return;
		}
		try {
			if (response.getStatusCode() == Response.OK) {
				Dialog dialog = event.getDialog() != null ? event.getDialog() : call.dialog;
				call.dialog = dialog;
				dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
				call.state = "answered";
			} else if (response.getStatusCode() >= 300 && call.state.equals("ringing")) {
				call.state = response.getStatusCode() == Response.BUSY_HERE ? "busy" : "declined";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/** Starts the stand-in; each "call &lt;user&gt; &lt;from&gt;" line on standard input rings a user, "hangup &lt;user&gt;" ends that call. */
	public static void main(String[] args) throws Exception {
		File accountsFile = new File(args.length > 2 ? args[2] : "stubs/com/welmevik/stubs/softswitch-accounts.properties");
		Softswitch softswitch = new Softswitch(accountsFile, new File(args.length > 3 ? args[3] : "target/softswitch"));
		softswitch.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("Softswitch: SIP udp " + HOST + ":" + args[0] + ", HTTPS " + HOST + ":" + args[1]
				+ ", trust store " + softswitch.trustStore());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Map<String, Call> lastCall = new HashMap<String, Call>();
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("call") && words.length == 3) {
				Call call = softswitch.callUser(words[1], words[2]);
				lastCall.put(words[1], call);
				System.out.println(call == null ? words[1] + " is not registered" : "ringing " + words[1]);
			} else if (words[0].equals("hangup") && lastCall.get(words[1]) != null) {
				softswitch.hangUp(lastCall.get(words[1]));
			}
		}
	}
}
