package server;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the game hall's server, which can't be had: a plain in-memory server on
 * 127.0.0.1 (port 8888, or the one the first argument names) that answers the client's
 * requests from its own users, seats, matches and messages.
 *
 * It speaks HTTPS only, with the key pair that the build makes in KEYSTORE (for 127.0.0.1), so
 * that the password of a login or registration never travels in clear; the clients trust it
 * through javax.net.ssl.trustStore.
 *
 * Requests are POSTs to /gserver/NAME whose body is DataOutputStream.writeUTF("m=" + fields),
 * with the fields RequestSender's build...Url methods write: text as two digits of length, then
 * the text. A reply is UTF-8 text under 1024 bytes, its text fields written the same way.
 * - login (1): userId, nickname, level, headIndex, gold, experience. An unknown name is created;
 *   each login gets a new id, and an older id of the same name gets "07" as its next reply.
 * - enter table (6): the seat id (the one asked for if free or already the user's, else the
 *   first free one). Seat s is at table s/2, left when s is even.
 * - room (5) and table status (8): "1" the first time the player asks after the match at its
 *   table began, else "0"; then the left and right seat, each "00" when empty, else nickname,
 *   level, headIndex, gold, experience and "1"/"0" for a raised hand.
 * - raise the hand (17): "L8"; lower it (18): "L9". Two raised hands begin the match and come down.
 * - in game (xingame, a multiple of 53 after the id, then the command digit and five random
 *   digits): 28 keeps the records that follow for the opponent and answers with the opponent's
 *   records since the last ask, or once the match has ended for the sender "R" and a digit
 *   (1 won, 2 lost, 3 opponent dropped, 4 opponent fled); 26 (board cleared) gives "R1" to the
 *   first of the two and "R2" to the other; 29 (quit) answers "L16" and leaves the seat. A player
 *   in a match not heard from for 10 s has dropped.
 * - heartbeat (25): the hall messages since the last one, each as sender and text; bugle (20)
 *   queues its text with the sender's nickname for every logged-in user.
 * - A user not heard from for more than 60 s gets "02" and must log in again.
 * - register (0), server list (3), game server (4), talk room (19, 21, 22), fortune list (23)
 *   and level list (24) answer from the same state.
 */
public class GameServer {
	static final String NAME = "GameServer stand-in";
	static final int SEATS = 200;
	static final int MAX_REPLY = 1023;
	static final String KEYSTORE = "target/gameserver.p12";
	static final char[] KEYSTORE_PASSWORD = "gameserver".toCharArray();

	static class Account {
		String name, nickname, password;
		int level = 1, headIndex, gold = 1000, experience;
		Session session;
	}

	static class Session {
		String id;
		Account account;
		long lastSeen = System.currentTimeMillis();
		String notice; // the next reply, "07" when another login took the name
		int seat = -1;
		boolean hand, inMatch, beganSeen;
		String result; // "R" and a digit once the match has ended for this player
		List<String> records = new ArrayList<>(); // what the opponent sent, not yet asked for
		List<String> hall = new ArrayList<>(); // hall messages since the last heartbeat
		int talkSeen;
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Session[] seats = new Session[SEATS];
	final List<String> talk = new ArrayList<>();
	int nextId = 1000;
	HttpsServer server;

	public GameServer(int port) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/gserver/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println(NAME + " on 127.0.0.1:" + server.port());
	}

