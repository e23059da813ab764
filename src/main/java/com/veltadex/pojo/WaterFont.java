/*
 * Describes one element drawn onto a watermark at x,y: either text with a size and color, or a
 * drawable. Each constructor fills only its own kind's fields, leaving the rest at 0 or null.
 * Position and typeface can be changed later through setters, and typeface is null until set.
 */
package com.veltadex.pojo;

import android.graphics.Typeface;

/**
 * 水印元素：文字（drawableId为0）或图片
 */
public class WaterFont {
	private int fontSize;
	private int fontColor;
	private String text;
	private int drawableId;
	private int x;
	private int y;
	private Typeface typeface;

	public WaterFont(int fontSize, int fontColor, String text, int x, int y) {
		this.fontSize = fontSize;
		this.fontColor = fontColor;
		this.text = text;
		this.x = x;
		this.y = y;
	}

	public WaterFont(int drawableId, int x, int y) {
		this.drawableId = drawableId;
		this.x = x;
		this.y = y;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getFontColor() {
		return fontColor;
	}

	public String getText() {
		return text;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
}
