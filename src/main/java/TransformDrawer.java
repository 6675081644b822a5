/*
 * Wraps one Graphics and draws whole images through drawRegion, turning a custom transform code
 * into a Sprite transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TransformDrawer {

    private Graphics graphics;

    public TransformDrawer(Graphics g) {
        graphics = g;
    }

    // bit 0 of transform is the mirror flag, bits 1-3 select the rotation
    public final void drawTransformed(Image img, int x, int y, int anchor, int transform) {
        int t = 0;
        // A code of 1 alone means a plain mirror.
        if (transform == 1) {
            t = Sprite.TRANS_MIRROR;
        } else if ((transform & 1) != 0) {
            // With the mirror bit set, 2, 4 and 8 select mirror plus 90, 180 and 270. Any other
            // combination leaves t at 0, which draws untransformed.
            switch (transform & 0xE) {
            case 2:
                t = Sprite.TRANS_MIRROR_ROT90;
                break;
            case 4:
                t = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 8:
                t = Sprite.TRANS_MIRROR_ROT270;
                break;
            }
        } else {
            // Without mirroring, 2 maps to ROT270 and 8 to ROT90, the reverse of the mirrored
            // numbering.
            switch (transform) {
            case 2:
                t = Sprite.TRANS_ROT270;
                break;
            case 4:
                t = Sprite.TRANS_ROT180;
                break;
            case 8:
                t = Sprite.TRANS_ROT90;
                break;
            }
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
    }
}
