// Part of the stand-in server.
// Stand-in for the platform's servers (no registry serves them): a small TCP front on each public port (5050, 6060)
// that hands every connection to the JDK HttpServer behind it, mending on the way the two places where that server
// answers otherwise than the platform's: it reads the request line "POST //api?.." (one caller writes 5050//api) as
// a host name "api" with an empty path and answers 404 itself, so a leading "//" in the request target becomes "/";
// and it sends header names as "Set-cookie", which the client's case-sensitive getHeaderFields().get("Set-Cookie")
// misses, so each response header name goes out in the usual form (Set-Cookie, Content-Length). One request per
// connection: the front asks the server to close after it (Connection: close), so every request line passes here.
package com.cytevik.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

final class Front {
	private final ServerSocket socket = new ServerSocket();
	private InetSocketAddress back;
	private final ExecutorService pool;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	/** Binds host:port; connections go on to back once started. */
	Front(String host, int port, ExecutorService pool) throws IOException {
		this.pool = pool;
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(host, port));
	}

	void start(InetSocketAddress back) {
		this.back = back;
		pool.execute(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					pool.execute(() -> serve(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	void stop() {
		close(socket);
		for (Socket s : open) {
			close(s);
		}
	}

	private void serve(Socket client) {
		Socket server = null;
		open.add(client);
		try {
			String head = readHead(client.getInputStream());
			if (head == null) {
				return;
			}
			server = new Socket(back.getAddress(), back.getPort());
			open.add(server);
			final InputStream body = client.getInputStream();
			final OutputStream toServer = server.getOutputStream();
			toServer.write(request(head).getBytes(StandardCharsets.ISO_8859_1));
			pool.execute(() -> pipe(body, toServer));
			String reply = readHead(server.getInputStream());
			if (reply != null) {
				OutputStream toClient = client.getOutputStream();
				toClient.write(response(reply).getBytes(StandardCharsets.ISO_8859_1));
				pipe(server.getInputStream(), toClient);
			}
		} catch (IOException e) {
			// the other side went away
		} finally {
			close(client);
			open.remove(client);
			if (server != null) {
				close(server);
				open.remove(server);
			}
		}
	}

	/** The request head with "//x" made "/x" in the request line and Connection: close in place of any other. */
	static String request(String head) {
		String[] lines = head.split("\r\n");
		String[] first = lines[0].split(" ", 3);
		if (first.length == 3 && first[1].startsWith("//")) {
			first[1] = first[1].replaceFirst("^/+", "/");
			lines[0] = first[0] + " " + first[1] + " " + first[2];
		}
		StringBuilder b = new StringBuilder(lines[0]).append("\r\n");
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].regionMatches(true, 0, "Connection:", 0, 11)) {
				b.append(lines[i]).append("\r\n");
			}
		}
		return b.append("Connection: close\r\n\r\n").toString();
	}

	/** The response head with each header name in the usual form: every dash-separated part capitalized. */
	static String response(String head) {
		String[] lines = head.split("\r\n");
		StringBuilder b = new StringBuilder(lines[0]).append("\r\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				StringBuilder name = new StringBuilder();
				for (String part : lines[i].substring(0, colon).split("-", -1)) {
					if (name.length() > 0) {
						name.append('-');
					}
					if (!part.isEmpty()) {
						name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
					}
				}
				b.append(name).append(lines[i].substring(colon));
			} else {
				b.append(lines[i]);
			}
			b.append("\r\n");
		}
		return b.append("\r\n").toString();
	}

	/** Reads up to and including the blank line that ends an HTTP head; null when the stream ends first. */
	static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int matched = 0;
		for (int c; (c = in.read()) >= 0; ) {
			out.write(c);
			matched = c == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (c == '\r' ? 1 : 0);
			if (matched == 4) {
				String head = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
				return head.substring(0, head.length() - 4);
			}
			if (out.size() > 65536) {
				return null;
			}
		}
		return null;
	}

	private static void pipe(InputStream in, OutputStream out) {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
