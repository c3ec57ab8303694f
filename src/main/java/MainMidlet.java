import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
	
	private static GameScreen instance;
	public static Display display;

	public final void startApp() {
		display.setCurrent(instance);
	}

	public final void pauseApp() {
		// As in destroyApp, there is no screen to pause when construction failed.
		if(instance != null)
			MainMidlet.instance.hideNotify();
		super.notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		
		// Skipped when construction failed, since there is no screen to release.
		if(instance != null)
			GameScreen.stopGame();
			
		instance = null;

		if (display != null) 
			display.setCurrent(null);
		display = null;
		
		super.notifyDestroyed();
	}

	public MainMidlet() {
		super();

		display = Display.getDisplay(this);

		try {
			// If GameScreen construction throws, instance stays null, so startApp would set a null
			// current screen.
			instance = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
}
