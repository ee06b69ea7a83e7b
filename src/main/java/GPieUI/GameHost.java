package GPieUI;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.net.RequestWorker;
import app.state.ChatMessage;
import app.state.GameState;
import app.state.model.PlayerInfo;
import game.GameScreen;

/**
 * The MIDlet's full-screen canvas. Its thread hands the server's replies on, updates the hosted
 * GameListener and repaints every GameState.frameDelay ms while GameState.running. With no
 * listener it shows the hall (GameState.statusText) or, on errorCode 13, GameState.errorMessage.
 */
public class GameHost extends Canvas implements Runnable {
	public RequestWorker connection;
	GameListener listener;
	MIDlet midlet;
	long lastHeartbeat;
	String reply;
	int replyPos;

	public GameHost(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		GameState.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameState.screen = new app.state.GameScreen();
		connection = RequestWorker.getInstance(this);
		new Thread(this).start();
	}

	public void run() {
		while (GameState.running) {
			handleReplies();
			// The game sends the player to the hall with errorCode 6 and ends on 13; either way
			// the game screen is let go and the host shows the view itself.
			if (GameState.errorCode != -1 && listener != null) {
				((GameScreen) listener).release();
				listener = null;
			}
			if (listener != null) {
				listener.update();
			}
			if (GameState.userId.length() > 0 && System.currentTimeMillis() - lastHeartbeat >= GameState.tickInterval * 1000) {
				lastHeartbeat = System.currentTimeMillis();
				connection.send((byte) 25);
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(GameState.frameDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Ends the loop and shuts the connection down.
	 */
	public void stop() {
		GameState.running = false;
		connection.shutdown();
	}

	/**
	 * Takes each reply that RequestSender queued, in order; the request code stands beside it.
	 */
	void handleReplies() {
		// The sender adds the text before the code, so a reply counts once its code is there.
		while (GameState.messageCodes.size() > 0) {
			String text = (String) GameState.messageTexts.elementAt(0);
			byte code = Byte.parseByte((String) GameState.messageCodes.elementAt(0));
			GameState.messageTexts.removeElementAt(0);
			GameState.messageCodes.removeElementAt(0);
			handleReply(code, text);
		}
	}

	void handleReply(byte code, String text) {
		if (text.equals("L16") || text.equals("L8") || text.equals("L9") || text.equals("02") || text.equals("07")) {
			GameState.serverNotice = text;
			return;
		}
		reply = text;
		replyPos = 0;
		switch (code) {
		case 1: // login
			GameState.userId = nextField();
			readPlayer(GameState.user);
			connection.send((byte) 6);
			break;
		case 6: // the seat taken: the table view, waiting for an opponent
			GameState.tableId = Integer.parseInt(nextField());
			GameScreen game = GameScreen.getInstance(this);
			game.setOpponent(GameState.screen.seat(GameState.tableId ^ 1));
			listener = game;
			GameState.matchState = -1;
			break;
		case 5: // room and table status: the begin flag, then the left and right seat
		case 8:
			replyPos = 1;
			GameState.screen.leftSeats[GameState.tableId / 2] = nextPlayer();
			GameState.screen.rightSeats[GameState.tableId / 2] = nextPlayer();
			if (text.charAt(0) == '1') {
				GameState.matchBegins = true;
			}
			break;
		case 17: // the game's requests: a result, or the opponent's records
		case 18:
		case 26:
		case 28:
		case 29:
			if (text.startsWith("R")) {
				GameState.matchState = (byte) Character.digit(text.charAt(1), 10);
			} else if (text.length() > 0) {
				GameState.opponentRecords.addElement(text);
			}
			break;
		case 25: // heartbeat: the hall messages
			while (replyPos < reply.length()) {
				ChatMessage message = new ChatMessage();
				message.sender = nextField();
				message.text = nextField();
				GameState.screen.addMessage(message);
			}
			break;
		}
	}

	// A field of the reply: two digits of length, then the text
	String nextField() {
		int length = Integer.parseInt(reply.substring(replyPos, replyPos + 2));
		replyPos += 2 + length;
		return reply.substring(replyPos - length, replyPos);
	}

	// A player as the login and room replies give it: nickname, level, head, gold and experience
	void readPlayer(PlayerInfo player) {
		player.nickname = nextField();
		player.level = Integer.parseInt(nextField());
		player.headIndex = Byte.parseByte(nextField());
		player.gold = Integer.parseInt(nextField());
		player.experience = Integer.parseInt(nextField());
	}

	// A seat of a room reply: "00" when empty, else the player and the raised hand
	PlayerInfo nextPlayer() {
		if (reply.startsWith("00", replyPos)) {
			replyPos += 2;
			return null;
		}
		PlayerInfo player = new PlayerInfo();
		readPlayer(player);
		player.handRaised = reply.charAt(replyPos++) == '1';
		return player;
	}

	/**
	 * The lines the game's bottom bar rotates through for a player; none for no player.
	 */
	public String[] describePlayer(PlayerInfo player) {
		if (player == null) {
			return new String[0];
		}
		return new String[] { player.nickname, player.level + "级", "金币 " + player.gold, "经验 " + player.experience };
	}

	protected void paint(Graphics graphics) {
		graphics.setFont(GameState.font);
		if (listener != null) {
			listener.paint(graphics);
			return;
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(0);
		if (GameState.errorCode == 13) {
			graphics.drawString(GameState.errorMessage, 4, 4, Graphics.TOP | Graphics.LEFT);
			return;
		}
		graphics.drawString(GameState.statusText, 4, 4, Graphics.TOP | Graphics.LEFT);
		for (int index = 0; GameState.userLines != null && index < GameState.userLines.length; index++) {
			graphics.drawString(GameState.userLines[index], 4, 24 + 16 * index, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		if (listener != null) {
			listener.onKeyPressed(keyCode);
		} else if (keyCode == -7) {
			stop();
			midlet.notifyDestroyed();
		} else if (GameState.errorCode == 6 && (keyCode == -5 || keyCode == 53)) {
			// fire in the hall asks for a table again
			GameState.errorCode = -1;
			connection.send((byte) 6);
		}
	}

	protected void keyReleased(int keyCode) {
		if (listener != null) {
			listener.onKey(keyCode);
		}
	}
}
