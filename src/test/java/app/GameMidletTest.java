/*
 * Runs the MIDlet end to end against a local GameServer, with a second player driven over HTTP who
 * logs in, sits at the table, sends in-game requests and reads the replies. Each test resets the
 * static GameState, starts GameMidlet, and then polls shared GameState and the host's private
 * listener field, read through TestDevice. Keys reach the host by calling GameHost.keyPressed
 * through reflection. After each test the MIDlet is destroyed, any game screen still hosted is
 * released, and the server stops.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import GPieUI.GameHost;
import app.state.GameState;
import app.state.model.PlayerInfo;
import game.GameScreen;
import server.GameServer;
import util.TestDevice;

public class GameMidletTest {
	GameServer server;
	GameMidlet midlet;
	String rivalId;

	@BeforeClass
	public static void setUpDevice() throws Exception {
		TestDevice.setUp();
	}

	@Before
	public void startServer() throws Exception {
		server = new GameServer(0);
		// The proxy URL is built from the port the server reports, so both the MIDlet and the
		// rival talk to this server.
		GameState.proxyUrl = "https://127.0.0.1:" + server.port();
		GameState.userName = "ann";
		// GameState is static and shared by every test, so each field a test relies on is reset
		// here; running must be true, or GameHost's loop ends at once.
		GameState.running = true;
		GameState.userId = "";
		GameState.tableId = -1;
		GameState.errorCode = -1;
		GameState.serverNotice = "";
		GameState.matchBegins = false;
		// Replies left queued by an earlier test would otherwise be handled by this test's host.
		GameState.messageTexts.removeAllElements();
		GameState.messageCodes.removeAllElements();
	}

	@After
	public void stop() throws Exception {
		if (midlet != null) {
			// destroyApp stops the host loop and the connection; the pause gives the host thread
			// time to leave its loop before the game screen is released.
			midlet.destroyApp(true);
			Thread.sleep(100);
			Object game = TestDevice.get(midlet.host, "listener");
			if (game != null) {
				((GameScreen) game).release();
			}
		}
		server.stop();
	}

	void start() {
		midlet = new GameMidlet();
		midlet.startApp();
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times, 20 ms apart, which is about ten seconds, then fails with the
		// given description.
		for (int wait = 0; wait < 500; wait++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail(what);
	}

	Object listener() throws Exception {
		return TestDevice.get(midlet.host, "listener");
	}

	GameScreen game() throws Exception {
		return (GameScreen) listener();
	}

	void press(int keyCode) throws Exception {
		// keyPressed is protected and GameHost is in another package, so it is reached through
		// reflection.
		java.lang.reflect.Method keyPressed = GameHost.class.getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		keyPressed.invoke(midlet.host, keyCode);
	}

	// The rival at the table: a second player speaking to the stand-in as RequestSender does
	String rival(String name, String fields) throws Exception {
		// The body is written with writeUTF, which prefixes a two-byte length; the reply is read
		// with a single read of up to 1024 bytes, and an end-of-stream -1 becomes an empty string.
		HttpURLConnection connection = (HttpURLConnection) new URL(GameState.proxyUrl + "/gserver/" + name).openConnection();
		connection.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.writeUTF("m=" + fields);
		out.close();
		byte[] data = new byte[1024];
		int length = Math.max(0, new DataInputStream(connection.getInputStream()).read(data));
		return new String(data, 0, length, "UTF-8");
	}

	String rivalField() {
		// Builds a field the way GameHost.nextField reads it: two digits of length, zero-padded
		// below ten, then the id, so a 7-character id gives "07" followed by the id.
		return (rivalId.length() < 10 ? "0" : "") + rivalId.length() + rivalId;
	}

	// The rival's in-game request: a multiple of 53, the command digit, five random digits
	String rivalInGame(int command, String records) throws Exception {
		return rival("xingame", rivalField() + "1060" + command + "12345" + records);
	}

	void reachTable() throws Exception {
		start();
		// matchState -1 with a GameScreen listener is exactly what GameHost sets on the code 6
		// reply.
		await("table view", () -> GameState.matchState == -1 && listener() instanceof GameScreen);
	}

	// The rival sits down beside the player and both raise their hands
	void startMatch() throws Exception {
		reachTable();
		String login = rival("login", "03bob06secret00" + "50.2.001");
		// The rival's id is the first length-prefixed field of its login reply; a reply starting
		// "05" yields its next five characters.
		rivalId = login.substring(2, 2 + Integer.parseInt(login.substring(0, 2)));
		// Each seating step checks the server's exact reply, so a change in that flow fails here
		// rather than later inside an await.
		assertEquals("011", rival("xgametable", rivalField() + "-105"));
		assertEquals("L8", rival("xgametable", rivalField() + "07"));
		// The right seat of table 0 is filled only when a later room reply, code 5 or 8, arrives.
		await("opponent seated", () -> GameState.screen.rightSeats[0] != null);
		// With the listener set, the key goes to the game screen rather than the hall.
		press(-5);
		await("match", () -> GameState.matchState == 0 && !hostIsIn("resetMatch"));
	}

	// A match has begun once the host thread has left resetMatch, which sets matchState 0 before the deal
	static boolean hostIsIn(String method) {
		// Looks at every live thread's stack, not only the host thread, and matches by method name
		// alone.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theStartLogsInAndReachesTheTableView() throws Exception {
		// The player takes seat 0, the left seat of table 0, so the right seat stays empty until
		// the rival joins.
		reachTable();
		assertEquals(0, GameState.tableId);
		assertEquals("ann", GameState.user.nickname);
		// The room reply arrives separately from the table reply, so the seat is awaited instead
		// of being read at once.
		await("room", () -> GameState.screen.leftSeats[0] != null);
		assertEquals("ann", GameState.screen.leftSeats[0].nickname);
		assertNull(GameState.screen.rightSeats[0]);
	}

	@Test
	public void aRoomReplyWithTheBeginFlagStartsTheMatch() throws Exception {
		startMatch();
		assertEquals(-1, game().phase);
		// 64 placed pieces is a full 8 by 8 board.
		assertEquals(64, game().placedCount);
		assertEquals("bob", ((PlayerInfo) TestDevice.get(game(), "opponent")).nickname);
		assertEquals(1000, ((PlayerInfo) TestDevice.get(game(), "opponent")).gold);
	}

	@Test
	public void theOpponentsRecordsMoveItsProgressAndQueueItsItem() throws Exception {
		startMatch();
		// progress 50, no quote, item 2 (it clears a pair on this board)
		rivalInGame(7, "A250B12");
		// opponentProgress is read by reflection as an Integer, so it is compared with equals.
		await("opponent progress", () -> TestDevice.get(game(), "opponentProgress").equals(50));
		await("item applied", () -> game().placedCount == 62);
		// Each poll sends a fresh rival request, and the wait ends once a reply carries the
		// player's own record.
		await("own progress sent", () -> rivalInGame(7, "").contains("A13B0"));
	}

	@Test
	public void resultsEndTheMatchAsWonOrLost() throws Exception {
		startMatch();
		// Setting progress straight to 100 is enough for the game to report the win, and the
		// rival's next request then gets R2.
		game().progress = 100;
		await("won", () -> GameState.matchState == 1);
		assertEquals("R2", rivalInGame(7, ""));

		// The rival sends the same table request as in startMatch, then the player's key starts a
		// second match.
		assertEquals("L8", rival("xgametable", rivalField() + "07"));
		press(-5);
		await("second match", () -> GameState.matchState == 0 && !hostIsIn("resetMatch"));
		// This time the rival sends command 5 and gets R1, after which the player's match ends
		// lost, matchState 2.
		assertEquals("R1", rivalInGame(5, ""));
		await("lost", () -> GameState.matchState == 2);
	}

	@Test
	public void quittingTheMatchTakesThePlayerToTheHall() throws Exception {
		startMatch();
		// The keys are sent only once the game screen's inAnimation is false.
		await("board shown", () -> TestDevice.get(game(), "inAnimation").equals(false));
		press(-7);
		press(-5);
		// errorCode 6 makes GameHost release the game screen and draw the hall itself, starting
		// with the user's lines.
		await("hall", () -> GameState.errorCode == 6 && listener() == null);
		assertEquals("ann", GameState.userLines[0]);
		assertEquals("R4", rivalInGame(7, ""));

		// In the hall with errorCode 6, the fire key clears the code and sends the table request
		// again.
		press(-5);
		await("table again", () -> GameState.matchState == -1 && listener() instanceof GameScreen);
	}

	@Test
	public void aServerThatIsNotThereEndsInTheErrorView() throws Exception {
		// The socket only reserves a free port and is closed at once, so the connection to that
		// port is refused.
		ServerSocket closed = new ServerSocket(0);
		GameState.proxyUrl = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		start();
		await("error", () -> GameState.errorCode == 13);
		assertTrue(GameState.errorMessage.startsWith("网络传输错误"));
		assertNull(listener());
	}
}
