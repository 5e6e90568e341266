/*
 * Scans markup with a movable cursor. setInput stores the text, as a lowercased copy when
 * ignoreCase is set, and resets position; findElement and nextNumber then search forward from
 * position and move it past what they return. Slices come from the original text, so case survives
 * while matching uses the lowered copy, and the static helpers parse without throwing on missing
 * matches.
 */
package common;

public class MarkupParser {

    String originalText = null;
    public String text = null;
    boolean ignoreCase = false;
    private int tagStart;
    public int position;

    /**
     * Returns text.length() instead of -1 when no listed character occurs or chars is null, which
     * lets the result serve directly as an end bound.
     */
    public static int indexOfAny(String text, int pos, String chars) {
        if (chars != null) {
            for (int i = pos; i < text.length(); i++) {
                if (chars.indexOf(text.charAt(i)) != -1) {
                    return i;
                }
            }
        }
        return text.length();
    }

    /**
     * Takes everything between the first '>' and the last '<', so "<b>hi</b>" gives "hi"; returns
     * null when either is missing.
     */
    public static String innerText(String s) {
        int start = s.indexOf('>');
        if (start != -1) {
            int end = s.lastIndexOf('<');
            if (end != -1) {
                return s.substring(start + 1, end);
            }
        }
        return null;
    }

    /**
     * Example: for "<a href='x' id=5>" with start 0, name "id" and stop ">", end is 16, "id="
     * matches at 12 after a space, and "5" is returned. A match like "xid=" is skipped because the
     * character before it is not whitespace.
     */
    public static String findAttributeValue(String in, int start, String name, String stop) {
        int end = indexOfAny(in, start, stop);
        String tosearch = name + "=";
        int pos = -1;
        while (start < end) {
            pos = in.indexOf(tosearch, start);
            if (pos != -1) {
                if (pos <= end) {
                    if (pos == 0 || isWhitespace(in.charAt(pos - 1))) break;
                    start = in.indexOf('=', pos);
                } else  // not found
                    return null;
            } else
                return null;
        }

        // search range exhausted without a match
        if (pos == -1 || start >= end) return null;
        pos += tosearch.length();

        while (true) {
            char ch = in.charAt(pos);
            if (ch != ' ' && ch != '\r' && ch != '\t' && ch != '\n') break;
            pos++;
        }
        // A quoted value runs to the matching quote even past end, or to the end of input if the
        // quote is never closed.
        if (in.charAt(pos) == '\'' || in.charAt(pos) == '"') {
        	char start_char = in.charAt(pos);
            int apost = in.indexOf(start_char, ++pos);
            if (apost != -1) return in.substring(pos, apost);
            return in.substring(pos);
        } else {
            int i = pos;
            for (; i < end; i++) {
                char c = in.charAt(i);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t')
                    return in.substring(pos, i);
            }
        }
        return in.substring(pos, end);
    }

    public static int parseLeadingInt(String str) {
        if (str != null && !str.isEmpty()) {
            int len = str.length();
            int pos = 0;
            while (str.charAt(pos) == ' ') {
                pos = pos + 1;
                if (pos == len) return 0;
            }
            return parseIntAt(str, pos, str.length());
        }
        return 0;
    }

    /**
     * Digits accumulate as a negative number and are negated at the end unless a leading '-' was
     * seen. For example, "-12" goes -1, -10, -12, and "42" goes -4, -40, -42, then 42. A non-digit
     * start returns 0, and len is the exclusive end index.
     */
    public static int parseIntAt(String str, int pos, int len) {
        if (str == null || str.isEmpty()) return 0;
        int res = 0;
        char ch = str.charAt(pos);
        boolean sgn = ch == '-';
        if (!(ch >= '0' && ch <= '9')) {
            if (!sgn || (pos = pos + 1) == len) return res;
            ch = str.charAt(pos);
            if (!(ch >= '0' && ch <= '9')) return res;
        }
        while (true) {
            res += '0' - ch;
            pos = pos + 1;
            if (pos == len) return sgn ? res : -res;
            ch = str.charAt(pos);
            if (ch >= '0' && ch <= '9') {
                res *= 10;
            } else break;
        }
        return sgn ? res : -res;
    }

    public static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    private String toLowerAscii(String content) {
        int len = content.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int c = content.charAt(i);
            // Only ASCII characters are lowered, so the copy keeps the input's length and offsets,
            // which sliceText depends on.
            if (c < 128) c = Character.toLowerCase(c);
            sb.append((char) c);
        }
        return sb.toString();
    }

	public String sliceText(int start, int end) {
		String txt = originalText != null ? originalText : text;
		return txt.substring(start, end);
	}
	
	public String findElement(String name) {
		int cp = position;
		String prefix = "<"+name;
		int plen = prefix.length();
		String closing = "</"+name+">";
		while (true) {
			int start = text.indexOf(prefix, cp);
			if (start == -1) return null;
			tagStart = start;
			cp = start+plen;
			char c = text.charAt(cp);
			// Requires whitespace or '>' after the name, so searching for "a" does not stop at
			// "<abbr".
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r'||c == '>') break;
		}
		
		int p = text.indexOf(closing, cp);
		if (p != -1) {
			// Moves position just past the closing tag, whose length "</"+name+">" equals plen+2;
			// the slice starts at the opening '<'.
			position = p+plen+2;
			tagStart = cp;
			return sliceText(cp-plen, p+plen+2);
		}
		// Without a closing tag, the search falls back to the next "/>" and returns the text
		// through it.
		p = text.indexOf("/>", cp);
		if (p != -1) {
			position = p+2; 
			tagStart = cp;
			return sliceText(cp-plen, p+2);
		}
		return null;
	}
	
	public String findElementText(String name) {
		String el = findElement(name);
		return el == null ? el : innerText(el);
	}
	
	public String nextNumber() {
		int len = text.length();
		int start = position;
		while (start < len) {
			char b = text.charAt(start);
			// Stops at the first digit, '-' or NUL character; if there is none, start and end both
			// equal the length and the result is empty.
			if (b == 0 || (b >= '0' && b <= '9') || b == '-') {
				break;
			}
			start++;
		}
		int end = start+1;
		if (end > len) end = len;
		// Continues over digits and dots, so "x=12.5;" read from position 0 yields "12.5" and
		// leaves position at ';'.
		while (end < len) {
			char b = text.charAt(end);
			if (b != '.' && (b < '0' || b > '9')) {
				break;
			}
			end++;
		}
		
		position = end;
		return sliceText(start, end);
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public final MarkupParser setInput(String html) {
		// In this mode, names given to findElement must already be lowercase, since only the text
		// copy is lowered.
		if (ignoreCase) {
			this.originalText = html;
			this.text = toLowerAscii(html);
		} else {
			this.originalText = null;
			this.text = html;
		}
        this.position = 0;
        return this;
	}

    public MarkupParser() { }


    public void advance(int n) {
        position += n;
    }

    public MarkupParser(String text) {
        setInput(text);
    }

    public MarkupParser(String text, boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        setInput(text);
    }
}
