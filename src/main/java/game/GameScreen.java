/*
 * Runs one match of a pair-removal game on an 8x8 board, played alone or, when
 * GameState.onlinePlay is set, against a networked opponent whose progress, quotes and items
 * arrive as short coded strings. The host drives it through update, paint and onKeyPressed. Key
 * presses mostly record intent (pendingMove, the selection, flags), update applies it once per
 * tick together with timers, animations and network traffic, and paint draws from that state,
 * usually repainting only the cells that changed. A picked pair is checked and removed by
 * findMatchPath, animated, and followed by reshuffles until hasAnyMove finds a removable pair.
 * Much state is shared through static GameState fields, above all matchState, which switches
 * between live play (0) and the match screen.
 */
package game;

import GPieUI.GameHost;
import GPieUI.GameListener;

import app.state.GameState;
import app.state.ChatMessage;
import app.state.model.PlayerInfo;
import util.GraphicsUtil;

import com.nokia.mid.sound.Sound;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Two-player tile matching screen on an 8x8 board
public class GameScreen implements GameListener {
	/**
	 * The board is boardRows x boardCols, but many loops and bounds also use 7 as the last index
	 * and 64 as the cell count directly.
	 */
	final byte boardCols = 8;
	final byte boardRows = 8;
	/**
	 * Marks a cell with no piece. Pieces are type indices 0 to GameState.pieceTypes - 1, so -1
	 * never collides with a piece.
	 */
	public static final byte EMPTY = -1;
	final byte maxSteps = 5;
	/**
	 * phaseMillis bounds phase 0 and longPhaseMillis bounds phase 4; update measures both from
	 * startTime and drops phase back to -1 when they run out.
	 */
	final int phaseMillis = 5000;
	final int longPhaseMillis = 7000;
	final byte stateIdle = 0;
	final byte stateWait = 1;
	final byte stateCall = 2;
	final byte stateRaise = 3;
	final byte stateFold = 4;
	final byte stateCheck = 5;
	final byte stateAllIn = 6;
	final byte modeOne = 1;
	final byte modeTwo = 2;
	final byte modeThree = 3;
	final byte modeFour = 4;
	final byte kindOne = 1;
	final byte kindTwo = 2;
	final byte kindThree = 3;
	final byte kindFour = 4;
	/**
	 * Supplies the connection used for every server command and describePlayer, which builds the
	 * rolling info lines.
	 */
	GameHost host;
	/**
	 * The single screen handed out by getInstance; release sets it back to null.
	 */
	static GameScreen instance = null;
	Image gamePics;
	Image frameImage;
	Image bottomBoxImage;
	Image topBoxImage;
	Image itemBoxImage;
	Image vsImage;
	Image handImage;
	Image letterImage;
	Image selectImage;
	Image item16Image;
	Image winLoseImage;
	Image item18Image;
	Image bombImage;
	Image lineImage;
	Image smileImage;
	Image numberImage;
	Image raiseHandsImage;
	Image emotionImage;
	Image goldExpImage;
	/**
	 * Shared by dealing, shuffling and the choice of reveal style; resetState creates it once and
	 * it is kept across restarts.
	 */
	public Random random;
	/**
	 * Cell the hand cursor points at. prevCol and prevRow hold the cell before the last move so
	 * paint can erase the hand there.
	 */
	private byte cursorCol;
	private byte cursorRow;
	private byte prevCol;
	private byte prevRow;
	/**
	 * Source and target of the current pick, -1 when unset. findMatchPath reads them, and
	 * hasAnyMove also uses them as scratch while it probes pairs.
	 */
	public byte selCol;
	public byte selRow;
	public byte dstCol;
	public byte dstRow;
	/**
	 * Piece types of the last removed pair. takePieces keeps them because the board cells are
	 * already EMPTY while drawRemoveAnim still has to draw the pieces.
	 */
	private byte selPiece;
	private byte dstPiece;
	private byte firstPiece;
	private byte secondPiece;
	/**
	 * board[row][col] holds a piece type or EMPTY. The row index comes first here, while
	 * matchCells and the cursor and selection fields store the column first.
	 */
	public byte[][] board;
	/**
	 * Path of the last found match as (col, row) pairs: [0] the source, [1] the target, [2] and
	 * [3] the turn cells, or -1 when the path has fewer turns. drawPathLines picks one, two or
	 * three segments from which corners are -1.
	 */
	private byte[][] matchCells;
	/**
	 * Pieces of each type still on the board. It must never be lower than the real number of cells
	 * holding a type, because hasAnyMove sizes its position arrays from it.
	 */
	public int[] pieceCounts;
	/**
	 * placedCount counts the pieces still on the board and capacity the starting total (64).
	 * progress is derived from the two.
	 */
	public int placedCount;
	public int capacity;
	/**
	 * Copies of the last matched pair's cells, kept after the selection fields are reset so the
	 * removal animation can still draw at those cells.
	 */
	private int selHighlightCol;
	private int selHighlightRow;
	private int dstHighlightCol;
	private int dstHighlightRow;
	/**
	 * Own progress from 0 to 100. In online play, reaching 100 makes update end the match with
	 * command 26.
	 */
	public int progress;
	private int opponentProgress;
	/**
	 * Flips on every update and picks the frame of the selection marker, which makes the marker
	 * blink.
	 */
	private byte blinkFlag;
	/**
	 * Set after the match-end or quit request. While it is set, update skips all play and paint
	 * shows only the wait dialog over the board.
	 */
	private boolean waiting;
	byte blinkCounter;
	boolean toggle;
	/**
	 * inAnimation blocks the board keys. animKind chooses the running animation: 0 reveal (counted
	 * by animIndex), 1 removal (animStep), 2 item sent, 3 item used on oneself, 4 item received
	 * (all three by animTimer). animStyle picks one of six reveal patterns.
	 */
	boolean inAnimation;
	private byte animStep;
	private byte animIndex;
	private byte animTimer;
	private byte animStyle;
	private byte animKind;
	/**
	 * pendingAction is 5 while an own emote is being sent, 6 while an opponent quote arrives and
	 * -1 when idle. actionTimer counts its updates and actionValue holds the chosen emote index.
	 */
	byte pendingAction;
	byte actionValue;
	byte actionTimer;
	/**
	 * Opponent quote shown in the text bar. textIndex is how many characters are revealed and
	 * textOffset the scroll after all are shown; the quote ends once textOffset passes
	 * textScrollLimit.
	 */
	String opponentText;
	int textIndex;
	int textOffset;
	int textScrollLimit;
	/**
	 * Rebuilt by every resetState. Item effects are applied by number through its handleAction.
	 */
	ActionHandler actionHandler;
	/**
	 * Collected items, stored as 0 to 4 at indices 0..capturedCount. capturedCount is -1 when the
	 * bar is empty, and capturedCursor is the highlighted slot or -1.
	 */
	private byte[] capturedPieces;
	private int capturedCount;
	/**
	 * Item being animated. stopItemAnim resets it to -1, so code that still needs it copies it
	 * first.
	 */
	private byte chosenItem;
	private int capturedCursor;
	/**
	 * -1 is normal play. Phase 0 lasts 5 s, reverses cursor movement and blocks the item keys;
	 * phase 4 lasts 7 s and blocks the board keys. update returns both to -1.
	 */
	public byte phase;
	/**
	 * Online-only queues of one-character codes: items to send, items received, own emotes to send
	 * and received quote indices. resetState creates and empties them only when onlinePlay is set.
	 */
	private Vector sendBuffer;
	private Vector receivedItems;
	private Vector emotionQueue;
	private Vector receivedQuotes;
	private PlayerInfo opponent;
	/**
	 * Lines from host.describePlayer for the opponent, cycled in the bottom bar through
	 * opponentLineIndex.
	 */
	private String[] opponentLines;
	private byte opponentLineIndex;
	/**
	 * Update counter that wraps from 1001 to 0. Server polls, sends, line rotation, blinking and
	 * the small icon animations all run off it by modulo.
	 */
	private int tick;
	/**
	 * handPending is true from a hand request until the server's reply. ownHandRaised decides
	 * whether the next request raises (17) or lowers (18) the hand.
	 */
	boolean handPending;
	boolean ownHandRaised;
	/**
	 * Seven menu entries. The last one only closes the menu; choosing one of the first six sends
	 * its index, which the receiver maps onto quotes.
	 */
	private String[] emoteNames;
	private String[] quotes;
	private boolean emoteMenuOpen;
	private byte emoteIndex;
	private String handStatusText;
	/**
	 * Asks the next paint for a full board redraw. paint clears it after drawing, so each request
	 * covers one frame.
	 */
	boolean repaintAll;
	/**
	 * Cell whose selection marker must be erased by the next paint, or -1 when there is none.
	 */
	byte lastSelCol;
	byte lastSelRow;
	/**
	 * Cursor move recorded by a key, 1 to 4. The next update applies it and resets it to 0, and
	 * keys are ignored while one is pending.
	 */
	byte pendingMove;
	/**
	 * Start of phase 0 or 4 in milliseconds. elapsedSeconds is recomputed from it on each update
	 * and feeds the countdown digits.
	 */
	public long startTime;
	byte elapsedSeconds;
	Sound bgm;
	/**
	 * Tune data passed unchanged to the Sound constructor in playMusic.
	 */
	private static byte[] bgmData = new byte[]{2, 74, 58, 64, 4, 0, 29, 38, -126, -80, 33, 3, 16, 33, 4, -107, -127, 8, 17, -127, 8, 19, -127, 8, 24, 32, 0};
	/**
	 * While set, paint shows the quit dialog and keys only confirm or cancel it.
	 */
	boolean showQuitDialog;

	/**
	 * Sets every field to its idle value before restart loads images, deals a board and starts the
	 * music and reveal, so constructing the screen is enough to begin play.
	 */
	public GameScreen(GameHost host) {
		this.random = null;
		this.selCol = -1;
		this.selRow = -1;
		this.dstCol = -1;
		this.dstRow = -1;
		this.selPiece = -1;
		this.dstPiece = -1;
		this.board = null;
		this.matchCells = null;
		this.pieceCounts = null;
		this.placedCount = 0;
		this.capacity = 0;
		this.blinkFlag = 0;
		this.waiting = false;
		this.blinkCounter = 0;
		this.toggle = false;
		this.inAnimation = false;
		this.animStep = -1;
		this.animIndex = -1;
		this.animTimer = -1;
		this.pendingAction = -1;
		this.actionValue = 0;
		this.actionTimer = 0;
		this.opponentText = null;
		this.textIndex = 0;
		this.textOffset = 0;
		this.textScrollLimit = 127;
		this.capturedPieces = null;
		this.capturedCount = -1;
		this.chosenItem = -1;
		this.capturedCursor = -1;
		this.phase = -1;
		this.sendBuffer = null;
		this.receivedItems = null;
		this.emotionQueue = null;
		this.receivedQuotes = null;
		this.opponent = null;
		this.opponentLines = null;
		this.opponentLineIndex = 0;
		this.tick = 0;
		this.handPending = false;
		this.ownHandRaised = false;
		this.emoteNames = new String[]{"称赞", "挑衅", "激怒", "问候", "道别", "变态", "取消"};
		this.quotes = new String[]{"大人的技术真是闻所未闻见所未见，我对大人的敬仰如滔滔江水，连绵不绝，一发不可收拾。", "就你这水平还想和我玩，回家再去练几年吧！", "你是不是在用脚和我玩啊，我家旺财都比你玩得好！", "Hey Man！今天赢了几把了^_^？", "我要走了，舍不得你啊，下次再玩吧8886", "你用外挂了！这么快啊。"};
		this.emoteMenuOpen = false;
		this.emoteIndex = 0;
		this.handStatusText = "";
		this.repaintAll = false;
		this.lastSelCol = -1;
		this.lastSelRow = -1;
		this.pendingMove = 0;
		this.startTime = 0L;
		this.elapsedSeconds = 0;
		this.showQuitDialog = false;
		this.host = host;
		// restart needs GameState.pieceTypes, and GameState.screen when onlinePlay is set, because
		// it deals a board and resets seats.
		this.restart();
	}

	/**
	 * Returns the one shared screen, building it with the given host on first use. A host passed
	 * on later calls is ignored until release clears instance.
	 */
	public static GameScreen getInstance(GameHost host) {
		if (instance == null) {
			instance = new GameScreen(host);
		}

		return instance;
	}

	/**
	 * Drops images, board arrays and queues and stops the music. Clearing instance makes the next
	 * getInstance build and restart a fresh screen. Images held in static GameState fields stay
	 * loaded.
	 */
	public void release() {
		this.gamePics = null;
		this.frameImage = null;
		this.bottomBoxImage = null;
		this.itemBoxImage = null;
		this.vsImage = null;
		this.handImage = null;
		this.selectImage = null;
		this.item16Image = null;
		this.item18Image = null;
		this.topBoxImage = null;
		this.bombImage = null;
		this.smileImage = null;
		this.lineImage = null;
		this.letterImage = null;
		this.numberImage = null;
		this.winLoseImage = null;
		this.raiseHandsImage = null;
		this.emotionImage = null;
		this.goldExpImage = null;
		this.board = null;
		this.matchCells = null;
		this.pieceCounts = null;
		this.actionHandler = null;
		this.capturedPieces = null;
		this.sendBuffer = null;
		this.receivedItems = null;
		this.emotionQueue = null;
		this.receivedQuotes = null;
		// The tune is stopped before the reference is dropped, so it does not keep playing after
		// release.
		if (this.bgm != null) {
			this.bgm.stop();
		}
		this.bgm = null;
		instance = null;
	}

	/**
	 * Called from the constructor and by key 57 during play.
	 */
	public void restart() {
		// resetState deals the board before startRevealAnim reveals it.
		this.loadImages();
		this.resetState();
		this.playMusic();
		this.startRevealAnim();
	}

