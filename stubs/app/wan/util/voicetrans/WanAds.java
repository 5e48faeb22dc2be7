package wan.util.voicetrans;

import android.app.Activity;

/**
 * Stand-in for the ad banner, which is not rebuilt here: it shows no ad and holds only the
 * constructor and destroy() that the activity calls.
 */
public class WanAds
{
	public WanAds(Activity activity)
	{
	}
	
	public void destroy()
	{
	}
}
