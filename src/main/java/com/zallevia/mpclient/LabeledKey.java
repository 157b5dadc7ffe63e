package com.zallevia.mpclient;

/** Object for linking persistent long id and user readable label
 * <br>Provides compare method for sorting
 * 
 */

public class LabeledKey implements Comparable {
	public final long key;
	private final String label;
	public LabeledKey(long key, String label) {
		this.key = key;
		this.label = label;
	}
	/**
	 * Orders by label alone, so keys with equal labels compare as 0 whatever their key.
	 */
	public int compareByLabel(LabeledKey comp) {
		return label.compareTo(comp.label);
	}
	public String getLabel() {
		return label;
	}
	@Override
	public int compareTo(Object another) {
		return compareByLabel((LabeledKey)another);
	}
	
}
