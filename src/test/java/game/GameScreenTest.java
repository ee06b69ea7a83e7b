/*
 * Tests the game screen's board logic on a GameHost whose connection is paused, so any requests
 * the game makes stay queued and are never sent. The board() helper fills every cell with blocker
 * type 9 and then sets chosen cells, using -1 for open ones. The tests then probe findMatchPath,
 * removeMatch, dealing, the item actions and the record string exchanged with an opponent. The
 * last test paints into an offscreen image and checks every pixel.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import GPieUI.GameHost;
import app.GameMidlet;
import app.state.GameState;
import app.state.model.PlayerInfo;
import util.TestDevice;

public class GameScreenTest {
	static GameHost host;
	GameScreen game;

	@BeforeClass
	public static void startHost() throws Exception {
		TestDevice.setUp();
		// The host's constructor starts its loop thread, so running must be true first or the loop
		// ends at once.
		GameState.running = true;
		GameState.proxyUrl = "http://127.0.0.1:9";
		host = new GameHost(null);
		// Requests stay queued: these tests only read what the game queues.
		host.connection.pause();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
		Thread.sleep(100);
	}

	@Before
	public void deal() {
		// pieceTypes and tableId are set before getInstance, because the screen is dealt from
		// them.
		GameState.pieceTypes = 28;
		GameState.tableId = 0;
		game = GameScreen.getInstance(host);
	}

	@After
	public void release() {
		// Each screen is released after its test, as GameHost does when it leaves the game.
		game.release();
	}

	// Fills every cell with blocker type 9, then puts the given {col, row, type} cells
	void board(int[]... cells) throws Exception {
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				// The board is indexed [row][col], while the helper's triples and select take the
				// column first.
				game.board[row][col] = 9;
			}
		}
		for (int[] cell : cells) {
			game.board[cell[1]][cell[0]] = (byte) cell[2];
		}
		// Clears the four recorded path cells, so each probe starts with matchCells at -1.
		for (byte[] corner : matchCells()) {
			corner[0] = -1;
			corner[1] = -1;
		}
	}

	byte[][] matchCells() throws Exception {
		return (byte[][]) TestDevice.get(game, "matchCells");
	}

	void select(int selCol, int selRow, int dstCol, int dstRow) {
		game.selCol = (byte) selCol;
		game.selRow = (byte) selRow;
		game.dstCol = (byte) dstCol;
		game.dstRow = (byte) dstRow;
	}

	byte match(int selCol, int selRow, int dstCol, int dstRow) {
		select(selCol, selRow, dstCol, dstRow);
		// Returns the pair's piece type when a path joins the pair, or -1 when none does.
		return game.findMatchPath(false);
	}

	@Test
	public void adjacentAndStraightPairsConnectWithoutCorners() throws Exception {
		board(new int[] { 3, 3, 0 }, new int[] { 4, 3, 0 });
		// Pieces side by side connect directly, and the straight run on row 3 passes only through
		// the open cells between the pair.
		assertEquals(0, match(3, 3, 4, 3));
		board(new int[] { 1, 3, 5 }, new int[] { 2, 3, -1 }, new int[] { 3, 3, -1 }, new int[] { 4, 3, -1 }, new int[] { 5, 3, -1 }, new int[] { 6, 3, 5 });
		assertEquals(5, match(1, 3, 6, 3));
		// matchCells holds the source, the target and up to two corners, each as {col, row}; a
		// straight line leaves both corner slots at -1.
		assertArrayEquals(new byte[][] { { 1, 3 }, { 6, 3 }, { -1, -1 }, { -1, -1 } }, matchCells());
		// the probe leaves the board as it was
		assertEquals(5, game.board[3][1]);
	}

	@Test
	public void oneTurnCornerIsOnTheSourceColumnAndTargetRow() throws Exception {
		board(new int[] { 2, 5, 0 }, new int[] { 6, 1, 0 }, new int[] { 2, 4, -1 }, new int[] { 2, 3, -1 }, new int[] { 2, 2, -1 }, new int[] { 2, 1, -1 }, new int[] { 3, 1, -1 }, new int[] { 4, 1, -1 }, new int[] { 5, 1, -1 });
		// The path goes up column 2 from (2,5) to row 1 and then across to (6,1), so the single
		// corner (2,1) sits in slot 2.
		assertEquals(0, match(2, 5, 6, 1));
		assertArrayEquals(new byte[] { 2, 1 }, matchCells()[2]);
		assertArrayEquals(new byte[] { -1, -1 }, matchCells()[3]);
	}

	@Test
	public void twoTurnsRunThroughAFreeRowInsideOrAroundTheEdge() throws Exception {
		board(new int[] { 1, 3, 0 }, new int[] { 4, 5, 0 }, new int[] { 1, 4, -1 }, new int[] { 2, 4, -1 }, new int[] { 3, 4, -1 }, new int[] { 4, 4, -1 });
		// The open row 4 carries the path down from (1,3), across, and down to (4,5), giving
		// corners (1,4) and (4,4).
		assertEquals(0, match(1, 3, 4, 5));
		assertArrayEquals(new byte[][] { { 1, 3 }, { 4, 5 }, { 1, 4 }, { 4, 4 } }, matchCells());

		// both columns open to the top: the path runs above row 0
		board(new int[] { 1, 2, 0 }, new int[] { 5, 3, 0 }, new int[] { 1, 1, -1 }, new int[] { 1, 0, -1 }, new int[] { 5, 2, -1 }, new int[] { 5, 1, -1 }, new int[] { 5, 0, -1 });
		// The corners are recorded on row 0, the top cell of each open column.
		assertEquals(0, match(1, 2, 5, 3));
		assertArrayEquals(new byte[][] { { 1, 2 }, { 5, 3 }, { 1, 0 }, { 5, 0 } }, matchCells());
	}

	@Test
	public void enclosedOrUnlikePairsDoNotConnect() throws Exception {
		board(new int[] { 2, 2, 0 }, new int[] { 5, 5, 0 });
		// A pair enclosed by blockers fails, and so do touching pieces of different types; a
		// failed probe also resets selCol and dstCol to -1.
		assertEquals(-1, match(2, 2, 5, 5));
		board(new int[] { 3, 3, 0 }, new int[] { 4, 3, 1 });
		assertEquals(-1, match(3, 3, 4, 3));
		assertEquals(-1, game.selCol);
		assertEquals(-1, game.dstCol);
	}

	@Test
	public void everyLevelDealsEvenCountsCoveringTheBoardWithAMove() {
		// Covers every even piece-type count from 16 to 28: each deal fills all 64 cells, agrees
		// with pieceCounts, gives every type an even count, and leaves at least one move.
		for (byte cap = 16; cap <= 28; cap += 2) {
			GameState.pieceTypes = cap;
			game.restart();
			int[] seen = new int[cap];
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 8; col++) {
					assertNotEquals(-1, game.board[row][col]);
					seen[game.board[row][col]]++;
				}
			}
			for (int type = 0; type < cap; type++) {
				assertEquals(game.pieceCounts[type], seen[type]);
				assertEquals(0, seen[type] % 2);
			}
			assertEquals(64, game.placedCount);
			assertTrue(game.hasAnyMove());
		}
	}

	@Test
	public void removeMatchCountsProgressAndSendsItemTypesToTheItemBar() throws Exception {
		board(new int[] { 3, 3, 25 }, new int[] { 4, 3, 25 }, new int[] { 3, 5, 0 }, new int[] { 4, 5, 0 });
		select(3, 3, 4, 3);
		// Removing the type 25 pair clears both cells, adds 3 progress and stores 2 in
		// capturedPieces[0], while capturedCount stays 0.
		assertTrue(game.removeMatch());
		assertEquals(-1, game.board[3][3]);
		assertEquals(-1, game.board[3][4]);
		assertEquals(3, game.progress);
		assertEquals(0, TestDevice.get(game, "capturedCount"));
		assertEquals(2, ((byte[]) TestDevice.get(game, "capturedPieces"))[0]);

		select(3, 5, 4, 5);
		assertTrue(game.removeMatch());
		assertEquals(6, game.progress);
		assertEquals(0, TestDevice.get(game, "capturedCount"));

		select(0, 0, 7, 7);
		// (0,0) and (7,7) are blockers with no path between them, so nothing is removed, and 60 of
		// the 64 pieces remain after the two pairs.
		assertFalse(game.removeMatch());
		assertEquals(60, game.placedCount);
	}

	@Test
	public void itemsReshuffleClearAPairRefillAndTimePhases() {
		int[] counts = (int[]) game.pieceCounts.clone();
		// Action 1 reshuffles the board but keeps the count of each type.
		game.actionHandler.handleAction((byte) 1);
		int[] seen = new int[GameState.pieceTypes];
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				seen[game.board[row][col]]++;
			}
		}
		assertArrayEquals(counts, seen);

		// Action 2 clears one pair, taking 64 pieces to 62, and it is worth 3 progress like a
		// normal pair.
		game.actionHandler.handleAction((byte) 2);
		assertEquals(62, game.placedCount);
		assertEquals(3, game.progress);

		// Action 3 refills the board to 64 pieces and sets progress back to 0.
		game.actionHandler.handleAction((byte) 3);
		assertEquals(64, game.placedCount);
		assertEquals(0, game.progress);
		assertTrue(game.hasAnyMove());

		// Actions 0 and 4 set the phase, and 4 also resets startTime to now.
		game.actionHandler.handleAction((byte) 0);
		assertEquals(0, game.phase);
		game.actionHandler.handleAction((byte) 4);
		assertEquals(4, game.phase);
		assertTrue(System.currentTimeMillis() - game.startTime < 1000);
	}

	@Test
	public void theProgressCodeSentIsTheOneParsedBack() throws Exception {
		game.setOpponent(new PlayerInfo());
		game.progress = 25;
		Vector items = (Vector) TestDevice.get(game, "sendBuffer");
		items.addElement("3");
		items.addElement("1");
		// After recordSendTicks updates, the game stores its record in pendingParam, built from
		// progress 25 and the buffered items 3 and 1.
		for (int tick = 0; tick < GameState.recordSendTicks; tick++) {
			game.update();
		}
		assertEquals("A225B231", GameState.pendingParam);

		// Feeding the same string back as an opponent record sets opponentProgress to 25 and
		// starts the first item's animation.
		GameState.opponentRecords.addElement(GameState.pendingParam);
		game.update();
		assertEquals(25, TestDevice.get(game, "opponentProgress"));
		// the first item is applied at once, the second waits
		assertTrue(game.inAnimation);
		assertEquals(1, ((Vector) TestDevice.get(game, "receivedItems")).size());

		// a quote index is queued; a malformed count ends the string
		GameState.opponentRecords.addElement("A2300XA9");
		game.update();
		// The record moves opponentProgress to 30 and shows quotes[0] as the opponent's text.
		assertEquals(30, TestDevice.get(game, "opponentProgress"));
		assertEquals(((String[]) TestDevice.get(game, "quotes"))[0], game.opponentText);
	}

	@Test
	public void theMatchScreenCoversWhatWasDrawnBefore() {
		// MicroEmulator loads images through the current MIDlet's class
		new GameMidlet();
		game.setOpponent(new PlayerInfo());
		game.restart();
		Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
		Graphics graphics = screen.getGraphics();
		// The image is first filled with pure green, so any green pixel left after paint marks a
		// spot the match screen did not cover.
		graphics.setColor(0x00ff00);
		graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		game.paint(graphics);
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		for (int index = 0; index < pixels.length; index++) {
			// index % width gives the pixel's x and index / width its y, and both are named in the
			// failure message.
			assertNotEquals("x " + index % screen.getWidth() + " y " + index / screen.getWidth(), 0x00ff00, pixels[index] & 0xffffff);
		}
	}
}
