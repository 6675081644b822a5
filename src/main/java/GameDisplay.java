import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that shows one Screen at a time: paints through it and hands it the keys.
 * The screens pulse setBusy on every change of state; no frame is painted while it is set.
 */
public final class GameDisplay extends Canvas {

    private Screen screen = null;
    private boolean busy;

    public GameDisplay() {
        setFullScreenMode(true);
    }

    public final void setScreen(Screen screen) {
        this.screen = screen;
        repaint();
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy) {
            repaint();
        }
    }

    protected final void paint(Graphics g) {
        if (!busy && screen != null) {
            screen.render(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (screen != null) {
            screen.handleKey(keyCode, false);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (screen instanceof RaceView) {
            ((RaceView) screen).keyReleased(keyCode);
        }
    }
}
