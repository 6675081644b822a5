/*
 * Contract for a game screen: initialisation, key and command input, updates, drawing and a
 * finished check.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {

    public void handleKey(int key, boolean keyDown);

    public void handleCommand(int cmd);

    public void render(Graphics g);

    public void init();

    public void update();

    public boolean isFinished();
}
