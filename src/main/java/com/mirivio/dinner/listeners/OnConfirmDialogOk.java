/*
 * Single-method callback, doOk, for a confirmed confirmation dialog.
 */
package com.mirivio.dinner.listeners;

/**
 * 确定键监听
 */
public interface OnConfirmDialogOk {
	public void doOk();
}
