package com.tellalin.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellalin.stubs.AdServerStandIn;
import com.tellalin.vast.model.Hotspot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VastParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String INLINE_2 = """
            <VAST version="2.0"><Ad id="ad-2"><InLine>
              <Impression>http://t/imp</Impression><Impression> </Impression>
              <Creatives><Creative><Linear>
                <Duration>00:01:15.500</Duration>
                <TrackingEvents>
                  <Tracking event="start">http://t/start</Tracking>
                  <Tracking event="complete">http://t/complete</Tracking>
                </TrackingEvents>
                <VideoClicks><ClickThrough>http://click/through</ClickThrough>
                  <ClickTracking>http://t/click</ClickTracking></VideoClicks>
                <MediaFiles>
                  <MediaFile delivery="progressive" type="video/mp4" width="640" height="360">http://m/a.mp4</MediaFile>
                  <MediaFile type="video/mp4" width="1280" height="720">http://m/b.mp4</MediaFile>
                  <MediaFile type="video/x-mp4" width="320" height="180">
                    http://m/c.mp4
                  </MediaFile>
                </MediaFiles>
              </Linear></Creative></Creatives>
              <Extensions><Extension><Tellalin>
                <vc>5</vc>
                <Analytics>ga</Analytics>
                <WebViewBaseUrl>http://base/</WebViewBaseUrl>
                <GratificationInfo>coins</GratificationInfo>
                <Is360Video>TRUE</Is360Video>
                <Video360><Hotspots>
                  <Hotspot><clickURL>http://hot/1</clickURL><pixelX>10.5</pixelX><pixelY>20</pixelY><iconURL>http://icon/1</iconURL></Hotspot>
                  <Hotspot><clickURL>http://hot/2</clickURL><pixelX>1</pixelX></Hotspot>
                </Hotspots></Video360>
                <Cards>
                  <Card id="end" duration="00:00:05" offset="00:00:00">
                    <StaticResource creativeType="image/png">http://m/card.png</StaticResource>
                    <CardClicks><CardClickThrough>tel:123</CardClickThrough>
                      <CardClickTracking>http://t/card-click</CardClickTracking></CardClicks>
                    <CardViewTracking>http://t/card-view</CardViewTracking>
                    <TrackingEvents><Tracking event="close">http://t/card-close</Tracking></TrackingEvents>
                  </Card>
                  <Card id="start" duration="00:00:03" offset="00:00:00">
                    <HTMLResource>http://m/card.html</HTMLResource>
                  </Card>
                </Cards>
              </Tellalin></Extension></Extensions>
            </InLine></Ad></VAST>
            """;

    static final String INLINE_3 = """
            <VAST version="3.0"><Ad id="ad-3"><InLine>
              <Impression>http://t/imp3</Impression>
              <Creatives><Creative><Linear skipoffset="%s">
                <Duration>00:00:20</Duration>
                <Icons><Icon offset="complete" creativeType="image/png"><StaticResource>http://icon/end</StaticResource>
                  <IconClicks><IconClickThrough>http://icon/go</IconClickThrough></IconClicks></Icon></Icons>
                <TrackingEvents><Tracking event="skip">http://t/skip</Tracking></TrackingEvents>
                <MediaFiles><MediaFile type="video/mp4" width="640" height="360">http://m/v3.mp4</MediaFile></MediaFiles>
              </Linear></Creative></Creatives>
              <Extensions><Extension><Tellalin>%s</Tellalin></Extension></Extensions>
            </InLine></Ad></VAST>
            """;

    private static VastParser parse(String tag, UrlFetcher fetcher) {
        VastParser parser = new VastParser();
        parser.parse(tag, fetcher);
        return parser;
    }

    private static VastParser parse(String tag) {
        return parse(tag, url -> {
            throw new AssertionError("nothing is fetched for inline XML");
        });
    }

    private static List<String> urls(List<VastParser.MediaFile> files) {
        return files.stream().map(VastParser.MediaFile::getUrl).toList();
    }

    @Test
    public void inlineVast2ReadsMediaTrackersExtensionsCardsAndHotspots() {
        VastParser parser = parse(INLINE_2);

        assertEquals(0, parser.getErrorCode());
        assertEquals("ad-2", parser.getAdId());
        assertEquals(75, parser.getDurationSeconds(), 0);
        assertEquals("http://click/through", parser.getClickThrough());
        // the x-mp4 file takes the place of the first mp4 one, its white space stripped
        assertEquals(Arrays.asList("http://m/c.mp4", "http://m/b.mp4"), urls(parser.getMediaFiles()));
        assertEquals("1280", parser.getMediaFiles().get(1).getWidth());
        Map<String, List<String>> trackers = parser.getTrackers();
        assertEquals(List.of("http://t/imp"), trackers.get("Impression"));
        assertEquals(List.of("http://t/start"), trackers.get("start"));
        assertEquals(List.of("http://t/complete"), trackers.get("complete"));
        assertEquals(List.of("http://t/click"), trackers.get("ClickTracking"));

        assertEquals(5, parser.getViewabilityCount(), 0);
        assertEquals("ga", parser.getAnalytics());
        assertEquals("http://base/", parser.getWebViewBaseUrl());
        assertEquals("coins", parser.getGratificationInfo());
        assertTrue(parser.is360Video());
        assertEquals(1, parser.getHotspots().size());
        Hotspot hotspot = parser.getHotspots().get(0);
        assertEquals("http://hot/1", hotspot.getClickUrl());
        assertEquals(10.5, hotspot.getPixelX(), 0);
        assertEquals(20, hotspot.getPixelY(), 0);
        assertEquals("http://icon/1", hotspot.getIconUrl());

        List<VastParser.CardAd> cards = parser.getCards();
        assertEquals(2, cards.size());
        VastParser.CardAd image = cards.get(0);
        assertEquals("end", image.getId());
        assertEquals("image", image.getCreativeType());
        assertEquals("http://m/card.png", image.getUrl());
        assertEquals(5, image.getDuration().toSeconds());
        assertEquals("tel:123", image.getClickThrough());
        assertEquals(List.of("http://t/card-click"), image.getClickTrackings());
        assertEquals(List.of("http://t/card-view"), image.getViewTrackings());
        assertEquals(List.of("http://t/card-close"), image.getTrackers().get("close"));
        assertEquals("html", cards.get(1).getCreativeType());
        assertEquals("http://m/card.html", cards.get(1).getUrl());
    }

    @Test
    public void inlineVast3ReadsSkipOffsetInTimeAndPercentFormAndTheExtensionWins() {
        VastParser time = parse(String.format(INLINE_3, "00:00:05.250", ""));
        assertEquals(0, time.getErrorCode());
        assertEquals("ad-3", time.getAdId());
        assertEquals(5000, time.getSkipOffset(), 0);
        assertEquals(20, time.getDurationSeconds(), 0);
        assertEquals(List.of("http://t/skip"), time.getTrackers().get("skip"));
        assertEquals(List.of("http://m/v3.mp4"), urls(time.getMediaFiles()));

        assertEquals(5000, parse(String.format(INLINE_3, "25%", "")).getSkipOffset(), 0);
        assertEquals(0, parse(String.format(INLINE_3, "15", "")).getSkipOffset(), 0);
        VastParser overridden = parse(String.format(INLINE_3, "25%", "<SkipOffset>50%</SkipOffset><vc>abc</vc>"));
        assertEquals(10000, overridden.getSkipOffset(), 0);
        assertEquals(0, overridden.getViewabilityCount(), 0);

        // a wrapper's percent SkipOffset comes before any duration is read
        String wrapper = "<VAST version=\"2.0\"><Ad><Wrapper><VASTAdTagURI>http://in/tag</VASTAdTagURI><Extensions>"
                + "<Extension><Tellalin><SkipOffset>10%</SkipOffset></Tellalin></Extension></Extensions></Wrapper></Ad></VAST>";
        VastParser wrapped = parse("http://wrap/tag", url -> url.equals("http://wrap/tag") ? wrapper : String.format(INLINE_3, "25%", ""));
        assertEquals(0, wrapped.getErrorCode());
        assertEquals(5000, wrapped.getSkipOffset(), 0);
    }

    @Test
    public void wrapperChainIsFollowedOverHttpAndTheHopsAccumulate() throws IOException {
        AdServerStandIn server = new AdServerStandIn(folder.getRoot(), 0).start();
        String base = server.getUrl();
        Path root = folder.getRoot().toPath();
        Files.writeString(root.resolve("first"), """
                <VAST version="2.0"><Ad id="outer"><Wrapper>
                  <VASTAdTagURI>%s/second</VASTAdTagURI>
                  <Impression>http://t/wrap1</Impression>
                  <Creatives><Creative><Linear><TrackingEvents>
                    <Tracking event="start">http://t/wrap-start</Tracking></TrackingEvents></Linear></Creative></Creatives>
                </Wrapper></Ad></VAST>""".formatted(base));
        Files.writeString(root.resolve("second"), """
                <VAST version="3.0"><Ad id="middle"><Wrapper>
                  <VASTAdTagURI>%s/inline</VASTAdTagURI>
                  <Impression>http://t/wrap2</Impression>
                </Wrapper></Ad></VAST>""".formatted(base));
        Files.writeString(root.resolve("inline"), INLINE_2);
        try {
            VastParser parser = parse(base + "/first", new HttpUrlFetcher());

            assertEquals(0, parser.getErrorCode());
            assertEquals("outer", parser.getAdId());
            assertEquals(List.of("http://t/wrap1", "http://t/wrap2", "http://t/imp"), parser.getTrackers().get("Impression"));
            assertEquals(List.of("http://t/wrap-start", "http://t/start"), parser.getTrackers().get("start"));
            assertEquals(Arrays.asList("http://m/c.mp4", "http://m/b.mp4"), urls(parser.getMediaFiles()));
            assertTrue(parser.getHtml(false, true, null).contains("\"adTagUrl\": \"" + base + "/inline\""));

            assertEquals(301, parse(base + "/missing", new HttpUrlFetcher()).getErrorCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void badInputSetsTheMatchingErrorCode() {
        assertEquals(100, parse("<VAST version=\"2.0\"><Ad>").getErrorCode());
        assertEquals(101, parse("<NotVast version=\"2.0\"/>").getErrorCode());
        assertEquals(102, parse("<VAST><Ad/></VAST>").getErrorCode());
        assertEquals(102, parse("<VAST version=\"4.0\"><Ad/></VAST>").getErrorCode());
        assertEquals(300, parse("<VAST version=\"2.0\"><Ad id=\"x\"/></VAST>").getErrorCode());
        assertEquals(301, parse("http://nowhere/tag", url -> "").getErrorCode());
        assertEquals(303, parse("<VAST version=\"3.0\"/>").getErrorCode());
        String noMp4 = "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"%s\" apiFramework=\"VPAID\" width=\"1\" height=\"1\">http://m/x</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        assertEquals(405, parse(String.format(noMp4, "application/x-shockwave-flash")).getErrorCode());
        VastParser jsVpaid = parse(String.format(noMp4, "application/javascript"));
        assertEquals(0, jsVpaid.getErrorCode());
        assertTrue(jsVpaid.hasJsVpaidNode());

        String loop = "<VAST version=\"2.0\"><Ad><Wrapper><VASTAdTagURI>http://loop/tag</VASTAdTagURI></Wrapper></Ad></VAST>";
        int[] fetches = {0};
        VastParser looping = parse("http://loop/tag", url -> {
            fetches[0]++;
            return loop;
        });
        assertEquals(302, looping.getErrorCode());
        assertEquals(6, fetches[0]);
    }

    @Test
    public void htmlPageCarriesTheInlineXmlForTheVpaidPlayer() {
        String xml = "<VAST version=\"2.0\"><Ad id='q'><InLine/></Ad></VAST>";
        VastParser parser = parse(xml);

        String page = parser.getHtml(true, false, "http://bg/poster.png");

        assertTrue(page.contains("\"adTagXML\": \"requestVASTXML\""));
        assertTrue(page.contains("callback(null, \"\\u003cVAST version=\\u00222.0\\u0022\\u003e\\u003cAd id=\\u0027q\\u0027"));
        assertTrue(page.contains("https://cdn.video.example/video-js-4.12/video.dev.js"));
        assertTrue(page.contains("poster=\"http://bg/poster.png\""));
        assertFalse(page.contains("tellalin_on_close"));
        assertFalse(page.contains("{{"));
    }
}
