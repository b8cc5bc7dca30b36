// Stand-in for the media server that the client API talks to. Listens on loopback only; upload
// tokens and media entries are held in memory while it runs, their bytes stored in a folder.
// A call is POST /<service>/<action>?ks=..&partnerId=..&<values>, a chunk is the body, and the
// reply is the object as java.util.Properties text; an error answers 400 with its message.
package com.kaltura.mediaserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MediaServer implements HttpHandler {
	private File m_folder;
	private Map<String, Properties> m_tokens = new HashMap<String, Properties>();
	private Map<String, Properties> m_entries = new HashMap<String, Properties>();
	private int m_lastId;

	public MediaServer(File folder) {
		m_folder = folder;
	}

	/** Starts a server on the loopback port (0 picks a free one), storing bytes in the folder. */
	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new MediaServer(folder));
		server.start();
		return server;
	}

	/** Arguments: the port and the folder. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Media server listening on http://localhost:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Properties reply;
		try {
			reply = answer(exchange);
		} catch (IllegalArgumentException e) {
			status = 400;
			reply = new Properties();
			reply.setProperty("message", e.getMessage());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		reply.store(body, null);
		exchange.sendResponseHeaders(status, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	private synchronized Properties answer(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				values.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		// Only the presence of ks and partnerId is checked here, so any value passes, whereas a
		// Kaltura server rejects a session it cannot validate.
		if (values.remove("ks") == null || values.remove("partnerId") == null)
			throw new IllegalArgumentException("Missing session or partner id");
		String[] path = exchange.getRequestURI().getPath().split("/");
		String call = path[path.length - 2] + "/" + path[path.length - 1];
		if (call.equals("uploadtoken/add")) {
			Properties token = new Properties();
			token.setProperty("id", "token" + ++m_lastId);
			token.setProperty("fileName", values.get("fileName"));
			token.setProperty("fileSize", values.get("fileSize"));
			token.setProperty("status", "PENDING");
			token.setProperty("uploadedFileSize", "0");
			m_tokens.put(token.getProperty("id"), token);
			new FileOutputStream(bytes(token)).close();
			return token;
		} else if (call.equals("uploadtoken/get")) {
			return find(m_tokens, values.get("uploadTokenId"));
		} else if (call.equals("uploadtoken/upload")) {
			Properties token = find(m_tokens, values.get("uploadTokenId"));
			InputStream in = exchange.getRequestBody();
			OutputStream out = new FileOutputStream(bytes(token), "true".equals(values.get("resume")));
			try {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) > 0;)
					out.write(buffer, 0, read);
			} finally {
				out.close();
			}
			token.setProperty("uploadedFileSize", String.valueOf(bytes(token).length()));
			token.setProperty("status", "true".equals(values.get("finalChunk")) ? "FULL_UPLOAD" : "PARTIAL_UPLOAD");
			return token;
		} else if (call.equals("uploadtoken/delete")) {
			bytes(m_tokens.remove(find(m_tokens, values.get("uploadTokenId")).getProperty("id"))).delete();
			return new Properties();
		} else if (call.equals("media/add")) {
			Properties entry = new Properties();
			entry.putAll(values);
			entry.setProperty("id", "entry" + ++m_lastId);
			entry.setProperty("status", "PENDING");
			m_entries.put(entry.getProperty("id"), entry);
			return entry;
		} else if (call.equals("media/get")) {
			return find(m_entries, values.get("entryId"));
		} else if (call.equals("media/update")) {
			Properties entry = find(m_entries, values.remove("entryId"));
			entry.putAll(values);
			return entry;
		} else if (call.equals("media/addContent")) {
			Properties entry = find(m_entries, values.get("entryId"));
			Properties token = find(m_tokens, values.get("token"));
			if (!token.getProperty("status").equals("FULL_UPLOAD"))
				throw new IllegalArgumentException("Upload token is not fully uploaded: " + token.getProperty("id"));
			Files.move(bytes(token).toPath(), bytes(entry).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The entry becomes READY as soon as the bytes are moved in this stub, whereas on a
			// Kaltura server it becomes ready only after its asynchronous conversion.
			entry.setProperty("status", "READY");
			return entry;
		} else if (call.equals("media/delete")) {
			bytes(m_entries.remove(find(m_entries, values.get("entryId")).getProperty("id"))).delete();
			return new Properties();
		}
		throw new IllegalArgumentException("Unknown call: " + call);
	}

	private Properties find(Map<String, Properties> objects, String id) {
		Properties object = objects.get(id);
		if (object == null)
			throw new IllegalArgumentException("Unknown id: " + id);
		return object;
	}

	private File bytes(Properties object) {
		return new File(m_folder, object.getProperty("id"));
	}
}