	/**
	 * Each loadImage call gets the current field back as its first argument. Four images go into
	 * static GameState fields instead of fields of this screen.
	 */
	private void loadImages() {
		this.gamePics = GraphicsUtil.loadImage(this.gamePics, "/res/pic/game/gamepics.png");
		this.frameImage = GraphicsUtil.loadImage(this.frameImage, "/res/pic/game/frame.png");
		this.bottomBoxImage = GraphicsUtil.loadImage(this.bottomBoxImage, "/res/pic/game/bottombox.png");
		this.itemBoxImage = GraphicsUtil.loadImage(this.itemBoxImage, "/res/pic/game/itembox.png");
		this.vsImage = GraphicsUtil.loadImage(this.vsImage, "/res/pic/game/VS.png");
		this.handImage = GraphicsUtil.loadImage(this.handImage, "/res/pic/game/gamehand.png");
		this.selectImage = GraphicsUtil.loadImage(this.selectImage, "/res/pic/game/gamesel.png");
		this.item16Image = GraphicsUtil.loadImage(this.item16Image, "/res/pic/game/item16.png");
		this.item18Image = GraphicsUtil.loadImage(this.item18Image, "/res/pic/game/item18.png");
		this.topBoxImage = GraphicsUtil.loadImage(this.topBoxImage, "/res/pic/game/topbox.png");
		this.bombImage = GraphicsUtil.loadImage(this.bombImage, "/res/pic/game/bomb.png");
		this.smileImage = GraphicsUtil.loadImage(this.smileImage, "/res/pic/game/smile.png");
		this.lineImage = GraphicsUtil.loadImage(this.lineImage, "/res/pic/game/line.png");
		this.numberImage = GraphicsUtil.loadImage(this.numberImage, "/res/pic/game/b_number.png");
		this.winLoseImage = GraphicsUtil.loadImage(this.winLoseImage, "/res/pic/game/winlose.png");
		this.letterImage = GraphicsUtil.loadImage(this.letterImage, "/res/pic/hall/letter.png");
		this.raiseHandsImage = GraphicsUtil.loadImage(this.raiseHandsImage, "/res/pic/hall/raisehands.png");
		GameState.headImage = GraphicsUtil.loadImage(GameState.headImage, "/res/pic/hall/head.png");
		GameState.bugleImage = GraphicsUtil.loadImage(GameState.bugleImage, "/res/pic/hall/bugle.png");
		GameState.arrowImage = GraphicsUtil.loadImage(GameState.arrowImage, "/res/pic/hall/lrarrowgreen.png");
		GameState.smallButtonImage = GraphicsUtil.loadImage(GameState.smallButtonImage, "/res/pic/hall/smallbutton.png");
		this.emotionImage = GraphicsUtil.loadImage(this.emotionImage, "/res/pic/hall/emotion.png");
	}

	/**
	 * Returns all play state to the start of a match and deals a new board. Arrays whose size
	 * never changes are made once and reused; pieceCounts, capturedPieces and actionHandler are
	 * recreated on every call.
	 */
	private void resetState() {
		if (this.matchCells == null) {
			this.matchCells = new byte[4][2];
		}

		if (this.random == null) {
			this.random = new Random();
		}

		// The board keeps its 8x8 size, so one array serves every restart.
		if (this.board == null) {
			this.board = new byte[this.boardRows][this.boardCols];
		}

		// The message queues exist only when GameState.onlinePlay is set; every use of them is
		// behind the same flag.
		if (GameState.onlinePlay) {
			if (this.sendBuffer == null) {
				this.sendBuffer = new Vector();
			}

			if (this.receivedItems == null) {
				this.receivedItems = new Vector();
			}

			if (this.emotionQueue == null) {
				this.emotionQueue = new Vector();
			}

			if (this.receivedQuotes == null) {
				this.receivedQuotes = new Vector();
			}

			// Items, emotes and quotes left from the previous match are dropped so none carries
			// over.
			this.sendBuffer.removeAllElements();
			this.receivedItems.removeAllElements();
			this.emotionQueue.removeAllElements();
			this.receivedQuotes.removeAllElements();

			// Also drops any record not yet sent; sendCode appends to this string.
			GameState.pendingParam = "";
			GameState.opponentRecords.removeAllElements();
			this.opponentProgress = 0;
			GameState.screen.setSeatReady(GameState.tableId, false);
			// Seats come in pairs: an even tableId pairs with tableId + 1 and an odd one with
			// tableId - 1, e.g. 4 and 5. Both ready flags are cleared.
			if (GameState.tableId % 2 == 0) {
				GameState.screen.setSeatReady(GameState.tableId + 1, false);
			} else {
				GameState.screen.setSeatReady(GameState.tableId - 1, false);
			}

			this.pendingAction = -1;
			this.actionValue = 0;
			this.actionTimer = 0;
			// No server notice is pending after a reset.
			GameState.serverNotice = "-1";
			this.opponentText = null;
			this.startTime = 0L;
			this.elapsedSeconds = 0;
			this.textIndex = 0;
			this.textOffset = 0;
			this.waiting = false;
		}

		this.showQuitDialog = false;
		this.pendingMove = 0;
		this.lastSelCol = -1;
		this.lastSelRow = -1;
		this.repaintAll = false;
		// pieceCounts is rebuilt because its length follows GameState.pieceTypes.
		this.pieceCounts = new int[GameState.pieceTypes];
		this.actionHandler = new ActionHandler(this);
		// matchState 0 puts paint and update back into live play.
		GameState.matchState = 0;
		this.progress = 0;
		this.handPending = false;
		this.ownHandRaised = false;
		this.placedCount = 0;
		this.capacity = 0;
		this.selCol = -1;
		this.selRow = -1;
		this.dstCol = -1;
		this.dstRow = -1;
		this.selPiece = -1;
		this.dstPiece = -1;
		this.cursorRow = 0;
		this.cursorCol = 0;
		this.waiting = false;
		this.tick = 0;
		this.opponentLineIndex = 0;
		// Phase -1 is normal play, so a new match starts without the reversed cursor or the start
		// countdown.
		this.phase = -1;
		this.capturedCount = -1;
		this.chosenItem = -1;
		this.capturedCursor = -1;
		this.chosenItem = -1;
		// A new empty item bar; capturedCount -1 above marks it empty.
		this.capturedPieces = new byte[7];

		int index;
		for(index = 0; index < GameState.pieceTypes; ++index) {
			this.pieceCounts[index] = 0;
		}

		// setupBoard needs board, matchCells and pieceCounts in place. Its probe for a move writes
		// matchCells, so the corners are cleared after it.
		this.setupBoard();

		for(index = 0; index < 4; ++index) {
			for(int part = 0; part < 2; ++part) {
				this.matchCells[index][part] = -1;
			}
		}
	}

	// Fills the piece counts for the current level and deals a board that has at least one move
	private void setupBoard() {
		// Every table below gives even counts that add up to 64, one per cell. For 16 types:
		// 6+4+4+4+6+4+6+4+4+4+4+2+2+4+2+4 = 64. The fill loop ends only when the counts cover the
		// board, so pieceTypes must be 16, 18, 20, 22, 24, 26 or 28. A new table must keep even
		// entries summing to 64, because pairs are removed two at a time.
		int[] remaining = new int[GameState.pieceTypes];
		// How many cells may stay EMPTY. Every table sets it to 0, so the board is filled
		// completely.
		int blanksLeft = 0;
		if (GameState.pieceTypes == 28) {
			for(byte type = 0; type < GameState.pieceTypes; ++type) {
				this.pieceCounts[type] = 2;
			}

			this.pieceCounts[0] += 2;
			this.pieceCounts[1] += 2;
			this.pieceCounts[2] += 2;
			this.pieceCounts[3] += 2;
			this.capacity = 64;
			blanksLeft = 0;
		}

		if (GameState.pieceTypes == 16) {
			this.pieceCounts[0] = 6;
			this.pieceCounts[1] = 4;
			this.pieceCounts[2] = 4;
			this.pieceCounts[3] = 4;
			this.pieceCounts[4] = 6;
			this.pieceCounts[5] = 4;
			this.pieceCounts[6] = 6;
			this.pieceCounts[7] = 4;
			this.pieceCounts[8] = 4;
			this.pieceCounts[9] = 4;
			this.pieceCounts[10] = 4;
			this.pieceCounts[11] = 2;
			this.pieceCounts[12] = 2;
			this.pieceCounts[13] = 4;
			this.pieceCounts[14] = 2;
			this.pieceCounts[15] = 4;
			this.capacity = 64;
			blanksLeft = 0;
		} else if (GameState.pieceTypes == 18) {
			this.pieceCounts[0] = 4;
			this.pieceCounts[1] = 4;
			this.pieceCounts[2] = 4;
			this.pieceCounts[3] = 4;
			this.pieceCounts[4] = 4;
			this.pieceCounts[5] = 4;
			this.pieceCounts[6] = 4;
			this.pieceCounts[7] = 2;
			this.pieceCounts[8] = 4;
			this.pieceCounts[9] = 4;
			this.pieceCounts[10] = 4;
			this.pieceCounts[11] = 4;
			this.pieceCounts[12] = 4;
			this.pieceCounts[13] = 4;
			this.pieceCounts[14] = 2;
			this.pieceCounts[15] = 4;
			this.pieceCounts[16] = 2;
			this.pieceCounts[17] = 2;
			this.capacity = 64;
			blanksLeft = 0;
		} else if (GameState.pieceTypes == 20) {
			this.pieceCounts[0] = 4;
			this.pieceCounts[1] = 2;
			this.pieceCounts[2] = 4;
			this.pieceCounts[3] = 4;
			this.pieceCounts[4] = 2;
			this.pieceCounts[5] = 4;
			this.pieceCounts[6] = 4;
			this.pieceCounts[7] = 2;
			this.pieceCounts[8] = 4;
			this.pieceCounts[9] = 4;
			this.pieceCounts[10] = 2;
			this.pieceCounts[11] = 4;
			this.pieceCounts[12] = 4;
			this.pieceCounts[13] = 2;
			this.pieceCounts[14] = 4;
			this.pieceCounts[15] = 2;
			this.pieceCounts[16] = 2;
			this.pieceCounts[17] = 2;
			this.pieceCounts[18] = 4;
			this.pieceCounts[19] = 4;
			this.capacity = 64;
			blanksLeft = 0;
		} else if (GameState.pieceTypes == 22) {
			this.pieceCounts[0] = 4;
			this.pieceCounts[1] = 2;
			this.pieceCounts[2] = 4;
			this.pieceCounts[3] = 4;
			this.pieceCounts[4] = 2;
			this.pieceCounts[5] = 4;
			this.pieceCounts[6] = 4;
			this.pieceCounts[7] = 2;
			this.pieceCounts[8] = 2;
			this.pieceCounts[9] = 4;
			this.pieceCounts[10] = 2;
			this.pieceCounts[11] = 4;
			this.pieceCounts[12] = 4;
			this.pieceCounts[13] = 2;
			this.pieceCounts[14] = 2;
			this.pieceCounts[15] = 2;
			this.pieceCounts[16] = 2;
			this.pieceCounts[17] = 2;
			this.pieceCounts[18] = 2;
			this.pieceCounts[19] = 2;
			this.pieceCounts[20] = 4;
			this.pieceCounts[21] = 4;
			this.capacity = 64;
			blanksLeft = 0;
		} else if (GameState.pieceTypes == 24) {
			this.pieceCounts[0] = 2;
			this.pieceCounts[1] = 2;
			this.pieceCounts[2] = 2;
			this.pieceCounts[3] = 4;
			this.pieceCounts[4] = 2;
			this.pieceCounts[5] = 4;
			this.pieceCounts[6] = 4;
			this.pieceCounts[7] = 2;
			this.pieceCounts[8] = 2;
			this.pieceCounts[9] = 4;
			this.pieceCounts[10] = 2;
			this.pieceCounts[11] = 4;
			this.pieceCounts[12] = 4;
			this.pieceCounts[13] = 2;
			this.pieceCounts[14] = 2;
			this.pieceCounts[15] = 2;
			this.pieceCounts[16] = 2;
			this.pieceCounts[17] = 2;
			this.pieceCounts[18] = 2;
			this.pieceCounts[19] = 4;
			this.pieceCounts[20] = 2;
			this.pieceCounts[21] = 2;
			this.pieceCounts[22] = 2;
			this.pieceCounts[23] = 4;
			this.capacity = 64;
			blanksLeft = 0;
		} else if (GameState.pieceTypes == 26) {
			this.pieceCounts[0] = 2;
			this.pieceCounts[1] = 2;
			this.pieceCounts[2] = 2;
			this.pieceCounts[3] = 2;
			this.pieceCounts[4] = 2;
			this.pieceCounts[5] = 2;
			this.pieceCounts[6] = 2;
			this.pieceCounts[7] = 2;
			this.pieceCounts[8] = 4;
			this.pieceCounts[9] = 2;
			this.pieceCounts[10] = 2;
			this.pieceCounts[11] = 4;
			this.pieceCounts[12] = 2;
			this.pieceCounts[13] = 2;
			this.pieceCounts[14] = 4;
			this.pieceCounts[15] = 2;
			this.pieceCounts[16] = 2;
			this.pieceCounts[17] = 4;
			this.pieceCounts[18] = 2;
			this.pieceCounts[19] = 2;
			this.pieceCounts[20] = 2;
			this.pieceCounts[21] = 2;
			this.pieceCounts[22] = 2;
			this.pieceCounts[23] = 4;
			this.pieceCounts[24] = 4;
			this.pieceCounts[25] = 2;
			this.capacity = 64;
			blanksLeft = 0;
		} else if (GameState.pieceTypes == 28) {
			this.pieceCounts[0] = 2;
			this.pieceCounts[1] = 2;
			this.pieceCounts[2] = 2;
			this.pieceCounts[3] = 2;
			this.pieceCounts[4] = 2;
			this.pieceCounts[5] = 2;
			this.pieceCounts[6] = 2;
			this.pieceCounts[7] = 2;
			this.pieceCounts[8] = 2;
			this.pieceCounts[9] = 2;
			this.pieceCounts[10] = 2;
			this.pieceCounts[11] = 2;
			this.pieceCounts[12] = 2;
			this.pieceCounts[13] = 2;
			this.pieceCounts[14] = 2;
			this.pieceCounts[15] = 2;
			this.pieceCounts[16] = 4;
			this.pieceCounts[17] = 2;
			this.pieceCounts[18] = 2;
			this.pieceCounts[19] = 2;
			this.pieceCounts[20] = 4;
			this.pieceCounts[21] = 2;
			this.pieceCounts[22] = 2;
			this.pieceCounts[23] = 4;
			this.pieceCounts[24] = 2;
			this.pieceCounts[25] = 2;
			this.pieceCounts[26] = 2;
			this.pieceCounts[27] = 4;
			this.capacity = 64;
			blanksLeft = 0;
		}

		for(int type = 0; type < GameState.pieceTypes; ++type) {
			remaining[type] = this.pieceCounts[type];
		}

		for(int row = 0; row < this.boardRows; ++row) {
			for(int col = 0; col < this.boardCols; ++col) {
				this.board[row][col] = EMPTY;
			}
		}

		for(int row = 0; row < this.boardRows; ++row) {
			for(int col = 0; col < this.boardCols; ++col) {
				// Shifting the draw down by one lets the lowest result mean EMPTY. Such a draw is
				// taken only while blanksLeft allows it; otherwise the same cell is drawn again.
				int type = GraphicsUtil.randomInt(this.random, GameState.pieceTypes + 1) - 1;
				if (type == EMPTY) {
					if (blanksLeft == 0) {
						// Stepping col back makes the inner loop revisit this cell; the same retry
						// happens below when the drawn type has no pieces left.
						--col;
					} else {
						this.board[row][col] = (byte)type;
						--blanksLeft;
					}
				} else if (remaining[type] == 0) {
					--col;
				} else {
					this.board[row][col] = (byte)type;
					--remaining[type];
				}
			}
		}

		// All 64 cells are filled, so placedCount starts at capacity and progress at 0.
		this.placedCount = this.capacity;
		// shuffleBoard deals the same counts again at random positions, and the loop repeats until
		// hasAnyMove finds a removable pair, so setupBoard only returns with at least one move on
		// the board.
		this.shuffleBoard();

		while(!this.hasAnyMove()) {
			this.shuffleBoard();
		}

	}

