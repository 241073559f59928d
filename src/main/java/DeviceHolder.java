import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameScreen, shows it and starts its thread.
 */
public class DeviceHolder extends MIDlet {
    public static Display display;
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pauseApp; only the first call builds the screen and
        // starts the game thread, since a Thread can be started only once.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            // Started again after pauseApp: the screen stays current (setCurrent of the shown screen ends in a
            // hideNotify in MicroEmulator), so the game resumes as when it is shown again.
            screen.showNotify();
        }
    }

    // Paused by the platform: the game pauses as when its screen is hidden (hideNotify).
    protected void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        // Stops the game first; notifyDestroyed only tells the platform the MIDlet has ended.
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
