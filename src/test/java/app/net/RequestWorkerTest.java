/*
 * Exercises RequestWorker against a GameServer shared by the whole class. Most tests send request
 * codes and take the replies the worker queues in GameState.messageTexts and messageCodes, where
 * each code is stored as a decimal string beside its text. Other tests use a throwaway HTTP server
 * that answers in two parts, a paused worker whose queue is inspected directly, and a port that
 * refuses connections.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.state.GameState;
import server.GameServer;

public class RequestWorkerTest {
	static GameServer server;
	RequestWorker worker;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GameServer(0);
		// Only the emulator's own class loader reports the profile.
		System.setProperty("microedition.profiles", "MIDP-2.0");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startWorker() {
		GameState.proxyUrl = "https://127.0.0.1:" + server.port();
		GameState.messageTexts.removeAllElements();
		GameState.messageCodes.removeAllElements();
		GameState.errorCode = -1;
		// The worker runs with no host, and each test shuts it down afterwards.
		worker = RequestWorker.getInstance(null);
	}

	@After
	public void stopWorker() {
		worker.shutdown();
	}

	// Sends code through the worker and takes the reply it queues
	String reply(int code) throws InterruptedException {
		worker.send((byte) code);
		// Waits at most 250 polls of 20 ms, about five seconds; the text is then taken from the
		// same slot as its code, as GameHost does.
		for (int wait = 0; wait < 250 && GameState.messageCodes.isEmpty(); wait++) {
			Thread.sleep(20);
		}
		assertEquals(String.valueOf(code), GameState.messageCodes.elementAt(0));
		GameState.messageCodes.removeElementAt(0);
		String text = (String) GameState.messageTexts.elementAt(0);
		GameState.messageTexts.removeElementAt(0);
		return text;
	}

	String login(String name) throws InterruptedException {
		GameState.userName = name;
		String reply = reply(1);
		// The user id is the first length-prefixed field of the login reply; tests switch players
		// by setting GameState.userId.
		GameState.userId = reply.substring(2, 2 + Integer.parseInt(reply.substring(0, 2)));
		return reply;
	}

	@Test
	public void eachKindOfRequestReachesTheServerAndItsReplyIsQueued() throws Exception {
		assertTrue(login("ann").endsWith("03ann" + "011" + "010" + "041000" + "010"));
		String ann = GameState.userId;
		GameState.tableId = -1;
		assertEquals("010", reply(6));
		login("bob");
		String bob = GameState.userId;
		assertEquals("011", reply(6));
		assertEquals("L8", reply(17));
		GameState.userId = ann;
		assertEquals("L8", reply(17));
		// The room reply is the begin flag, then each seat in the form GameHost.readPlayer and
		// nextPlayer expect: "03ann" is the nickname, "041000" is gold 1000, and a trailing "0" is
		// the hand flag.
		assertEquals("1" + "03ann011010041000010" + "0" + "03bob011011041000010" + "0", reply(5));

		// ann's records get an empty reply, which is not queued; the request is built once
		// pendingParam is taken
		GameState.pendingParam = "A225B231";
		worker.send((byte) 28);
		// Switching to bob before the worker has emptied pendingParam would build ann's request
		// under bob's id.
		for (int wait = 0; wait < 250 && GameState.pendingParam.length() > 0; wait++) {
			Thread.sleep(20);
		}
		GameState.userId = bob;
		assertEquals("A225B231", reply(28));

		GameState.bugleText = "hi";
		worker.send((byte) 20);
		// A code 20 request is queued under code 25, and its reply holds bob's message as two
		// length-prefixed fields, sender then text.
		assertEquals("03bob02hi", reply(25));
	}

	@Test
	public void aReplyThatComesInTwoPartsIsReadWhole() throws Exception {
		// a server that sends 700 bytes, and 700 more a moment later
		HttpServer split = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A response length of 0 makes the JDK server send a chunked body, so the two flushed
		// halves arrive separately.
		split.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(new String(new char[700]).replace('\0', 'a').getBytes("UTF-8"));
				out.flush();
				Thread.sleep(200);
				out.write(new String(new char[700]).replace('\0', 'b').getBytes("UTF-8"));
			} catch (InterruptedException e) {
			}
			out.close();
		});
		split.start();
		GameState.proxyUrl = "http://127.0.0.1:" + split.getAddress().getPort();
		try {
			String text = reply(25);
			// 1400 characters show the worker keeps reading past the first 700 instead of stopping
			// at the first part.
			assertEquals(1400, text.length());
			assertTrue(text.startsWith("a") && text.endsWith("b"));
		} finally {
			split.stop(0);
		}
	}

	@Test
	public void theQueueDropsARepeatOfTheLastCodeAndHoldsThree() {
		// While paused, the worker only queues requests, so the queue size can be read directly.
		worker.pause();
		worker.send((byte) 5);
		worker.send((byte) 5);
		assertEquals(1, worker.queue.size());
		worker.send((byte) 6);
		worker.send((byte) 5);
		worker.send((byte) 8);
		// After 5, the sends 6, 5 and 8 would make four entries, but the queue stops at three.
		assertEquals(3, worker.queue.size());
	}

	@Test
	public void aRefusedConnectionEndsInErrorThirteen() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		GameState.proxyUrl = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		// A refused connection sets errorCode 13 and an error message, and no reply text is
		// queued.
		worker.send((byte) 25);
		for (int wait = 0; wait < 250 && GameState.errorCode != 13; wait++) {
			Thread.sleep(20);
		}
		assertEquals(13, GameState.errorCode);
		assertTrue(GameState.errorMessage.startsWith("网络传输错误"));
		assertTrue(GameState.messageTexts.isEmpty());
	}
}