	/**
	 * Keeps the opponent and its description lines. rotateOpponentLines reads opponentLines, so
	 * this must run before online play updates.
	 */
	public void setOpponent(PlayerInfo player) {
		this.opponent = player;
		this.opponentLines = this.host.describePlayer(this.opponent);
	}

	// Scatters the remaining pieces randomly over the board
	public void shuffleBoard() {
		// Positions change, so any pick in progress is dropped.
		this.selCol = -1;
		this.selRow = -1;
		this.dstCol = -1;
		this.dstRow = -1;
		int emptyCells = 64 - this.placedCount;
		int[] remaining = new int[GameState.pieceTypes];

		for(int type = 0; type < GameState.pieceTypes; ++type) {
			remaining[type] = this.pieceCounts[type];
		}

		for(int row = 0; row < this.boardRows; ++row) {
			for(int col = 0; col < this.boardCols; ++col) {
				this.board[row][col] = EMPTY;
			}
		}

		// Each type is dropped onto random cells until its count is used up, retrying occupied
		// cells. This ends only when the counts add up to at most 64.
		for(byte type = 0; type < GameState.pieceTypes; ++type) {
			while(remaining[type] != 0) {
				int col = GraphicsUtil.randomInt(this.random, this.boardCols);
				int row = GraphicsUtil.randomInt(this.random, this.boardRows);
				if (this.board[row][col] == EMPTY) {
					this.board[row][col] = type;
					--remaining[type];
				}
			}
		}
	}

	/**
	 * Runs once per tick: handles server notices, applies the recorded cursor move, runs online
	 * messaging and the match flow, then advances animations and the timed phases. The online
	 * branches can return early, which also pauses animations, blinking and phase timers for that
	 * tick.
	 */
	public void update() {
		// Server notices arrive through GameState.serverNotice. Each one is consumed by writing back
		// "-1", the value for nothing pending. These three are checked before any play.
		if (GameState.serverNotice.equals("L16")) {
			// Clears the own entry in the seat list (left for an even tableId, right for an odd
			// one), rebuilds the user's lines and sets errorCode 6.
			GameState.serverNotice = "-1";
			if (GameState.tableId % 2 == 0) {
				GameState.screen.leftSeats[GameState.tableId / 2] = null;
			} else {
				GameState.screen.rightSeats[GameState.tableId / 2] = null;
			}

			GameState.userLines = this.host.describePlayer(GameState.user);
			GameState.errorCode = 6;
		} else if (GameState.serverNotice.equals("02")) {
			GameState.serverNotice = "-1";
			GameState.errorMessage = "超时退出，请重新进入!";
			// Both of these notices set netState 1 and errorCode 13 with a message; play is not
			// advanced on that tick.
			GameState.netState = 1;
			GameState.errorCode = 13;
		} else if (GameState.serverNotice.equals("07")) {
			GameState.serverNotice = "-1";
			GameState.errorMessage = "您的帐号已经在另外一部受机上登陆！";
			GameState.netState = 1;
			GameState.errorCode = 13;
		} else {
			// tick wraps after 1000 so the modulo timers keep running. GameState.roomPollTicks
			// and GameState.recordSendTicks are used as periods and must not be 0.
			++this.tick;
			if (this.tick > 1000) {
				this.tick = 0;
			}

			if (this.pendingMove != 0) {
				switch(this.pendingMove) {
				case 1:
					// prevCol and prevRow let paint erase the hand at the old cell. pendingMove 1
					// lowers the row index in normal play, but while phase is 0 every direction is
					// reversed. All moves wrap, e.g. moving past row 0 lands on row 7.
					this.prevCol = this.cursorCol;
					this.prevRow = this.cursorRow;
					if (this.phase == 0) {
						++this.cursorRow;
						if (this.cursorRow >= this.boardRows) {
							this.cursorRow = 0;
						}
					} else {
						--this.cursorRow;
						if (this.cursorRow < 0) {
							this.cursorRow = 7;
						}
					}
					break;
				case 2:
					this.prevCol = this.cursorCol;
					this.prevRow = this.cursorRow;
					if (this.phase == 0) {
						--this.cursorRow;
						if (this.cursorRow < 0) {
							this.cursorRow = 7;
						}
					} else {
						++this.cursorRow;
						if (this.cursorRow >= this.boardRows) {
							this.cursorRow = 0;
						}
					}
					break;
				case 3:
					this.prevCol = this.cursorCol;
					this.prevRow = this.cursorRow;
					if (this.phase == 0) {
						++this.cursorCol;
						if (this.cursorCol >= this.boardCols) {
							this.cursorCol = 0;
						}
					} else {
						--this.cursorCol;
						if (this.cursorCol < 0) {
							this.cursorCol = 7;
						}
					}
					break;
				case 4:
					this.prevCol = this.cursorCol;
					this.prevRow = this.cursorRow;
					if (this.phase == 0) {
						--this.cursorCol;
						if (this.cursorCol < 0) {
							this.cursorCol = 7;
						}
					} else {
						++this.cursorCol;
						if (this.cursorCol >= this.boardCols) {
							this.cursorCol = 0;
						}
					}
				}

				this.pendingMove = 0;
			}

			if (GameState.onlinePlay) {
				// Hall messages take priority. While one scrolls, the opponent quote does not
				// advance, and a new hall message is fetched only when none is showing.
				if (GameState.hallMessage != null) {
					this.advanceText(GameState.hallMessage);
				} else {
					if (GameState.screen != null) {
						ChatMessage message = GameState.screen.pollMessage();
						if (message != null) {
							GameState.hallMessage = this.formatMessage(message);
						}
					}

					// The opponent quote advances only when no send or receive feedback is
					// running.
					if (this.pendingAction == -1 && this.opponentText != null) {
						this.advanceOpponentText();
					}
				}

				// opponentLines comes from setOpponent and must be set before this runs.
				this.rotateOpponentLines(this.tick);
				// GameState.matchBegins asks for a new match with the player in the paired seat.
				// Nothing else runs in this update.
				if (GameState.matchBegins) {
					this.resetMatch();
					return;
				}

				// After an end or quit request, play is frozen until matchState leaves 0.
				if (this.waiting) {
					if (GameState.matchState != 0) {
						this.waiting = false;
					}

					return;
				}

				// matchState 0 is live play. Every other value is the match screen, where
				// drawBackground shows win or lose for 1 and 2.
				switch(GameState.matchState) {
				case -3:
				case -2:
				case -1:
				case 1:
				case 2:
				case 3:
				case 4:
					if (!this.handPending) {
						// With no hand request out, the match screen polls the server with
						// command 5 every roomPollTicks ticks.
						if (this.tick % GameState.roomPollTicks == 0) {
							// Command 5 goes out when tick is a multiple of roomPollTicks, e.g.
							// every 20th tick for a value of 20.
							this.host.connection.send((byte)5);
						}
					} else {
						++this.blinkCounter;
						if (this.blinkCounter == 15) {
							this.blinkCounter = 0;
						}

						// The reply to a hand request ends it. "L8" marks the own hand as raised
						// and "L9" as lowered. The key handler picks command 17 or 18 from that
						// flag.
						if (GameState.serverNotice.equals("L8")) {
							GameState.serverNotice = "-1";
							this.handPending = false;
							this.ownHandRaised = true;
						} else if (GameState.serverNotice.equals("L9")) {
							GameState.serverNotice = "-1";
							this.handPending = false;
							this.ownHandRaised = false;
						}

						// Pinning tick at 1 means the next update sees 2, so the tick % 9
						// rotation of the opponent's lines holds while the request is out.
						this.tick = 1;
					}

					return;
				default:
					if (!this.waiting && this.progress >= 100) {
						// The connection is reset before command 26 is sent. The removal animation
						// is cut short and a full repaint is queued, and the waiting flag then
						// freezes play until matchState changes.
						this.host.connection.reset();
						this.host.connection.send((byte)26);
						this.waiting = true;
						this.repaintAll = true;
						this.stopRemoveAnim();
					}

					if (!this.waiting) {
						this.processIncoming();
						// Received items start one at a time, only with no animation running and
						// phase at -1. The front code is parsed as the item number and starts the
						// incoming flight, which applies the item when it lands.
						if (!this.inAnimation && this.phase == -1 && this.receivedItems.size() > 0) {
							this.chosenItem = (byte)Integer.parseInt((String)this.receivedItems.elementAt(0));
							this.startItemAnim((byte)4);
							this.receivedItems.removeElementAt(0);
						}

						// receivedQuotes only holds digits that parseIncoming checked against
						// quotes.length.
						if (this.receivedQuotes.size() > 0 && this.opponentText == null) {
							this.textOffset = 0;
							this.textIndex = 0;
							this.startReceiveMessage();
							this.opponentText = this.quotes[Integer.parseInt((String)this.receivedQuotes.firstElement())];
							this.receivedQuotes.removeElementAt(0);
						}

						// Own progress, emote and sent items go out every recordSendTicks ticks.
						if (this.tick % GameState.recordSendTicks == 0) {
							this.sendCode();
						}
					}

					// The feedback lasts 18 updates. A finished send queues the emote index, so
					// the next sendCode carries it; with progress 10 and emote 2 the record starts
					// "A2102".
					if (this.pendingAction != -1) {
						++this.actionTimer;
						if (this.actionTimer >= 18) {
							if (this.pendingAction == 5) {
								this.emotionQueue.addElement(String.valueOf(this.actionValue));
							}

							this.clearAction();
						}
					}
				}
			}

			// Toggles every tick, so the selection marker alternates frames 0 and 1.
			if (this.blinkFlag == 0) {
				this.blinkFlag = 1;
			} else {
				this.blinkFlag = 0;
			}

			if (this.inAnimation) {
				// Removal animation: steps 0–8 are drawn by drawRemoveAnim, and it ends on step
				// 9. Once the last pair is gone (progress 100) the board is empty and hasAnyMove
				// would never succeed, so the reshuffle is skipped. The corners are cleared after
				// the reshuffle because hasAnyMove writes matchCells when it finds a pair.
				if (this.animKind == 1) {
					++this.animStep;
					if (this.animStep == 9) {
						this.stopRemoveAnim();
						if (this.progress != 100) {
							while(!this.hasAnyMove()) {
								this.shuffleBoard();
								this.startRevealAnim();
							}
						}

						for(byte index = 0; index < 4; ++index) {
							for(byte part = 0; part < 2; ++part) {
								this.matchCells[index][part] = -1;
							}
						}

						this.animStep = -1;
					}
				} else {
					if (this.animKind == 0) {
						// The reveal advances one line per tick; at 8 all lines are shown and a
						// full repaint draws the finished board.
						++this.animIndex;
						if (this.animIndex == 8) {
							this.repaintAll = true;
							this.stopRevealAnim();
							this.animIndex = -1;
						}
					} else {
						// animTimer counts item animation updates from 0.
						++this.animTimer;
						if (this.animKind == 3) {
							// An item used on oneself takes effect on the first update. chosenItem
							// is read before stopItemAnim because stopItemAnim resets it to -1.
							// After handleAction, item 1 replays the reveal animation and item 3
							// forces a full repaint.
							byte item = this.chosenItem;
							this.stopItemAnim();
							this.actionHandler.handleAction(item);
							if (item == 1) {
								this.startRevealAnim();
							} else if (item == 3) {
								this.repaintAll = true;
							}
						} else if (this.animTimer == 14) {
							if (this.animKind == 2) {
								this.stopItemAnim();
							} else {
								byte item = this.chosenItem;
								this.stopItemAnim();
								this.actionHandler.handleAction(item);
								if (item == 1) {
									this.startRevealAnim();
								} else if (item == 3) {
									this.repaintAll = true;
								}
							}

							this.animTimer = -1;
						}
					}
				}
			}

			if (this.phase == 0) {
				// Phase 0 ends 5000 ms after startTime and phase 4 after 7000 ms. elapsedSeconds
				// feeds the countdowns, e.g. 2300 ms gives 2 and paint shows 5 - 2 = 3 in phase 0.
				this.elapsedSeconds = (byte)((System.currentTimeMillis() - this.startTime) / 1000L);
				if (System.currentTimeMillis() - this.startTime >= this.phaseMillis) {
					this.repaintAll = true;
					this.phase = -1;
				}
			} else if (this.phase == 4) {
				this.elapsedSeconds = (byte)((System.currentTimeMillis() - this.startTime) / 1000L);
				if (System.currentTimeMillis() - this.startTime >= this.longPhaseMillis) {
					this.repaintAll = true;
					this.phase = -1;
				}
			}

		}
	}

	/**
	 * Puts the VS image at the horizontal center, then both heads and progress bars, with the own
	 * side on the left.
	 */
	private void drawTopBar(Graphics graphics) {
		graphics.drawImage(this.topBoxImage, 0, 0, 0);
		graphics.drawImage(this.vsImage, (GameState.screenWidth - this.vsImage.getWidth()) >> 1, 2, 0);
		this.drawHeader(graphics, this.opponent, GameState.user.headIndex, (byte)this.opponentProgress, (byte)this.progress);
	}

	private void drawBottomBar(Graphics graphics) {
		graphics.drawImage(this.bottomBoxImage, 0, GameState.screenHeight - this.bottomBoxImage.getHeight(), 0);
		this.drawBottomLine(graphics, this.opponentLines, this.opponentLineIndex);
	}

	/**
	 * The bar at y 172 to 188 shows the hall message, an opponent quote or the idle banner, in
	 * that priority.
	 */
	private void drawTextBar(Graphics graphics) {
		GraphicsUtil.drawBar(graphics, 0, 172, 176, 16, 7086447, 13588731, 16777215);
		this.drawOpponentBar(graphics);
	}

	/**
	 * Item slots are 19 px apart from y 40. The cursor frame at y 39 + 19 * capturedCursor
	 * encloses slot n with a 1 px margin, e.g. slot 2 at y 77.
	 */
	private void drawItemBar(Graphics graphics) {
		graphics.drawImage(this.itemBoxImage, GameState.screenWidth - this.itemBoxImage.getWidth(), 20, 0);
		this.drawCapturedItems(graphics);
		if (this.capturedCursor != -1) {
			int color = graphics.getColor();
			graphics.setColor(0, 0, 0);
			graphics.drawRect(157, 39 + 19 * this.capturedCursor, 18, 18);
			graphics.setColor(color);
		}

	}

