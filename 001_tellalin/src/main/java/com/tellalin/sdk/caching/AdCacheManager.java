/*
 * Sends ad requests for each AdConfig (cache, show or availability check) through an ordered pool
 * of ad networks and reports every outcome to the AdManager singleton. Each public request first
 * takes a per-config lock through canProceed. If a network is already stored for that config, it
 * is checked again and used. Otherwise tryNetworks walks the pool's iterator, stores each usable
 * candidate in cachedNetworks and asks it to act; each failure resumes the same iterator until the
 * pool runs out. The lock is released when a caching or availability result is reported or the
 * pool is exhausted. Caching attempts are limited by a Timer whose expiry is handed to the main
 * thread.
 */
package com.tellalin.sdk.caching;

import android.os.Handler;
import android.os.Looper;

import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerPostTask;
import com.tellalin.sdk.session.NetworkTracker;
import com.tellalin.sdk.session.NetworkTrackerEvents;
import com.tellalin.sdk.session.TrackerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdCacheManager {

    /**
     * Holds at most one network per config. An entry is put before its fetch starts and removed by
     * clearCachedNetwork on failure, timeout or rejection, so the presence of an entry alone does
     * not mean a fetch finished.
     */
    private Map<AdConfig, CachedNetwork> cachedNetworks;

    // shared by all instances
    private static ConcurrentMap<AdConfig, AtomicBoolean> cachingLocks = new ConcurrentHashMap<>();
    /**
     * True while a network shows an ad through the fetch path. canProceed then refuses every
     * request of this instance, for any config, until clearCachedNetwork or pool exhaustion resets
     * it.
     */
    private boolean showing;
    /**
     * Limits the ad-available tracker to one send per checkAvailability call; each check resets it
     * at its start.
     */
    private boolean availabilitySent;

    public AdCacheManager() {
        this.cachedNetworks  = new HashMap<>();
        this.showing = false;
        this.availabilitySent = false;
    }


    /**
     * If the lock is not won, the method returns without any AdManager callback. With an entry
     * present, that network is verified again: a healthy one is reported as cached with bid "0"
     * and its VC, and an invalid one is dropped and reported as failed. In both cases the lock is
     * released before AdManager is told, so AdManager's handler can already start a new request
     * for the config.
     */
    public void cacheAd(AdConfig adConfig, List<AdNetwork> networkPool) {
        Logger.i("cacheAd requested for: " + adConfig.toStringForLog()+ "!");
        if (!canProceed(adConfig)) {
            Logger.i(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }
        Logger.i("lock acquired " + adConfig.toStringForLog() + "!");
        // something is already cached, no more work is required
        if (cachedNetworks.containsKey(adConfig)) {
            Logger.i(adConfig.toStringForLog() + " is already available, verifying further...");

            // ad is already available, but is it valid? to check
            AdNetwork network = cachedNetworks.get(adConfig).network;
            if (network != null && network.verifyCampaignForAdConfig(adConfig, true)) {
                Logger.i(adConfig.toStringForLog() + " available and healthy!");
                double vc = network.getAdVC(adConfig);
                releaseCachingLock(adConfig);
                AdManager.getInstance().adCachingCompleted(adConfig,
                        vc, "0", network.getAdNetworkInfo());
            } else {
                Logger.i(adConfig.toStringForLog() + " is not valid!");
                clearCachedNetwork(adConfig);
                releaseCachingLock(adConfig);
                AdManager.getInstance().adCachingFailed(
                        adConfig, "invalid slot key!",
                        (network == null) ? null : network.getAdNetworkInfo());
            }
            return;
        }
        // With no entry, the pool is walked from its start. The same iterator carries the position
        // across asynchronous failures.
        tryNetworks(adConfig, networkPool.listIterator(), FetchMode.FetchAndCache);
    }

    /**
     * A cached, verified network shows directly, and only its failure is reported here: the entry
     * is dropped, the lock released and the show failure passed on. Without an entry, the pool is
     * tried in FetchAndShow mode, so the first network that does not fail shows the ad.
     */
    public void showAd(final AdConfig adConfig, List<AdNetwork> networkPool) {
        Logger.i("showAd requested for: " + adConfig.toStringForLog()+ "!");
        if (!canProceed(adConfig)) {
            Logger.i(adConfig.toStringForLog()+ " failed to acquire lock, this failure will not be delegated.!");
            return;
        }
        Logger.i("lock acquired " + adConfig.toStringForLog()+ "!");
        // something is already cached, no more work is required
        if (cachedNetworks.containsKey(adConfig)) {
            Logger.i(adConfig.toStringForLog() + " is already available, continue with show...");

            // ad is already available, but is it valid? to check
            AdNetwork network = cachedNetworks.get(adConfig).network;
            if (network != null && network.verifyCampaignForAdConfig(adConfig, false)) {
                network.showAd(adConfig, new Callbacks.WithOnlyFailure<String>() {
                    @Override
                    public void onFailure(String error) {
                        Logger.i("failed to show the ad : " + error);
                        clearCachedNetwork(adConfig);
                        releaseCachingLock(adConfig);
                        AdManager.getInstance().adFailedToShow(adConfig, error);
                    }
                });
            } else {
                clearCachedNetwork(adConfig);
                releaseCachingLock(adConfig);
                AdManager.getInstance().adFailedToShow(adConfig, "invalid slot key!");
            }
            return;
        }
        tryNetworks(adConfig, networkPool.listIterator(), FetchMode.FetchAndShow);
    }

    /**
     * Unlike the failure paths, a successful check keeps the entry in cachedNetworks, so a later
     * showAd or cacheAd finds it ready.
     */
    public void checkAvailability(final AdConfig adConfig, List<AdNetwork> networkPool) {
        Logger.i("checkAdAvailability requested for: " + adConfig.toStringForLog()+ "!");
        if (!canProceed(adConfig)) {
            Logger.i(adConfig.toStringForLog()+ " failed to acquire lock, this failure will not be delegated.!");
            return;
        }
        Logger.i("lock acquired " + adConfig.toStringForLog()+ "!");
        availabilitySent = false;
        // something is already cached, notify the availability
        if (cachedNetworks.containsKey(adConfig)) {
            Logger.i(adConfig.toStringForLog() + " is already available, notifying...");
            // ad is already available, but is it valid? to check
            final AdNetwork network = cachedNetworks.get(adConfig).network;
            if (network != null && network.verifyCampaignForAdConfig(adConfig, false)) {
                    // The network answers asynchronously, and the lock stays held until one of
                    // these callbacks runs.
                    network.checkAdAvailability(adConfig, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
                        @Override
                        public void onSuccess(AdCampaign campaign) {
                            releaseCachingLock(adConfig);
                            AdManager.getInstance().adAvailabilityStatus(adConfig, true, network.getAdNetworkInfo());
                            sendAvailableTracker(network, campaign);
                        }

                        @Override
                        public void onFailure(String error) {
                            clearCachedNetwork(adConfig);
                            releaseCachingLock(adConfig);
                            AdManager.getInstance().adAvailabilityStatus(adConfig, false, network.getAdNetworkInfo());
                        }
                    });
            } else {
                clearCachedNetwork(adConfig);
                releaseCachingLock(adConfig);
                AdManager.getInstance().adAvailabilityStatus(adConfig, false,
                        (network == null) ? null : network.getAdNetworkInfo());
            }
            return;
        }
        tryNetworks(adConfig, networkPool.listIterator(), FetchMode.FetchAndKeep);
    }

    /**
     * Recurses past networks that are null, uninitialised or do not support the config. Example:
     * in pool [A, B, C], A is uninitialised and B fails its fetch. A is skipped, B is stored and
     * fetched, B's failure clears it and resumes at C. If C fails too, the iterator is empty and
     * onNetworksExhausted reports. A null iterator goes straight to exhaustion.
     */
    private void tryNetworks(final AdConfig adConfig,
                             final ListIterator<AdNetwork> iterator,
                             final FetchMode mode) {
        if (iterator != null && iterator.hasNext()) {
            final AdNetwork network = iterator.next();
            if (network != null && network.isInitialised() && network.supportsAdConfig(adConfig)) {
                cachedNetworks.put(adConfig, new CachedNetwork(network));
                fetchFromNetwork(adConfig, mode, network, iterator);
            } else {
                tryNetworks(adConfig, iterator, mode);
            }
        } else {
            onNetworksExhausted(adConfig, mode, null);
        }
    }

    /**
     * Ends a request that no network could serve: it drops any entry and releases the lock, then
     * reports in the form the mode needs. tryNetworks passes a null network, so the network info
     * reported from there is null.
     */
    private void onNetworksExhausted(final AdConfig adConfig, final FetchMode mode, AdNetwork network) {
        clearCachedNetwork(adConfig);
        releaseCachingLock(adConfig);
        switch (mode) {
            case FetchAndCache:
                AdManager.getInstance().adCachingFailed(adConfig,
                        "no " + describeConfig(adConfig) + " found, caching failed!",
                        (network == null) ? null : network.getAdNetworkInfo());
                break;

            case FetchAndShow:
                // Reset so that canProceed stops refusing later requests.
                showing = false;
                AdManager.getInstance().adFailedToShow(adConfig,
                        "no " + describeConfig(adConfig) + " found, show failed!");
                break;

            case FetchAndKeep:
                AdManager.getInstance().adAvailabilityStatus(adConfig, false,
                        (network == null) ? null : network.getAdNetworkInfo());
                break;
        }
    }

    /**
     * Makes the network that tryNetworks just stored act in the given mode. fetching captures that
     * entry, so later reports can tell whether it is still current.
     */
    private void fetchFromNetwork(final AdConfig adConfig, final FetchMode mode,
                                  final AdNetwork network, final ListIterator<AdNetwork> iterator) {
        // A caching report that comes once this entry is gone (its network timed out and was
        // dropped) is ignored.
        final CachedNetwork fetching = cachedNetworks.get(adConfig);
        // Failure path shared by every mode. It records a defaulted-network event, drops the entry
        // (which also cancels its timer) and resumes the pool, so one network's failure ends the
        // request only when no network remains.
        final Callbacks.WithOnlyFailure<String> failureCallback = new Callbacks.WithOnlyFailure<String>() {
            @Override
            public void onFailure(String error) {
                Logger.i("error with ad-network: " + network.getAdNetworkInfo().getName() + ", error: " + error);
                //Tracker for Mediation Network Defaulted Fire Here
                NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(), network.getAdNetworkInfo().getNetworkId(), NetworkTrackerEvents.MEDIATION_NETWORK_DEFAULTED);
                clearCachedNetwork(adConfig);
                tryNetworks(adConfig, iterator, mode);
            }
        };

        switch (mode) {
            case FetchAndCache:
                // start the failsafe for the caching to complete in a specific time.
                startTimeout(cachedNetworks.get(adConfig), adConfig, failureCallback);

                network.cacheAd(adConfig, new Callbacks.WithSuccessAndFailure<Double, String>() {
                    @Override
                    public void onSuccess(Double bid) {
                        // Example: A times out and B is now stored. A's late onSuccess finds B's
                        // entry, a different object from fetching, and returns without releasing
                        // the lock or reporting.
                        if (cachedNetworks.get(adConfig) != fetching) {
                            return;
                        }
                        releaseCachingLock(adConfig);
                        CachedNetwork cachedNetwork = cachedNetworks.get(adConfig);
                        if(cachedNetwork != null) {
                            // Stops the pending timeout, so it cannot later count this network as
                            // failed.
                            cachedNetwork.cancelTimeout();
                        }
                        double vc = network.getAdVC(adConfig);
                        AdManager.getInstance().adCachingCompleted(adConfig, vc, bid.toString(), network.getAdNetworkInfo());
                    }

                    @Override
                    public void onFailure(String error) {
                        if (cachedNetworks.get(adConfig) != fetching) {
                            return;
                        }
                        CachedNetwork cachedNetwork = cachedNetworks.get(adConfig);
                        if(cachedNetwork != null) {
                            cachedNetwork.cancelTimeout();
                        }
                        failureCallback.onFailure(error);
                    }
                });
                break;

            case FetchAndShow:
                // Set before showAd, so any request arriving during display is refused. No timeout
                // guards this mode.
                showing = true;
                network.showAd(adConfig, failureCallback);
                break;

            default:
                // Covers FetchAndKeep. On success the entry is left in place for later use. Unlike
                // the caching mode, no timeout or stale-report check applies here.
                network.checkAdAvailability(adConfig, new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
                    @Override
                    public void onSuccess(AdCampaign adCampaign) {
                        releaseCachingLock(adConfig);
                        AdManager.getInstance().adAvailabilityStatus(adConfig, true, network.getAdNetworkInfo());
                        sendAvailableTracker(network, adCampaign);
                    }

                    @Override
                    public void onFailure(String s) {
                        failureCallback.onFailure(s);
                    }
                });
        }
    }

    /**
     * The network id is parsed as an int for the tracker event. A non-numeric id throws, the
     * exception is logged, and availabilitySent stays false because it is set only after execute
     * is called.
     */
    private void sendAvailableTracker(AdNetwork adNetwork, AdCampaign adCampaign) {
        if (!availabilitySent && adNetwork != null) {
            try {
                TrackerEvent event = new TrackerEvent(
                        Integer.parseInt(adNetwork.getAdNetworkInfo().getNetworkId()),
                        TellalinEvents.VIDEO_EVENT_AD_AVAILABLE.getValue(), 1);
                List<TrackerEvent> events = new ArrayList<>();
                events.add(event);
                new TrackerPostTask(AdManager.getInstance().getApplicationContext(), events, null).execute();
                availabilitySent = true;
            } catch (Exception e) {
                Logger.printStackTrace("Could not send ad available tracker", e);
            }
        }
    }

    /**
     * Three gates in order: the instance-wide showing flag, a lock already held for this config,
     * then the atomic claim. isBusy only lets a held lock be logged as busy. When two callers both
     * pass isBusy, compareAndSet decides which one proceeds.
     */
    private boolean canProceed(AdConfig adConfig) {
        if (showing) {
            Logger.i(adConfig.toStringForLog() + " already being displayed!");
            return false;
        }
        if (isBusy(adConfig)) {
            Logger.i(adConfig.toStringForLog() + " is busy!");
            return false;
        }
        if (!acquireCachingLock(adConfig)) {
            Logger.i(adConfig.toStringForLog() + " failed to lock!");
            return false;
        }
        return true;
    }

    /**
     * Builds log and error text. Example: screenName "menu", isRewarded false and adFormat F give
     * "menu_false_F".
     */
    private static String describeConfig(AdConfig adConfig) {
        return adConfig.screenName + "_" + adConfig.isRewarded + "_" + adConfig.adFormat;
    }

    /**
     * Always clears the instance-wide showing flag, even when nothing is cached. For an entry, it
     * cancels any timeout and calls adClosed on its network before removing it.
     */
    public void clearCachedNetwork(AdConfig adConfig) {
        showing = false;
        if (cachedNetworks.containsKey(adConfig)) {
            CachedNetwork cachedNetwork = cachedNetworks.get(adConfig);
            if(cachedNetwork != null) {
                cachedNetwork.cancelTimeout();
                cachedNetwork.network.adClosed(adConfig);
            }
            cachedNetworks.remove(adConfig);
        }
    }


    /**
     * putIfAbsent keeps one AtomicBoolean per config even when two threads both see no entry.
     * compareAndSet then lets exactly one caller move it from false to true. Locks are never
     * removed from the map.
     */
    private boolean acquireCachingLock(AdConfig adConfig) {
        Logger.i("acquiring caching lock on: " + describeConfig(adConfig));

        if (adConfig == null) {
            Logger.i("failed to acquire caching lock, ad-config is null!");
            return false;
        }
        if (cachingLocks.get(adConfig) == null) {
            cachingLocks.putIfAbsent(adConfig, new AtomicBoolean(false));
        }
        return (cachingLocks.get(adConfig)).compareAndSet(false, true);
    }

    /**
     * Returns true when no lock exists, or when the lock was held and is now free. Returns false
     * when it was already free or the config is null, so a second release simply returns false.
     */
    public boolean releaseCachingLock(AdConfig adConfig) {
        Logger.i("release caching lock on: " + describeConfig(adConfig));
        if (adConfig != null) {
            return cachingLocks.get(adConfig) == null || (cachingLocks.get(adConfig)).compareAndSet(true, false);
        } else {
            Logger.i("failed to release caching lock, ad-config is null!");
            return false;
        }
    }

    /**
     * Reads without claiming, so it can report busy without changing the lock.
     */
    private boolean isBusy(AdConfig adConfig) {
        AtomicBoolean busy = cachingLocks.get(adConfig);
        return (busy != null && busy.get());
    }

    /**
     * Timer(true) runs as a daemon, so a pending timeout does not keep the process alive. The
     * delay is in milliseconds. The task hands over to the main thread, where requests and the
     * networks' reports are handled: unless a report has cancelled the timer meanwhile, it
     * notifies the network, then moves on to the next one.
     */
    private void startTimeout(final CachedNetwork cachedNetwork, final AdConfig adConfig,
                              final Callbacks.WithOnlyFailure<String> failureCallback) {
        TimerTask timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // cancelTimeout nulls timeoutTimer, so a task that was already posted when
                        // a report arrived does nothing.
                        if (cachedNetwork.timeoutTimer != null) {
                            cachedNetwork.network.notifyCachingTimeout(adConfig);
                            failureCallback.onFailure("caching timed out!");
                        }
                    }
                });
            }
        };

        long timeout = SdkUtils.getCachingTimeout(AdManager.getInstance().getApplicationContext(),
                cachedNetwork.network.getAdNetworkInfo());
        // Each caching attempt gets its own Timer thread, which cancelTimeout stops.
        cachedNetwork.timeoutTimer = new Timer(true);
        cachedNetwork.timeoutTimer.schedule(timeoutTimerTask, timeout);
    }

    /**
     * Selects what happens once a network is chosen: FetchAndKeep checks availability and keeps
     * the network, FetchAndCache caches under a timeout, and FetchAndShow displays at once.
     */
    private enum FetchMode {
        FetchAndKeep,
        FetchAndCache,
        FetchAndShow
    }

    /**
     * Pairs a chosen network with its caching timer. A null timer means no timeout is pending or
     * it has been cancelled.
     */
    private class CachedNetwork {
        AdNetwork network;
        Timer timeoutTimer;
        CachedNetwork(AdNetwork network) {
            this.network = network;
        }
        /**
         * Cancels and purges the Timer, then nulls the field so a posted timeout task sees it as
         * cancelled. Calling it again only re-nulls the field.
         */
        void cancelTimeout() {
            if(timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
                Logger.i("caching timeout timer cancelled!");
            }
            timeoutTimer = null;
        }
    }
}
