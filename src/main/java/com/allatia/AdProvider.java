/*
 * Base for each ad network adapter: it holds the counters and flags that AdEngine reads and writes
 * during rotation, and declares the fetch, show and hide operations that subclasses implement.
 */
package com.allatia;

public abstract class AdProvider implements LifecycleExtension
{
	public static final int TIER_1 = 1;
	public static final int TIER_2 = 2;
	public static final int TIER_3 = 3;
	public static final int TIER_4 = 4;
		
	public String name;
	public int viewCount;
	public int dismissCount;
	public int failCount;
	public boolean viable = true;
	public boolean triedThisRound;
	/**
	 * The engine's search starts at TIER_4, so a provider left at this default is only picked
	 * after three empty laps.
	 */
	public int tier = TIER_1;
	public AdEngine engine;
	protected boolean loaded;
	protected long loadTime;
	
	public void setEngine(AdEngine engine)
	{
		this.engine = engine;
	}
	
	/**
	 * Subclasses returning true are placed on the engine's separate incentivized cursor.
	 */
	public boolean isIncentivized() { return false; }
	public void log(String text)
	{
		JNexusInterface.log(name + ": " + text);
	}	
	
	@Override
	public void onCreate(JNexusInterface jni){}
	
	@Override
	public String toString()
	{
		// Calls hasAd, so logging stats queries each provider's ad state.
		return name + " (" + (hasAd()?"has ad, ":"") + (viable?"viable, ":"") + (triedThisRound?"tried this round, ":"") + ")";
	}
	
	public abstract void initialize(JNexusInterface jni);
	public abstract void fetchAd();
	public abstract boolean hasAd();
	public abstract void show();
	public abstract void hide();
	public abstract void onForeground();
	
	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
		if(loaded == true)
			this.loadTime = JNexusInterface.currentTime;
	}

	/**
	 * True while an ad is loaded, or until currentTime reaches loadTime + 5: with loadTime 100, a
	 * time of 104 is recent and 105 is not.
	 */
	public boolean hasRecentAd()
	{
		//if true then we have a recent ad, don't do anything "annoying" like resume games
		return loaded || (JNexusInterface.currentTime < (loadTime + 5));
	}
}
