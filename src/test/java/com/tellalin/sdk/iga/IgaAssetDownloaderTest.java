/*
 * Exercises IgaAssetDownloader. It reads a branding campaign from the local server, downloads its
 * card image at six square sizes into one IGA folder, and reports the saved files to the IGA
 * delegate as a JSON array. download starts one run, waits for exactly one new delegate call, and
 * parses the JSON that follows the igaAssetsReady prefix. The tests check the listed sizes and
 * paths, that a failed size is left out, and the two failure messages.
 */
package com.tellalin.sdk.iga;

import static com.tellalin.testing.AdServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.TellalinAdNetwork;
import com.tellalin.testing.AdServerRule;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgaAssetDownloaderTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    private final List<AdNetwork> pool = List.of(new TellalinAdNetwork());

    @Before
    public void serveBrandingCampaign() throws Exception {
        // Every test starts with the lobby campaign served. The image itself is served per test,
        // and in the failure test not at all.
        serveBranding("lobby", "logo.png");
    }

    private void serveBranding(String screen, String image) throws Exception {
        // A VAST with offer id brand-9 whose single card carries the static image; only the screen
        // and the image path change between calls.
        adServer.put("vast/" + screen + "/branding.xml", "<VAST version=\"2.0\"><Ad id=\"brand-9\"><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"1\" height=\"1\">{{server}}/media/brand.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives>"
                + "<Extensions><Extension><Tellalin><Cards><Card id=\"end\" duration=\"00:00:05\" offset=\"00:00:00\">"
                + "<StaticResource creativeType=\"image/png\">{{server}}/media/" + image + "</StaticResource>"
                + "</Card></Cards></Tellalin></Extension></Extensions></InLine></Ad></VAST>");
    }

    private JSONArray download(String screen) throws Exception {
        // Counting calls first lets a second download in the same test find its own result at
        // index before.
        int before = adServer.delegate.calls().size();
        new IgaAssetDownloader().downloadAssets(adServer.app, pool, screen);
        await(() -> adServer.delegate.calls().size() == before + 1);
        String call = adServer.delegate.calls().get(before);
        assertTrue(call, call.startsWith("igaAssetsReady " + screen + " "));
        return new JSONArray(call.substring(("igaAssetsReady " + screen + " ").length()));
    }

    @Test
    public void sixSquareSizesAreDownloadedAndListed() throws Exception {
        adServer.put("media/logo.png", new byte[]{1, 2, 3});

        JSONArray assets = download("lobby");

        assertEquals(6, assets.length());
        int sizes = 0;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            assertEquals("brand-9", asset.getString("offerId"));
            int size = asset.getInt("width");
            assertEquals(size, asset.getInt("height"));
            sizes += size;
            File file = new File(asset.getString("path"));
            // Each size is saved in the IGA folder as the size, x, the size again, then the image
            // file name, for example 16x16logo.png.
            assertEquals(new File(adServer.app.getFilesDir(), ".Tellalin/IGA/" + size + "x" + size + "logo.png"), file);
            assertEquals(3, file.length());
        }
        // The widths add up to 1008, the total of the six sizes from 16 to 512.
        assertEquals(16 + 32 + 64 + 128 + 256 + 512, sizes);

        // another screen's image of the same name is fetched, not taken from the first screen's files
        serveBranding("arena", "arena/logo.png");
        adServer.put("media/arena/logo.png", new byte[]{4, 5});
        JSONArray arena = download("arena");
        assertEquals(6, arena.length());
        for (int i = 0; i < arena.length(); i++) {
            // Every file holds two bytes, which shows the arena image was fetched rather than the
            // three-byte lobby file being reused.
            assertEquals(2, new File(arena.getJSONObject(i).getString("path")).length());
        }
    }

    @Test
    public void onlyTheDownloadedSizesAreListed() throws Exception {
        adServer.put("media/logo.png", new byte[]{1});
        // a folder where the 64 and 128 images would go makes those two downloads fail
        new File(adServer.app.getFilesDir(), ".Tellalin/IGA/64x64logo.png").mkdirs();
        new File(adServer.app.getFilesDir(), ".Tellalin/IGA/128x128logo.png").mkdirs();

        JSONArray assets = download("lobby");

        // Four of the six entries remain: a size that failed is dropped from the list rather than
        // failing the whole run.
        assertEquals(4, assets.length());
        for (int i = 0; i < assets.length(); i++) {
            int size = assets.getJSONObject(i).getInt("width");
            assertTrue(size != 64 && size != 128);
        }
    }

    @Test
    public void allFailedOrNoSupportingNetworkGivesTheCause() {
        // No image is served in this test, so every size fails and the delegate gets the
        // not-downloaded message.
        new IgaAssetDownloader().downloadAssets(adServer.app, pool, "lobby");
        await(() -> adServer.delegate.calls().size() == 1);
        // This is asserted with no wait, so the empty-pool failure reaches the delegate before
        // downloadAssets returns.
        new IgaAssetDownloader().downloadAssets(adServer.app, List.of(), "lobby");

        assertEquals(List.of("igaAssetsFailed lobby assets are not downloaded!",
                "igaAssetsFailed lobby invalid or no IGA supporting ad-networks!"), adServer.delegate.calls());
    }
}
