/*
 * Reversibly obscures text with an integer key. Encode writes each character as a random hex
 * offset followed by a key-shifted hex value and a '-', then appends a hex check of the text hash
 * mixed with the key. Decode undoes the shift and returns the text only if the check matches, and
 * the random offsets make repeated encodings of one text differ.
 */
package common;

import java.util.Random;

/**
 * Simple encoding/decoding of strings using a checksum key.
 */
public class ChecksumCodec {

    /**
     * Encode a string using the given key.
     */
    public static String encode(String text, int checksum) {
        if (text == null) return "";

        // Takes the absolute value and keeps the low 28 bits, the same normalization decode
        // applies, so both sides shift by an equal amount.
        checksum = (checksum >=0 ? checksum : -checksum) & 0xFFFFFFF;
        StringBuilder res = new StringBuilder();
        Random ran = new Random();
        for (char ch : text.toCharArray()) {
            // Offsets fall in 16..215 and so are always exactly two hex digits, which decode
            // relies on. For example, 'A' (65) with r=16 and key 0 becomes "10", "51", "-".
            int r = ran.nextInt(200) + 16;
            res.append(Integer.toHexString(r));
            res.append(Integer.toHexString(ch + r + checksum));
            res.append("-");
        }

        res.append(Integer.toHexString(Math.abs(text.hashCode() ^ checksum)));
        return res.toString();
    }

    /**
     * Decode a string using the given key. 
     * @return decoded string or null if decoding failed
     */
    public static String decode(String in, int checksum) {
        checksum = (checksum >=0 ? checksum : -checksum) & 0xFFFFFFF;
        if (in == null) return null;

        StringBuilder sb = new StringBuilder();
        int start = 0;
        int last = in.lastIndexOf('-');
        // Encoding empty text yields the check alone with no '-', so it decodes to null here.
        if (last == -1) return null;
        while (start < last) {
            int r = Integer.parseInt(in.substring(start, start + 2), 16);
            start += 2;
            int ind = in.indexOf('-', start);
            char c = (char) ((Integer.parseInt(in.substring(start, ind), 16) - r) - checksum);
            sb.append(c);
            start = ind + 1;
        }

        String res = sb.toString();
        String crc = null;
        try {
            crc = in.substring(last + 1);
            // A wrong key or an altered segment changes the rebuilt text or the key, so the
            // comparison fails and null is returned.
            if (Integer.parseInt(crc, 16) == Math.abs(checksum ^ res.hashCode()))
                return res;
        } catch (Exception ex) {

        }
        return null;
    }
}
