import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameScreen, shows it and starts its thread.
 */
public class DeviceHolder extends MIDlet {
    public static Display display;
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            // Resumed by the platform: the game goes on as when its screen is shown again. (setCurrent of the
            // current screen makes MicroEmulator run its hideNotify after its showNotify: the game stayed held.)
            screen.showNotify();
        }
    }

    // Paused by the platform: the game pauses as when its screen is hidden (hideNotify).
    protected void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
