package com.ibm.micro.eventlog.common;

/**
 * Formats catalogue texts: each {n} in the text is replaced by insert n.
 */
public class MessageFormat {

	private MessageFormat() {
	}

	/**
	 * Gives "[catId] prefix0000: text", the message id padded to four digits.
	 */
	public static String formatMessageForLogTrace(String catId, String msgId, String prefix, String msgText, Object[] inserts) {
		StringBuffer id = new StringBuffer(String.valueOf(msgId));
		while (id.length() < 4) {
			id.insert(0, '0');
		}
		return "[" + catId + "] " + prefix + ("?".equals(msgId) ? msgId : id.toString()) + ": "
				+ formatMessagePlain(msgText, inserts);
	}

	/**
	 * Replaces each {n} by String.valueOf(inserts[n]). A placeholder without an insert stays as it
	 * is; inserts that no placeholder names are appended, so that none is lost.
	 */
	public static String formatMessagePlain(String msgText, Object[] inserts) {
		String text = String.valueOf(msgText);
		if (inserts == null) {
			return text;
		}
		StringBuffer out = new StringBuffer();
		boolean[] used = new boolean[inserts.length];
		int pos = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			int close = text.indexOf('}', pos);
			if (c == '{' && close > pos + 1) {
				try {
					int n = Integer.parseInt(text.substring(pos + 1, close));
					if (n >= 0 && n < inserts.length) {
						out.append(String.valueOf(inserts[n]));
						used[n] = true;
						pos = close + 1;
						continue;
					}
				} catch (NumberFormatException e) {
					// not a placeholder: copied as text
				}
			}
			out.append(c);
			pos++;
		}
		for (int i = 0; i < inserts.length; i++) {
			if (!used[i]) {
				out.append(' ').append(String.valueOf(inserts[i]));
			}
		}
		return out.toString();
	}
}
