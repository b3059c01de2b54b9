/*
 * Callback with no arguments for reacting to a button press.
 */
package com.fendavio.androidapp;

public interface OnButtonClickListener {
	public void onClick();
}
