/*
 * Keeps a character's progress (coins, experience, an unlock bitmask, the current form and
 * per-slot int values used as bit flags) and draws its portrait, wrapped description and stats
 * onto a HUD panel. The unlock mask decides through updateForms which forms can be picked,
 * cycleForm steps through them, and setForm records a win as a mask bit and swaps the description
 * text. collectReward adds coins and experience and may grow the slot array by one. save and load
 * write and read the fields in one fixed order, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character {
    /**
     * Width limit for words on the rows beside the portrait; the wider limit below applies once
     * text wraps under it.
     */
    private final short FIRST_LINE_WIDTH = (short) (HudLayout.panelWidth - 55);
    private final short SECOND_LINE_WIDTH = (short) (HudLayout.panelWidth - 20);

    private String[] textTable = null;
    private String[] lines = null;
    /**
     * Starting values for a newly added slot in collectReward, and the fallback in getSlotValue
     * for slots past the array; only indexes 0 to 3 exist.
     */
    private int[] slotDefaults = {0, 9360, 18720, 28080};
    private int[] slotValues = null;
    private byte[] forms = null;

    private GameMidlet midlet = null;
    private HudLayout hud = null;
    private Image sprite = null;
    private int coins = 100;
    private int unlockMask;
    private short experience = 0;
    private short lineLimit;

    private byte form;
    private byte lineOffset;
    private byte lineIndex;
    private byte textX;
    private byte lineWidth;
    private byte slotCount;
    private byte selected;
    private byte cursor;

    public Character(GameMidlet midlet, HudLayout hud, int unlockMask) {
        this.midlet = midlet;
        this.hud = hud;
        this.unlockMask = unlockMask;
        textTable = GameUtil.readTextTable(5, midlet.getLanguage());
        sprite = GameUtil.loadImage("/character.png");
        // With everything unlocked all four slots exist from the start; otherwise only one does.
        slotCount = midlet.isAllUnlocked() ? (byte) 4 : (byte) 1;
        slotValues = new int[slotCount];

        for (int i = 0; i < slotValues.length; ++i) {
            slotValues[i] = 0;
        }

        // resetForm needs midlet and unlockMask set, and updateText needs form, so this order is
        // required.
        resetForm();
        updateText();
    }

    public final void resetForm() {
        updateForms();
        // updateForms has reset cursor to 0, so the cursor and the chosen form agree for later
        // cycleForm calls.
        form = forms[0];
    }

    public final void drawPortrait(Graphics g, TransformDrawer td, boolean hasToggle, int left, int lineHeight) {
        g.setClip(left + 10, HudLayout.panelTop + 3, 35, 35);
        // The sprite is a strip of 35-pixel frames; shifting it left by group*35 inside the 35x35
        // clip shows one frame, e.g. form 4 is group 1 and shifts 35 pixels.
        g.drawImage(sprite, left + 10 - getGroupOf(form) * 35, HudLayout.panelTop + 3, 20);
        // Restores a full-screen clip so later drawing is not cut to the portrait box.
        g.setClip(0, 0, hud.getWidth2(), hud.getHeight2());
        g.setColor(15451397);
        g.drawRect(left + 10, HudLayout.panelTop + 3, 35, 35);

        // Words flow to the right of the portrait, then wrap below it once it is passed
        textX = (byte) (left + 50);
        lineOffset = 0;
        lineIndex = 0;
        lineLimit = FIRST_LINE_WIDTH;
        // If two text rows fit within the 35-pixel portrait height, three rows go beside it, e.g.
        // lineHeight 15 gives 30 < 35 and so 3.
        byte maxLines = (byte) (HudLayout.lineHeight * 2 < 35 ? 3 : 2);

        for (int i = 0; i < lines.length; ++i) {
            lineWidth = (byte) g.getFont().stringWidth(lines[i]);
            // Wraps before a word that would pass the limit; a word wider than the limit is still
            // drawn on its own row.
            if (lineWidth + lineOffset > lineLimit) {
                lineOffset = 0;
                ++lineIndex;
                // Only when the row count reaches maxLines do the limit and x move to the wider
                // area left of and below the portrait; later rows keep them.
                if (lineIndex == maxLines) {
                    lineLimit = SECOND_LINE_WIDTH;
                    textX = (byte) (left + 10);
                }
            }

            g.drawString(lines[i], textX + lineOffset, HudLayout.panelTop + lineIndex * lineHeight, 20);
            // Words are separated by a 3-pixel gap.
            lineOffset += lineWidth + 3;
        }

        // Arrows only appear when more than one form is selectable and the caller has no toggle of
        // its own.
        if (getFormCount() > 1 && !hasToggle) {
            td.drawTransformed(hud.getArrowImage(), 10, 10, 20, 1);
            td.drawTransformed(hud.getArrowImage(), hud.getWidth2() - 10, 10, 24, 0);
        }
    }

    public final void drawStats(Graphics g, int left) {
        g.setFont(GameUtil.boldFont);
        g.drawString(GameUtil.getText(50), left + 4, HudLayout.panelTop + 5, 20);
        g.setFont(GameUtil.plainFont);
        g.drawString(GameUtil.getLevelName(getFamily()), left + 4, HudLayout.panelTop + 5 + HudLayout.lineHeight, 20);
        g.setFont(GameUtil.boldFont);
        g.drawString(GameUtil.getText(52), left + 4, HudLayout.panelTop + 13 + 2 * HudLayout.lineHeight, 20);
        // Each value is placed after its bold label, using the plain-font width of the label plus
        // a fixed margin.
        int iconX = left + 17 + GameUtil.plainFont.stringWidth(GameUtil.getText(52));
        g.setFont(GameUtil.plainFont);
        g.drawString(Integer.toString(getIcon()), iconX, HudLayout.panelTop + 13 + 2 * HudLayout.lineHeight, 20);
        g.setFont(GameUtil.boldFont);
        g.drawString(GameUtil.getText(51), left + 4, HudLayout.panelTop + 14 + 3 * HudLayout.lineHeight, 20);
        int specialX = left + 14 + GameUtil.plainFont.stringWidth(GameUtil.getText(51));
        g.setFont(GameUtil.plainFont);
        g.drawString(GameUtil.getText(isSpecial() ? 14 : 13), specialX, HudLayout.panelTop + 14 + 3 * HudLayout.lineHeight, 20);
        g.setFont(GameUtil.boldFont);
        g.drawString(GameUtil.getText(54), left + 4, HudLayout.panelTop + 14 + 4 * HudLayout.lineHeight, 20);
        int typeX = left + 14 + GameUtil.plainFont.stringWidth(GameUtil.getText(54));
        g.setFont(GameUtil.plainFont);
        g.drawString(GameUtil.getRaceTypeName(getType()), typeX, HudLayout.panelTop + 14 + 4 * HudLayout.lineHeight, 20);
    }

    public final void updateText() {
        // textTable holds three strings per form: form*3 is the description, +1 the text after a
        // win, +2 the other outcome.
        lines = GameUtil.splitWords(textTable[form * 3]);
    }

    public final void setForm(int formId, boolean won) {
        if (won) {
            form = (byte) formId;
            updateText();
            lines = GameUtil.splitWords(textTable[1 + form * 3]);
            // Records the win as bit formId, e.g. formId 2 turns mask 3 into 7, and hands the new
            // mask to the midlet.
            unlockMask |= 1 << formId;
            midlet.setUnlockMask(unlockMask);
        } else {
            form = (byte) formId;
            updateText();
            lines = GameUtil.splitWords(textTable[2 + form * 3]);
        }
    }

    public final void collectReward(int formId) {
        coins += getRewardCoins(formId);
        experience = (short) (experience + getRewardExperience(formId));
        // Grows slotValues by one, keeping the old values and filling the new entry from
        // slotDefaults, e.g. slotCount 1 and formId 2 gives two slots, the second 9360.
        if (needsNewSlot(formId)) {
            int[] copy = new int[slotValues.length];
            System.arraycopy(slotValues, 0, copy, 0, copy.length);
            slotValues = new int[++slotCount];
            System.arraycopy(copy, 0, slotValues, 0, copy.length);
            slotValues[slotCount - 1] = slotDefaults[slotCount - 1];
        }
    }

    public final int getRewardCoins(int formId) {
        // Form 0 pays 50 coins and each later form 50 more, e.g. form 3 pays 200.
        return 50 + formId * 50;
    }

    public final int getRewardExperience(int formId) {
        // No more experience once it reaches 100, but the last reward can overshoot, e.g. 96 plus
        // 9 gives 105.
        if (experience >= 100) return 0;
        switch (formId) {
            case 2: case 5: case 8: case 11:
                return 9;
            default:
                return 8;
        }
    }

    /**
     * Groups forms 0-1, 2-4, 5-7 and the rest; this differs from getGroupOf, which groups in
     * threes for the sprite.
     */
    public final byte getGroup(int formId) {
        switch (formId) {
            case 0: case 1: return 0;
            case 2: case 3: case 4: return 1;
            case 5: case 6: case 7: return 2;
            default: return 3;
        }
    }

    /**
     * A slot is added only for forms 2, 5 and 8 at the matching slot count, so this path never
     * goes past four slots.
     */
    public final boolean needsNewSlot(int formId) {
        if (formId == 2 && slotCount == 1) return true;
        if (formId == 5 && slotCount == 2) return true;
        return formId == 8 && slotCount == 3;
    }

    public final int getFormCount() {
        return forms.length;
    }

    public final void cycleForm(boolean backward) {
        if (getFormCount() > 1) {
            if (backward) {
                // The cursor wraps in both directions; with one form it stays put and the same
                // form is set again.
                if (--cursor < 0) cursor = (byte) (forms.length - 1);
            } else {
                if (++cursor >= forms.length) cursor = 0;
            }
        }
        form = forms[cursor];
        updateText();
    }

    public final void sendState() {
        // Passes the selected slot and its value, so selected must index an existing slot.
        midlet.startRace(getFamily(), getType(), selected, slotValues[selected], getIcon(), getGroup(form), isSpecial(), false, getType() == 2, form);
    }

    public final void setSelected(byte slot) {
        selected = slot;
    }

    public final byte getSelected() {
        return selected;
    }

    public final byte getType() {
        // Forms come in triples; the position in a triple maps 0 to type 0, 1 to type 2 and 2 to
        // type 1.
        switch (form) {
            case 0: case 3: case 6: case 9: return 0;
            case 1: case 4: case 7: case 10: return 2;
            default: return 1;
        }
    }

    public final byte getFamily() {
        // Forms 0-8 give form/3; 9 and above fall to family 3.
        switch (form) {
            case 0: case 1: case 2: return 0;
            case 3: case 4: case 5: return 1;
            case 6: case 7: case 8: return 2;
            default: return 3;
        }
    }

    public final int getCoins() {
        return coins;
    }

    public final void setCoins(int amount) {
        coins = amount;
    }

    public final int getExperience() {
        return experience;
    }

    public final void release() {
        textTable = null;
        sprite = null;
        midlet = null;
        lines = null;
        slotValues = null;
        forms = null;
        // Asks for collection after dropping the large references; hud is kept.
        Runtime.getRuntime().gc();
    }

    public final String getTitle(int category) {
        switch (category) {
            case 0: return GameUtil.getText(63);
            case 1: return GameUtil.getText(64);
            case 2: return GameUtil.getText(65);
            case 3: return GameUtil.getText(66);
            default: return GameUtil.getText(71);
        }
    }

    public final String[] getDescriptionLines(int category, int type) {
        // Types outside 0 to 3 leave text 1; a set flag for that slot and type replaces any choice
        // with text 68.
        int textId = 1;
        switch (type) {
            case 0: textId = 72; break;
            case 1: textId = 73; break;
            case 2: textId = 74; break;
            case 3: textId = 75; break;
        }
        if (hasFlag(category, type)) textId = 68;
        return GameUtil.splitWords(GameUtil.getText(textId));
    }

    public final int getPrice(int category, int type) {
        // Price scales with category + 1, e.g. category 2, type 0 gives 150 * 3 = 450; unknown
        // types cost a flat 50.
        int level = category + 1;
        switch (type) {
            case 0: return 150 * level;
            case 1: return 50 * level;
            case 2: return 125 * level;
            case 3: return 100 * level;
            default: return 50;
        }
    }

    public final void setSlotValue(int slot, int value) {
        slotValues[slot] = value;
    }

    public final int getSlotValue(int slot) {
        // Slots not yet in the array report their default; a slot above 3 has no default.
        if (slot < slotValues.length) return slotValues[slot];
        return slotDefaults[slot];
    }

    public final int getSlotCount() {
        // All-unlocked reports four slots whatever slotCount holds.
        return midlet.isAllUnlocked() ? 4 : slotCount;
    }

    public final byte getLevel() {
        if (midlet.isAllUnlocked()) return 4;
        byte level = 1;
        // Every third unlock bit, starting at bit 1, raises the level
        int i = 1;
        // Stops at the first clear bit among 1, 4, 7 and so on, e.g. mask 18 sets bits 1 and 4, so
        // level rises to 3 and bit 7 ends the loop.
        while ((1 << i & unlockMask) > 0) {
            i += 3;
            ++level;
        }

        return (byte) Math.min(level, 4);
    }

    public final boolean hasFlag(int slot, int type) {
        switch (type) {
            // Type n tests bit 1 << n of the slot's value.
            case 0: return (slotValues[slot] & 1) > 0;
            case 1: return (slotValues[slot] & 2) > 0;
            case 2: return (slotValues[slot] & 4) > 0;
            case 3: return (slotValues[slot] & 8) > 0;
            default: return false;
        }
    }

    public final byte[] save() {
        byte[] data = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Layout: int coins, short experience, byte form, int mask, byte selected, byte
            // slotCount, then one int per slot; on an exception null is returned.
            dos.writeInt(coins);
            dos.writeShort(experience);
            dos.writeByte(form);
            dos.writeInt(unlockMask);
            dos.writeByte(selected);
            dos.writeByte(slotCount);

            for (byte i = 0; i < slotValues.length; ++i) {
                dos.writeInt(slotValues[i]);
            }

            data = bos.toByteArray();
            bos.close();
        } catch (Exception ignored) {
        }

        return data;
    }

    public final void load(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            coins = dis.readInt();
            experience = dis.readShort();
            form = dis.readByte();
            unlockMask = dis.readInt();
            selected = dis.readByte();
            slotCount = dis.readByte();
            // With everything unlocked the array is sized 4 but only slotCount ints are read,
            // leaving the rest zero; forms and lines are not refreshed here, and fields read
            // before an exception keep their new values.
            slotValues = new int[midlet.isAllUnlocked() ? 4 : slotCount];

            for (byte i = 0; i < slotCount; ++i) {
                slotValues[i] = dis.readInt();
            }

            bis.close();
        } catch (Exception ignored) {
        }
    }

    // Maps the unlock mask to the forms that can currently be chosen
    private void updateForms() {
        cursor = 0;
        // All-unlocked becomes -1 and, like any mask not listed, falls to the default of all
        // twelve forms; e.g. mask 3 offers forms 2 and 3.
        switch (midlet.isAllUnlocked() ? -1 : unlockMask) {
            case 0: forms = new byte[]{0}; return;
            case 1: forms = new byte[]{1}; return;
            case 3: forms = new byte[]{2, 3}; return;
            case 7: forms = new byte[]{3}; return;
            case 11: forms = new byte[]{2, 4}; return;
            case 15: forms = new byte[]{4}; return;
            case 27: forms = new byte[]{2}; return;
            case 31: forms = new byte[]{5, 6}; return;
            case 63: forms = new byte[]{6}; return;
            case 95: forms = new byte[]{5, 7}; return;
            case 127: forms = new byte[]{7}; return;
            case 223: forms = new byte[]{5}; return;
            case 255: forms = new byte[]{8, 9}; return;
            case 511: forms = new byte[]{9}; return;
            case 767: forms = new byte[]{8, 10}; return;
            case 1023: forms = new byte[]{10}; return;
            case 1791: forms = new byte[]{8}; return;
            case 2047: forms = new byte[]{11}; return;
            default: forms = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        }
    }

    /**
     * Groups forms in threes to pick the sprite frame in drawPortrait.
     */
    private byte getGroupOf(byte id) {
        switch (id) {
            case 0: case 1: case 2: return 0;
            case 3: case 4: case 5: return 1;
            case 6: case 7: case 8: return 2;
            default: return 3;
        }
    }

    /**
     * Shown as a number in drawStats and passed to startRace.
     */
    private byte getIcon() {
        switch (form) {
            case 0: case 3: return 3;
            case 1: case 4: case 7: case 10: return 2;
            case 6: case 9: return 4;
            default: return 1;
        }
    }

    /**
     * Selects between texts 14 and 13 in drawStats and is passed to startRace.
     */
    private boolean isSpecial() {
        switch (form) {
            case 1: case 5: case 8: case 9: return true;
            default: return false;
        }
    }
}
