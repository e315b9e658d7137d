package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the account server, which can't be had here. From its data file (stubs/accounts.tsv,
 * read on each request) it signs users in at GET /android/get/<user>/<md5 of "PLACEHOLDER_SALT:" +
 * password>, answering the JSON that NetSee reads, and serves each server's VPN profile at
 * GET /profile/<n>. For a remote port "*" it listens itself, as the VPN server, and holds the
 * connections that the engine opens. Run: java stubs/AccountServer.java [port] [data file]
 */
public class AccountServer {

	private final HttpServer http;
	private final ServerSocket vpn;
	private final Path data;

	public static void main(String[] args) throws IOException {
		AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				Paths.get(args.length > 1 ? args[1] : "stubs/accounts.tsv"));
		System.out.println("account server: http://127.0.0.1:" + server.port() + "/android/get/");
	}

	public AccountServer(int port, Path data) throws IOException {
		this.data = data;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		vpn = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread(this::acceptVpn);
		acceptor.setDaemon(true);
		acceptor.start();
		http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		http.createContext("/android/get/", this::signIn);
		http.createContext("/profile/", this::profile);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		vpn.close();
	}

	private void acceptVpn() {
		try {
			while (true) {
				Socket client = vpn.accept();
				Thread holder = new Thread(() -> {
					try (InputStream in = client.getInputStream()) {
						while (in.read() >= 0) {
						}
					} catch (IOException e) {
						// the engine has gone
					}
				});
				holder.setDaemon(true);
				holder.start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private List<String[]> rows(String kind) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", -1);
			if (fields[0].equals(kind))
				rows.add(fields);
		}
		return rows;
	}

	private void signIn(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String[] account = null;
		for (String[] row : rows("account"))
			if (path.length == 5 && row[1].equals(path[3]) && md5("PLACEHOLDER_SALT:" + row[2]).equals(path[4]))
				account = row;
		String reply;
		if (account == null) {
			reply = refusal("Wrong user name or password", "");
		} else if (LocalDate.parse(account[7]).isBefore(LocalDate.now())) {
			reply = refusal("Your plan expired on " + account[7] + ". Renew it now?",
					"https://acmevpn.example/renew");
		} else {
			StringBuilder servers = new StringBuilder();
			List<String[]> rows = rows("server");
			for (int i = 0; i < rows.size(); i++) {
				servers.append(i > 0 ? "," : "").append("{\"configuration\":")
						.append(quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/profile/" + i))
						.append(",\"name\":").append(quote(rows.get(i)[1]))
						.append(",\"country\":").append(quote(rows.get(i)[2])).append('}');
			}
			reply = "{\"response\":\"true\",\"message\":" + quote(account[8]) + ",\"url\":" + quote(account[9])
					+ ",\"user\":{\"firstname\":" + quote(account[3]) + ",\"lastname\":" + quote(account[4])
					+ ",\"email\":" + quote(account[5]) + ",\"plan\":" + quote(account[6])
					+ ",\"expire\":" + quote(account[7]) + "},\"servers\":[" + servers + "]}";
		}
		send(exchange, 200, reply);
	}

	private void profile(HttpExchange exchange) throws IOException {
		List<String[]> rows = rows("server");
		String name = exchange.getRequestURI().getPath().substring("/profile/".length());
		if (!name.matches("\\d+") || Integer.parseInt(name) >= rows.size()) {
			send(exchange, 404, "no such server\n");
			return;
		}
		String remote = rows.get(Integer.parseInt(name))[3].replace("*", String.valueOf(vpn.getLocalPort()));
		send(exchange, 200, "client\ndev tun\nproto tcp-client\nremote " + remote + "\n");
	}

	private static String refusal(String message, String url) {
		return "{\"response\":\"false\",\"message\":" + quote(message) + ",\"url\":" + quote(url) + "}";
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String quote(String s) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				quoted.append('\\').append(c);
			else if (c < ' ')
				quoted.append(String.format("\\u%04x", (int) c));
			else
				quoted.append(c);
		}
		return quoted.append('"').toString();
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
