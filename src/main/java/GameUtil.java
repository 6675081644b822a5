/*
 * Static helpers for the game: fixed-point arithmetic with 12 fractional bits (4096 is 1.0), a
 * table-driven sine and cosine whose angle wraps every 25736 units, loaders for tile maps, the
 * /text.dat string tables and images, a bitmap font limited to digits, ':', '/' and spaces, and
 * tile collision lookup. loadTexts must run before getText or the name helpers, and unloadTexts
 * clears the strings. The images and the font strip load during class initialisation, and the
 * loaders return null on the failures they catch.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameUtil {

    public static final Object[] objects = new Object[3];

    /**
     * Sine of each whole degree from 0 to 90, rising to 4096 (1.0). fixedSin indexes it by degree
     * and mirrors it for the other quadrants.
     */
    private static final short[] sinTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990,
                                             1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730,
                                             1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407,
                                             2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995,
                                             3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473,
                                             3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
                                             3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033,
                                             4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
                                             };

    /**
     * collides keeps the low six bits of a tile for tracks below index 9 and the low eight bits
     * for later tracks. Both masks are public and non-final, so a change affects every later
     * check.
     */
    public static int lowMask = 63;

    public static int highMask = 0xFF;

    /**
     * toFixed(360) is a whole number, so fixedDiv takes its integer branch: 25776 / 360 = 71.
     * fixedMul by the integral toFixed(23) then gives 1633, and endAngle gives 71 * 300 = 21300.
     */
    public static final int startAngle = fixedMul(fixedDiv(25776, toFixed(360)), toFixed(23));

    public static final int endAngle = fixedMul(fixedDiv(25776, toFixed(360)), toFixed(300));

    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Each row holds a language's own name followed by its Select and Exit labels.
     */
    public static final String[][] localizedStrings = { { "English", "Select", "Exit" },
                                                       { "Français", "Sélect.", "Quitter" },
                                                       { "Italiano", "Sel.", "Esci" },
                                                       { "Deutsch", "Ausw.", "Beenden" },
                                                       { "Español", "Selec.", "Salir" } };

    public static final int[] langOrder = { 1, 3, 4, 0, 2 };

    public static final int[] offsets = { 0, 977, 2214, 3265, 4506 };

    /**
     * Cumulative x offsets into the font.png strip: glyph i spans charWidths[i] up to charWidths[i
     * + 1], with digits at 0-9, ':' at 10 and '/' at 11.
     */
    private static final byte[] charWidths = { 0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 81, 89 };

    private static final Image fontImage = loadImage("/font.png");

    private static String[] texts;

    private static final Random random = new Random();

    public static final Image loaderImage = loadImage("/loader.png");

    public static final Image logoImage = loadImage("/logoSmall.png");

    public static final void loadTexts(int lang) {
        texts = readTextTable(4, lang);
    }

    public static final void unloadTexts() {
        texts = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Replaces each {n} with String.valueOf(formatObjs[n]), so "Lap {0}/{1}" with {"2","3"} gives
     * "Lap 2/3". A placeholder that is not an integer or is out of range is dropped, and text
     * after an unclosed '{' is copied verbatim.
     */
    public static final String format(String text, Object[] formatObjs) {
        StringBuffer buf = new StringBuffer();
        int prevIdx = 0;
        int curIdx = 0;
        curIdx = text.indexOf("{", 0);
        while (curIdx != -1) {
            int curIdx2 = text.indexOf("}", curIdx);
            if (curIdx2 == -1) {
                buf.append(text.substring(prevIdx));
                // Moving prevIdx to the end makes the next indexOf return -1, which ends the loop.
                prevIdx = text.length();
            } else {
                buf.append(text.substring(prevIdx, curIdx));
                try {
                    buf.append(String.valueOf(formatObjs[Integer.parseInt(text.substring(curIdx + 1,
                            curIdx2))]));
                    prevIdx = curIdx2 + 1;
                } catch (Exception e) {
                    prevIdx = curIdx2 + 1;
                }
            }
            curIdx = text.indexOf("{", prevIdx);
        }
        if (prevIdx < text.length()) {
            buf.append(text.substring(prevIdx, text.length()));
        }
        return buf.toString();
    }

    /**
     * Ids are 1-based, so getText(1) reads texts[0]. This throws NullPointerException before
     * loadTexts or after unloadTexts.
     */
    public static final String getText(int idx) {
        return texts[idx - 1];
    }

    public static final String getLevelName(int level) {
        switch (level) {
        case 0:
            return getText(33);
        case 1:
            return getText(34);
        case 2:
            return getText(62);
        default:
            return getText(93);
        }
    }

    /**
     * The resource holds consecutive maps, each a short width, a short height and then width *
     * height shorts, and the first skip maps are stepped over. The cells come first, with width
     * and height in the last two slots: a 3x2 map gives 8 shorts, with [6] = 3 and [7] = 2. Any
     * exception returns null, or a partly filled array if it happens while the cells are read.
     */
    public static final short[] loadTileMap(Object caller, String map, int skip) {
        short[] levelMap = null;
        if (caller == null) {
            caller = new Object();
        }
        try {
            InputStream in = caller.getClass().getResourceAsStream(map);
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < skip; i++) {
                int toSkip = dis.readShort() * dis.readShort() * 2;
                skipFully(dis, toSkip);
            }
            short width = dis.readShort();
            short height = dis.readShort();
            levelMap = new short[width * height + 2];
            levelMap[levelMap.length - 2] = width;
            levelMap[levelMap.length - 1] = height;
            for (int i = 0; i < width * height; i++) {
                levelMap[i] = dis.readShort();
            }
            in.close();
        } catch (Exception e) {
        }
        return levelMap;
    }

    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    public static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * Parses with at most four fraction digits. For "1.5", the fraction pads to "50000" and is cut
     * to "5000", and toFixed(5000) / 10000 = 2048 is added to 4096, giving 6144. The sign is
     * applied last, so "-0.5" gives -2048, and digits past the fourth are dropped rather than
     * rounded.
     */
    public static final int parseFixed(String s) {
        boolean neg = false;
        if (s.charAt(0) == '-') {
            neg = true;
        }
        int index = s.indexOf('.');
        if (index == -1) {
            return GameUtil.toFixed(Integer.parseInt(s));
        }
        String decimal = s.substring(index + 1, s.length()) + "0000";
        if (decimal.length() > 4) {
            decimal = decimal.substring(0, 4);
        }
        int result = GameUtil.toFixed(Integer.parseInt(s.substring((neg ? 1 : 0), index)))
                + GameUtil.toFixed(Integer.parseInt(decimal)) / 10000;
        return neg ? (-result) : result;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so -2048 (-0.5) gives -1.
     */
    public static final int fixedToInt(int value) {
        return value >> 12;
    }

    /**
     * Splits both magnitudes into 16-bit halves so the 64-bit product never forms: the product
     * shifted right by 12 becomes a1b1 << 20 plus mid << 4 plus the rounded lo >> 12. It throws
     * ArithmeticException when a partial product or the sum turns negative.
     */
    public static final int fixedMul(int i1, int i2) {
        boolean neg = false;
        // A whole-number factor scales the other factor exactly. This branch also returns 0 for a
        // zero operand.
        if ((i1 & 4095) == 0) {
            return (i1 >> 12) * i2;
        }
        if ((i2 & 4095) == 0) {
            return i1 * (i2 >> 12);
        }
        if (i1 < 0 && i2 > 0 || i1 > 0 && i2 < 0) {
            neg = true;
        }
        i1 = ((i1 < 0) ? (-i1) : (i1));
        i2 = ((i2 < 0) ? (-i2) : (i2));
        int a1 = i1 >> 16;
        int a2 = i1 & 65535;
        int b1 = i2 >> 16;
        int b2 = i2 & 65535;
        int a1b1 = a1 * b1;
        if (a1b1 < 0) {
            throw new ArithmeticException("overflow");
        }
        int mid = a1 * b2 + a2 * b1;
        if (mid < 0) {
            throw new ArithmeticException("overflow");
        }
        // a2 * b2 can exceed the int range, but the unsigned shift below reads its bits as
        // unsigned, so the wrapped value still rounds correctly.
        int lo = a2 * b2;
        int res = (a1b1 << 4) << 16;
        res += mid << 4;
        // only the low partial product is rounded
        res += ((lo >>> 11) + 1) >> 1;
        if (res < 0) {
            throw new ArithmeticException("overflow");
        }
        return neg ? (-res) : res;
    }

    /**
     * Computes (i1 << 12) / i2 from the magnitudes. A divisor of exactly 1.0 returns i1 unchanged,
     * and a whole-number divisor uses plain integer division, which throws ArithmeticException for
     * zero.
     */
    public static final int fixedDiv(int i1, int i2) {
        boolean neg = false;
        if (i2 == 4096) {
            return i1;
        }
        if ((i2 & 4095) == 0) {
            return i1 / (i2 >> 12);
        }
        if (i1 < 0) {
            i1 = -i1;
            neg = true;
        }
        if (i2 < 0) {
            i2 = -i2;
            neg = !neg;
        }
        // c moves bits of the 12-bit scale from the dividend onto the divisor. Each threshold is
        // the largest i1 whose shift by 12 - c still fits in an int: 413695 << 12 = 1694494720,
        // while 413696 needs c = 3 and a shift of 9. Above 132120575, c reaches 10.
        int c = 0;
        if (i1 > 413695) {
            c = 3;
        }
        if (i1 > 4100095) {
            c++;
        }
        if (i1 > 8257535) {
            c += 2;
        }
        if (i1 > 32833535) {
            c += 2;
        }
        if (i1 > 132120575) {
            c += 2;
        }
        if (c > 0) {
            int halfC = 1 << (c - 1);
            i1 += halfC;
            i2 += halfC;
        }
        int result = (i1 << (12 - c)) / (i2 >> c);
        return neg ? (-result) : result;
    }

    /**
     * Runs 16 Newton steps on the raw int and approaches its integer square root, so 16384 gives
     * 128. Zero and negative values return 0.
     */
    public static final int fixedSqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int result = (value + 1) >> 1;
        int iter = 16;
        while (iter > 0) {
            result = (result + value / result) >> 1;
            iter--;
        }
        return result;
    }

    /**
     * The angle becomes a whole degree (i * 10 / 714) plus tenths of a degree, which are
     * interpolated in the first-quadrant table and mirrored by quadrant. For i = 1050: degree 14,
     * tenths 147 - 140 = 7, and sinInterp returns 990 + 7 * 7 = 1039.
     */
    public static final int fixedSin(int i) {
        while (i < 0) {
            i += 25736;
        }
        // Exactly 25736 is kept and lands on degree 360, which the last branch maps to
        // -sinTable[0], that is 0.
        if (i > 25736) {
            i %= 25736;
        }
        int index = i * 10 / 714;
        int interpolation = 0;
        if (i != 0 && i != 6434 && i != 12868 && i != 19302 && i != 25736) {
            interpolation = (i * 100 / 714) - (index * 10);
        }
        if (index <= 90) {
            return sinInterp(index, interpolation);
        } else if (index <= 180) {
            return sinInterp(180 - index, interpolation);
        } else if (index <= 270) {
            return -sinInterp(index - 180, interpolation);
        } else {
            return -sinInterp((360 - index), interpolation);
        }
    }

    public static final int fixedCos(int i) {
        return (fixedSin(i + 6435));
    }

    /**
     * Converts fixed-point degrees to fixedSin's units, with k = 2 * 12868 = 25736. For
     * toFixed(90), dividing by 360 gives 1024 (0.25), and 1024 * 25736 >> 12 rounds to 6434, a
     * quarter turn.
     */
    public static final int fixedAngleMul(int a) {
        int k = fixedMul(toFixed(2), 12868);
        return fixedMul(fixedDiv(a, toFixed(360)), k);
    }

    /**
     * Adds each glyph's advance plus one spacing pixel, then one more at the end: "1:2" gives
     * (5+1) + (4+1) + (8+1) + 1 = 21.
     */
    public static final int textWidth(String text) {
        int width = 0;
        String normalized = text.toLowerCase();
        for (int i = 0; i < normalized.length(); i++) {
            width += (charAdvance(normalized.charAt(i)) + 1);
        }
        return width + 1;
    }

    public static final void drawText(Graphics g, String text, int x, int y) {
        String normalized = text.toLowerCase();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c != ' ') {
                // Clipping to the glyph's cell and shifting the strip left by its offset shows
                // only that glyph. The clip stays set after the call, so later drawing must reset
                // it.
                g.setClip(x, y, charAdvance(c), fontImage.getHeight());
                g.drawImage(fontImage, x - charWidths[charIndex(c)], y, Graphics.LEFT | Graphics.TOP);
            }
            x += charAdvance(c) + 1;
        }
    }

    /**
     * Splits on single spaces, so repeated, leading or trailing spaces produce empty strings: "a
     * b" gives {"a", "", "b"}, and "" gives {""}.
     */
    public static final String[] splitWords(String text) {
        int spaceCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                spaceCount++;
            }
        }
        String[] words = new String[spaceCount + 1];
        int index = 0;
        int wordStart = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                words[index++] = text.substring(wordStart, i);
                wordStart = i + 1;
            }
        }
        words[index] = text.substring(wordStart, text.length());
        return words;
    }

    public static final boolean collides(int tile, int level, int trackIndex) {
        tile = (trackIndex < 9 ? (tile & lowMask) : (tile & highMask));
        return GameUtil.lookupCode(tile, level) > 0;
    }

    /**
     * Code 0 means no hit. Tiles 33-36, 41-43 and 56-59 answer by level, and the other listed
     * tiles have fixed codes.
     */
    public static final byte lookupCode(int tile, int level) {
        switch (tile) {
        case 4:
        case 7:
        case 12:
        case 13:
        case 14:
        case 20:
        case 23:
            return 1;
        case 9:
        case 49:
            return 8;
        case 11:
        case 51:
            return 9;
        case 40:
            return 3;
        case 10:
        case 50:
            return 4;
        case 8:
        case 24:
        case 48:
            return 3;
        case 6:
        case 15:
        case 22:
            return 2;
        case 25:
            return 5;
        case 36:
            return (byte) (level == 0 ? 1 : level == 2 ? 7 : 0);
        case 35:
            return (byte) (level == 0 ? 1 : 0);
        case 33:
            return (byte) (level == 2 ? 1 : 0);
        case 34:
            return (byte) (level == 2 ? 6 : 0);
        case 41:
            return (byte) (level == 3 ? 9 : 8);
        case 43:
            return (byte) (level == 3 ? 4 : 9);
        case 42:
            return (byte) (level == 3 ? 3 : 4);
        case 59:
            return (byte) (level == 3 ? 9 : 0);
        case 57:
            return (byte) (level == 3 ? 8 : 0);
        case 56:
            return (byte) (level == 3 ? 3 : 0);
        case 58:
            return (byte) (level == 3 ? 4 : 0);
        }
        return 0;
    }

    public static final String getRaceTypeName(int type) {
        switch (type) {
        case 0:
            return getText(11);
        case 2:
            return getText(12);
        }
        return getText(56);
    }

    /**
     * Loops because skip may move past fewer bytes than asked.
     */
    public static final void skipFully(DataInputStream dis, long bytes) throws Exception {
        long s = 0;
        while (s < bytes) {
            s += dis.skip(bytes - s);
        }
    }

    /**
     * Places each 4-bit channel in the high nibble of its own byte, so 0xF84C becomes 0xF08040C0
     * and every low nibble stays 0.
     */
    public static final int expandNibbles(short color) {
        return ((color & 0xF000) << 16 | (color & 0x0F00) << 12 | (color & 0x00F0) << 8 | (color & 0x000F) << 4);
    }

    /**
     * Each table has five language blocks, and each block is an int byte length followed by a
     * short count and that many UTF strings. The method skips table * 5 blocks and then language
     * more blocks by their lengths. Any exception returns null, or the array with its unread slots
     * still null.
     */
    public static final String[] readTextTable(int table, int language) {
        String[] arr = null;
        try {
            InputStream in = new Object().getClass().getResourceAsStream("/text.dat");
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < table; i++) {
                for (int j = 0; j < 5; j++) {
                    skipFully(dis, dis.readInt());
                }
            }
            for (int i = 0; i < language; i++) {
                skipFully(dis, dis.readInt());
            }
            dis.readInt(); // the byte length of this language's table
            short length = dis.readShort();
            arr = new String[length];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = dis.readUTF();
            }
            in.close();
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * Only IOException is caught and turned into null; other failures from createImage propagate.
     */
    public static final Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (IOException e) {
        }
        return img;
    }

    /**
     * Converts milliseconds to minutes, seconds and hundredths, so 83450 gives "01:23:45". Minutes
     * above 99 print with three digits.
     */
    public static final String formatTime(int t) {
        int minutes = t / 60000;
        int seconds = (t -= (minutes * 60000)) / 1000;
        int hundredths = (t -= (seconds * 1000)) / 10;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + ":"
                + (hundredths < 10 ? "0" : "") + hundredths;
    }

    /**
     * The gap between neighbouring degrees is divided by 10 before it is multiplied, so each tenth
     * adds the same truncated step. Degree 90 and whole degrees return the table entry unchanged.
     */
    private static int sinInterp(int idx, int interpolation) {
        if (interpolation > 0 && interpolation < 10 && idx < 90) {
            int diff = sinTable[idx + 1] - sinTable[idx];
            diff /= 10;
            return sinTable[idx] + diff * interpolation;
        } else {
            return sinTable[idx];
        }
    }

    private static int charAdvance(char c) {
        int idx = charIndex(c);
        return (c == ' ' ? 4 : charWidths[idx + 1] - charWidths[idx]);
    }

    /**
     * Any other character is treated as a digit by subtracting '0'.
     */
    private static int charIndex(char c) {
        if (c == ':') {
            return charWidths.length - 3;
        } else if (c == '/') {
            return charWidths.length - 2;
        } else {
            return c - '0';
        }
    }
}
