/*
 * Chooses among ad network providers loaded by reflection, answers string commands through
 * CallExtension, and forwards each lifecycle call to every loaded provider. Two cursors are kept:
 * one over all providers for ordinary fullscreen ads, and one over incentivized providers only.
 * nextProvider moves a cursor round-robin while searching tiers from TIER_4 downward, marking each
 * provider triedThisRound so a round ends once all have been tried; resetViability clears those
 * marks before each availability query. Providers report back through onAdLoadFailed,
 * onAdLoadSuccess and onAdDismissed, which may advance the cursor and request the next ad. Until
 * initialize has run on a background thread, commands other than the two init commands return
 * NOTPROCESSED.
 */
package com.allatia;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AdEngine implements LifecycleExtension
{
	public static final String DEFAULT_INTERSTITIAL = "default_interstitial";

	private JNexusInterface nexus = null;
	private List<AdProvider> providers = null;
	private AdProvider currentProvider = null;
	private AdProvider incentivizedProvider = null;
	/**
	 * Tier the non-incentivized search currently accepts; nextProvider resets it to TIER_4 and
	 * lowers it by one each time the search wraps back to its starting provider.
	 */
	int tier;
	/**
	 * Index into providers of the current non-incentivized provider.
	 */
	int providerIndex;
	int incentivizedTier;
	/**
	 * Position counted among incentivized providers only, as selectProvider expects.
	 */
	int incentivizedIndex;
	int loopCount;
	/**
	 * Consecutive providers skipped as not viable; cleared when a viable one is chosen.
	 */
	int skipCount;
	private Events events = new Events();
	/**
	 * Set at the end of initialize; until then CallExtension answers only the two init commands.
	 */
	private boolean initialized = false;

	public void log(String line)
	{
		JNexusInterface.log("AdEngine: " + line);
	}

	@Override
	public String CallExtension(Object object, String message, String args)
	{
		// Commands are matched by exact string, and NOTPROCESSED tells the caller that no handler
		// took the command.
		String retval = "NOTPROCESSED";
		
		if(message.compareTo("ADS_InitProviders") == 0)
		{
			log(message + ": " + args);
			// Setup runs off the calling thread, so YES is returned before it completes;
			// initialize is synchronized and returns early once done, so a repeated command does
			// no second setup.
			Runnable initializerRunnable = new Runnable() {
				@Override
				public void run() {
					initialize();
				}
			};
			Thread initializerThread = new Thread(initializerRunnable);
			initializerThread.setName("ADS_initilizer");
			initializerThread.start();
			retval = "YES"; 
		}
		else if(message.compareTo("ADS_PreloadFullscreenAd") == 0)
		{
			log(message + ": " + args);
			// Same background setup, then clears the tried marks on every provider and asks the
			// current non-incentivized provider to fetch.
			Runnable initializerRunnable = new Runnable() {
				@Override
				public void run() {
					initialize();
					resetViability(false);
					requestAd(false);
				}
			};
			Thread initializerThread = new Thread(initializerRunnable);
			initializerThread.setName("ADS_initilizer");
			initializerThread.start();
			retval = "YES"; 
		}
		else if(!initialized)
		{
			// Every later command needs the providers and cursors that initialize sets up.
			return retval;
		}
		else if(message.compareTo("ADS_HasAdV2") == 0)
		{
			// Only INCENTIVIZED_VIDEO uses the incentivized cursor; any other or empty argument is
			// handled as ADS_HasAd.
			if(args != null && !args.isEmpty() && args.compareTo("INCENTIVIZED_VIDEO") == 0)
			{
				resetViability(true);
				boolean status = hasIncentivizedAd();
				if(!status)
				{
					log("No Incentivized ads, stats for Incentivized Ad Providers:");
					for(AdProvider provider : providers)
						log("  " + provider.toString());
				}
				retval = status ? "YES" : "NO";
			}
			else	// Fall into old one
				retval = CallExtension(object, "ADS_HasAd", args);
		}
		else if(message.compareTo("ADS_HasAd") == 0)
		{
			log(message + ": " + args);
			String[] arr = (args == null ? "" : args).split(",");
			try
			{
				int showwait = Integer.parseInt(arr[0]);
				int timewait = Integer.parseInt(arr[1]);
				int intEngProLevel = Integer.parseInt(arr[2]);
				int adfrequency = Integer.parseInt(arr[3]);
			}
			catch(Exception e)
			{
			}
			// Clearing the marks lets hasAd walk the full rotation again; if an earlier query had
			// already marked every provider, nextProvider would return false and hasAd would stop
			// after the current provider.
			resetViability(false);
			boolean status = hasAd();
			if(!status)
			{
				log("No ads, stats for Ad Providers:");
				for(AdProvider provider : providers)
					log("  " + provider.toString());
			}
			retval = status ? "YES" : "NO";
		}
		else if(message.compareTo("ADS_HideAd") == 0)
		{
			log(message + ": " + args);
			hideAd();
		}
		else if(message.compareTo("ADS_ShowFullscreenAd") == 0)
		{
			log(message + ": " + args);
			if(args != null && !args.isEmpty() && args.compareTo("INCENTIVIZED_VIDEO") == 0)
				showAd(true);
			else
				showAd(false);
			// YES is returned whether or not the provider had an ad to show.
			return "YES";
		}
		else if(message.compareTo("ADS_IsShowingFullscreenAd") == 0)
		{
			boolean status = isShowingFullscreenAd();
			// The negative answer here is "0", not "NO".
			return status ? "YES" : "0";
		}
		else
		{
			// Unknown commands go to each provider in list order; the first answer other than
			// NOTPROCESSED is returned.
			for(int i = 0; i < providers.size(); i++)
			{
				retval = providers.get(i).CallExtension(object, message, args);
				if(retval.compareTo("NOTPROCESSED") != 0)
					return retval;
			}
			retval = "NOTPROCESSED";
		}
		
		return retval;
	}

	void onEnteredForeground()
	{
		log("appEnteredForeground");
		
		synchronized(this)
		{
			// Only the current non-incentivized provider is told, and the lock keeps other
			// synchronized calls from switching it mid-call.
			if(currentProvider != null)
				currentProvider.onForeground();
		}
	}

	// for incentivized, index counts only the incentivized providers
	void selectProvider(int index, boolean incentivized) 
	{
		if(incentivized==false)
			currentProvider = providers.get(index);
		else
		{
			// An incentivized index past the last incentivized provider leaves
			// incentivizedProvider unchanged.
			int count = 0;
			for(AdProvider provider : providers)
			{
				if(provider.isIncentivized())
				{
					if(count == index)
						incentivizedProvider = provider;
					count++;
				}
			}
		}
	}
	
	public void onAdLoadFailed(AdProvider provider)
	{
		log("Ad loading failed with " + provider.name + " (tried " + provider.failCount + " times)");
		
		synchronized(this)
		{
			provider.failCount++;
			// The 31st consecutive failure marks the provider non-viable; onAdLoadSuccess is what
			// restores it.
			if(provider.failCount > 30)
			{
				log("Provider failed " + provider.failCount + "retries, invalidating provider");
				provider.viable = false;
			}
	
			if(provider != null)
				nexus.CallExtension(null, "LogEvent", "AdProvider,FailAdLoading," + provider.name);
			
			// Only a failure of the current provider moves the cursor, and a new request is made
			// only if the cursor actually moved to a viable provider.
			if(currentProvider == provider)
			{
				log("Current provider " + provider.name + " failed, moving to next provider");
				if(nextProvider(false))
				{
					if(provider != currentProvider && currentProvider.viable)
						requestAd(false);
				}
			}
		}
	}
	
	public void onAdLoadSuccess(AdProvider provider)
	{
		log("Ad loading success with " + provider.name);
		// Success resets the failure count and restores viability removed by onAdLoadFailed.
		provider.failCount = 0;
		provider.viable = true;
		
		nexus.CallExtension(null, "LogEvent", "AdProvider,SuccessAdLoading," + provider.name);
	}
	
	public void onAdDismissed(AdProvider provider)
	{
		provider.dismissCount++;
		provider.viewCount++;

		if(provider.isIncentivized()) // all incentivized ads should fire this 
		{
			Events.nx_custom_event_t event = new Events.nx_custom_event_t();
			event.custom_name = "VIDEO_AD_VIEW_COMPLETED";
			event.parm1 = "";
			event.parm2 = "";
			NativeFunctions.send_custom_event(event);
		}
		
		log("Dismissed " + provider.name + " ad");
		// Short-circuit: the first dismissal after selection re-requests without switching; from
		// the second dismissal on, the cursor advances first and a request is made only if
		// nextProvider returns true. requestAd uses the current non-incentivized provider,
		// whichever provider was dismissed.
		if(provider.dismissCount <= 1 || nextProvider(false))
		{
			log("Requesting ad for " + provider.name);
			requestAd(false);
		}
	}
	
	@Override
	public void onCreate(JNexusInterface callback)
	{
		log("OnCreate");
		nexus = callback;
		initialized = false;
		tier = AdProvider.TIER_4;
		// Providers are added later by initialize, so this list is still empty and the loop below
		// reaches none of them.
		providers = new LinkedList<AdProvider>();

		for(int i = 0; i < providers.size(); i++)
		{
			providers.get(i).onCreate(callback);
		}
	}	
	
	@Override
	public void onStart(JNexusInterface callback) 
	{
		log("onStart");
		for(int i = 0; i < providers.size(); i++)
		{
			providers.get(i).onStart(callback);
		}
	}
	
	@Override
	public void onResume(JNexusInterface callback) 
	{
		log("onResume");
		for(int i = 0; i < providers.size(); i++)
		{
			providers.get(i).onResume(callback);
		}
		
		// Resume also counts as returning to the foreground for the current provider.
		onEnteredForeground();
	}
	
	@Override
	public void onPause(JNexusInterface callback) 
	{
		log("onPause");
		for(int i = 0; i < providers.size(); i++)
		{
			providers.get(i).onPause(callback);
		}
	}
	
	@Override
	public void onStop(JNexusInterface callback)
	{
		log("onStop");
		for(int i = 0; i < providers.size(); i++)
		{
			providers.get(i).onStop(callback);
		}
	}
	
	@Override
	public void onDestroy(JNexusInterface callback) 
	{
		log("onDestroy");
		for(int i = 0; i < providers.size(); i++)
		{
			providers.get(i).onDestroy(callback);
		}
	}	
	
	/**
	 * Asks the current provider; if it has no ad and the device is online, asks it to fetch,
	 * advances the cursor and recurses on the next one. Recursion ends when nextProvider returns
	 * false, which happens once every provider is marked tried this round or the search tier drops
	 * to zero.
	 */
	boolean hasAd()
	{
		boolean retval = false;
		if(initialized == false)
			return retval;

		log("hasAd()");
		synchronized(this)
		{
			AdProvider p = currentProvider;

			log(p.name + ".hasAd()");
			retval = p.hasAd();
			log(p.name + " ad status " + retval);

			if(!retval)
			{
				if(!hasInternetConnection()) {
					log("hasAd: No internet connection, can't fetch live ads.");
				}
				else {
					requestAd(false);
					if(nextProvider(false)) {
						log("hasAd: Doing another loop.");
						return hasAd();
					}
				}
			}
		}
		return retval;
	}
	
	// clears the tried-this-round flag so providers can be tried again
	void resetViability(boolean onlyIncentivized)
	{
		for(int i = 0; i < providers.size(); i++)
		{
			AdProvider provider = providers.get(i);
			// With onlyIncentivized true, marks on the other providers are kept.
			if(!onlyIncentivized || provider.isIncentivized())
				provider.triedThisRound = false;
		}
	}
	
	/**
	 * Same search as hasAd, run over the incentivized cursor.
	 */
	boolean hasIncentivizedAd()
	{
		boolean retval = false;
		if(initialized==false)
			return retval;
			
		log("hasIncentivizedAd()");
		synchronized(this)
		{
			AdProvider p = incentivizedProvider;

			log(p.name + ".hasAd()");
			retval = p.hasAd();
			log(p.name + " incentivized ad status " + retval);

			if(!retval)
			{
				if(!hasInternetConnection())
				{
					log("hasIncentivizedAd: No internet connection, can't fetch live ads.");
				}
				else
				{
					requestAd(true);
					if(nextProvider(true)) 
					{
						log("hasIncentivizedAd: Doing another loop.");
						return hasIncentivizedAd();
					}
				}
			}
		}
		return retval;
	}
	
	void requestAd(boolean incentivized)
	{
		if(!hasInternetConnection())
		{
			log("No internet connection, can't fetch live ads.");
			return;
		}
		
		if(initialized == false)
			return;
		
		log("requestAd()");
		synchronized(this) 
		{
			 AdProvider p = currentProvider;
			 if(incentivized==true)
				 p = incentivizedProvider;

			// A provider already holding an ad is not asked again, so repeated calls start no
			// extra fetches.
			if (p.hasAd())
			{
				log(p.name + " already had ad ready, no request done.");
			}
			else
			{
				log("Fetching ad for " + p.name);
				p.fetchAd();
			}
		}
	}
	
	void showAd(boolean incentivized)
	{
		if(!initialized)
			return;
		
		AdProvider p = currentProvider;
		if(incentivized==true)
			p = incentivizedProvider;

		log("Showing ad from " + p.name);
		p.show();
		// The logged event records the provider name, its tier and whether the incentivized cursor
		// was used.
		nexus.CallExtension(null, "LogEvent", "AdProvider,ShowAd," + p.name + ",Tier," + p.tier + ",Incetivized," + incentivized);
	}

	void hideAd()
	{
		if(!initialized)
			return;
		if(currentProvider == null)
			return;
		
		currentProvider.hide();
	}

	//returns true if AdProvider was successfully changed
	boolean nextProvider(boolean incentivized) 
	{
		log("nextProvider");
		synchronized(this)
		{
			AdProvider p = null;
			AdProvider newProvider = null;
			int count = providers.size();

			if (incentivized)
			{
				count = 0;
				for(AdProvider provider : providers)
				{
					if(provider.isIncentivized())
						count++;
				}
			}

			int i = providerIndex;
			if(incentivized==true)
				i = incentivizedIndex;
			selectProvider(i, incentivized);
			p = incentivized ? incentivizedProvider : currentProvider;
			p.triedThisRound = true;
			tier = AdProvider.TIER_4;
			incentivizedTier = AdProvider.TIER_4;

			while(true) {
				if(i + 1 < count)
					i++;
				else
					i = 0;

				selectProvider(i, incentivized);
				// With a single provider the loop stops on the starting one, which was marked
				// tried above, so the check further down returns false.
				if(count == 1) {
					log("Only one provider available, using that.");
					break;
				}

				if (!incentivized)
				{
					if (currentProvider.triedThisRound == true || tier != currentProvider.tier)
					{
						// Back at the starting provider, move to a lower tier.
						if(currentProvider == p && incentivized == false) {
							log("Moving to a lower tier");
							tier = tier - 1;
						}
						
						// Zero means every tier from 4 down to 1 has been scanned without a match.
						if(tier <= 0) {
							log("No providers available.");
							return false;
						}
						continue;
					}
					log("Found available provider.");
				}
				else
				{
					if (incentivizedProvider == null)
						continue;

					if (incentivizedProvider.triedThisRound == true || incentivizedTier != incentivizedProvider.tier)
					{
						if(incentivizedProvider == p) {
							log("Moving to a lower tier");
							incentivizedTier = incentivizedTier - 1;
						}
						
						if(incentivizedTier <= 0) {
							log("No providers available.");
							return false;
						}
						continue;
					}
					log("Found available incentivized provider.");
				}
				break;
			}

			if(incentivized)
				incentivizedIndex = i;
			else
				providerIndex = i;
			
			newProvider = currentProvider;
			if(incentivized)
				newProvider = incentivizedProvider;
			
			if(newProvider != null)
			{
				log("Provider switched from " + p.name + " (tier " + p.tier + ") to " + newProvider.name + " (tier " + newProvider.tier + ")");
				// Reached with a single provider, whose entry was already marked at the start of
				// this call.
				if(newProvider.triedThisRound == true)
				{
					log("Tried all providers this round, pausing");
					return false;
				}
				newProvider.triedThisRound = true;

				// A non-viable pick is still marked tried, and the search recurses to move past
				// it; the outer call returns true whatever the recursive call returns.
				if(newProvider.viable == false)
				{
					log("Skipped over " + newProvider.name + " for not being viable.");

					skipCount++;
					nextProvider(incentivized);
				}
				else
				{
					skipCount = 0;
				}

				// Fresh selection resets dismissCount, so onAdDismissed re-requests once before
				// rotating.
				newProvider.dismissCount = 0;
			}
			return true;
		}
	}

	boolean isShowingFullscreenAd()
	{
		if(!initialized)
			return false;

		// Reports on the current non-incentivized provider only.
		return currentProvider.hasRecentAd();
	}
	
	boolean hasInternetConnection()
	{
		return nexus.isOnline();
	}

	/**
	 * Loads the three named provider classes by reflection, skipping any that cannot be
	 * instantiated, wires each to this engine and initializes it, then positions both cursors.
	 */
	synchronized void initialize()
	{
		if(initialized)
			return;
	
		log("Initializing ad engine");
		
		List<String> providerNames = new LinkedList<String>();
		providerNames.add("com.allatia.adproviders.AdAdColony");
		providerNames.add("com.allatia.adproviders.AdVungle");
		providerNames.add("com.allatia.adproviders.AdUnity");

		for(String pn : providerNames) {
			loadProvider(pn);
		}

		log("--Initializing providers");
		for(int i = 0; i < providers.size(); i++)
		{
			selectProvider(i, false);
			AdProvider p = providers.get(i);
			p.setEngine(this);
			p.initialize(nexus);
		}
		log("--Provider init end");

		Random rng = new Random(SystemClock.uptimeMillis());

		// If the search finds no other provider, a random starting index seeded from uptime is
		// used instead.
		if(!nextProvider(false))
			providerIndex = rng.nextInt(providers.size());

		if(!nextProvider(true))
			incentivizedIndex = rng.nextInt(countIncentivizedProviders());

		loopCount = 0;
		skipCount = 0;
		initialized = true;

		// Re-selecting makes both cursors match the stored indices, since the init loop left
		// currentProvider on the last provider in the list.
		selectProvider(providerIndex, false);
		selectProvider(incentivizedIndex, true);
		
		log("Init complete");
	}

	int countIncentivizedProviders()
	{
		int count = 0;

		for(AdProvider provider : providers)
		{
			if(provider.isIncentivized()) {
				count++;

			}
		}

		return count;
	}

	private void loadProvider(String providerName)
	{
		AdProvider provider = createInstance(providerName);
		
		if(provider != null)
		{
			log("loading " + providerName);
			providers.add(provider);			
		}
		else
		{
			log(providerName + " not loaded");
		}
	}
	
	/**
	 * Any failure to find or instantiate the class yields null, which loadProvider logs as not
	 * loaded; the cast to T is unchecked.
	 */
	public <T> T createInstance(String className) {
        try {
            Class<T> factoryClass = (Class<T>)Class.forName(className);
            return factoryClass.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

}
