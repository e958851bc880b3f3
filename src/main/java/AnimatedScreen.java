import java.util.Timer;
import java.util.TimerTask;

public class AnimatedScreen extends Screen
{
	public int delay; // in mSecs
	private Timer timer;
	
	public AnimatedScreen(ScreenManager displayManager, Screen nextScreen, Drawable[] content, int backgroundColor, int delay)
	{
		super(displayManager, null, nextScreen, content, backgroundColor);
		
		this.delay = delay;

		timer = new Timer();
	}
	
	private class AdvanceTask extends TimerTask
	{
		public void run()
		{
			displayManager.setScreen(nextScreen);
		}
	}
	
	public void onStart()
	{
		// A one-shot switch to nextScreen after delay milliseconds. A screen shown again after
		// onPause needs a new Timer, because a cancelled one cannot schedule.
		if (timer == null) timer = new Timer();
		timer.schedule(new AdvanceTask(), delay);
	}
	
	public void handleKey(int keyCode)
	{
	}
	
	public void onPause()
	{
		timer.cancel();
		timer = null;
	}
}
