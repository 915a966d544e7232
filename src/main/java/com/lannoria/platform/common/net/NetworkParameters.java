/*
 * Keeps an ordered set of request parameters as two parallel lists, where the key and value at the
 * same position form one entry. It builds signature strings from the values in insertion order.
 * Duplicate keys are allowed, and lookups by key return the first match. Each sign method joins
 * every value with a separator and appends a key, so the result depends on the order entries were
 * added and ignores the keys themselves.
 */
package com.lannoria.platform.common.net;

import java.util.ArrayList;

public class NetworkParameters {

	public final static String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	/**
	 * A null value is dropped along with its key. This keeps both lists the same length and keeps
	 * null out of the sign strings.
	 */
	public void add(String key, String value) {
		if (value == null)
			return;

		mKeys.add(key);
		mValues.add(value);
	}

	public void add(String key, int value) {
		mKeys.add(key);
		mValues.add(String.valueOf(value));
	}

	public void add(String key, long value) {
		mKeys.add(key);
		mValues.add(String.valueOf(value));
	}

	/**
	 * Removes only the first entry with this key; a missing key changes nothing.
	 */
	public void remove(String key) {
		int location = mKeys.indexOf(key);
		if (location < 0)
			return;

		mKeys.remove(location);
		mValues.remove(location);
	}

	public void remove(int location) {
		if (location < mKeys.size()) {
			mKeys.remove(location);
			mValues.remove(location);
		}
	}

	private int getLocation(String key) {
		int location = -1;
		if (mKeys.contains(key)) {
			location = mKeys.indexOf(key);
		}

		return location;
	}

	/**
	 * Returns the internal list itself, so changes made through it alter these parameters.
	 */
	public ArrayList<String> getKeys() {
		return mKeys;
	}

	public ArrayList<String> getValues() {
		return mValues;
	}

	public String getKey(int location) {
		if ((location >= 0) && (location < mKeys.size()))
			return mKeys.get(location);

		return "";
	}

	/**
	 * Finds the first position holding the key and reads the value at that same position; a
	 * missing key gives null.
	 */
	public String getValue(String key) {
		int location = getLocation(key);

		if ((location >= 0) && (location < mKeys.size()))
			return mValues.get(location);

		return null;
	}

	public String getValue(int location) {
		if ((location >= 0) && (location < mKeys.size()))
			return mValues.get(location);

		return null;
	}

	public int size() {
		return mKeys.size();
	}

	/**
	 * Goes through add, so entries are appended after existing ones and duplicates are kept.
	 */
	public void addAll(NetworkParameters parameters) {
		for (int i = 0; i < parameters.size(); i++) {
			add(parameters.getKey(i), parameters.getValue(i));
		}
	}

	/**
	 * Appends the other object's lists directly, without the null check that add performs.
	 */
	public void copyFrom(NetworkParameters parameters) {
		mKeys.addAll(parameters.getKeys());
		mValues.addAll(parameters.getValues());
	}

	public void clear() {
		mKeys.clear();
		mValues.clear();
	}

	/**
	 * For values "a" and "7" this gives "a.7." followed by SIGN_KEY; with no entries it is
	 * SIGN_KEY alone.
	 */
	public String buildSign() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mKeys.size(); i++) {
			buffer.append(mValues.get(i)).append('.');
		}
		buffer.append(SIGN_KEY);
		return buffer.toString();
	}

	public String buildNewSign() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mKeys.size(); i++) {
			buffer.append(mValues.get(i)).append('#');
		}
		buffer.append(SIGN_KEY);
		return buffer.toString();
	}

	public String buildSign(String key) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mKeys.size(); i++) {
			buffer.append(mValues.get(i)).append('#');
		}
		buffer.append(key);
		return buffer.toString();
	}
	
	/**
	 * The general form: buildSign() equals buildSign('.', SIGN_KEY), and buildNewSign() equals
	 * buildSign('#', SIGN_KEY).
	 */
	public String buildSign(char split_char,String key) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mKeys.size(); i++) {
			buffer.append(mValues.get(i)).append(split_char);
		}
		buffer.append(key);
		return buffer.toString();
	}
}
