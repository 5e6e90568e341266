package common;

/**
 * A text buffer with key=value storage. 
 * 
 * The text is laid out so that each value is on a separate line
 * in the format key=value
 * 
 * This class offers search, get and set operations for named int and String values.
 *
 */
public class KeyValueText {

	private String text;
	
	
	public String getText() {
		return text;
	}
	
	
	public int getInt(String name) {
		String value = getValue(name);
		return value == null ? 0 : Integer.valueOf(value);
	}
	
	public String getValue(String name) {
		if (isEmpty()) return null;
		int len = name.length();
		int start = 0;
        while (true) {
            start = text.indexOf(name, start);
            if (start == -1) return null;
            if (start + len < text.length() && text.charAt(start + len ) == '=' && (start == 0 || text.charAt(start - 1) == '\n'))
                break;
            start += len;
        }
        start += len + 1;
        for (int i = start; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r' || ch == '\n') return text.substring(start, i);
        }
        return text.substring(start);
	}
	
	public boolean isEmpty() {
		return text == null || text.isEmpty();
	}
	
	/**
	 * Set the backing text. Usually read from a file.
	 * @param text backing text for this buffer
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	public void setInt(String name, int value) {
		setValue(name, String.valueOf(value));
	}
	
	public void setValue(String name, String value) {
		if (isEmpty()) {
            if (value != null) {
                setText(name + "=" + value);
            }
            return;
		}
        int vp;
        // in most cases it can be found at the start
        if (text.length() > name.length() && text.charAt(name.length()) == '=' && text.startsWith(name))
            vp = 0;
        else { // not found at start
            vp = text.indexOf("\n"+name+"=");
            if (vp != -1) vp++;
        }
        
        if (vp != -1) {
            StringBuilder sb = new StringBuilder();
            if (value != null) {
                vp += name.length() + 1;
                sb.append(text.substring(0, vp));
                sb.append(value);
            } else if(vp > 0) {
                sb.append(text.substring(0, vp));
            }
            int i = text.indexOf('\n', vp);
            if (i != -1) {
                String nval = text.substring(value == null ? i + 1 : i);
                sb.append(nval);
            }
			text = sb.toString();
		} else if (value != null) {
			text = name + "=" + value + "\n" + text;
		}
	}


}
