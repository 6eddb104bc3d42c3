/*
 * Enumerates three navigation kinds, declared in the order BURGER, BACK, CLOSE.
 */
package com.ixrovio.util.custom_views;

public enum NavigationType {
	BURGER,
	BACK,
	CLOSE
}
