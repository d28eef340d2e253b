/*
 * Starts the MIDlet by showing the splash canvas, and passes the platform's pause and start
 * callbacks to the game canvas's hideNotify and showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
	private SplashCanvas splash;
	public Display display;
	public static Startup instance;

	public Startup() {
		instance = this;
		splash = new SplashCanvas(this); // 启动画面
		display = Display.getDisplay(this);
		display.setCurrent(splash);
	}

	protected void pauseApp() {
		splash.mainCanvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {}

	protected void startApp() {
		splash.mainCanvas.showNotify();
	}
}
