/*
 * Single-method callback, doCancel, for a cancelled confirmation dialog.
 */
package com.mirivio.dinner.listeners;

/**
 * 确认框取消监听器
 */
public interface OnConfirmDialogCancel {
	public void doCancel();
}
