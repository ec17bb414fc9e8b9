/*
 * Wraps the Unity monetization and banner SDKs in one process-wide instance that keeps banner,
 * interstitial and video wrappers in three maps keyed by placement id. getInstance builds it once
 * and starts the SDK with the listener's activity. SDK callbacks are routed by checking which map
 * holds the placement: video outcomes go to the shared DoodleAdsListener, and interstitial and
 * banner events go to the registered wrapper. Banner errors schedule delayed reloads of every
 * unloaded banner, up to a capped count.
 */
package com.doodlemobile.helper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.IUnityServicesListener;
import com.unity3d.services.UnityServices;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UnityAdsManager implements IUnityServicesListener,IShowAdListener,
	IUnityMonetizationListener, IUnityBannerListener{

	/**
	 * Null until the first getInstance call, and reset to null by dispose.
	 */
	private static UnityAdsManager _instance = null;
	/**
	 * Only IsVideoAdsReady reads this, to pick a default placement when given null;
	 * ShowRewardVideoAds always tries the non-skippable placement first.
	 */
	public static boolean isOnlyNonSkipAds = true;
	/**
	 * Read only in the constructor, so it must be set before the first getInstance call to have
	 * any effect.
	 */
	public static boolean isTestMode = false;
	public static int maxTryBannerTimes = 40;
	private static String TAG = "UnityAds ";
    /**
     * Counts banner errors for the whole life of the instance and is never reset. With the cap of
     * 40, errors 1 to 39 each schedule a reload and the 40th and later schedule none.
     */
    private int tryBannerTimes = 0;
	public static String defaultNonSkipPlacement = "rewardedVideo";
	public static String defaultSkipPlacement = "video";
	private DoodleAdsListener listener;

	/**
	 * In each map the first wrapper registered for a placement wins, and later ones for the same
	 * id are ignored.
	 */
	private Map<String,BannerUnityAds> bannerUnityAdsMap = new HashMap<>();
	private Map<String,InterstitialBase> interstitialAdsMap = new HashMap<>();
	private Map<String,VideoAdsBase> videoAdsMap = new HashMap<>();

	private UnityAdsManager(final String appId,DoodleAdsListener listener){
		this.listener = listener;
		try {
			Activity activity = listener.getActivity();
			// When there is no activity or id, the SDK is not started, but the instance is still
			// cached, so later getInstance calls will not retry initialization.
			if(activity!=null&&appId!=null&&!appId.equals("")) {
				UnityBanners.setBannerListener(this);
				UnityMonetization.initialize(listener.getActivity(), appId, this,isTestMode);
			}
			DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "UnityAds init with id=" + appId);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	void initBannerAd(String placementId , BannerUnityAds ads){
		// A null or empty placement only logs a stack trace; the wrapper is still stored under
		// that key.
		if(placementId==null||placementId.equals("")){
			new RuntimeException("please add placement for unityads").printStackTrace();
		}
		if(!bannerUnityAdsMap.containsKey(placementId)){
			bannerUnityAdsMap.put(placementId,ads);
		}
	}
	void initInterstitialAd(String placementId,InterstitialBase ads){
		if(placementId==null||placementId.equals("")){
			new RuntimeException("please add placement for unityads").printStackTrace();
		}
		if(!interstitialAdsMap.containsKey(placementId)){
			interstitialAdsMap.put(placementId,ads);
		}
	}
	void initVideoAds(String placementId,VideoAdsBase ads){
		if(placementId==null||placementId.equals("")){
			new RuntimeException("please add placement for unityads").printStackTrace();
		}
		if(!videoAdsMap.containsKey(placementId)){
			videoAdsMap.put(placementId,ads);
		}
	}

	private void loadAllBanners(){
		Set<String> set = bannerUnityAdsMap.keySet();

		for(String str :set){
			BannerUnityAds ads = bannerUnityAdsMap.get(str);
			// Only banners not yet loaded are asked to load again.
			if(ads!=null&&!ads.isLoaded()){
				ads.load();
			}
		}
	}
	/**
	 * The id and listener are used only when no instance exists; later calls return the cached one
	 * and ignore both.
	 */
	public static UnityAdsManager getInstance(String id,DoodleAdsListener listener){
		if(_instance==null){
			_instance = new UnityAdsManager(id,listener);
		}
		return _instance;
	}
	/**
	 * After this, the next getInstance builds a new instance with empty maps and a zeroed banner
	 * retry count.
	 */
	public static void dispose(){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "UnityAds dispose");
		UnityBanners.destroy();
		_instance = null;
	}


	/**
	 * True means only that showing was requested; the result arrives later through onAdFinished.
	 * With a null id it tries "rewardedVideo" and, if that is not ready, falls back to "video".
	 */
	public boolean ShowRewardVideoAds(String placementId){
		try {
			DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "ShowRewardVideoAds PlaceId=" + placementId);
			if (placementId == null) {
				// try the non-skippable placement first, then fall back to the skippable one
				if (ShowRewardVideoAds(defaultNonSkipPlacement)) {
					return true;
				}
				return ShowRewardVideoAds(defaultSkipPlacement);
			}

			if (UnityMonetization.isReady(placementId)) {
				PlacementContent placementContent = UnityMonetization.getPlacementContent(placementId);

				// Ready content of any other type is not shown and the method returns false.
				if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
					ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
					showAdPlacementContent.show(listener.getActivity(), this);

					return true;
				}
			} else {
				DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "placement is not ready PlaceId=" + placementId);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}

	public boolean IsVideoAdsReady(String placementId){
	    try {
            if (placementId == null) {
                return IsVideoAdsReady(isOnlyNonSkipAds ? defaultNonSkipPlacement : defaultSkipPlacement);
            }

            return UnityMonetization.isReady(placementId);
        }catch (Exception e){
                    e.printStackTrace();
        }
        return false;
	}

	@Override
	public void onAdFinished(String placementId, UnityAds.FinishState finishState){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onAdFinished callback "+placementId);
		try {
			//video ads
			if((placementId==null||!interstitialAdsMap.containsKey(placementId))){
				if(placementId!=null&&videoAdsMap.containsKey(placementId)){
					if(finishState == UnityAds.FinishState.COMPLETED){
						listener.onVideoAdsClosed(AdsType.UnityAds);
					}else if(finishState== UnityAds.FinishState.SKIPPED){
						listener.onVideoAdsSkipped(AdsType.UnityAds);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// These reloads sit outside the try, so they still run if a listener call above throws.
		if(placementId!=null&&videoAdsMap.containsKey(placementId)){
			VideoAdsBase videoAds = videoAdsMap.get(placementId);
			if(videoAds!=null)
			videoAds.reloadAllHigherPorityAds();
		}
		if(placementId!=null&&interstitialAdsMap.containsKey(placementId)){
			InterstitialBase interstitial = interstitialAdsMap.get(placementId);
			if(interstitial!=null) {
			    // The close is reported before reloading, whatever the finish state.
			    interstitial.onInterstitialAdClosed();
				interstitial.reloadAllHigherPorityAds();
			}
		}
	}

	@Override
	public void onAdStarted(String placementId){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onAdStarted callback");
	}

	@Override
	public void onUnityBannerLoaded(String placementId, View view){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityBannerLoaded :"+placementId);
		if(placementId!=null&&bannerUnityAdsMap.containsKey(placementId)){
			BannerUnityAds bannerUnityAds = bannerUnityAdsMap.get(placementId);
			if(bannerUnityAds!=null)
				bannerUnityAds.onUnityBannerLoaded(placementId,view);
		}
	}

	@Override
	public void onUnityBannerUnloaded(String placementId){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityBannerUnloaded :"+placementId);
	}

	@Override
	public void onUnityBannerShow(String placementId){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityBannerShow :"+placementId);
	}

	@Override
	public void onUnityBannerClick(String placementId){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityBannerClick :"+placementId);
	}

	@Override
	public void onUnityBannerHide(String placementId){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityBannerHide :"+placementId);
	}

	@Override
	public void onUnityBannerError(String message){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityBannerError :"+ message +tryBannerTimes);
		tryBannerTimes++;
		if(tryBannerTimes<maxTryBannerTimes) {
			// The no-argument Handler binds to the looper of the thread that delivers this
			// callback.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					UnityAdsManager.this.loadAllBanners();
				}
			}, 4000);
		}
	}

	@Override
	public void onPlacementContentReady(String placementId, PlacementContent placementContent){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onPlacementContentReady placement=" + placementId);
		try {
			// A placement found in several maps is handled by the first match here: interstitial,
			// then banner, then video.
			if (placementId != null && interstitialAdsMap.containsKey(placementId)) {
				InterstitialBase interstitial = interstitialAdsMap.get(placementId);
				if (interstitial != null) {
					interstitial.onInterstitialLoaded();
				}
			} else if (placementId != null && bannerUnityAdsMap.containsKey(placementId)) {
				// banner placements need no handling here
			} else if (placementId != null) {
				// Only registered video placements signal readiness, so unregistered ids are
				// ignored.
				if (videoAdsMap.containsKey(placementId)&&listener!=null) {
					listener.onVideoAdsReady(AdsType.UnityAds);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onPlacementContentStateChange(String placementId, PlacementContent placementContent, UnityMonetization.PlacementContentState previousState, UnityMonetization.PlacementContentState newState) {
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onPlacementContentStateChange :"+placementId);

	}


	@Override
	public void onUnityServicesError(UnityServices.UnityServicesError error, String message){
		DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, "onUnityServicesError :"+message);
	}

}
