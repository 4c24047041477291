/*
 * Starts the application: the first startApp creates the display, loop and game objects, links
 * their references to one another, calls init and shows the display. A later startApp shows the
 * display again only if pauseApp set paused in between.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
extends MIDlet
{
	private static boolean firstStart = true;
	/**
	 * Set by the constructor, so the static quit and show methods can reach the running MIDlet.
	 */
	private static GameMidlet instance;
	private GameDisplay screen;
	private Game controller;
	public static boolean paused = false;
	public static GameLoop input;
	
	public GameMidlet()
	{
		instance = this;
	}
	
	public void startApp()
	{
		if(firstStart) {
			screen = new GameDisplay();
			input = new GameLoop();
			controller = new Game();
			controller.table = screen;
			controller.loop = input;
			screen.model = controller;
			input.model = controller;
			controller.init();
			firstStart = false;
			show(screen);
		}
		if(paused) {
			show(screen);
			paused = false;
		}
	}

	public void pauseApp()
	{
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		instance.notifyDestroyed();
	}
	
	public static void quit()
	{
		instance.notifyDestroyed();
	}
	
	private static void show(Displayable displayable)
	{
		Display.getDisplay(instance).setCurrent(displayable);
	}
}
