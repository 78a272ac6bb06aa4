/*
 * Stand-in for the app market server, used by the tests and the host run: a tiny JSON writer
 * for its answers. Strings are escaped (quotes, backslash, control characters); other text,
 * Chinese included, stays as it is and goes out as UTF-8.
 */
package com.cyveno.stubs.market;

import java.util.List;

/** A piece of JSON text, built from Java values. */
final class Json {
	private final String text;

	private Json(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/** An object from alternating keys and values. */
	static Json obj(Object... keysAndValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (i > 0) {
				sb.append(',');
			}
			quote(sb, keysAndValues[i].toString());
			sb.append(':');
			value(sb, keysAndValues[i + 1]);
		}
		return new Json(sb.append('}').toString());
	}

	/** An array of the given values. */
	static Json arr(List<?> items) {
		StringBuilder sb = new StringBuilder("[");
		for (Object item : items) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			value(sb, item);
		}
		return new Json(sb.append(']').toString());
	}

	/** Numbers, booleans and JSON go out as they are, lists as arrays, anything else as a string. */
	private static void value(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean || v instanceof Json) {
			sb.append(v);
		} else if (v instanceof List) {
			sb.append(arr((List<?>) v));
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
