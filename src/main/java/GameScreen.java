import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    public int halfHeight;
    public int screenHeight;
    public int screenWidth;
    public int halfWidth;
    public static GameEngine engine;
    public static String strings[];
    public static short sinTable[] = null;
    public static int angleCount = 360;
    public static int halfAngleCount = 0;
    public static int quarterAngleCount = 0;

    /**
     * A missing engine is only logged, and the next line then throws NullPointerException.
     */
    public GameScreen() {
        if (engine == null) {
            GameEngine.logError("GameScreen() create error: gameEngine is null!!");
        }

        screenWidth = engine.getScreenWidth();
        screenHeight = engine.getScreenHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    public void update() {
    }

    public void onKey(int keycodes) {
    }

    public void loadResources() throws Exception {
    }

    public void onShow() {
    }

    public void paint(Graphics g) {
    }

    /**
     * Splits text into lines no wider than maxWidth pixels. It breaks at spaces, before CJK characters and
     * at '\n', and always returns at least one element.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        String lines[];

        if (text == null || text.equals("")) {
            lines = new String[1];
            lines[0] = "";
        } else {
            Vector vector = new Vector();
            int lineStart = 0;
            int textLength = text.length();
            String line = null;
            int lineEnd;
            do {
                lineEnd = lineStart;
                int newlineIndex = text.indexOf('\n', lineEnd);
                for (; ; ) {
                    int prevEnd = lineEnd;
                    String prevLine = line;
                    // The line is grown one break point at a time until it overflows, hits the
                    // newline or reaches the end.
                    lineEnd = findWrapPoint(text, lineEnd);
                    if (newlineIndex > -1 && newlineIndex < lineEnd) {
                        lineEnd = newlineIndex;
                    }
                    line = text.substring(lineStart, lineEnd).trim();
                    if (font.stringWidth(line) > maxWidth) {
                        // When even the first word overflows, it is cut to the longest prefix that
                        // fits. Otherwise the line falls back to the previous break point.
                        if (prevEnd == lineStart) {
                            for (int cutLength = line.length() - 1; cutLength > 0; cutLength--) {
                                prevLine = line.substring(0, cutLength);
                                if (font.stringWidth(prevLine) <= maxWidth) {
                                    line = prevLine;
                                    lineEnd = prevEnd + cutLength;
                                    break;
                                }
                            }

                        } else {
                            lineEnd = prevEnd;
                            line = prevLine;
                        }
                        break;
                    }
                    if (lineEnd == newlineIndex) {
                        // Skips the newline itself so it does not start the next line.
                        lineEnd++;
                        break;
                    }
                    if (lineEnd >= textLength) {
                        break;
                    }
                }
                vector.addElement(line);
                lineStart = lineEnd;
            } while (lineEnd < textLength);
            lines = new String[vector.size()];
            vector.copyInto(lines);
        }
        return lines;
    }

    /**
     * Returns the next break position after start: just past the next space, before the next CJK
     * character, or the end of the string. A CJK character at start breaks right after itself.
     */
    private static final int findWrapPoint(String text, int start) {
        int breakPos = text.indexOf(' ', start);
        if (isCjk(text.charAt(start))) {
            return start + 1;
        }
        // Skips the case where the space found is at index 0, so it is not treated as a break.
        for (; breakPos == 0; ) {
            start++;
            breakPos = text.indexOf(' ', start);
        }

        if (breakPos == -1) {
            breakPos = text.length();
        } else {
            breakPos++;
        }
        for (start++; start < breakPos; start++) {
            if (isCjk(text.charAt(start))) {
                return start;
            }
        }

        return breakPos;
    }

    private static final boolean isCjk(int ch) {
        return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 ||
                ch >= 65280 && ch < 65504;
    }

    /**
     * Format: a big-endian int count followed by that many readUTF strings. The whole table is
     * replaced.
     */
    public static int loadStrings(String path) throws Exception {
        InputStream inputstream = GameMIDlet.instance.getClass().getResourceAsStream(path);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        strings = new String[datainputstream.readInt()];
        int len = strings.length;
        for (int l = 0; l < len; l++) {
            String s = datainputstream.readUTF();
            strings[l] = s;
        }
        datainputstream.close();
        return strings.length;
    }

    public static String getString(int i) {
        return getStringFormatted(i, false);
    }

    public static String getStringFormatted(int i, boolean flag) {
        // Out-of-range ids return "?: id" instead of throwing.
        if (i < strings.length) {
            String s = strings[i];
            if (flag) {
                // With flag set, the %K tokens are replaced by key names. %KM joins strings 37, 38
                // and 39 with '/'.
                s = replaceToken(s, "%K5", formatString(40, GameMIDlet.engine.getKeyLabel(16)), true);
                s = replaceToken(s, "%K0", GameMIDlet.engine.getKeyLabel(32), true);
                s = replaceToken(s, "%K7", GameMIDlet.engine.getKeyLabel(256), true);
                s = replaceToken(s, "%K9", GameMIDlet.engine.getKeyLabel(512), true);
                if (s.indexOf("%KM") != -1) {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append(formatStringArgs(37, new String[]{GameMIDlet.engine.getKeyLabel(1), GameMIDlet.engine.getKeyLabel(2), GameMIDlet.engine.getKeyLabel(4), GameMIDlet.engine.getKeyLabel(8)}));
                    if (stringbuffer.length() > 0) {
                        stringbuffer.append('/');
                    }
                    stringbuffer.append(getString(38));
                    if (stringbuffer.length() > 0) {
                        stringbuffer.append('/');
                    }
                    stringbuffer.append(getString(39));
                    s = replaceToken(s, "%KM", stringbuffer.toString(), true);
                }
            }
            return s;
        } else {
            return (new StringBuffer()).append("?: ").append(i).toString();
        }
    }

    public static String formatStringArgs(int i, String param[]) {
        String s = getString(i);
        // Works on a distinct String object, and each argument fills the next remaining %U in
        // order.
        s = new String(s);
        for (int j = 0; j < param.length; j++) {
            s = replaceToken(s, "%U", param[j], false);
        }
        return s;
    }

    public static String formatString(int i, String s) {
        String s1 = getString(i);
        s1 = replaceToken(s1, "%U", s, false);
        return s1;
    }

    /**
     * With flag false only the first occurrence is replaced. With flag true all occurrences are
     * replaced, which never ends if s2 itself contains s1.
     */
    public static String replaceToken(String s, String s1, String s2, boolean flag) {
        String s3 = s;
        int i;
        while ((i = s3.indexOf(s1)) != -1) {
            s3 = (new StringBuffer()).append(
                    s3.substring(0, i)).append(s2).append(s3.substring(i + s1.length())).toString();
            if (!flag) {
                break;
            }
        }

        return s3;
    }

    /**
     * Builds sin scaled by 1024 using an incremental rotation. For angleCount 360: k =
     * 1800000/31415 = 57 and j starts at 1024*57 = 58368.
     */
    public static void initSinTable() {
        halfAngleCount = angleCount >> 1;
        quarterAngleCount = halfAngleCount >> 1;
        sinTable = new short[angleCount];
        short word0 = 1024;
        int k = (angleCount * 10000) / 2;
        k /= 31415;
        int j = word0 * k;
        int i1 = 0;
        for (int i = 0; i < 360; i++) {
            int l = i1 / k;
            sinTable[i] = (short) l;
            j -= l;
            i1 += j / k;
        }

        // Pins these two entries to their exact values, 0 and -1024, against accumulated rounding.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Angles are degrees, and the caller must pass a non-negative value, since % keeps the sign.
     */
    public static short sin(int i) {
        i %= 360;
        return sinTable[i];
    }

    public static short cos(int i) {
        // cos(a) = sin(a + 90) when angleCount is 360.
        i = (i + quarterAngleCount) % 360;
        return sinTable[i];
    }
}
