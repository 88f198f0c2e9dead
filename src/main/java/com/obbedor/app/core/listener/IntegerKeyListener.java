/*
 * Accepts only the digits 0-9 and asks for the number keyboard, so no sign, decimal point or
 * separator can be typed.
 */
package com.obbedor.app.core.listener;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * 只允许输入整数（0-9）的按键监听。
 */
public class IntegerKeyListener extends NumberKeyListener {

	private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	@Override
	protected char[] getAcceptedChars() {
		return DIGITS;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}
}