	public void paint(Graphics graphics) {
		// Nothing clears the screen. The board is redrawn in full only when repaintAll is set;
		// other frames repaint just the cells that changed. Anything that changes many cells, or
		// leaves an overlay behind, must set repaintAll.
		if (GameState.matchState == 0) {
			graphics.drawImage(this.frameImage, 0, 20, 0);
			this.drawTopBar(graphics);
			this.drawTextBar(graphics);
			this.drawBottomBar(graphics);
			this.drawItemBar(graphics);
			if (this.repaintAll) {
				this.fillCheckerboard(graphics, 16757981, 16700395);
				this.drawBoard(graphics);
				this.repaintAll = false;
			}

			if (this.waiting) {
				// The wait dialog is the last thing drawn while waiting, so no cursor, animation
				// or countdown appears over it.
				this.drawWaitDialog(graphics);
				return;
			}

			// The hand image sits 4 px above its cell, so the old cell and the one above it are
			// repainted to erase it; row 0 has no cell above.
			if (this.prevRow - 1 < 0) {
				this.drawCells(graphics, this.prevCol, this.prevRow, this.prevCol, this.prevRow);
			} else {
				this.drawCells(graphics, this.prevCol, (byte)(this.prevRow - 1), this.prevCol, this.prevRow);
			}

			// Erases the marker of a dropped selection by repainting that one cell.
			if (this.lastSelCol != -1 || this.lastSelRow != -1) {
				this.drawCells(graphics, this.lastSelCol, this.lastSelRow, this.lastSelCol, this.lastSelRow);
				this.lastSelCol = -1;
				this.lastSelRow = -1;
			}

			// During the reveal the board area is repainted each frame, because drawBoard then
			// draws only the revealed part. No cursor or selection is drawn while any animation
			// runs.
			if (this.inAnimation) {
				switch(this.animKind) {
				case 0:
					this.fillCheckerboard(graphics, 16757981, 16700395);
					this.drawBoard(graphics);
					break;
				case 1:
					if (this.inAnimation && this.animStep >= 0) {
						this.drawRemoveAnim(graphics);
					}
					break;
				case 2:
				case 3:
				case 4:
					// Item kinds 2 to 4 each draw one moving icon chosen by drawItemSlot.
					this.drawItemSlot(graphics, this.animKind, this.chosenItem);
				default:
					break;
				}
			} else {
				this.drawSelector(graphics);
			}

			if (this.phase == 0) {
				// Digits count down from 5 as elapsedSeconds rises during phase 0.
				GraphicsUtil.drawNumber(graphics, this.numberImage, 5 - this.elapsedSeconds, 78, 95, 20);
			} else if (this.phase == 4) {
				this.drawStartCountdown(graphics);
			}

			if (GameState.onlinePlay) {
				this.drawSendFeedback(graphics);
			}

			if (this.showQuitDialog) {
				this.drawQuitDialog(graphics);
			}
		} else {
			// Any matchState other than 0 shows the match screen instead of the board.
			this.drawMatchScreen(graphics);
		}

	}

	private void drawStartCountdown(Graphics graphics) {
		// Shift binds looser than minus, so each coordinate is (screen size - image size) >> 1,
		// which centers the image.
		graphics.drawImage(this.smileImage, GameState.screenWidth - this.smileImage.getWidth() >> 1, GameState.screenHeight - this.smileImage.getHeight() >> 1, 0);
		GraphicsUtil.drawNumber(graphics, this.numberImage, 7 - this.elapsedSeconds, 80, 120, 20);
	}

	/**
	 * Keys only record intent or send commands. Board keys are ignored during animations, phase 4,
	 * the wait state and the emote menu, but an open emote menu keeps working through animations.
	 * Key 53 is the numeric 5 key and acts like -5 in every branch.
	 */
	public void onKeyPressed(int keyCode) {
		if (GameState.matchState == 0) {
			if (!this.showQuitDialog) {
				if (!this.inAnimation && this.phase != 4) {
					if (!this.emoteMenuOpen && !this.waiting) {
						switch(keyCode) {
						case -7:
							this.showQuitDialog = true;
							break;
						case -6:
							if (GameState.onlinePlay) {
								this.emoteMenuOpen = true;
								this.emoteIndex = 0;
							}
							break;
						case -5:
						case 53:
							// The first press selects, the second on another piece tries the pair;
							// removeMatch either starts the removal animation or drops the
							// selection.
							if (this.trySelectTarget()) {
								this.removeMatch();
							}
							break;
						case -4:
							// A new move is taken only after update has applied the previous one,
							// so the cursor moves at most one cell per tick.
							if (this.pendingMove == 0) {
								this.pendingMove = 4;
							}
							break;
						case -3:
							if (this.pendingMove == 0) {
								this.pendingMove = 3;
							}
							break;
						case -2:
							if (this.pendingMove == 0) {
								this.pendingMove = 2;
							}
							break;
						case -1:
							if (this.pendingMove == 0) {
								this.pendingMove = 1;
							}
							break;
						case 49:
							// Key 49 uses the item under the cursor on oneself. Items are blocked
							// in phase 0 and need at least one collected (capturedCount >= 0).
							if (this.phase != 0 && this.capturedCount >= 0) {
								this.chosenItem = this.capturedPieces[this.capturedCursor];
								this.startItemAnim((byte)3);
								this.removeCapturedItem();
							}
							break;
						case 50:
							// Key 50 queues the item's code in sendBuffer for the opponent, plays
							// the outgoing flight and removes it from the bar; it works only
							// online.
							if (GameState.onlinePlay && this.phase != 0 && this.capturedCount >= 0) {
								this.sendBuffer.addElement(String.valueOf(this.capturedPieces[this.capturedCursor]));
								this.chosenItem = this.capturedPieces[this.capturedCursor];
								this.startItemAnim((byte)2);
								this.removeCapturedItem();
							}
							break;
						// Key 51 discards the item under the cursor without using it.
						case 51:
							this.removeCapturedItem();
							break;
						case 52:
							if (this.capturedCursor == -1) {
								return;
							}

							// The slot cursor wraps: with three items (capturedCount 2) it goes 0,
							// 1, 2, 0.
							++this.capturedCursor;
							if (this.capturedCursor > this.capturedCount) {
								this.capturedCursor = 0;
							}
							break;
						case 54:
							// Key 54 drops the current source pick and hands its cell to paint to
							// erase the marker.
							this.lastSelCol = this.selCol;
							this.lastSelRow = this.selRow;
							this.selCol = -1;
							this.selRow = -1;
						case 55:
						case 56:
						default:
							break;
						case 57:
							// Key 57 starts a fresh board through restart.
							this.restart();
						}
					} else if (this.emoteMenuOpen) {
						switch(keyCode) {
						case -7:
							this.emoteMenuOpen = false;
							break;
						case -6:
						case -5:
						case 53:
							// The last entry closes the menu. Any other entry is sent only when no
							// feedback is running; the menu then closes either way.
							if (this.emoteIndex == this.emoteNames.length - 1) {
								this.emoteMenuOpen = false;
							} else if (this.pendingAction == -1) {
								this.actionValue = this.emoteIndex;
								this.startSendMessage();
								this.emoteMenuOpen = false;
							}
							break;
						case -4:
							// Left and right step through the entries and wrap at both ends.
							++this.emoteIndex;
							if (this.emoteIndex == this.emoteNames.length) {
								this.emoteIndex = 0;
							}
							break;
						case -3:
							--this.emoteIndex;
							if (this.emoteIndex < 0) {
								this.emoteIndex = (byte)(this.emoteNames.length - 1);
							}
						}
					}
				} else if (this.emoteMenuOpen) {
					switch(keyCode) {
					case -7:
						this.emoteMenuOpen = false;
						break;
					case -6:
					case -5:
					case 53:
						if (this.emoteIndex == this.emoteNames.length - 1) {
							this.emoteMenuOpen = false;
						} else if (this.pendingAction == -1) {
							this.actionValue = this.emoteIndex;
							this.startSendMessage();
							this.emoteMenuOpen = false;
						}
						break;
					case -4:
						++this.emoteIndex;
						if (this.emoteIndex == this.emoteNames.length) {
							this.emoteIndex = 0;
						}
						break;
					case -3:
						--this.emoteIndex;
						if (this.emoteIndex < 0) {
							this.emoteIndex = (byte)(this.emoteNames.length - 1);
						}
					}
				}
			} else {
				switch(keyCode) {
				case -7:
					this.showQuitDialog = false;
					// Closing the dialog repaints the whole board to remove it.
					this.repaintAll = true;
					break;
				case -6:
				case -5:
				case 53:
					if (GameState.errorCode == -1) {
						// Confirm sends command 29 and enters the waiting state only while
						// errorCode is -1; otherwise the key does nothing.
						this.host.connection.send((byte)29);
						this.waiting = true;
					}
				default:
				}
			}
		} else if (!this.handPending) {
			// On the match screen, -7 sets errorCode 6, the same value the "L16" notice sets.
			// Confirm raises the own hand with command 17, or lowers it with 18 when it is already
			// up.
			switch(keyCode) {
			case -7:
				GameState.errorCode = 6;
				break;
			case -6:
			case -5:
			case 53:
				// handPending blocks further match-screen keys until update sees the server's
				// reply.
				this.handPending = true;
				if (!this.ownHandRaised) {
					this.handStatusText = "正在举手";
					this.host.connection.send((byte)17);
				} else {
					this.handStatusText = "正在放手";
					this.host.connection.send((byte)18);
				}
			}
		}

	}

	/**
	 * Does nothing; all input is handled in onKeyPressed.
	 */
	public void onKey(int keyCode) {
	}

