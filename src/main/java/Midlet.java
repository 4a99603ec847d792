import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the GameScreen, which shows itself and starts the game thread.
 */
public class Midlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
