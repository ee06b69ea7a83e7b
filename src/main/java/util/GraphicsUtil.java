package util;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.state.GameState;

/**
 * Drawing and small helpers shared by the game and the network layer.
 */
public class GraphicsUtil {
	static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/**
	 * The value in decimal, padded with leading zeros to width digits: pad(7, 2) is "07".
	 */
	public static String pad(int value, int width) {
		String text = String.valueOf(value);
		while (text.length() < width) {
			text = "0" + text;
		}
		return text;
	}

	/**
	 * A random number from 0 to bound - 1.
	 */
	public static int randomInt(Random random, int bound) {
		return random.nextInt(bound);
	}

	/**
	 * Loads the image at path unless it is loaded already; null when it can't be read.
	 */
	public static Image loadImage(Image image, String path) {
		if (image != null) {
			return image;
		}
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Draws frame number frame of a strip of width x height frames, laid out left to right and
	 * then row by row.
	 */
	public static void drawFrame(Graphics graphics, Image image, int x, int y, int width, int height, int frame) {
		int columns = image.getWidth() / width;
		graphics.drawRegion(image, frame % columns * width, frame / columns * height, width, height, Sprite.TRANS_NONE, x, y, TOP_LEFT);
	}

	public static void drawText(Graphics graphics, String text, int color, int x, int y) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, TOP_LEFT);
	}

	/**
	 * Draws value with the ten digit frames of numberImage, from x to the right.
	 */
	public static void drawNumber(Graphics graphics, Image numberImage, int value, int x, int y, int anchor) {
		String digits = String.valueOf(value);
		int width = numberImage.getWidth() / 10;
		for (int index = 0; index < digits.length(); index++) {
			graphics.drawRegion(numberImage, (digits.charAt(index) - '0') * width, 0, width, numberImage.getHeight(), Sprite.TRANS_NONE, x + index * width, y, anchor);
		}
	}

	/**
	 * A bar filled with fillColor, outlined with borderColor and lit along its top edge.
	 */
	public static void drawBar(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor, int lightColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(lightColor);
		graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public static void drawBorderBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * A rounded panel.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
		graphics.setColor(fillColor);
		graphics.fillRoundRect(x, y, width, height, 8, 8);
		graphics.setColor(borderColor);
		graphics.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
	}

	/**
	 * Typewriter text in the box at x, y: the first shown characters, kept inside the box by
	 * scrolling left as they grow, and shifted offset px further left. bgColor -1 leaves the
	 * background, as does a null background image; framed outlines the box.
	 */
	public static void drawScrollText(Graphics graphics, String text, int x, int y, int width, int height, int shown, int offset, Font font, int bgColor, int color, Image background, boolean framed) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		if (bgColor != -1) {
			graphics.setColor(bgColor);
			graphics.fillRect(x, y, width, height);
		}
		if (background != null) {
			graphics.drawImage(background, x, y, TOP_LEFT);
		}
		String part = text.substring(0, Math.min(shown, text.length()));
		graphics.setFont(font);
		drawText(graphics, part, color, x + Math.min(0, width - font.stringWidth(part)) - offset, y);
		if (framed) {
			graphics.drawRect(x, y, width - 1, height - 1);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * A notice panel in the middle of the screen with text and a blinking icon.
	 */
	public static void drawStatus(Graphics graphics, String text, Image icon, int blink) {
		drawNotice(graphics, text);
		if (blink < 8) {
			drawFrame(graphics, icon, (GameState.screenWidth - graphics.getFont().stringWidth(text)) / 2 - 18, 96, 16, 16, 0);
		}
	}

	/**
	 * A panel in the middle of the screen with text.
	 */
	public static void drawNotice(Graphics graphics, String text) {
		int width = graphics.getFont().stringWidth(text) + 44;
		drawPanel(graphics, (GameState.screenWidth - width) / 2, 88, width, 32, 15693064, 16775110);
		drawText(graphics, text, 0, (GameState.screenWidth - width) / 2 + 22, 96);
	}
}
