/*
 * Runs a two-stage chain for each image size: fetch a campaign for a config of that size, then
 * download the campaign image into a cache folder. downloadAssets resets the shared counters and
 * list and builds a BRANDING config. findSupportingNetwork picks the network.
 * downloadAssetForNetwork wraps each download in a callback that updates the shared state.
 * notifyIfAllAssetsReady turns the final tally into a single AdManager call, either igaAssetsReady
 * with a JSON array or igaAssetsFailed.
 */
package com.tellalin.sdk.iga;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.CachePaths;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.AssetDownloader;
import com.tellalin.sdk.net.CampaignFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one square image for each entry in assetSizes from the first initialised network that
 * supports a BRANDING config. It reports once, after every size has finished. The counters and the
 * list belong to the instance: a second call made while downloads are running starts them afresh,
 * and the first call's downloads are no longer counted.
 */
public class IgaAssetDownloader {

    /**
     * Replaced by a new list on every downloadAssets call, and that list's identity marks which
     * run is current.
     */
    private List<IgaAsset> assets = null;
    /**
     * Counts finished downloads, successes and failures alike; reaching assetSizes.length, which
     * is 6, triggers the report.
     */
    private int assetsProcessed = 0;
    /**
     * Counts successes only; a value of zero when all six are done produces a failure report.
     */
    private int successCount = 0;
    /**
     * The array length sets how many outcomes must arrive before reporting.
     */
    private final int[] assetSizes = new int[]{16, 32, 64, 128, 256, 512};

    /**
     * The reset must come before the search so counts from a previous run don't leak in.
     * adNetworks must be non-null because listIterator is called on it directly. The config is
     * built with the rewarded flag set to false.
     */
    public void downloadAssets(final Context context, final List<AdNetwork> adNetworks, final String screenName) {
        assetsProcessed = 0;
        successCount = 0;
        assets = new ArrayList<>();
        AdConfig config = AdConfig.createWith(screenName, false, AdFormat.BRANDING);
        findSupportingNetwork(config, adNetworks.listIterator(), context);
    }

    private void findSupportingNetwork(final AdConfig config, final ListIterator<AdNetwork> iterator, final Context context) {
        // Reached when the list is empty or every network was skipped. For example, with [A
        // uninitialised, B unsupported] the method recurses twice and then reports failure.
        if(iterator == null || !iterator.hasNext()){
            AdManager.getInstance().igaAssetsFailed(config, "invalid or no IGA supporting ad-networks!");
            return;
        }

        AdNetwork network = iterator.next();
        // Each skipped network costs one recursive call. Only the first network that passes both
        // checks is used; the networks after it are never consulted.
        if(!network.isInitialised() || !network.supportsAdConfig(config)){
            findSupportingNetwork(config, iterator, context);
            return;
        }

        // one square asset per size, each with its own copy of the config
        for(int size : assetSizes){
            // The shared config is overwritten before each clone, so the six downloads are
            // requested at 16x16 through 512x512, and the config is left at 512 after the loop.
            config.sWidth = size;
            config.sHeight = size;
            downloadAssetForNetwork(context, network, config.cloneConfig());
        }
    }

    /**
     * Called after every download outcome and returns early until the sixth. With 4 successes and
     * 2 failures, processed reaches 6 with successCount 4, so the ready report lists four entries;
     * with 0 successes it reports failure.
     */
    private void notifyIfAllAssetsReady(AdConfig config) {
        if(assetsProcessed != assetSizes.length) return;
        Logger.d("all IGA assets are ready!");

        if(successCount < 1){
            AdManager.getInstance().igaAssetsFailed(config, "assets are not downloaded!");
        }else{
            JSONArray array = new JSONArray();
            // Entries appear in the order downloads finished, not in size order.
            for (IgaAsset asset : this.assets){
                JSONObject object = new JSONObject();
                try {
                    object.put("offerId", asset.offerId);
                    object.put("path", asset.path);
                    object.put("width", asset.width);
                    object.put("height", asset.height);
                    array.put(object);
                } catch (JSONException e) {
                    Logger.printStackTrace(e);
                }
            }
            AdManager.getInstance().igaAssetsReady(config, array.toString());
        }
    }

    private void downloadAssetForNetwork(final Context context, final AdNetwork supportedNetwork, final AdConfig config){
        // Captures the list belonging to the run that scheduled this download. A later
        // downloadAssets call swaps in a new list, so the identity checks below drop callbacks
        // from the older run without touching the counters.
        final List<IgaAsset> runAssets = assets;
        Callbacks.WithSuccessAndFailure<IgaAsset, String> callback = new Callbacks.WithSuccessAndFailure<IgaAsset, String>() {
            @Override
            public void onSuccess(IgaAsset asset) {
                if (assets != runAssets) return;
                assets.add(asset);
                // Both counters are bumped before the check, so the sixth outcome sees the final
                // totals.
                successCount++;
                assetsProcessed++;
                notifyIfAllAssetsReady(config);
            }

            @Override
            public void onFailure(String message) {
                if (assets != runAssets) return;
                assetsProcessed++;
                notifyIfAllAssetsReady(config);
            }
        };

        fetchCampaignAndDownload(context, supportedNetwork, config, callback);
    }

    /**
     * Static, so it reaches the run's state only through the callbacks. Each listener outcome maps
     * to exactly one callbacks call, so every size adds one to assetsProcessed once its fetch or
     * download reports back.
     */
    private static void fetchCampaignAndDownload(final Context context, final AdNetwork supportedNetwork, final AdConfig config, final Callbacks.WithSuccessAndFailure<IgaAsset, String> callbacks){
        CampaignFetcher fetcher = new CampaignFetcher(context, supportedNetwork, config, new CampaignFetcher.CampaignListener<AdCampaign>() {
            @Override
            public void onCampaignReceived(final AdCampaign campaign) {
                // A relative folder name that is handed to AssetDownloader.
                String folderName = ".Tellalin/IGA";

                String imageFileName = CachePaths.getFileName(campaign.imageUrl);
                // The size prefix keeps the sizes apart: with size 64 and image file name "a.png"
                // the file becomes "64x64a.png".
                final String fileName = config.sWidth+"x"+config.sHeight+imageFileName;

                AssetDownloader assetDownloader = new AssetDownloader(context, campaign.imageUrl, fileName, folderName, new AssetDownloader.DownloadListener<String>() {
                    @Override
                    public void onProgress(double percentage) {

                    }

                    @Override
                    public void onDownloadSuccess(String path) {
                        Logger.d("successfully downloaded asset for "+config.sWidth+"x"+config.sHeight+": "+path);

                        IgaAsset asset = new IgaAsset();
                        asset.offerId = campaign.getOfferId();
                        asset.path = path;
                        asset.width = config.sWidth;
                        asset.height = config.sHeight;
                        callbacks.onSuccess(asset);
                    }

                    @Override
                    public void onDownloadFailed(String cause) {
                        Logger.d("failed to download asset for "+config.sWidth+"x"+config.sHeight+": "+cause);
                        callbacks.onFailure(cause);
                    }
                });
                assetDownloader.execute();
            }

            @Override
            public void onCampaignFailed(String cause) {
                // The failure is reported before it is logged, and that call may already trigger
                // the final report.
                callbacks.onFailure(cause);
                Logger.d("failed to receive campaign for "+config.sWidth+"x"+config.sHeight+": "+cause);
            }
        });
        fetcher.execute();
    }
}
