/*
 * Holds the screen size and empty hooks (update, onKey, updateFrame, onShow, paint), alongside
 * static text and math helpers. The constructor reads the size from the static engine, which must
 * be set before any screen is built. The text helpers load a string table from a resource, fill %U
 * arguments and %K key names, and wrap text to a pixel width. sin and cos read a sine table scaled
 * by 1024, which initSinTable must build first.
 */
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

    public GameScreen() {
        // A missing engine is only logged; the getScreenWidth call then throws
        // NullPointerException.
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

    public void updateFrame() throws Exception {
    }

    public void onShow() {
    }

    public void paint(Graphics g) {
    }

    /**
     * Splits text into lines no wider than maxWidth pixels. It breaks at spaces, before CJK
     * characters and at '\n', and always returns at least one element.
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
            // Each outer pass builds one line from lineStart, and the inner loop grows lineEnd one
            // break point at a time until the piece is too wide, hits a newline or reaches the
            // end. For "ab cd" where only "ab" fits, the first break is 3 and the second, 5, is
            // too wide. lineEnd falls back to 3, "ab" is kept, and the next pass gives "cd".
            do {
                lineEnd = lineStart;
                int newlineIndex = text.indexOf('\n', lineEnd);
                for (; ; ) {
                    int prevEnd = lineEnd;
                    String prevLine = line;
                    lineEnd = findWrapPoint(text, lineEnd);
                    if (newlineIndex > -1 && newlineIndex < lineEnd) {
                        lineEnd = newlineIndex;
                    }
                    line = text.substring(lineStart, lineEnd).trim();
                    if (font.stringWidth(line) > maxWidth) {
                        // When even the first piece is too wide, characters are cut from its end
                        // until it fits; if no prefix fits, the over-wide piece is kept as it is.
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
                    // Stepping past the newline keeps it out of the next line, and a trailing '\n'
                    // adds no empty line: "a\n" gives just "a".
                    if (lineEnd == newlineIndex) {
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
        // When the text starts with a space, indexOf returns 0 and the search restarts one
        // position later, so the first piece is not empty.
        for (; breakPos == 0; ) {
            start++;
            breakPos = text.indexOf(' ', start);
        }

        // For "abc def" from 0 the space is at 3, so the break is 4, just past it; with no space
        // the break is the text length.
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

    /**
     * Counts the half-open code point ranges 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to
     * 0xFFDF.
     */
    private static final boolean isCjk(int ch) {
        return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 ||
                ch >= 65280 && ch < 65504;
    }

    /**
     * Reads a big-endian int count, then that many readUTF strings, each a two-byte length and
     * modified UTF-8, from a resource resolved against GameMIDlet. A missing resource fails at
     * readInt, and the stream is closed only on success.
     */
    public static int loadStrings(String path) throws Exception {
        InputStream inputStream = GameMIDlet.instance.getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        strings = new String[dataInputStream.readInt()];
        int len = strings.length;
        for (int i = 0; i < len; i++) {
            strings[i] = dataInputStream.readUTF();
        }
        dataInputStream.close();
        return strings.length;
    }

    public static String getString(int id) {
        return getStringFormatted(id, false);
    }

    public static String getStringFormatted(int id, boolean withKeyNames) {
        // An id at or past the end gives "?: " plus the id, such as "?: 120", instead of throwing.
        if (id < strings.length) {
            String text = strings[id];
            if (withKeyNames) {
                // With withKeyNames set, the %K tokens are replaced by key names. %KM joins strings
                // 37, 38 and 39 with '/'.
                text = replaceToken(text, "%K5", formatString(40, GameMIDlet.engine.getKeyLabel(16)), true);
                text = replaceToken(text, "%K0", GameMIDlet.engine.getKeyLabel(32), true);
                text = replaceToken(text, "%K7", GameMIDlet.engine.getKeyLabel(256), true);
                text = replaceToken(text, "%K9", GameMIDlet.engine.getKeyLabel(512), true);
                if (text.indexOf("%KM") != -1) {
                    StringBuffer moveKeys = new StringBuffer();
                    moveKeys.append(formatStringArgs(37, new String[]{GameMIDlet.engine.getKeyLabel(1), GameMIDlet.engine.getKeyLabel(2), GameMIDlet.engine.getKeyLabel(4), GameMIDlet.engine.getKeyLabel(8)}));
                    // The first '/' is left out when string 37 formats to empty text.
                    if (moveKeys.length() > 0) {
                        moveKeys.append('/');
                    }
                    moveKeys.append(getString(38));
                    if (moveKeys.length() > 0) {
                        moveKeys.append('/');
                    }
                    moveKeys.append(getString(39));
                    text = replaceToken(text, "%KM", moveKeys.toString(), true);
                }
            }
            return text;
        } else {
            return (new StringBuffer()).append("?: ").append(id).toString();
        }
    }

    /**
     * Each argument fills the leftmost remaining %U, so "%U-%U" with {"a", "b"} becomes "a-b".
     * Extra arguments change nothing, and an argument that contains %U gets filled by the next
     * argument.
     */
    public static String formatStringArgs(int id, String args[]) {
        String text = getString(id);
        text = new String(text);
        for (int j = 0; j < args.length; j++) {
            text = replaceToken(text, "%U", args[j], false);
        }
        return text;
    }

    public static String formatString(int id, String arg) {
        String text = getString(id);
        text = replaceToken(text, "%U", arg, false);
        return text;
    }

    /**
     * With replaceAll false only the first occurrence is replaced. With replaceAll true all
     * occurrences are replaced, which never ends if replacement itself contains token.
     */
    public static String replaceToken(String text, String token, String replacement, boolean replaceAll) {
        String result = text;
        int index;
        // Each pass searches the rebuilt string from its start, so text brought in by a
        // replacement is searched again.
        while ((index = result.indexOf(token)) != -1) {
            result = (new StringBuffer()).append(
                    result.substring(0, index)).append(replacement).append(result.substring(index + token.length())).toString();
            if (!replaceAll) {
                break;
            }
        }

        return result;
    }

    /**
     * Builds sin scaled by 1024 using an incremental rotation. For angleCount 360: stepsPerRadian =
     * 1800000/31415 = 57 and scaledCos starts at 1024*57 = 58368.
     */
    public static void initSinTable() {
        halfAngleCount = angleCount >> 1;
        quarterAngleCount = halfAngleCount >> 1;
        sinTable = new short[angleCount];
        // stepsPerRadian approximates angleCount / (2 * 3.1415), the number of table steps per
        // radian.
        int stepsPerRadian = (angleCount * 10000) / 2;
        stepsPerRadian /= 31415;
        int scaledCos = 1024 * stepsPerRadian;
        int scaledSin = 0;
        // The pair turns like a vector: sin is read off, cos shrinks by sin, then sin grows by
        // cos, one step of about a degree each time. Entry 0 is 0, the first step raises scaledSin
        // to 58368 / 57 = 1024, and entry 1 is 1024 / 57 = 17. The loop bound is fixed at 360, so
        // the table is indexed in whole degrees.
        for (int i = 0; i < 360; i++) {
            int sinValue = scaledSin / stepsPerRadian;
            sinTable[i] = (short) sinValue;
            scaledCos -= sinValue;
            scaledSin += scaledCos / stepsPerRadian;
        }

        // These two entries are set to exact values, replacing whatever the iteration produced
        // there.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Java's % keeps the sign, so a negative angle such as -30 gives a negative index and throws.
     */
    public static short sin(int angle) {
        angle %= 360;
        return sinTable[angle];
    }

    /**
     * Reads sin(angle + quarterAngleCount), which is 90 once initSinTable has run with angleCount
     * 360 and 0 before that.
     */
    public static short cos(int angle) {
        angle = (angle + quarterAngleCount) % 360;
        return sinTable[angle];
    }
}