	void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			String body = new DataInputStream(exchange.getRequestBody()).readUTF();
			String name = exchange.getRequestURI().getPath().substring("/gserver/".length());
			synchronized (this) {
				reply = answer(name, new Fields(body.substring(2)));
			}
		} catch (RuntimeException | IOException e) {
			reply = null;
		}
		byte[] data = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 400 : 200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	/** The fields of a request, read from the front, or whole parts from the back. */
	static class Fields {
		String text;

		Fields(String text) {
			this.text = text;
		}

		String field() {
			int length = Integer.parseInt(text.substring(0, 2));
			String value = text.substring(2, 2 + length);
			text = text.substring(2 + length);
			return value;
		}

		String take(int count) {
			String value = text.substring(0, count);
			text = text.substring(count);
			return value;
		}

		String takeLast(int count) {
			String value = text.substring(text.length() - count);
			text = text.substring(0, text.length() - count);
			return value;
		}
	}

	static String field(Object value) {
		String text = String.valueOf(value);
		return (text.length() < 10 ? "0" : "") + text.length() + text;
	}

	/** Appends the parts in order while the reply stays under 1024 bytes; returns how many fit. */
	static int fit(StringBuilder reply, List<String> parts) {
		int count = 0;
		for (String part : parts) {
			if ((reply + part).getBytes(StandardCharsets.UTF_8).length > MAX_REPLY) {
				break;
			}
			reply.append(part);
			count++;
		}
		return count;
	}

	String answer(String name, Fields fields) {
		switch (name) {
		case "register": {
			Account account = account(fields.field());
			account.nickname = fields.field();
			account.password = fields.field();
			return field(account.name);
		}
		case "login": {
			Account account = account(fields.field());
			if (account.session != null) {
				account.session.notice = "07";
			}
			Session session = new Session();
			session.id = String.valueOf(nextId++);
			session.account = account;
			account.session = session;
			sessions.put(session.id, session);
			return field(session.id) + player(account);
		}
		case "xgamebugle": {
			String text = fields.field();
			Session session = session(fields.field());
			if (session.notice != null) {
				return notice(session);
			}
			for (Session each : sessions.values()) {
				each.hall.add(field(session.account.nickname) + field(text));
			}
			return "";
		}
		}
		Session session = session(fields.field());
		if (session.notice != null) {
			return notice(session);
		}
		switch (name) {
		case "xgameserver":
			return field(NAME);
		case "xgameroom":
			return room(session);
		case "xgametable":
			return table(session, fields);
		case "xingame":
			return inGame(session, fields);
		case "bealive": {
			StringBuilder reply = new StringBuilder();
			session.hall.subList(0, fit(reply, session.hall)).clear();
			return reply.toString();
		}
		case "entertalkroom":
		case "updatetalkroom": {
			StringBuilder reply = new StringBuilder();
			int from = name.equals("entertalkroom") ? 0 : session.talkSeen;
			session.talkSeen = from + fit(reply, talk.subList(from, talk.size()));
			return reply.toString();
		}
		case "addtalkroommessage":
			talk.add(field(session.account.nickname) + field(fields.field()));
			return "";
		case "cfortunelist":
		case "clevellist": {
			boolean gold = name.equals("cfortunelist");
			List<Account> ranked = new ArrayList<>(accounts.values());
			ranked.sort((a, b) -> gold ? b.gold - a.gold : b.level - a.level);
			List<String> lines = new ArrayList<>();
			for (Account account : ranked) {
				lines.add(field(account.nickname) + field(gold ? account.gold : account.level));
			}
			StringBuilder reply = new StringBuilder();
			fit(reply, lines);
			return reply.toString();
		}
		}
		return null;
	}

	Account account(String name) {
		Account account = accounts.get(name);
		if (account == null) {
			account = new Account();
			account.name = name;
			account.nickname = name;
			account.headIndex = accounts.size() % 8;
			accounts.put(name, account);
		}
		return account;
	}

	/** The session of an id; an unknown one or one not heard from for 60 s gets "02". */
	Session session(String id) {
		Session session = sessions.get(id);
		if (session == null) {
			session = new Session();
			session.notice = "02";
		} else if (System.currentTimeMillis() - session.lastSeen > 60000) {
			session.notice = "02";
		}
		session.lastSeen = System.currentTimeMillis();
		return session;
	}

	/** The notice a session gets as its last reply; it is logged out and leaves its seat. */
	String notice(Session session) {
		sessions.remove(session.id);
		leaveSeat(session, "R3");
		return session.notice;
	}

	Session opponent(Session session) {
		return session.seat < 0 ? null : seats[session.seat ^ 1];
	}

	/** Leaves the seat; a match still running ends for the opponent with result. */
	void leaveSeat(Session session, String result) {
		Session opponent = opponent(session);
		if (session.inMatch && opponent != null && opponent.inMatch) {
			opponent.inMatch = false;
			opponent.result = result;
		}
		session.inMatch = false;
		if (session.seat >= 0) {
			seats[session.seat] = null;
			session.seat = -1;
		}
	}

	String room(Session session) {
		if (session.seat < 0) {
			return "00000";
		}
		boolean began = session.inMatch && !session.beganSeen;
		session.beganSeen = session.beganSeen || session.inMatch;
		int left = session.seat & ~1;
		return (began ? "1" : "0") + seat(seats[left]) + seat(seats[left + 1]);
	}

	static String seat(Session session) {
		if (session == null) {
			return "00";
		}
		return player(session.account) + (session.hand ? "1" : "0");
	}

	/** A player as the login and room replies give it. */
	static String player(Account account) {
		return field(account.nickname) + field(account.level) + field(account.headIndex) + field(account.gold) + field(account.experience);
	}

	String table(Session session, Fields fields) {
		String command = fields.takeLast(2);
		switch (command) {
		case "05": { // enter table
			int asked = Integer.parseInt(fields.text);
			if (asked < 0 || asked >= SEATS || seats[asked] != null && seats[asked] != session) {
				asked = 0;
				while (seats[asked] != null && seats[asked] != session) {
					asked++;
				}
			}
			if (asked != session.seat) {
				leaveSeat(session, "R4");
				seats[asked] = session;
				session.seat = asked;
				session.hand = false;
			}
			return field(asked);
		}
		case "06": // table status
			return room(session);
		case "07": { // raise the hand
			session.hand = true;
			Session opponent = opponent(session);
			if (opponent != null && opponent.hand) {
				begin(session);
				begin(opponent);
			}
			return "L8";
		}
		case "08": // lower the hand
			session.hand = false;
			return "L9";
		}
		return null;
	}

	static void begin(Session session) {
		session.hand = false;
		session.inMatch = true;
		session.beganSeen = false;
		session.result = null;
		session.records.clear();
	}

	String inGame(Session session, Fields fields) {
		if (Integer.parseInt(fields.take(4)) % 53 != 0) {
			return null;
		}
		String command = fields.take(1);
		fields.take(5);
		Session opponent = opponent(session);
		// An opponent silent for 10 s has dropped
		if (session.inMatch && opponent != null && System.currentTimeMillis() - opponent.lastSeen > 10000) {
			leaveSeat(opponent, "R3");
		}
		switch (command) {
		case "7": // progress records
			if (session.inMatch && opponent != null && fields.text.length() > 0) {
				opponent.records.add(fields.text);
			}
			break;
		case "5": // board cleared
			if (session.inMatch) {
				session.inMatch = false;
				session.result = "R1";
				if (opponent != null) {
					opponent.inMatch = false;
					opponent.result = "R2";
				}
			}
			break;
		case "9": // quit
			leaveSeat(session, "R4");
			session.hand = false;
			return "L16";
		case "2":
			return "";
		}
		if (session.result != null) {
			String result = session.result;
			session.result = null;
			return result;
		}
		StringBuilder reply = new StringBuilder();
		session.records.subList(0, fit(reply, session.records)).clear();
		return reply.toString();
	}
}
