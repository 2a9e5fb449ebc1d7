/*
 * Common base for design and animation records, holding only the isAnim flag that each subclass
 * fixes in its constructor.
 */
package com.renrelio.aurabox1.sqlite;

public abstract class BaseDesignData {
	private boolean isAnim;

	public BaseDesignData(boolean isAnim) {
		setAnim(isAnim);
	}

	public boolean isAnim() {
		return isAnim;
	}

	public void setAnim(boolean isAnim) {
		this.isAnim = isAnim;
	}
	
}