	// First press picks the source tile, a second press on another tile picks the target
	private boolean trySelectTarget() {
		// Returns true only when a source is set and the cursor is on a different non-empty cell,
		// which then becomes the target. Choosing an empty cell, or the source again, changes
		// nothing.
		if (this.selCol == -1 && this.selRow == -1) {
			if (this.board[this.cursorRow][this.cursorCol] != EMPTY) {
				this.selCol = this.cursorCol;
				this.selRow = this.cursorRow;
				this.firstPiece = this.board[this.cursorRow][this.cursorCol];
				return false;
			}

			return false;
		} else if (this.selCol != -1 && this.selRow != -1) {
			if (this.selCol == this.cursorCol && this.selRow == this.cursorRow) {
				return false;
			} else if (this.board[this.cursorRow][this.cursorCol] != EMPTY) {
				this.dstCol = this.cursorCol;
				this.dstRow = this.cursorRow;
				this.secondPiece = this.board[this.cursorRow][this.cursorCol];
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Checks the picked pair and, when it connects, removes it, updates counts and progress, files
	 * item types in the item bar and starts the removal animation. Returns whether a pair was
	 * removed.
	 */
	public boolean removeMatch() {
		byte piece = this.findMatchPath(true);
		if (piece == -1) {
			// A failed pair is dropped; lastSelCol and lastSelRow hand the old source to paint so
			// its marker is erased.
			this.lastSelCol = this.selCol;
			this.lastSelRow = this.selRow;
			this.selCol = -1;
			this.selRow = -1;
			this.dstCol = -1;
			this.dstRow = -1;
			return false;
		} else {
			// Kept in step with the board so hasAnyMove can size its arrays from the count.
			this.pieceCounts[piece] -= 2;
			// the last five piece types are items that go to the item bar
			if (piece >= GameState.pieceTypes - 5 && piece < GameState.pieceTypes && this.capturedCount < 7) {
				if (this.capturedCursor == -1) {
					this.capturedCursor = 0;
				}

				// capturedCount is the index of the last stored item and is -1 when there are
				// none. Items are stored as 0–4: with pieceTypes 16, types 11–15 become items 0–4.
				this.capturedPieces[++this.capturedCount] = (byte)(piece - (GameState.pieceTypes - 5));
			}

			this.placedCount -= 2;
			// Progress is the removed share in percent, e.g. 2 of 64 removed gives 2 * 100 / 64 =
			// 3; the last pair gives 100.
			this.progress = (byte)((this.capacity - this.placedCount) * 100 / this.capacity);
			this.startRemoveAnim();
			return true;
		}
	}

	/**
	 * Paints the background squares of an inclusive cell range with parity (row + col) % 2, the
	 * same pattern as fillCheckerboard, so partial repaints match. It leaves the last color set.
	 */
	private void fillCheckerRect(Graphics graphics, byte left, byte top, byte right, byte bottom, int evenColor, int oddColor) {
		for(byte row = top; row <= bottom; ++row) {
			for(byte col = left; col <= right; ++col) {
				if ((row + col) % 2 == 0) {
					graphics.setColor(evenColor);
				} else {
					graphics.setColor(oddColor);
				}

				graphics.fillRect(5 + col * 18, 24 + row * 18, 18, 18);
			}
		}

	}

	/**
	 * Walks column by column and toggles the color per cell except after row 7, so each column
	 * starts on the opposite color of the previous one: (0,0) gets evenColor and (1,0) oddColor,
	 * the (row + col) % 2 pattern. The caller's color is restored.
	 */
	private void fillCheckerboard(Graphics graphics, int evenColor, int oddColor) {
		boolean useOdd = false;
		int color = graphics.getColor();

		for(byte col = 0; col < this.boardCols; ++col) {
			for(byte row = 0; row < this.boardRows; ++row) {
				if (!useOdd) {
					graphics.setColor(evenColor);
					if (row != 7) {
						useOdd = true;
					}
				} else {
					graphics.setColor(oddColor);
					if (row != 7) {
						useOdd = false;
					}
				}

				graphics.fillRect(5 + col * 18, 24 + row * 18, 18, 18);
			}
		}

		graphics.setColor(color);
	}

	/**
	 * Draws pieces only, not the background; callers paint the squares first. While a reveal is in
	 * progress it draws just the revealed part.
	 */
	private void drawBoard(Graphics graphics) {
		if (this.inAnimation && this.animIndex != -1 && this.animIndex < 8) {
			this.drawRevealAnim(graphics);
		} else {
			for(byte col = 0; col < this.boardCols; ++col) {
				for(byte row = 0; row < this.boardRows; ++row) {
					byte piece = this.board[row][col];
					if (piece != EMPTY) {
						// The last five types are drawn from item18Image at index piece -
						// (pieceTypes - 5).
						if (piece >= GameState.pieceTypes - 5) {
							GraphicsUtil.drawFrame(graphics, this.item18Image, 5 + col * 18, 24 + row * 18, 18, 18, piece - (GameState.pieceTypes - 5));
						} else {
							GraphicsUtil.drawFrame(graphics, this.gamePics, 5 + col * 18, 24 + row * 18, 18, 18, piece);
						}
					}
				}
			}

		}
	}

	/**
	 * Steps 0 to 3 redraw both removed pieces from selPiece and dstPiece and the path in
	 * colorTable[step]; step 3 then repaints the whole board, which erases the path. Steps 4 to 7
	 * show bomb frames 0 to 3 on both cells, and step 8 leaves them blank.
	 */
	private void drawRemoveAnim(Graphics graphics) {
		if (this.animStep >= 0 && this.animStep <= 3) {
			this.fillCheckerRect(graphics, (byte)this.selHighlightCol, (byte)this.selHighlightRow, (byte)this.selHighlightCol, (byte)this.selHighlightRow, 16757981, 16700395);
			this.fillCheckerRect(graphics, (byte)this.dstHighlightCol, (byte)this.dstHighlightRow, (byte)this.dstHighlightCol, (byte)this.dstHighlightRow, 16757981, 16700395);
			if (this.selPiece != EMPTY) {
				if (this.selPiece >= GameState.pieceTypes - 5) {
					GraphicsUtil.drawFrame(graphics, this.item18Image, 5 + this.selHighlightCol * 18, 24 + this.selHighlightRow * 18, 18, 18, this.selPiece - (GameState.pieceTypes - 5));
				} else {
					GraphicsUtil.drawFrame(graphics, this.gamePics, 5 + this.selHighlightCol * 18, 24 + this.selHighlightRow * 18, 18, 18, this.selPiece);
				}
			}

			if (this.dstPiece != EMPTY) {
				if (this.dstPiece >= GameState.pieceTypes - 5) {
					GraphicsUtil.drawFrame(graphics, this.item18Image, 5 + this.dstHighlightCol * 18, 24 + this.dstHighlightRow * 18, 18, 18, this.dstPiece - (GameState.pieceTypes - 5));
				} else {
					GraphicsUtil.drawFrame(graphics, this.gamePics, 5 + this.dstHighlightCol * 18, 24 + this.dstHighlightRow * 18, 18, 18, this.dstPiece);
				}
			}

			int color = graphics.getColor();
			// The path color changes on each of the four steps.
			graphics.setColor(GameState.colorTable[this.animStep]);
			this.drawPathLines(graphics);
			graphics.setColor(color);
			if (this.animStep == 3) {
				this.fillCheckerboard(graphics, 16757981, 16700395);
				this.drawBoard(graphics);
			}

		} else {
			this.fillCheckerRect(graphics, (byte)this.selHighlightCol, (byte)this.selHighlightRow, (byte)this.selHighlightCol, (byte)this.selHighlightRow, 16757981, 16700395);
			this.fillCheckerRect(graphics, (byte)this.dstHighlightCol, (byte)this.dstHighlightRow, (byte)this.dstHighlightCol, (byte)this.dstHighlightRow, 16757981, 16700395);
			if (this.animStep != 8) {
				GraphicsUtil.drawFrame(graphics, this.bombImage, 5 + 18 * this.selHighlightCol, 24 + 18 * this.selHighlightRow, 18, 18, this.animStep - 4);
				GraphicsUtil.drawFrame(graphics, this.bombImage, 5 + 18 * this.dstHighlightCol, 24 + 18 * this.dstHighlightRow, 18, 18, this.animStep - 4);
			}

		}
	}

	// Draws the connecting path through the stored corner cells
	private void drawPathLines(Graphics graphics) {
		// Segments join the cell centers at x 12 + col * 18 and y 31 + row * 18, 7 px into each 18
		// px cell.
		byte startCol = this.matchCells[0][0];
		byte startRow = this.matchCells[0][1];
		byte endCol = this.matchCells[1][0];
		byte endRow = this.matchCells[1][1];
		if (this.matchCells[2][0] == -1 && this.matchCells[2][1] == -1) {
			this.drawLine(graphics, 12 + startCol * 18, 31 + startRow * 18, 12 + endCol * 18, 31 + endRow * 18, this.animStep);
		} else if (this.matchCells[3][0] == -1 && this.matchCells[3][1] == -1) {
			byte cornerCol = this.matchCells[2][0];
			byte cornerRow = this.matchCells[2][1];
			int startX = 12 + startCol * 18;
			int startY = 31 + startRow * 18;
			int endX = 12 + endCol * 18;
			int endY = 31 + endRow * 18;
			int cornerX = 12 + cornerCol * 18;
			int cornerY = 31 + cornerRow * 18;
			this.drawLine(graphics, startX, startY, cornerX, cornerY, this.animStep);
			this.drawLine(graphics, cornerX, cornerY, endX, endY, this.animStep);
		} else {
			byte firstCornerCol = this.matchCells[2][0];
			byte firstCornerRow = this.matchCells[2][1];
			byte secondCornerCol = this.matchCells[3][0];
			byte secondCornerRow = this.matchCells[3][1];
			int startX = 12 + startCol * 18;
			int startY = 31 + startRow * 18;
			int endX = 12 + endCol * 18;
			int endY = 31 + endRow * 18;
			int firstCornerX = 12 + firstCornerCol * 18;
			int firstCornerY = 31 + firstCornerRow * 18;
			int secondCornerX = 12 + secondCornerCol * 18;
			int secondCornerY = 31 + secondCornerRow * 18;
			this.drawLine(graphics, startX, startY, firstCornerX, firstCornerY, this.animStep);
			this.drawLine(graphics, firstCornerX, firstCornerY, secondCornerX, secondCornerY, this.animStep);
			this.drawLine(graphics, secondCornerX, secondCornerY, endX, endY, this.animStep);
		}
	}

	/**
	 * Draws an axis-aligned segment 3 px thick. Any change in x makes it horizontal at y2,
	 * starting at the smaller x and 2 px longer so the corner joint is filled.
	 */
	private void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, byte step) {
		if (Math.abs(x1 - x2) > 0) {
			if (x1 > x2) {
				graphics.fillRect(x2, y2, Math.abs(x1 - x2) + 2, 3);
			} else {
				graphics.fillRect(x1, y2, Math.abs(x1 - x2) + 2, 3);
			}
			return;
		}

		if (Math.abs(y1 - y2) > 0) {
			// vertical segments are filled in 3-pixel blocks
			int blocks = Math.abs(y1 - y2) / 3;
			if (blocks * 3 != Math.abs(y1 - y2)) {
				++blocks;
			}

			if (y1 > y2) {
				for(int block = 0; block < blocks; ++block) {
					graphics.fillRect(x1, y2 + block * 3, 3, 3);
				}
				return;
			}

			for(int block = 0; block < blocks; ++block) {
				graphics.fillRect(x1, y1 + block * 3, 3, 3);
			}
		}
	}

	/**
	 * The marker frame over the source follows blinkFlag. The hand is drawn 4 px right of and 4 px
	 * above the cursor cell.
	 */
	private void drawSelector(Graphics graphics) {
		if (this.selCol != -1 && this.selRow != -1) {
			GraphicsUtil.drawFrame(graphics, this.selectImage, this.selCol * 18 + 5, this.selRow * 18 + 24, 18, 18, this.blinkFlag);
		}

		int x = this.cursorCol * 18 + 5;
		int y = this.cursorRow * 18 + 20;
		graphics.drawImage(this.handImage, x + 4, y, 0);
	}

	private void drawCapturedItems(Graphics graphics) {
		for(byte index = 0; index <= this.capturedCount; ++index) {
			// Slot index i sits at y 40 + 19 * i, matching the cursor frame in drawItemBar.
			GraphicsUtil.drawFrame(graphics, this.item16Image, 158, 40 + index * 19, 16, 16, this.capturedPieces[index]);
		}

	}

	// Looks for a path with at most two turns between the selected tiles; returns the piece type or -1
	public byte findMatchPath(boolean remove) {
		// Different types never match; the selection is dropped and -1 returned. On success
		// matchCells holds the path, and takePieces clears the selection, emptying the cells only
		// when remove is true.
		if (this.board[this.selRow][this.selCol] != this.board[this.dstRow][this.dstCol]) {
			this.selRow = -1;
			this.selCol = -1;
			this.dstRow = -1;
			this.dstCol = -1;
			return -1;
		} else {
			// Two pieces on the same outer row or column always connect along the outside of the
			// board; the cells between them are not checked.
			if (this.selRow == 0 && this.dstRow == 0) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selCol == 0 && this.dstCol == 0) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selRow == 7 && this.dstRow == 7) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selCol == 7 && this.dstCol == 7) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selCol - 1 == this.dstCol && this.selRow == this.dstRow) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selCol + 1 == this.dstCol && this.selRow == this.dstRow) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selRow - 1 == this.dstRow && this.selCol == this.dstCol) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else if (this.selRow + 1 == this.dstRow && this.selCol == this.dstCol) {
				byte piece = this.board[this.selRow][this.selCol];
				this.matchCells[0][0] = this.selCol;
				this.matchCells[0][1] = this.selRow;
				this.matchCells[1][0] = this.dstCol;
				this.matchCells[1][1] = this.dstRow;
				this.takePieces(remove);
				return piece;
			} else {
				// free reach of the source tile in each direction
				byte selTop;
				// Scans up from the source. The first piece met ends the scan, and if it is the
				// target they connect in a straight line. Otherwise selTop becomes the last free
				// row, e.g. source row 5 with rows 4 and 3 empty and row 2 filled gives 3. With no
				// blocker the loop ends at -1, clamped to 0.
				for(selTop = (byte)(this.selRow - 1); selTop >= 0; --selTop) {
					if (this.board[selTop][this.selCol] != EMPTY) {
						if (selTop == this.dstRow && this.selCol == this.dstCol) {
							byte piece = this.board[this.selRow][this.selCol];
							this.matchCells[0][0] = this.selCol;
							this.matchCells[0][1] = this.selRow;
							this.matchCells[1][0] = this.dstCol;
							this.matchCells[1][1] = this.dstRow;
							this.takePieces(remove);
							return piece;
						}

						++selTop;
						break;
					}
				}

				if (selTop == -1) {
					selTop = 0;
				}

				byte selBottom;
				for(selBottom = (byte)(this.selRow + 1); selBottom <= 7; ++selBottom) {
					if (this.board[selBottom][this.selCol] != EMPTY) {
						if (selBottom == this.dstRow && this.selCol == this.dstCol) {
							byte piece = this.board[this.selRow][this.selCol];
							this.matchCells[0][0] = this.selCol;
							this.matchCells[0][1] = this.selRow;
							this.matchCells[1][0] = this.dstCol;
							this.matchCells[1][1] = this.dstRow;
							this.takePieces(remove);
							return piece;
						}

						--selBottom;
						break;
					}
				}

				// 8 means the scan ran off the bottom edge, so the column is free down to row 7.
				if (selBottom == this.boardRows) {
					selBottom = 7;
				}

				byte selLeft;
				for(selLeft = (byte)(this.selCol - 1); selLeft >= 0; --selLeft) {
					if (this.board[this.selRow][selLeft] != EMPTY) {
						if (this.selRow == this.dstRow && selLeft == this.dstCol) {
							byte piece = this.board[this.selRow][this.selCol];
							this.matchCells[0][0] = this.selCol;
							this.matchCells[0][1] = this.selRow;
							this.matchCells[1][0] = this.dstCol;
							this.matchCells[1][1] = this.dstRow;
							this.takePieces(remove);
							return piece;
						}

						++selLeft;
						break;
					}
				}

				if (selLeft == -1) {
					selLeft = 0;
				}

				byte selRight;
				for(selRight = (byte)(this.selCol + 1); selRight <= 7; ++selRight) {
					if (this.board[this.selRow][selRight] != EMPTY) {
						if (this.selRow == this.dstRow && selRight == this.dstCol) {
							byte piece = this.board[this.selRow][this.selCol];
							this.matchCells[0][0] = this.selCol;
							this.matchCells[0][1] = this.selRow;
							this.matchCells[1][0] = this.dstCol;
							this.matchCells[1][1] = this.dstRow;
							this.takePieces(remove);
							return piece;
						}

						--selRight;
						break;
					}
				}

				if (selRight == this.boardCols) {
					selRight = 7;
				}

				// free reach of the target tile in each direction
				byte dstTop;
				// The target's reach is found the same way, but without the straight-line check,
				// which the source scans already made.
				for(dstTop = (byte)(this.dstRow - 1); dstTop >= 0; --dstTop) {
					if (this.board[dstTop][this.dstCol] != EMPTY) {
						++dstTop;
						break;
					}
				}

				if (dstTop == -1) {
					dstTop = 0;
				}

				byte dstBottom;
				for(dstBottom = (byte)(this.dstRow + 1); dstBottom <= 7; ++dstBottom) {
					if (this.board[dstBottom][this.dstCol] != EMPTY) {
						--dstBottom;
						break;
					}
				}

				if (dstBottom == this.boardRows) {
					dstBottom = 7;
				}

				byte dstLeft;
				for(dstLeft = (byte)(this.dstCol - 1); dstLeft >= 0; --dstLeft) {
					if (this.board[this.dstRow][dstLeft] != EMPTY) {
						++dstLeft;
						break;
					}
				}

				if (dstLeft == -1) {
					dstLeft = 0;
				}

				byte dstRight;
				for(dstRight = (byte)(this.dstCol + 1); dstRight <= 7; ++dstRight) {
					if (this.board[this.dstRow][dstRight] != EMPTY) {
						--dstRight;
						break;
					}
				}

				if (dstRight == this.boardCols) {
					dstRight = 7;
				}

				// One turn at (selCol, dstRow): the target row lies within the source's free
				// column and the source column within the target's free row. Example: source
				// (2,6), target (5,3), with rows 3 to 5 of column 2 and columns 2 to 4 of row 3
				// empty, gives the corner (2,3).
				if (dstLeft <= this.selCol && this.dstRow >= selTop && this.dstRow <= selBottom && dstRight >= this.selCol) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = this.selCol;
					this.matchCells[2][1] = this.dstRow;
					this.takePieces(remove);
					return piece;
				} else if (this.dstCol <= selRight && dstBottom >= this.selRow && this.dstCol >= selLeft && dstTop <= this.selRow) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = this.dstCol;
					this.matchCells[2][1] = this.selRow;
					this.takePieces(remove);
					return piece;
				} else if (selTop == 0 && this.dstRow == 0) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = this.selCol;
					this.matchCells[2][1] = 0;
					this.takePieces(remove);
					return piece;
				} else if (selTop == 0 && dstTop == 0) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = this.selCol;
					this.matchCells[2][1] = 0;
					this.matchCells[3][0] = this.dstCol;
					this.matchCells[3][1] = 0;
					this.takePieces(remove);
					return piece;
				} else if (selBottom == 7 && this.dstRow == 7) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = this.selCol;
					this.matchCells[2][1] = 7;
					this.takePieces(remove);
					return piece;
				} else if (selBottom == 7 && dstBottom == 7) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = this.selCol;
					this.matchCells[2][1] = 7;
					this.matchCells[3][0] = this.dstCol;
					this.matchCells[3][1] = 7;
					this.takePieces(remove);
					return piece;
				} else if (selLeft == 0 && this.dstCol == 0) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = 0;
					this.matchCells[2][1] = this.selRow;
					this.takePieces(remove);
					return piece;
				} else if (selLeft == 0 && dstLeft == 0) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = 0;
					this.matchCells[2][1] = this.selRow;
					this.matchCells[3][0] = 0;
					this.matchCells[3][1] = this.dstRow;
					this.takePieces(remove);
					return piece;
				} else if (selRight == 7 && this.dstCol == 7) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = 7;
					this.matchCells[2][1] = this.selRow;
					this.takePieces(remove);
					return piece;
				} else if (selRight == 7 && dstRight == 7) {
					byte piece = this.board[this.selRow][this.selCol];
					this.matchCells[0][0] = this.selCol;
					this.matchCells[0][1] = this.selRow;
					this.matchCells[1][0] = this.dstCol;
					this.matchCells[1][1] = this.dstRow;
					this.matchCells[2][0] = 7;
					this.matchCells[2][1] = this.selRow;
					this.matchCells[3][0] = 7;
					this.matchCells[3][1] = this.dstRow;
					this.takePieces(remove);
					return piece;
				} else {
					// two turns through a free row between the tiles
					if (this.selCol != this.dstCol) {
						byte row = (byte)(this.selRow - 1);
						byte colDistance;
						if (this.selCol < this.dstCol) {
							colDistance = (byte)(this.dstCol - this.selCol);
						} else {
							colDistance = (byte)(this.selCol - this.dstCol);
						}

						// Rows above the source are tried nearest first while they lie within the
						// target's free column. A row qualifies when every cell from beside the
						// source to the target column is empty. Rows below are tried next the same
						// way.
						for(; row >= selTop; --row) {
							if (row <= dstBottom) {
								if (row < dstTop) {
									break;
								}

								if (this.selCol < this.dstCol) {
									for(int col = this.selCol + 1; col <= this.dstCol && this.board[row][col] == EMPTY; ++col) {
										if (col == this.dstCol) {
											byte piece = this.board[this.selRow][this.selCol];
											this.matchCells[0][0] = this.selCol;
											this.matchCells[0][1] = this.selRow;
											this.matchCells[1][0] = this.dstCol;
											this.matchCells[1][1] = this.dstRow;
											this.matchCells[2][0] = this.selCol;
											this.matchCells[2][1] = row;
											this.matchCells[3][0] = this.dstCol;
											this.matchCells[3][1] = row;
											this.takePieces(remove);
											return piece;
										}
									}
								} else {
									for(int col = this.selCol - 1; col >= this.dstCol && this.board[row][col] == EMPTY; --col) {
										if (col == this.dstCol) {
											byte piece = this.board[this.selRow][this.selCol];
											this.matchCells[0][0] = this.selCol;
											this.matchCells[0][1] = this.selRow;
											this.matchCells[1][0] = this.dstCol;
											this.matchCells[1][1] = this.dstRow;
											this.matchCells[2][0] = this.selCol;
											this.matchCells[2][1] = row;
											this.matchCells[3][0] = this.dstCol;
											this.matchCells[3][1] = row;
											this.takePieces(remove);
											return piece;
										}
									}
								}
							}
						}

						for(byte lowerRow = (byte)(this.selRow + 1); lowerRow <= selBottom; ++lowerRow) {
							if (lowerRow >= dstTop) {
								if (lowerRow > dstBottom) {
									break;
								}

								if (this.selCol < this.dstCol) {
									for(int col = this.selCol + 1; col <= this.dstCol && this.board[lowerRow][col] == EMPTY; ++col) {
										if (col == this.dstCol) {
											byte piece = this.board[this.selRow][this.selCol];
											this.matchCells[0][0] = this.selCol;
											this.matchCells[0][1] = this.selRow;
											this.matchCells[1][0] = this.dstCol;
											this.matchCells[1][1] = this.dstRow;
											this.matchCells[2][0] = this.selCol;
											this.matchCells[2][1] = lowerRow;
											this.matchCells[3][0] = this.dstCol;
											this.matchCells[3][1] = lowerRow;
											this.takePieces(remove);
											return piece;
										}
									}
								} else {
									for(int col = this.selCol - 1; col >= this.dstCol && this.board[lowerRow][col] == EMPTY; --col) {
										if (col == this.dstCol) {
											byte piece = this.board[this.selRow][this.selCol];
											this.matchCells[0][0] = this.selCol;
											this.matchCells[0][1] = this.selRow;
											this.matchCells[1][0] = this.dstCol;
											this.matchCells[1][1] = this.dstRow;
											this.matchCells[2][0] = this.selCol;
											this.matchCells[2][1] = lowerRow;
											this.matchCells[3][0] = this.dstCol;
											this.matchCells[3][1] = lowerRow;
											this.takePieces(remove);
											return piece;
										}
									}
								}
							}
						}
					}

					// two turns through a free column between the tiles
					if (this.selRow != this.dstRow) {
						byte col = (byte)(this.selCol - 1);
						byte rowDistance;
						if (this.selRow < this.dstRow) {
							rowDistance = (byte)(this.dstRow - this.selRow);
						} else {
							rowDistance = (byte)(this.selRow - this.dstRow);
						}

						if (selLeft <= dstRight) {
							// Columns left of the source are tried nearest first within both
							// reaches, then those to the right. The first column clear from the
							// source row to the target row gives the turn cells (col, selRow) and
							// (col, dstRow).
							for(; col >= selLeft; --col) {
								if (col <= dstRight) {
									if (col < dstLeft) {
										break;
									}

									if (this.selRow < this.dstRow) {
										for(int row = this.selRow + 1; row <= this.dstRow && this.board[row][col] == EMPTY; ++row) {
											if (row == this.dstRow) {
												byte piece = this.board[this.selRow][this.selCol];
												this.matchCells[0][0] = this.selCol;
												this.matchCells[0][1] = this.selRow;
												this.matchCells[1][0] = this.dstCol;
												this.matchCells[1][1] = this.dstRow;
												this.matchCells[2][0] = col;
												this.matchCells[2][1] = this.selRow;
												this.matchCells[3][0] = col;
												this.matchCells[3][1] = this.dstRow;
												this.takePieces(remove);
												return piece;
											}
										}
									} else {
										for(int row = this.selRow - 1; row >= this.dstRow && this.board[row][col] == EMPTY; --row) {
											if (row == this.dstRow) {
												byte piece = this.board[this.selRow][this.selCol];
												this.matchCells[0][0] = this.selCol;
												this.matchCells[0][1] = this.selRow;
												this.matchCells[1][0] = this.dstCol;
												this.matchCells[1][1] = this.dstRow;
												this.matchCells[2][0] = col;
												this.matchCells[2][1] = this.selRow;
												this.matchCells[3][0] = col;
												this.matchCells[3][1] = this.dstRow;
												this.takePieces(remove);
												return piece;
											}
										}
									}
								}
							}
						}

						for(byte rightCol = (byte)(this.selCol + 1); rightCol <= selRight; ++rightCol) {
							if (rightCol >= dstLeft) {
								if (rightCol > dstRight) {
									// Past the target's right reach no further column can work, so
									// the search ends with no match.
									return -1;
								}

								if (this.selRow < this.dstRow) {
									for(int row = this.selRow + 1; row <= this.dstRow && this.board[row][rightCol] == EMPTY; ++row) {
										if (row == this.dstRow) {
											byte piece = this.board[this.selRow][this.selCol];
											this.matchCells[0][0] = this.selCol;
											this.matchCells[0][1] = this.selRow;
											this.matchCells[1][0] = this.dstCol;
											this.matchCells[1][1] = this.dstRow;
											this.matchCells[2][0] = rightCol;
											this.matchCells[2][1] = this.selRow;
											this.matchCells[3][0] = rightCol;
											this.matchCells[3][1] = this.dstRow;
											this.takePieces(remove);
											return piece;
										}
									}
								} else {
									for(int row = this.selRow - 1; row >= this.dstRow && this.board[row][rightCol] == EMPTY; --row) {
										if (row == this.dstRow) {
											byte piece = this.board[this.selRow][this.selCol];
											this.matchCells[0][0] = this.selCol;
											this.matchCells[0][1] = this.selRow;
											this.matchCells[1][0] = this.dstCol;
											this.matchCells[1][1] = this.dstRow;
											this.matchCells[2][0] = rightCol;
											this.matchCells[2][1] = this.selRow;
											this.matchCells[3][0] = rightCol;
											this.matchCells[3][1] = this.dstRow;
											this.takePieces(remove);
											return piece;
										}
									}
								}
							}
						}

						return -1;
					}

					return -1;
				}
			}
		}
	}

	private void takePieces(boolean remove) {
		// Only a real removal empties the cells and keeps their types for the animation; a probe
		// from hasAnyMove leaves the board as it is.
		if (remove) {
			this.selPiece = this.board[this.selRow][this.selCol];
			this.dstPiece = this.board[this.dstRow][this.dstCol];
			this.board[this.selRow][this.selCol] = EMPTY;
			this.board[this.dstRow][this.dstCol] = EMPTY;
		}

		// Both ends are copied into the highlight cells before the selection is cleared, because
		// drawRemoveAnim reads them from there.
		this.selHighlightCol = this.selCol;
		this.selHighlightRow = this.selRow;
		this.dstHighlightCol = this.dstCol;
		this.dstHighlightRow = this.dstRow;
		this.selCol = -1;
		this.selRow = -1;
		this.dstCol = -1;
		this.dstRow = -1;
	}

	/**
	 * For each type, lists its cells in row-major order and probes every pair. Returns on the
	 * first connectable pair, leaving its path in matchCells and the selection cleared. When no
	 * pair connects, the selection fields keep the last tried cells; both callers then reshuffle,
	 * which clears them.
	 */
	public boolean hasAnyMove() {
		for(byte pieceType = 0; pieceType < GameState.pieceTypes; ++pieceType) {
			byte lastIndex = -1;
			// pieceCounts sizes the array, so a type with more cells than its count would overrun
			// it.
			byte[][] positions = new byte[this.pieceCounts[pieceType]][2];

			for(byte row = 0; row < this.boardRows; ++row) {
				for(byte col = 0; col < this.boardCols; ++col) {
					if (this.board[row][col] == pieceType) {
						++lastIndex;
						positions[lastIndex][0] = col;
						positions[lastIndex][1] = row;
					}
				}
			}

			for(int first = 0; first <= lastIndex; ++first) {
				this.selCol = positions[first][0];
				this.selRow = positions[first][1];

				for(int second = first + 1; second <= lastIndex; ++second) {
					this.dstCol = positions[second][0];
					this.dstRow = positions[second][1];
					if (this.findMatchPath(false) != -1) {
						return true;
					}

					this.selCol = positions[first][0];
					this.selRow = positions[first][1];
				}
			}
		}

		return false;
	}

	/**
	 * Step 0 starts the path display; update advances one step per tick and ends the animation at
	 * step 9.
	 */
	private void startRemoveAnim() {
		this.inAnimation = true;
		this.animStep = 0;
		this.animKind = 1;
	}

	/**
	 * Styles 0 to 3 sweep in from one edge and 4 and 5 from two edges at once; animIndex 0 to 7 is
	 * how far the sweep has come.
	 */
	private void drawRevealAnim(Graphics graphics) {
		switch(this.animStyle) {
		case 0:
			this.drawRevealFromEdge(graphics, this.animStyle);
			break;
		case 1:
			this.drawRevealFromEdge(graphics, this.animStyle);
			break;
		case 2:
			this.drawRevealFromEdge(graphics, this.animStyle);
			break;
		case 3:
			this.drawRevealFromEdge(graphics, this.animStyle);
			break;
		case 4:
			this.drawRevealFromBothEdges(graphics, this.animStyle);
			break;
		case 5:
			this.drawRevealFromBothEdges(graphics, this.animStyle);
		}

	}

	/**
	 * Style 0 reveals columns from the left, 1 from the right, 2 rows from the top and 3 from the
	 * bottom. At animIndex n it draws n + 1 lines, e.g. n = 2 with style 1 draws columns 7, 6 and
	 * 5.
	 */
	private void drawRevealFromEdge(Graphics graphics, byte style) {
		switch(style) {
		case 0:
			if (this.animIndex >= 0) {
				for(byte col = 0; col <= this.animIndex; ++col) {
					for(byte row = 0; row < this.boardRows; ++row) {
						this.drawCell(graphics, this.board[row][col], 5 + col * 18, 24 + row * 18);
					}
				}
			}
			break;
		case 1:
			if (this.animIndex >= 0) {
				for(byte col = 7; col >= 7 - this.animIndex; --col) {
					for(byte row = 0; row < this.boardRows; ++row) {
						this.drawCell(graphics, this.board[row][col], 5 + col * 18, 24 + row * 18);
					}
				}
			}
			break;
		case 2:
			if (this.animIndex >= 0) {
				for(byte row = 0; row <= this.animIndex; ++row) {
					for(byte col = 0; col < this.boardCols; ++col) {
						this.drawCell(graphics, this.board[row][col], 5 + col * 18, 24 + row * 18);
					}
				}
			}
			break;
		case 3:
			if (this.animIndex >= 0) {
				for(byte row = 7; row >= 7 - this.animIndex; --row) {
					for(byte col = 0; col < this.boardCols; ++col) {
						this.drawCell(graphics, this.board[row][col], 5 + col * 18, 24 + row * 18);
					}
				}
			}
		}

	}

	private void drawRevealFromBothEdges(Graphics graphics, byte style) {
		switch(style) {
		case 4:
			if (this.animIndex >= 0) {
				for(int step = 0; step <= this.animIndex; ++step) {
					for(int row = 0; row < this.boardRows; ++row) {
						if (step % 2 == 0) {
							this.drawCell(graphics, this.board[row][step / 2], step * 9 + 5, row * 18 + 24);
						} else {
							int col = 4 + (7 - step) / 2;
							this.drawCell(graphics, this.board[row][col], col * 18 + 5, row * 18 + 24);
						}
					}
				}
			}
			break;
		case 5:
			if (this.animIndex >= 0) {
				for(int step = 0; step <= this.animIndex; ++step) {
					for(int col = 0; col < this.boardCols; ++col) {
						if (step % 2 == 0) {
							this.drawCell(graphics, this.board[step / 2][col], col * 18 + 5, step * 9 + 24);
						} else {
							int row = 4 + (7 - step) / 2;
							this.drawCell(graphics, this.board[row][col], col * 18 + 5, row * 18 + 24);
						}
					}
				}
			}
		}

	}

	/**
	 * Draws one piece at a pixel position; the last five types come from item18Image at their item
	 * index, the rest from gamePics by type.
	 */
	private void drawCell(Graphics graphics, byte piece, int x, int y) {
		if (piece != EMPTY) {
			if (piece >= GameState.pieceTypes - 5) {
				GraphicsUtil.drawFrame(graphics, this.item18Image, x, y, 18, 18, piece - (GameState.pieceTypes - 5));
			} else {
				GraphicsUtil.drawFrame(graphics, this.gamePics, x, y, 18, 18, piece);
			}
		}

	}

	/**
	 * Own head is at the top left and the opponent's at the top right. While an item animation
	 * runs, both heads get an emotion frame that shifts 2 px every 3 ticks; the two frames swap
	 * between sending (kind 2) and receiving (kind 4).
	 */
	private void drawHeader(Graphics graphics, PlayerInfo player, byte headIndex, byte opponentProgress, byte ownProgress) {
		GraphicsUtil.drawBorderBox(graphics, 0, 0, 20, 20, 16236242, 0);
		GraphicsUtil.drawFrame(graphics, GameState.headImage, 2, 2, 16, 16, headIndex);
		if (this.animTimer != -1) {
			GraphicsUtil.drawBorderBox(graphics, 0, 0, 20, 20, 16236242, 0);
			if (this.animKind == 2) {
				if (this.tick % 6 < 3) {
					GraphicsUtil.drawFrame(graphics, this.emotionImage, 1, 2, 16, 17, 2);
				} else {
					GraphicsUtil.drawFrame(graphics, this.emotionImage, 3, 2, 16, 17, 2);
				}
			} else {
				if (this.animKind == 4) {
					if (this.tick % 6 < 3) {
						GraphicsUtil.drawFrame(graphics, this.emotionImage, 1, 2, 16, 17, 3);
					} else {
						GraphicsUtil.drawFrame(graphics, this.emotionImage, 3, 2, 16, 17, 3);
					}
				}
			}
		}

		GraphicsUtil.drawBorderBox(graphics, GameState.screenWidth - 21, 0, 20, 20, 16777215, 0);
		// player must not be null; drawTopBar passes the opponent set by setOpponent.
		GraphicsUtil.drawFrame(graphics, GameState.headImage, GameState.screenWidth - 19, 2, 16, 16, player.headIndex);
		if (this.animTimer != -1) {
			GraphicsUtil.drawBorderBox(graphics, GameState.screenWidth - 21, 0, 20, 20, 16777215, 0);
			if (this.animKind == 2) {
				if (this.tick % 6 < 3) {
					GraphicsUtil.drawFrame(graphics, this.emotionImage, GameState.screenWidth - 18, 1, 16, 17, 3);
				} else {
					GraphicsUtil.drawFrame(graphics, this.emotionImage, GameState.screenWidth - 18, 3, 16, 17, 3);
				}
			} else {
				if (this.animKind == 4) {
					if (this.tick % 6 < 3) {
						GraphicsUtil.drawFrame(graphics, this.emotionImage, GameState.screenWidth - 18, 1, 16, 17, 2);
					} else {
						GraphicsUtil.drawFrame(graphics, this.emotionImage, GameState.screenWidth - 18, 3, 16, 17, 2);
					}
				}
			}
		}

		int ownWidth;
		// Bars are at most 45 px: width = progress * 10 / 22, e.g. 50 gives 22. The own bar grows
		// right from x 21 and the opponent's left from x 153.
		if (ownProgress == 100) {
			ownWidth = 45;
		} else {
			ownWidth = ownProgress * 10 / 22;
		}

		int opponentWidth;
		if (opponentProgress == 100) {
			opponentWidth = 45;
		} else {
			opponentWidth = opponentProgress * 10 / 22;
		}

		int color = graphics.getColor();
		graphics.setColor(16776960);
		graphics.fillRect(21, 14, ownWidth, 4);
		graphics.fillRect(153 - opponentWidth, 14, opponentWidth, 4);
		graphics.setColor(color);
	}

	/**
	 * With neither a hall message nor a quote, a fixed banner is shown between two emotion frames
	 * that step every 10 ticks; the right one is offset by 9 frames modulo 10.
	 */
	private void drawOpponentBar(Graphics graphics) {
		if (GameState.hallMessage != null) {
			graphics.drawImage(GameState.bugleImage, 3, 173, 0);
			GraphicsUtil.drawScrollText(graphics, GameState.hallMessage, 40, 174, 130, 13, GameState.hallMessageShown, GameState.hallMessageOffset, GameState.font, -1, 15018064, null, false);
		} else if (this.opponentText != null) {
			GraphicsUtil.drawFrame(graphics, this.emotionImage, 0, 172, 16, 17, 0);
			GraphicsUtil.drawText(graphics, "[对手]", 0, 20, 173);
			GraphicsUtil.drawScrollText(graphics, this.opponentText, 50, 174, 125, 13, this.textIndex, this.textOffset, GameState.font, -1, 15018064, null, false);
		} else {
			String site = "www.gameportal.example";
			GraphicsUtil.drawFrame(graphics, this.emotionImage, 5, 172, 16, 17, this.tick / 10 % 10);
			GraphicsUtil.drawText(graphics, site, GameState.colorTable[1], GameState.screenWidth - GameState.font.stringWidth(site) >> 1, 175);
			GraphicsUtil.drawFrame(graphics, this.emotionImage, 155, 172, 16, 17, (this.tick / 10 + 9) % 10);
		}

	}

	/**
	 * Shows the two soft-key buttons and either the current opponent line or the emote menu entry
	 * between arrows. An index outside lines draws no line.
	 */
	private void drawBottomLine(Graphics graphics, String[] lines, int index) {
		GraphicsUtil.drawFrame(graphics, GameState.smallButtonImage, 1, 191, 16, 14, 0);
		GraphicsUtil.drawFrame(graphics, GameState.smallButtonImage, 159, 191, 16, 14, 1);
		if (!this.emoteMenuOpen) {
			if (lines == null) {
				return;
			}

			if (index < 0 || index >= lines.length) {
				return;
			}

			String line = lines[index];
			graphics.setColor(16777215);
			// The line is drawn twice, 1 px apart in white and blue, which gives it a shadow.
			graphics.drawString(line, (GameState.screenWidth - GameState.font.stringWidth(line) >> 1) - 1, 194, 0);
			graphics.setColor(2638565);
			graphics.drawString(line, GameState.screenWidth - GameState.font.stringWidth(line) >> 1, 195, 0);
		} else {
			GraphicsUtil.drawFrame(graphics, GameState.arrowImage, 45, GameState.screenHeight - 15, 8, 12, 0);
			GraphicsUtil.drawFrame(graphics, GameState.arrowImage, 115, GameState.screenHeight - 15, 8, 12, 1);
			GraphicsUtil.drawText(graphics, this.emoteNames[this.emoteIndex], GameState.colorTable[0], GameState.screenWidth - GameState.font.stringWidth(this.emoteNames[this.emoteIndex]) >> 1, 193);
		}

	}

	/**
	 * Picks the moving icon by animation kind: outgoing (2), used on oneself (3) or incoming (4).
	 */
	private void drawItemSlot(Graphics graphics, byte kind, byte item) {
		switch(kind) {
		case 2:
			this.drawLeftIcon(graphics, item);
			break;
		case 3:
			this.drawItemIcon(graphics, item);
			break;
		case 4:
			this.drawRightIcon(graphics, item);
		}

	}

	/**
	 * The used item moves from the item bar down and to the left, 30 px left and 5 px down per
	 * update.
	 */
	private void drawItemIcon(Graphics graphics, byte item) {
		GraphicsUtil.drawFrame(graphics, this.item18Image, 158 - 30 * this.animTimer, 40 + 5 * this.animTimer, 18, 18, item);
	}

	// Repaints the background and pieces of a clamped board area
	private void drawCells(Graphics graphics, byte left, byte top, byte right, byte bottom) {
		this.fillCheckerRect(graphics, left, top, right, bottom, 16757981, 16700395);
		// Indices are clamped to 0 to 7 before the board is read, so callers may pass one cell
		// beyond an edge.
		if (left < 0) {
			left = 0;
		}

		if (left >= this.boardCols) {
			left = 7;
		}

		if (top >= this.boardRows) {
			top = 7;
		}

		if (top < 0) {
			top = 0;
		}

		if (right < 0) {
			right = 0;
		}

		if (right >= this.boardCols) {
			right = 7;
		}

		if (bottom >= this.boardRows) {
			bottom = 7;
		}

		if (bottom < 0) {
			bottom = 0;
		}

		for(byte row = top; row <= bottom; ++row) {
			for(byte col = left; col <= right; ++col) {
				byte piece = this.board[row][col];
				if (piece != EMPTY) {
					if (piece >= GameState.pieceTypes - 5) {
						GraphicsUtil.drawFrame(graphics, this.item18Image, 5 + col * 18, 24 + row * 18, 18, 18, piece - (GameState.pieceTypes - 5));
					} else {
						GraphicsUtil.drawFrame(graphics, this.gamePics, 5 + col * 18, 24 + row * 18, 18, 18, piece);
					}
				}
			}
		}

	}

	/**
	 * An outgoing item crosses the top bar from x 20 rightward, 10 px per update; drawRightIcon
	 * moves an incoming one from x 130 leftward.
	 */
	private void drawLeftIcon(Graphics graphics, byte item) {
		GraphicsUtil.drawFrame(graphics, this.item16Image, 20 + 10 * this.animTimer, 0, 16, 16, item);
	}

	private void drawRightIcon(Graphics graphics, byte item) {
		GraphicsUtil.drawFrame(graphics, this.item16Image, 130 - 10 * this.animTimer, 0, 16, 16, item);
	}

	/**
	 * animIndex starts at -1 so the first update shows the first line; the style is drawn at
	 * random from six.
	 */
	public void startRevealAnim() {
		this.inAnimation = true;
		this.animIndex = -1;
		this.animKind = 0;
		this.animStyle = (byte)GraphicsUtil.randomInt(this.random, 6);
	}

	/**
	 * animTimer -1 makes update's first increment give 0; kind 3 is applied on that first update.
	 */
	private void startItemAnim(byte kind) {
		this.inAnimation = true;
		this.animKind = kind;
		this.animTimer = -1;
	}

	/**
	 * Resetting actionTimer restarts the 18-update feedback; the emote index waits in actionValue
	 * until it finishes.
	 */
	private void startSendMessage() {
		this.actionTimer = 0;
		this.pendingAction = 5;
	}

	private void startReceiveMessage() {
		this.actionTimer = 0;
		this.pendingAction = 6;
	}

	private void clearAction() {
		this.pendingAction = -1;
	}

	private void stopItemAnim() {
		this.inAnimation = false;
		this.animTimer = -1;
		this.chosenItem = -1;
	}

	private void stopRevealAnim() {
		this.inAnimation = false;
		this.animIndex = -1;
	}

	/**
	 * Removes the item under the cursor by shifting later ones down; the cursor returns to slot 0,
	 * or to -1 when the bar empties. Example: items [a, b, c] with the cursor on b leave [a, c]
	 * and capturedCount 1.
	 */
	private void removeCapturedItem() {
		if (this.capturedCount == -1) {
			return;
		}

		if (this.capturedCount == 0) {
			this.capturedPieces[this.capturedCount] = 0;
			--this.capturedCount;
			this.capturedCursor = -1;
		} else {
			if (this.capturedCursor < this.capturedCount) {
				for(int index = this.capturedCursor + 1; index <= this.capturedCount; ++index) {
					this.capturedPieces[index - 1] = this.capturedPieces[index];
				}

				this.capturedCursor = 0;
			} else {
				this.capturedCursor = 0;
			}

			--this.capturedCount;
		}
	}

	/**
	 * Moves to the next line every 9 ticks and wraps past the last; an index left over from a
	 * longer list is also reset to 0.
	 */
	private void rotateOpponentLines(int tick) {
		if (tick % 9 == 0) {
			++this.opponentLineIndex;
		}

		if (this.opponentLineIndex >= this.opponentLines.length) {
			this.opponentLineIndex = 0;
		}

	}

	private void stopRemoveAnim() {
		this.inAnimation = false;
		this.animStep = -1;
	}

	private void advanceText(String text) {
		// Typewriter scroll. The first call shows one character, then one more appears every
		// second call. Once all are shown, the text shifts 4 px per call until hallMessageOffset
		// passes hallScrollLimit - 17, and then it is finished.
		if (GameState.hallMessageShown == 0) {
			GameState.hallMessageShown = 1;
		} else if (GameState.hallMessageShown < text.length()) {
			if (this.toggle) {
				this.toggle = false;
				++GameState.hallMessageShown;
			} else {
				this.toggle = true;
			}
		} else {
			GameState.hallMessageOffset += 4;
			if (GameState.hallMessageOffset > GameState.hallScrollLimit - 17) {
				++GameState.hallMessageShown;
				GameState.hallMessageOffset = 0;
			}
		}

		// Done once the shown count passes the text length, which only the offset branch causes
		// after all characters are shown.
		if (GameState.hallMessageShown > text.length()) {
			this.finishText();
		}

	}

	/**
	 * Clears the shared hall message fields and removes the message from GameState.screen, so a
	 * later update can fetch the next one.
	 */
	private void finishText() {
		GameState.hallMessage = null;
		GameState.hallMessageOffset = 0;
		GameState.hallMessageShown = 0;
		GameState.screen.removeMessage();
	}

	/**
	 * e.g. sender "x" and text "hi" give "[x] : hi".
	 */
	private String formatMessage(ChatMessage message) {
		return "[" + message.sender + "] : " + message.text;
	}

	// Builds "A" + progress length + progress + emote code (or "B") + item count + item codes
	private String buildSendCode() {
		// Example: progress 100, emote 4 and no items give "A310040". Emote and item codes are
		// taken off their queues, so each goes out in one record only.
		String code = "A";
		String progressText = "" + this.progress;
		code = code + progressText.length() + progressText;
		if (this.emotionQueue.size() > 0) {
			code = code + this.emotionQueue.firstElement();
			this.emotionQueue.removeElementAt(0);
		} else {
			code = code + "B";
		}

		byte itemCount = (byte)this.sendBuffer.size();
		// The count is written as a decimal number, and parseIncoming reads it back as a single
		// digit.
		code = code + itemCount;
		if (itemCount > 0) {
			for(byte index = 0; index < itemCount; ++index) {
				code = code + this.sendBuffer.elementAt(index);
			}

			this.sendBuffer.removeAllElements();
		}

		return code;
	}

	/**
	 * Appends the record to GameState.pendingParam, which resetState empties, and asks the
	 * connection to send command 28.
	 */
	private void sendCode() {
		GameState.pendingParam = GameState.pendingParam + this.buildSendCode();
		this.host.connection.send((byte)28);
	}

	/**
	 * Snapshots and clears GameState.opponentRecords before parsing, so each record is handled
	 * once.
	 */
	private void processIncoming() {
		int count = GameState.opponentRecords.size();
		if (count <= 0) {
			return;
		}

		String[] messages = new String[count];
		GameState.opponentRecords.copyInto(messages);
		GameState.opponentRecords.removeAllElements();

		for(int index = 0; index < count; ++index) {
			this.parseIncoming(messages[index]);
		}

	}

	// Reads records in the format written by buildSendCode
	private void parseIncoming(String data) {
		// One string may hold several records back to back. The first character of each record is
		// skipped unchecked. A malformed field stops parsing and drops the rest of the string.
		// Example: "A225B231" sets opponentProgress to 25, queues no quote and queues items "3"
		// and "1".
		int pos = 0;
		int end = data.length();

		while(pos < end) {
			// Skips the record's leading letter.
			++pos;
			if (pos >= end) {
				return;
			}

			int length = Character.digit(data.charAt(pos), 10);
			++pos;
			// Progress length must be 1–9. opponentProgress is shown in the header.
			if (length <= 0 || pos + length > end) {
				return;
			}

			try {
				this.opponentProgress = Integer.parseInt(data.substring(pos, pos + length));
			} catch (NumberFormatException e) {
				return;
			}

			pos += length;
			if (pos >= end) {
				return;
			}

			// One character: "B" for no quote, otherwise a digit that must index quotes; other
			// characters are dropped.
			String emote = data.substring(pos, pos + 1);
			if (!emote.equals("B")) {
				int quote = Character.digit(emote.charAt(0), 10);
				if (quote >= 0 && quote < this.quotes.length) {
					this.receivedQuotes.addElement(emote);
				}
			}

			++pos;
			if (pos >= end) {
				return;
			}

			// The item count is one digit; 0 is allowed and yields no items.
			length = Character.digit(data.charAt(pos), 10);
			++pos;
			if (length < 0 || pos + length > end) {
				return;
			}

			String items = data.substring(pos, pos + length);
			pos += length;

			for(int index = 0; index < length; ++index) {
				String item = items.substring(index, index + 1);
				// Only digit characters are queued, since update turns each into an item number
				// with Integer.parseInt.
				if (Character.digit(item.charAt(0), 10) >= 0) {
					this.receivedItems.addElement(item);
				}
			}
		}

	}

	private void drawMatchScreen(Graphics graphics) {
		// Only the match screen uses goldExpImage; it is passed through loadImage on each
		// match-screen paint.
		this.goldExpImage = GraphicsUtil.loadImage(this.goldExpImage, "/res/pic/hall/goldexp.png");
		this.drawBackground(graphics);
		// Own seat and the opponent's are found by tableId parity. matchState 3 and 4 show no
		// opponent and clear the paired seat.
		if (GameState.tableId % 2 == 0) {
			// tableId >> 1 is the seat row, e.g. tableId 5 is the right seat of row 2 and its
			// opponent the left seat of the same row.
			this.drawSelfInfo(graphics, GameState.screen.leftSeats[GameState.tableId >> 1]);
			if (GameState.matchState != 3) {
				if (GameState.matchState != 4) {
					this.drawOpponentInfo(graphics, GameState.screen.rightSeats[GameState.tableId >> 1]);
				} else {
					this.drawOpponentInfo(graphics, null);
					GameState.screen.clearSeat(GameState.tableId + 1);
				}
			} else {
				this.drawOpponentInfo(graphics, null);
				GameState.screen.clearSeat(GameState.tableId + 1);
			}
		} else {
			this.drawSelfInfo(graphics, GameState.screen.rightSeats[GameState.tableId >> 1]);
			if (GameState.matchState != 3) {
				if (GameState.matchState != 4) {
					this.drawOpponentInfo(graphics, GameState.screen.leftSeats[GameState.tableId >> 1]);
				} else {
					this.drawOpponentInfo(graphics, null);
					GameState.screen.clearSeat(GameState.tableId - 1);
				}
			} else {
				this.drawOpponentInfo(graphics, null);
				GameState.screen.clearSeat(GameState.tableId - 1);
			}
		}

		// While a hand request is out, its status text is drawn with a blink counter that update
		// cycles from 0 to 14.
		if (this.handPending) {
			GraphicsUtil.drawStatus(graphics, this.handStatusText, GameState.headImage, this.blinkCounter);
		}

	}

	/**
	 * actionTimer 0 to 13 moves the letter 10 px per update, rightward from x 20 when sending and
	 * leftward from x 130 when receiving; at 17 the board is repainted to clear the overlay, and
	 * in between a sent emote shows a success notice.
	 */
	private void drawSendFeedback(Graphics graphics) {
		if (this.pendingAction != -1) {
			if (this.actionTimer <= 13) {
				if (this.pendingAction == 5) {
					graphics.drawImage(this.letterImage, 20 + 10 * this.actionTimer, 0, 0);
				} else {
					graphics.drawImage(this.letterImage, 130 - 10 * this.actionTimer, 0, 0);
				}

			} else if (this.actionTimer == 17) {
				this.fillCheckerboard(graphics, 16757981, 16700395);
				this.drawBoard(graphics);
			} else {
				if (this.pendingAction == 5) {
					GraphicsUtil.drawNotice(graphics, "消息发送成功！");
				}

			}
		}
	}

	/**
	 * Nine by nine squares of 20 px cover 180 px, then the text rows, two player panels and,
	 * between them, VS or the win/lose image. The left button's label follows ownHandRaised. The
	 * caller's color is restored at the end.
	 */
	private void drawBackground(Graphics graphics) {
		int color = graphics.getColor();

		for(int col = 0; col < 9; ++col) {
			for(int row = 0; row < 9; ++row) {
				if ((col + row) % 2 == 0) {
					graphics.setColor(861364);
				} else {
					graphics.setColor(8941036);
				}

				graphics.fillRect(col * 20, row * 20, 20, 20);
			}
		}

		graphics.setColor(GameState.colorTable[0]);
		graphics.drawRect(0, 180, 176, 14);
		graphics.setColor(16777215);
		graphics.fillRect(1, 181, 174, 12);
		graphics.setColor(6737151);
		graphics.fillRect(0, 195, 176, 12);
		GraphicsUtil.drawPanel(graphics, 8, 6, 130, 70, 15693064, 16775110);
		GraphicsUtil.drawPanel(graphics, 38, 100, 130, 70, 15693064, 16775110);
		// matchState 1 shows winLose frame 0 and 2 shows frame 1; states 3, 4 and the negative
		// waiting states show VS.
		switch(GameState.matchState) {
		case -3:
		case -2:
		case -1:
		case 3:
		case 4:
			graphics.drawImage(this.vsImage, 70, 81, 0);
			break;
		case 1:
			GraphicsUtil.drawFrame(graphics, this.winLoseImage, 70, 84, 31, 15, 0);
			break;
		case 2:
			GraphicsUtil.drawFrame(graphics, this.winLoseImage, 70, 84, 31, 15, 1);
		}

		if (GameState.hallMessage != null) {
			graphics.drawImage(GameState.bugleImage, 3, 182, 0);
			GraphicsUtil.drawScrollText(graphics, GameState.hallMessage, 42, 182, 90, 13, GameState.hallMessageShown, GameState.hallMessageOffset, GameState.font, -1, 15018064, null, false);
		} else {
			String welcome = "GameHall欢迎您！";
			GraphicsUtil.drawText(graphics, welcome, GameState.colorTable[6], GameState.screenWidth - GameState.font.stringWidth(welcome) >> 1, 182);
		}

		String site = "www.gameportal.example";
		GraphicsUtil.drawText(graphics, site, GameState.colorTable[2], GameState.screenWidth - GameState.font.stringWidth(site) >> 1, 195);
		GraphicsUtil.drawPanel(graphics, 0, 180, 35, 25, 9716290, 16755501);
		if (!this.ownHandRaised) {
			GraphicsUtil.drawText(graphics, "举手", 13369344, 5, 185);
		} else {
			GraphicsUtil.drawText(graphics, "放手", 13369344, 5, 185);
		}

		GraphicsUtil.drawPanel(graphics, 141, 180, 35, 25, 9716290, 16755501);
		GraphicsUtil.drawText(graphics, "大厅", 13369344, 146, 185);
		graphics.setColor(color);
	}

	/**
	 * Own panel: head, a hand marker when raised, the result emotion for matchState 1 or 2,
	 * nickname, level and the user's gold and experience from GameState.user. Nothing is drawn for
	 * an empty seat.
	 */
	private void drawSelfInfo(Graphics graphics, PlayerInfo player) {
		if (player != null) {
			GraphicsUtil.drawFrame(graphics, GameState.headImage, 13, 11, 16, 16, player.headIndex);
			if (player.handRaised) {
				GraphicsUtil.drawFrame(graphics, this.raiseHandsImage, 38, 13, 8, 11, 0);
			}

			GraphicsUtil.drawText(graphics, "自己", 0, 63, 13);
			if (GameState.matchState == 1) {
				GraphicsUtil.drawFrame(graphics, this.emotionImage, 115, 13, 16, 17, 2);
			} else if (GameState.matchState == 2) {
				GraphicsUtil.drawFrame(graphics, this.emotionImage, 115, 13, 16, 17, 3);
			}

			GraphicsUtil.drawText(graphics, player.nickname, 0, 15, 35);
			GraphicsUtil.drawFrame(graphics, this.goldExpImage, 90, 35, 12, 12, 1);
			GraphicsUtil.drawText(graphics, "" + GameState.user.gold, GameState.colorTable[0], 105, 35);
			GraphicsUtil.drawText(graphics, player.level + "级", 0, 15, 50);
			GraphicsUtil.drawFrame(graphics, this.goldExpImage, 90, 50, 12, 12, 0);
			GraphicsUtil.drawText(graphics, "" + GameState.user.experience, GameState.colorTable[0], 105, 50);
			if (GameState.levelName != "") {
				GraphicsUtil.drawText(graphics, "(" + GameState.levelName + ")", 0, 15, 62);
			}
		}

	}

	/**
	 * Mirrors the own panel at lower positions, with the two result emotion frames swapped so each
	 * side shows the opposite one.
	 */
	private void drawOpponentInfo(Graphics graphics, PlayerInfo player) {
		if (player == null) {
			// Painting without an opponent rewrites matchState: 1 or 2 become -1 (waiting for an
			// opponent), 3 becomes -2 (opponent dropped) and 4 becomes -3 (opponent fled). So a
			// paint changes state that update reads.
			if (GameState.matchState != 1 && GameState.matchState != 2) {
				if (GameState.matchState == 3) {
					GameState.matchState = -2;
				} else if (GameState.matchState == 4) {
					GameState.matchState = -3;
				}
			} else {
				GameState.matchState = -1;
			}

			switch(GameState.matchState) {
			case -3:
				GraphicsUtil.drawText(graphics, "对手已经逃跑", GameState.colorTable[4], 70, 135);
				break;
			case -2:
				GraphicsUtil.drawText(graphics, "对手已经掉线！", GameState.colorTable[4], 70, 135);
				break;
			case -1:
				GraphicsUtil.drawText(graphics, "等待对手加入！", GameState.colorTable[4], 70, 135);
			}
		} else {
			GraphicsUtil.drawFrame(graphics, GameState.headImage, 45, 105, 16, 16, player.headIndex);
			if (player.handRaised) {
				GraphicsUtil.drawFrame(graphics, this.raiseHandsImage, 70, 107, 8, 11, 0);
			}

			GraphicsUtil.drawText(graphics, "对手", 0, 95, 107);
			if (GameState.matchState == 1) {
				GraphicsUtil.drawFrame(graphics, this.emotionImage, 140, 107, 16, 17, 3);
			} else if (GameState.matchState == 2) {
				GraphicsUtil.drawFrame(graphics, this.emotionImage, 140, 107, 16, 17, 2);
			}

			GraphicsUtil.drawText(graphics, player.nickname, 0, 48, 130);
			GraphicsUtil.drawText(graphics, player.level + "级", 0, 48, 150);
		}
	}

	/**
	 * Starts a new match with whoever sits in the paired seat and resets the connection before the
	 * new board is dealt and revealed.
	 */
	void resetMatch() {
		if (GameState.tableId % 2 == 0) {
			this.setOpponent(GameState.screen.rightSeats[GameState.tableId / 2]);
		} else {
			this.setOpponent(GameState.screen.leftSeats[GameState.tableId / 2]);
		}

		// Cleared first so update asks for a new match only once.
		GameState.matchBegins = false;
		this.host.connection.reset();
		this.resetState();
		this.playMusic();
		this.startRevealAnim();
	}

	/**
	 * The same typewriter scroll as advanceText, on this screen's fields and sharing toggle.
	 * Example: "Hi" shows 1 character on the first call and 2 on the third, then scrolls 4 px per
	 * call; 32 more calls reach offset 128 > 127 and the quote is cleared.
	 */
	private void advanceOpponentText() {
		if (this.textIndex == 0) {
			this.textIndex = 1;
		} else if (this.textIndex < this.opponentText.length()) {
			if (this.toggle) {
				this.toggle = false;
				++this.textIndex;
			} else {
				this.toggle = true;
			}
		} else {
			this.textOffset += 4;
			if (this.textOffset > this.textScrollLimit) {
				++this.textIndex;
				this.textOffset = 0;
			}
		}

		if (this.textIndex > this.opponentText.length()) {
			this.opponentText = null;
		}

	}

	private void drawQuitDialog(Graphics graphics) {
		String question = "是否强行退出？";
		String warning = "强退将会扣经验和积分！";
		// The panel is as wide as the warning text plus 10 px and is centered; confirm sits near
		// its left edge and cancel near its right.
		int left = (GameState.screenWidth - (GameState.font.stringWidth(warning) + 10)) >> 1;
		GraphicsUtil.drawPanel(graphics, left, 84, GameState.font.stringWidth(warning) + 10, 70, 15693064, 16775110);
		GraphicsUtil.drawText(graphics, question, GameState.colorTable[1], GameState.screenWidth - GameState.font.stringWidth(question) >> 1, 93);
		GraphicsUtil.drawText(graphics, warning, GameState.colorTable[0], GameState.screenWidth - GameState.font.stringWidth(warning) >> 1, 110);
		GraphicsUtil.drawPanel(graphics, left + 5, 128, 30, 20, 1856957, 4891895);
		GraphicsUtil.drawText(graphics, "确定", 1061237, left + 10, 135);
		GraphicsUtil.drawPanel(graphics, left + GameState.font.stringWidth(warning) - 20, 128, 30, 20, 10953146, 13462269);
		GraphicsUtil.drawText(graphics, "取消", 8789397, left + GameState.font.stringWidth(warning) - 13, 135);
	}

	void drawWaitDialog(Graphics graphics) {
		GraphicsUtil.drawPanel(graphics, 38, 69, 100, 70, 15693064, 16775110);
		String text = "请稍候。。。";
		GraphicsUtil.drawText(graphics, text, GameState.colorTable[0], GameState.screenWidth - GameState.font.stringWidth(text) >> 1, 80);
		GraphicsUtil.drawFrame(graphics, this.emotionImage, (GameState.screenWidth - GameState.font.stringWidth(text) >> 1) + GameState.font.stringWidth(text) - 5, 78, 16, 17, 2);
		// Five tiles cycle through 28 gamePics frames, each one frame ahead of the last; tick 26
		// shows frames 26, 27, 0, 1 and 2.
		int frame = this.tick % 28;

		for(int index = 0; index < 5; ++index) {
			GraphicsUtil.drawFrame(graphics, this.gamePics, 43 + 18 * index, 111, 18, 18, frame);
			++frame;
			if (frame == 28) {
				frame = 0;
			}
		}

	}

	/**
	 * Stops and drops any earlier tune first, so the field holds only one Sound, then plays
	 * bgmData at gain 255.
	 */
	private void playMusic() {
		if (this.bgm != null) {
			this.bgm.stop();
			this.bgm = null;
		}

		this.bgm = new Sound(bgmData, 1);
		this.bgm.setGain(255);
		this.bgm.play(1);
	}
}
