package GPieUI;

import javax.microedition.lcdui.Graphics;

/**
 * A screen hosted by GameHost: updated every frame, painted, and told of key presses and releases.
 */
public interface GameListener {
	void update();

	void paint(Graphics graphics);

	void onKeyPressed(int keyCode);

	void onKey(int keyCode);
}
