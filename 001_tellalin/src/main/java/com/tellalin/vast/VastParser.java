/*
 * Parses a VAST ad response and follows wrapper documents until it reaches an inline ad, keeping
 * everything it extracts in the fields of one instance for the getters to read afterwards. parse
 * drives the loop: it fetches the XML, or takes it as given, checks the root element and version,
 * then hands the first Ad to processAd for version 2 or processAdVersion3 for version 3; both
 * return true once a non-wrapper Ad has been handled. Trackers, companions and cards from every
 * document in the chain add to the same maps and lists, while single values are overwritten only
 * when a later document carries them. The select helpers and the nested CompanionAd and CardAd
 * constructors all use the XPath object that parse creates, so parse must run first. getHtml then
 * fills the static HtmlTemplate with player markup that points at the last ad tag URI or embeds
 * the raw XML.
 */
package com.tellalin.vast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.tellalin.vast.model.Hotspot;

/**
 * The serializable state holds strings, numbers, Durations and lists built from the DOM, and no
 * field keeps a DOM node, so a parsed instance can be stored without its document. The two parser
 * objects are transient and are not carried over.
 */
public class VastParser implements Serializable {

    /**
     * Shared by every instance. Each parse call builds its own DocumentBuilder and XPath from
     * these factories.
     */
    private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    private static final XPathFactory xPathFactory = XPathFactory.newInstance();

    static {
        // Remote VAST documents must not pull in external entities
        try {
            // setFeature throws ParserConfigurationException when the parser does not recognise a
            // feature. The exception is only logged, and static initialisation carries on.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Log.debug("Exception: ", e);
        }
        // Applied whether or not the two features above were accepted.
        documentBuilderFactory.setExpandEntityReferences(false);
    }

    /**
     * Null after construction and after deserialization until parse runs. selectNode, selectText,
     * selectNodes and the nested constructors dereference xPath directly.
     */
    private transient DocumentBuilder documentBuilder;
    private transient XPath xPath;
    /**
     * Maps an event name to its URLs. Keys are "Impression", "ClickTracking" and the event
     * attribute of each Tracking element. Lists grow across the wrapper chain, so wrapper URLs
     * come before the inline ones.
     */
    private Map<String, List<String>> trackers = new HashMap<>();
    /**
     * Filled slot by slot by addMediaFile. The reference is final, but the list contents are
     * replaced and appended.
     */
    private final List<MediaFile> mediaFiles = new ArrayList<>();
    private List<CompanionAd> companionAds = new ArrayList<>();
    /**
     * Keys are "complete", "start", "creativeType", "iconClickTracking" and "iconClickThrough". A
     * value is null when its element is missing.
     */
    private final Map<String, String> icons = new HashMap<>();
    private List<CardAd> cards = new ArrayList<>();
    /**
     * These strings start as "" and are set only by parseExtensions when the matching element
     * exists, so a value from an earlier document survives unless a later one carries the same
     * element.
     */
    private String analytics = "";
    private String analyticsKey = "";
    private String analyticsData = "";
    private String nielsenKey = "";
    private String nielsenUrl = "";
    private String nielsenCi = "";
    private String nielsenCa = "";
    private String nielsenPlacementId = "";
    private String nielsenCreativeId = "";
    private String viewabilityAction = "";
    private String extraActions = "";
    private String invalidCachedOfferIds = "";
    private String gratificationInfo = "";
    private String gratificationTime = "";
    private String webViewBaseUrl = "";
    private String comscoreCampaignId = "";
    private String comscoreCreativeId = "";
    private String comscorePlacementId = "";
    /**
     * 0 means no error. Codes set here: 100 for a parse or I/O failure, 101 when there is no VAST
     * root, 102 for a missing or unsupported version, 300 when InLine is missing, 301 for empty
     * content, 302 when the wrapper limit is hit, 303 when there is no Ad, and 405 when no usable
     * Linear exists. The parse loop stops at the first non-zero code.
     */
    private int errorCode = 0;
    /**
     * vastTagUri starts as the argument to parse and is replaced by each wrapper's VASTAdTagURI.
     * It holds either a URL (it starts with "http") or raw XML. adId is taken only from the first
     * document.
     */
    private String vastTagUri, adId;
    /**
     * Paired by position with blankReplacements, so each line break and space maps to "".
     * parseMediaFiles uses the pair to strip them from video/x-mp4 URLs.
     */
    private static final String[] whitespaceChars = new String[]{"\n", "\r\n", "\r", " "};
    private static final String[] blankReplacements = new String[]{"", "", "", ""};
    private Duration duration = Duration.ZERO;
    private String clickThrough;
    /**
     * Boxed so that getSkipOffset can hand it out as is. It stays 0 when no offset is found.
     */
    private Double skipOffset = 0d;
    private double lengthSeconds = 0;
    /**
     * Read from each Companion element as integers. A missing attribute leaves its field at 0.
     */
    private static final List<String> companionAttributes = Arrays.asList("id", "width", "height", "expandedWidth", "expandedHeight");
    /**
     * Set by selectLinear when a Linear has no mp4 file but has a VPAID JavaScript or Flash file.
     * Neither flag is ever cleared.
     */
    private boolean hasJsVpaid, hasFlashVpaid;
    private String html;
    /**
     * One shared instance built with code 303 and never parsed. Its getters hand out its own
     * mutable lists, so every caller sees the same lists.
     */
    public static final VastParser ABSENT_AD = new VastParser(303);
    /**
     * Read from the "vc" extension element, with 0 passed as the fallback.
     */
    private double viewabilityCount = 0;
    /**
     * overlayAspectRatio, overlayUrl, is360Video and hotspots come only from the extension block.
     * overlayUrl stays null, not "", when the element is absent.
     */
    private double overlayAspectRatio;
    private String overlayUrl;
    private boolean is360Video;
    private List<Hotspot> hotspots = new ArrayList<>();

    public VastParser() {
        this(0);
    }

    /**
     * Used by the public constructor with 0 and by ABSENT_AD with 303.
     */
    private VastParser(int errorCode) {
        this.errorCode = errorCode;
        hasJsVpaid = false;
        hasFlashVpaid = false;
    }

    /**
     * url may be an address starting with "http", which is fetched through streamFetcher, or the
     * VAST XML itself. The loop handles at most six documents: tries runs from 1 to 6, and the
     * check tries <= 5 after the sixth pass ends it. Results are read afterwards through the
     * getters, with getErrorCode telling success from failure.
     */
    public void parse(String url, UrlFetcher streamFetcher) {
        try {
            // When the factory cannot build a parser, parse returns at once and leaves errorCode
            // unchanged, which is 0 for a new instance.
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            xPath = xPathFactory.newXPath();
        } catch (ParserConfigurationException e) {
            Log.error("Could not initialize the document builder factory!!");
            return;
        }

        vastTagUri = url;
        int tries = 0;
        boolean done = false;
        int maxTries = 5;
        // Follows wrapper tags until an inline ad is reached, an error occurs or the wrapper limit is hit
        do {
            tries++;
            // Any value starting with "http", including "https", is fetched. Any other value is
            // parsed directly as XML, which is also how a raw-XML argument is handled on the first
            // pass.
            String content = vastTagUri.startsWith("http") ? streamFetcher.fetch(vastTagUri) : vastTagUri;

            // An empty fetch result gives 301 and ends the loop without parsing.
            if (Strings.isEmpty(content)) {
                Log.error("Empty url content");
                errorCode = 301;
                break;
            }

            ByteArrayInputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(content.getBytes(Constants.CHARSET));

                Document document = documentBuilder.parse(inputStream);
                Element documentElement = document.getDocumentElement();
                // The absolute path /VAST only matches when the document's root element is named
                // VAST.
                Node vastElement = findVastRoot(documentElement);

                if (vastElement == null) {
                    Log.error("XML is not VAST");
                    errorCode = 101;
                    break;
                } else {
                    Log.debug("VAST element is present");
                    VersionValue<Double> version = readVersion(vastElement);

                    if (!version.isPresent()) {
                        Log.error("version is absent");
                        errorCode = 102;
                        break;
                    } else {

                        Log.debug("vast version ---- {}", version.getValue());

                        // intValue truncates the version: "2.0" gives case 2, "3.0" gives case 3,
                        // "2.9" also gives case 2, and "4.0" falls to the default. The default
                        // sets both 102 and done, so the loop ends either way.
                        switch (version.getValue().intValue()) {
                            case 2:
                                // Both process methods get the document element. Their absolute
                                // /VAST/Ad[1] path makes the choice of context node irrelevant.
                                done = processAd(tries, documentElement);
                                break;
                            case 3:
                                done = processAdVersion3(tries, documentElement);
                                break;
                            default:
                                Log.error("incompatible vast version");
                                errorCode = 102;
                                done = true;
                                break;
                        }
                    }
                }
            } catch (SAXException e) {
                Log.debug("Exception: ", e);
                errorCode = 100;
                break;
            } catch (IOException e) {
                Log.debug("Exception: ", e);
                errorCode = 100;
                break;
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.debug("Could not close input stream", e);
                    }
                }
            }
        } while (tries <= maxTries && !done && errorCode == 0);
        // For example, with six wrappers in a row, tries reaches 6 with done false and errorCode
        // 0, so 302 is set. Five wrappers followed by an inline ad on the sixth pass set done and
        // avoid 302.
        if (tries > maxTries && !done && errorCode == 0) {
            this.errorCode = 302;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    private Node findVastRoot(Node element) {
        return selectNode("/VAST", element);
    }

    /**
     * Returns the first match in document order. It returns null when nothing matches and also
     * when evaluation throws any exception, which is logged only at debug level. A relative
     * expression is evaluated from node, and an absolute one from node's document.
     */
    public Node selectNode(String expression, Node node) {

        try {
            NodeList nodes = (NodeList) xPath.evaluate(expression, node, XPathConstants.NODESET);

            if (nodes != null && nodes.getLength() > 0) {
                return nodes.item(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.debug("Exception: ", e);
        }

        return null;
    }

    /**
     * A missing version attribute gives null text. parse treats any absent result from
     * optionalDouble as error 102.
     */
    private VersionValue<Double> readVersion(Node node) {
        String version = selectText("@version", node);
        return Parsers.optionalDouble(version);
    }

    /**
     * Returns getTextContent of the first match: the joined descendant text for an element, or the
     * value for an attribute. It returns null when nothing matches, which is different from the ""
     * an empty element gives.
     */
    public String selectText(String expression, Node node) {
        try {
            NodeList nodes = (NodeList) xPath.evaluate(expression, node, XPathConstants.NODESET);

            if (nodes != null && nodes.getLength() > 0) {
                Log.debug("First element value: {}", nodes.item(0).getTextContent());
                return nodes.item(0).getTextContent();
            }
        } catch (Exception e) {
            Log.debug("Exception: ", e);
        }
        return null;
    }

    /**
     * Handles a version 2 document. It returns true when the first Ad has no Wrapper, even if
     * InLine is then missing (300). It returns false for a wrapper so parse fetches the next
     * document, and false with 303 when there is no Ad. This path reads no icons and no skipoffset
     * attribute, so a skip offset can come only from the extension block.
     */
    private boolean processAd(int tries, Node vastElement) {
        Node adElement = selectAd(vastElement);
        if (adElement != null) {
            Log.debug("Ad element is present");
            // Only the first document sets adId, so the outermost Ad's id is kept across the
            // chain.
            if (tries == 1) {
                updateAdId(adElement);
                Log.debug("AD ID updated to: {}", adId);
            }
            // Wrapper is checked before InLine, so an Ad containing both is treated as a wrapper.
            Node wrapperElement = selectWrapper(adElement);
            if (wrapperElement == null) {
                Log.debug("This is not a wrapper.");
                Node inlineElement = selectInline(adElement);

                if (inlineElement != null) {
                    Log.debug("This is inline VAST");
                    parseImpressions(inlineElement);

                    // selectLinear returns the first Linear with an mp4 or x-mp4 file. While
                    // scanning it may set the VPAID flags.
                    Node linearElement = selectLinear(inlineElement);
                    if (linearElement != null) {
                        // readDuration runs before parseExtensions so that a percent SkipOffset in
                        // the extension block is scaled by the real duration rather than 0.
                        readDuration(linearElement);
                        parseTracking(linearElement);
                        parseClickThrough(linearElement);
                        parseMediaFiles(linearElement);
                        parseExtensions(inlineElement);
                    } else {
                        // When only a JavaScript VPAID file exists, errorCode stays 0 with no
                        // media files, and the flag is the only record of it. A Linear with only a
                        // Flash VPAID file leads to 405.
                        if (hasJsVpaidNode()) {
                            Log.error("JS Vpaid present");
                        } else {
                            Log.error("No compatible linear node");
                            errorCode = 405;
                        }
                    }
                    // Companions are read even when no usable Linear was found.
                    parseCompanions(inlineElement);
                } else {
                    Log.error("Inline Node Absent");
                    errorCode = 300;
                }
                return true;
            } else {
                Log.debug("This is a wrapper");
                // The next pass fetches this value, or parses it as XML when it does not start
                // with "http".
                vastTagUri = this.selectVastAdTagUri(wrapperElement);
                Log.debug("VastTagURI: {}", vastTagUri);
                parseImpressions(wrapperElement);
                // Takes the first Linear by position without checking its media files, and merges
                // its tracking URLs into the shared trackers.
                Node linearElement = selectFirstLinear(wrapperElement);
                if (linearElement != null) {
                    parseTracking(linearElement);
                }
                parseCompanions(wrapperElement);
                // In version 2, wrapper extensions are read too, so cards and extension values
                // from a wrapper are kept unless the inline document replaces them.
                parseExtensions(wrapperElement);
            }
            return false;
        } else {
            Log.error("Ad element is absent");
            errorCode = 303;
            return false;
        }
    }

    /**
     * Follows the same control flow and return values as processAd. It adds icon parsing and the
     * Linear skipoffset attribute. Its wrapper branch reads icons but not extensions.
     */
    private boolean processAdVersion3(int tries, Node vastElement) {
        Node adElement = selectAd(vastElement);
        Log.debug("AdNode: {}", (adElement == null ? null : adElement.getTextContent()));
        if (adElement != null) {
            Log.debug("Ad element is present");
            if (tries == 1) {
                updateAdId(adElement);
                Log.debug("AD ID updated to: {}", adId);
            }
            Node wrapperElement = selectWrapper(adElement);
            if (wrapperElement == null) {
                Log.debug("This is inline VAST");
                Node inlineElement = selectInline(adElement);
                Log.debug("Inline node: {}", (inlineElement == null ? null : inlineElement.getTextContent()));
                if (inlineElement != null) {
                    Log.debug("This is inline VAST");
                    parseImpressions(inlineElement);
                    Node linearElement = selectLinear(inlineElement);
                    Log.debug("Supported linear node: {}", (linearElement == null ? null : linearElement.getTextContent()));
                    if (linearElement != null) {
                        // Icon values read from the inline Linear overwrite those stored from any
                        // wrapper.
                        parseIcons(linearElement);
                        readDuration(linearElement);
                        // Has to follow readDuration for percent offsets: skipoffset="50%" with
                        // Duration 00:00:30 gives 50 * 30 / 100 * 1000 = 15000. parseExtensions
                        // runs later, so a SkipOffset extension element replaces this value.
                        setSkipOffset(linearElement);
                        parseTracking(linearElement);
                        parseClickThrough(linearElement);
                        parseMediaFiles(linearElement);
                        parseExtensions(inlineElement);

                    } else {
                        if (hasJsVpaidNode()) {
                            Log.error("JS Vpaid present");
                        } else {
                            Log.error("No compatible linear node");
                            errorCode = 405;
                        }
                    }
                    parseCompanions(inlineElement);
                } else {
                    Log.error("Inline Node Absent");
                    errorCode = 300;
                }
                return true;
            } else {
                Log.debug("This is a wrapper");
                vastTagUri = selectVastAdTagUri(wrapperElement);
                Log.debug("VastTagURI: {}", vastTagUri);
                parseImpressions(wrapperElement);
                Node linearElement = selectFirstLinear(wrapperElement);
                if (linearElement != null) {
                    parseTracking(linearElement);
                }
                parseCompanions(wrapperElement);
                // When the wrapper has no Linear, every icon query has no context node and yields
                // null, so the icon keys are set to null until a later document fills them.
                parseIcons(linearElement);
            }

            return false;
        } else {
            Log.error("Ad element is absent");
            errorCode = 303;
            return false;

        }
    }

    /**
     * Takes the first Icon whose offset is "complete" and the first whose offset is "start". Click
     * URLs and creativeType are read only from the complete icon. Every call overwrites all keys
     * except creativeType.
     */
    private void parseIcons(Node linearElement) {
        Node completeIcon = selectNode("Icons/Icon[@offset=\"complete\"]", linearElement);
        Node startIcon = selectNode("Icons/Icon[@offset=\"start\"]", linearElement);
        icons.put("complete", selectText("StaticResource", completeIcon));
        if (completeIcon != null && completeIcon.getAttributes() != null && completeIcon.getAttributes().getNamedItem("creativeType") != null) {
            icons.put("creativeType", completeIcon.getAttributes().getNamedItem("creativeType").getTextContent());
        }
        icons.put("start", selectText("StaticResource", startIcon));
        icons.put("iconClickTracking", selectText("IconClicks/IconClickTracking", completeIcon));
        icons.put("iconClickThrough", selectText("IconClicks/IconClickThrough", completeIcon));
    }

    /**
     * Only the first Ad in the document is used. Any later Ad elements are never read.
     */
    private Node selectAd(Node vastElement) {
        return selectNode("/VAST/Ad[1]", vastElement);
    }

    /**
     * With no id attribute, adId keeps its previous value, which is null on the first document.
     */
    private void updateAdId(Node adElement) {
        if (adElement != null && adElement.getAttributes() != null && adElement.getAttributes().getNamedItem("id") != null) {
            this.adId = adElement.getAttributes().getNamedItem("id").getTextContent();
        }
    }

    private Node selectWrapper(Node adElement) {
        return selectNode("Wrapper", adElement);
    }

    private Node selectInline(Node adElement) {
        return selectNode("InLine", adElement);
    }

    /**
     * Creates the Impression list on first use and appends each non-blank text unchanged. Wrapper
     * impressions therefore come before the inline ones, and duplicates are kept.
     */
    private void parseImpressions(Node inLineElement) {

        try {
            List<String> impressions = trackers.get("Impression");
            if (impressions == null) {
                impressions = new ArrayList<>();
                trackers.put("Impression", impressions);
            }

            NodeList impressionNodes = (NodeList) xPath.evaluate("Impression", inLineElement, XPathConstants.NODESET);
            for (int i = 0; i < impressionNodes.getLength(); ++i) {
                String impression = impressionNodes.item(i).getTextContent();
                if (Strings.isNotBlank(impression)) {
                    impressions.add(impression);
                }
            }

            Log.debug("Impressions: {}", impressions);

        } catch (XPathExpressionException e) {
            Log.debug("Exception: ", e);
        }
    }

    /**
     * Scans the Linear elements in order and returns the first with an mp4 file, falling back to
     * x-mp4. A Linear before the match that lacks both is checked for VPAID files. Linears after
     * the match are not examined. For example, [VPAID-only Linear, mp4 Linear] returns the second
     * and sets hasJsVpaid. Returns null when none qualifies or the expression fails.
     */
    private Node selectLinear(Node inLineElement) {
        try {
            NodeList creativeNodes = (NodeList) xPath.evaluate("Creatives/Creative/Linear", inLineElement, XPathConstants.NODESET);

            for (int i = 0; i < creativeNodes.getLength(); i++) {
                Node linearNode = creativeNodes.item(i);

                String mediaFileUrl = selectText("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode);

                if (mediaFileUrl == null)
                    mediaFileUrl = selectText("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode);

                if (mediaFileUrl != null) {
                    Log.debug("Valid linear node: {}", mediaFileUrl);
                    return linearNode;
                } else {
                    // Both VPAID checks run, so a Linear holding JavaScript and Flash VPAID files
                    // sets both flags.
                    mediaFileUrl = selectText("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode);
                    if (mediaFileUrl != null) {
                        Log.debug("Valid JS vpaid linearNode : {}", mediaFileUrl);
                        hasJsVpaid = true;
                    }
                    mediaFileUrl = selectText("MediaFiles/MediaFile[@type=\"application/x-shockwave-flash\" and @apiFramework=\"VPAID\" ]", linearNode);
                    if (mediaFileUrl != null) {
                        Log.debug("Vpaid type application/javascript : {}", mediaFileUrl);
                        hasFlashVpaid = true;
                    }
                }
            }

        } catch (XPathExpressionException e) {
            Log.debug("Exception: ", e);
        }
        return null;
    }

    private void readDuration(Node linearElement) {
        this.duration = VastParser.parseDuration(selectText("Duration", linearElement));
    }

    /**
     * Splits on ':' or '.' and uses the first three parts as hours, minutes and seconds.
     * "00:01:30.500" gives [00, 01, 30, 500], which is 1 min 30 s with the fraction ignored. "90"
     * has one part and gives ZERO, as does null. A non-numeric part takes the 0 fallback passed to
     * Parsers.toLong.
     */
    public static Duration parseDuration(String duration) {
        Duration ret = Duration.ZERO;
        if (duration != null) {
            String[] parts = duration.split(":|\\.");
            if (parts.length < 3) {
                ret = Duration.ZERO;
            } else {
                Long hours = Parsers.toLong(parts[0], 0L);
                Long minutes = Parsers.toLong(parts[1], 0L);
                Long seconds = Parsers.toLong(parts[2], 0L);

                ret = Duration.hours(hours).minutes(minutes).seconds(seconds);

                Log.debug("Duration: {}", ret.toSeconds());
            }
        }
        return ret;
    }

    /**
     * Returns null only when the expression throws, and an empty NodeList when nothing matches, so
     * callers check for null before looping.
     */
    private NodeList selectNodes(String expression, Node node) {
        NodeList nodes = null;
        try {
            nodes = (NodeList) xPath.evaluate(expression, node, XPathConstants.NODESET);

        } catch (XPathExpressionException e) {
            Log.debug("Exception: ", e);
        }

        return nodes;
    }

    /**
     * Appends each Tracking URL under its event name, keeping duplicates and document order. Each
     * Tracking element is assumed to have an event attribute, because the attribute lookup is
     * dereferenced without a check.
     */
    private void parseTracking(Node linearElement) {
        try {
            NodeList trackingNodes = (NodeList) xPath.evaluate("TrackingEvents/Tracking", linearElement, XPathConstants.NODESET);

            for (int i = 0; i < trackingNodes.getLength(); ++i) {
                Node trackingNode = trackingNodes.item(i);
                String event = trackingNode.getAttributes().getNamedItem("event").getTextContent();

                Log.debug("Node event: {}", event);

                if (trackers.get(event) == null) {
                    trackers.put(event, new ArrayList<String>());
                }
                trackers.get(event).add(trackingNode.getTextContent());
            }

            // Creates the ClickTracking key even when there are no click URLs, so it exists after
            // any Linear has been processed.
            if (trackers.get("ClickTracking") == null) {
                trackers.put("ClickTracking", new ArrayList<String>());
            }
            NodeList clickTrackings = (NodeList) xPath.evaluate("VideoClicks/ClickTracking", linearElement, XPathConstants.NODESET);
            for (int i = 0; i < clickTrackings.getLength(); ++i) {
                String clickTracking = clickTrackings.item(i).getTextContent();
                // Only empty text is skipped here. Whitespace-only text is kept, whereas
                // parseImpressions drops blank text.
                if (Strings.isNotEmpty(clickTracking)) {
                    trackers.get("ClickTracking").add(clickTracking);
                    Log.debug("Click Tracking: {}", clickTracking);
                }
            }
        } catch (XPathExpressionException e) {
            Log.debug("Exception: ", e);
        }

        // The guard avoids building the map's string form when debug logging is off.
        if (Log.isDebugEnabled()) {
            Log.debug("Trackers: {}", trackers);
        }
    }

    /**
     * Overwritten on each call, and only inline Linears call it. It is null when the element is
     * absent.
     */
    private void parseClickThrough(Node linearElement) {
        this.clickThrough = selectText("VideoClicks/ClickThrough", linearElement);
        Log.debug("Click Through: {}", clickThrough);
    }

    /**
     * Reads the first custom extension block under Extensions/Extension. When the block is absent,
     * nothing changes. Inside it, each field changes only when its element exists, and cards and
     * hotspots are appended.
     */
    private void parseExtensions(Node rootNode) {
        Node tellalinExtensions = selectNode("Extensions/Extension/Tellalin", rootNode);
        if (tellalinExtensions != null) {
            NodeList cardNodes = selectNodes("Cards/Card", tellalinExtensions);
            Log.debug("CardNodes are {}", cardNodes);
            if (cardNodes != null) {
                for (int i = 0; i < cardNodes.getLength(); i++) {
                    Log.debug("Media Node is {}", cardNodes.item(i));
                    // Each Card needs id, duration and offset attributes, as the CardAd
                    // constructor dereferences all three.
                    cards.add(new CardAd(cardNodes.item(i),this));
                }
            }
            Node vcNode = selectNode("vc", tellalinExtensions);

            if (vcNode != null) {
                viewabilityCount = Parsers.toDouble(vcNode.getTextContent(), 0d);
            }
            Node skipOffsetNode = selectNode("SkipOffset", tellalinExtensions);
            if (skipOffsetNode != null) {
                // Because parseExtensions runs after setSkipOffset, this element wins over the
                // Linear's skipoffset attribute.
                setSkipOffset(skipOffsetNode.getTextContent());
            }
            Node analyticsNode = selectNode("Analytics", tellalinExtensions);
            if (analyticsNode != null) {
                analytics = analyticsNode.getTextContent();
            }
            Node analyticsKeyNode = selectNode("AnalyticsKey", tellalinExtensions);
            if (analyticsKeyNode != null) {
                analyticsKey = analyticsKeyNode.getTextContent();
            }
            Node analyticsDataNode = selectNode("AnalyticsData", tellalinExtensions);
            if (analyticsDataNode != null) {
                analyticsData = analyticsDataNode.getTextContent();
            }
            Node nielsenKeyNode = selectNode("NielsenKey", tellalinExtensions);
            if (nielsenKeyNode != null) {
                nielsenKey = nielsenKeyNode.getTextContent();
            }
            Node nielsenUrlNode = selectNode("NielsenUrl", tellalinExtensions);
            if (nielsenUrlNode != null) {
                nielsenUrl = nielsenUrlNode.getTextContent();
            }
            Node nielsenCiNode = selectNode("NielsenCI", tellalinExtensions);
            if (nielsenCiNode != null) {
                nielsenCi = nielsenCiNode.getTextContent();
            }
            Node nielsenCaNode = selectNode("NielsenCA", tellalinExtensions);
            if (nielsenCaNode != null) {
                nielsenCa = nielsenCaNode.getTextContent();
            }
            Node nielsenPlacementIdNode = selectNode("NielsenPlacementId", tellalinExtensions);
            if (nielsenPlacementIdNode != null) {
                nielsenPlacementId = nielsenPlacementIdNode.getTextContent();
            }
            Node nielsenCreativeIdNode = selectNode("NielsenCreativeId", tellalinExtensions);
            if (nielsenCreativeIdNode != null) {
                nielsenCreativeId = nielsenCreativeIdNode.getTextContent();
            }
            Node viewabilityActionNode = selectNode("ViewabilityAction", tellalinExtensions);
            if (viewabilityActionNode != null) {
                viewabilityAction = viewabilityActionNode.getTextContent();
            }
            Node extraActionsNode = selectNode("ExtraActions", tellalinExtensions);
            if (extraActionsNode != null) {
                extraActions = extraActionsNode.getTextContent();
            }
            Node invalidCachedOfferIdsNode = selectNode("InvalidCachedOfferIds", tellalinExtensions);
            if (invalidCachedOfferIdsNode != null) {
                invalidCachedOfferIds = invalidCachedOfferIdsNode.getTextContent();
            }
            Node gratificationInfoNode = selectNode("GratificationInfo", tellalinExtensions);
            if (gratificationInfoNode != null) {
                gratificationInfo = gratificationInfoNode.getTextContent();
            }
            Node gratificationTimeNode = selectNode("GratificationTime", tellalinExtensions);
            if (gratificationTimeNode != null) {
                gratificationTime = gratificationTimeNode.getTextContent();
            }
            Node webViewBaseUrlNode = selectNode("WebViewBaseUrl", tellalinExtensions);
            if (webViewBaseUrlNode != null) {
                webViewBaseUrl = webViewBaseUrlNode.getTextContent();
            }
            Node comscoreCampaignIdNode = selectNode("ComscoreCampaignId", tellalinExtensions);
            if (comscoreCampaignIdNode != null) {
                comscoreCampaignId = comscoreCampaignIdNode.getTextContent();
            }
            Node comscoreCreativeIdNode = selectNode("ComscoreCreativeId", tellalinExtensions);
            if (comscoreCreativeIdNode != null) {
                comscoreCreativeId = comscoreCreativeIdNode.getTextContent();
            }
            Node comscorePlacementIdNode = selectNode("ComscorePlacementId", tellalinExtensions);
            if (comscorePlacementIdNode != null) {
                comscorePlacementId = comscorePlacementIdNode.getTextContent();
            }
            Node adOverlayNode = selectNode("AdOverlay", tellalinExtensions);
            if (adOverlayNode != null) {
                Node adOverlayDimensionRatioNode = selectNode("AdOverlayDimensionRatio", adOverlayNode);
                if (adOverlayDimensionRatioNode != null) {
                    // Double.valueOf throws NumberFormatException on non-numeric text. parse
                    // catches only SAX and I/O exceptions, so the exception leaves parse.
                    overlayAspectRatio = Double.valueOf(adOverlayDimensionRatioNode.getTextContent());
                }
                Node adOverlayUrlNode = selectNode("AdOverlayUrl", adOverlayNode);
                if (adOverlayUrlNode != null) {
                    overlayUrl = adOverlayUrlNode.getTextContent();
                }
            }
            Node is360VideoNode = selectNode("Is360Video", tellalinExtensions);
            if (is360VideoNode != null) {
                // Boolean.valueOf gives true only for "true" in any letter case. Any other text
                // gives false.
                is360Video = Boolean.valueOf(is360VideoNode.getTextContent());
            }
            Node video360Node = selectNode("Video360", tellalinExtensions);
            if (video360Node != null) {
                NodeList hotspotNodes = selectNodes("Hotspots/Hotspot", video360Node);
                if (hotspotNodes != null) {
                    for (int i = 0; i < hotspotNodes.getLength(); i++) {
                        Node hotspot = hotspotNodes.item(i);
                        String clickUrl = selectText("clickURL", hotspot);
                        String pixelX = selectText("pixelX", hotspot);
                        String pixelY = selectText("pixelY", hotspot);
                        String iconUrl = selectText("iconURL", hotspot);

                        // A hotspot is added only when all four child elements exist.
                        // Double.parseDouble throws on non-numeric pixel text.
                        if (clickUrl != null && pixelX != null && pixelY != null && iconUrl != null) {
                            Hotspot tempHotspot = new Hotspot(clickUrl, Double.parseDouble(pixelX), Double.parseDouble(pixelY), iconUrl);
                            Log.debug("Hospot data : ", tempHotspot);
                            hotspots.add(tempHotspot);
                        } else {
                            Log.debug("Hotspots data : XML parsing issue");
                        }
                    }
                }
            }

        }

    }

    /**
     * Adds mp4 files at indices 0..n-1, then x-mp4 files again from index 0, so each x-mp4
     * replaces the mp4 in the same slot. With 3 mp4 and 2 x-mp4 files, slots 0 and 1 hold x-mp4
     * and slot 2 keeps its mp4.
     */
    private void parseMediaFiles(Node linearElement) {
        try {
            NodeList mediaFileNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearElement, XPathConstants.NODESET);

            Log.debug("MediaNodes are {}", mediaFileNodes);
            for (int i = 0; i < mediaFileNodes.getLength(); ++i) {
                Log.debug("Media Node is {}", mediaFileNodes.item(i));
                addMediaFile(mediaFileNodes.item(i), i);
            }
            NodeList alterNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearElement, XPathConstants.NODESET);
            for (int i = 0; i < alterNodes.getLength(); ++i) {
                Node alternative = alterNodes.item(i);
                // Strips line breaks and spaces from the DOM node's own text, so the MediaFile
                // built next reads the cleaned URL. mp4 entries are not stripped.
                alternative.setTextContent(Strings.replaceEach(alternative.getTextContent(), whitespaceChars, blankReplacements));

                addMediaFile(alternative, i);
            }

        } catch (XPathExpressionException e) {
            Log.debug("Exception: ", e);
        }

        if (Log.isDebugEnabled()) {
            Log.debug("Media Files: {}", mediaFiles);
        }
    }

    /**
     * Replaces the entry when the slot already exists and appends otherwise. Both loops start at
     * 0, so indices never skip past the end of the list.
     */
    private void addMediaFile(Node mediaFileNode, int index) {
        if (mediaFileNode == null) {
            return;
        }
        if (mediaFiles.size() > index) {
            mediaFiles.set(index, new MediaFile(mediaFileNode));
        } else {
            mediaFiles.add(new MediaFile(mediaFileNode));
        }
    }

    /**
     * Collects every Companion under any Creative. Companions from wrappers and the inline ad are
     * all appended to the same list.
     */
    private void parseCompanions(Node rootNode) {
        try {
            NodeList companionNodes = (NodeList) xPath.evaluate("Creatives/Creative/CompanionAds/Companion", rootNode, XPathConstants.NODESET);

            for (int i = 0; i < companionNodes.getLength(); ++i) {
                Node companionRoot = companionNodes.item(i);
                Log.debug("Processing Companion Node: {}", companionRoot.getTextContent());
                addCompanion(companionRoot);
            }

        } catch (XPathExpressionException e) {
            Log.debug("Exception: ", e);
        }

        if (Log.isDebugEnabled()) {
            Log.debug("Companion Ads: {}", companionAds);
        }
    }


    private void addCompanion(Node companionRoot) {
        CompanionAd companionAd = new CompanionAd(companionRoot,this);
        companionAds.add(companionAd);
    }

    /**
     * Returns null when the wrapper has no VASTAdTagURI.
     */
    private String selectVastAdTagUri(Node wrapperElement) {
        return selectText("VASTAdTagURI", wrapperElement);
    }

    private Node selectFirstLinear(Node wrapperElement) {
        return selectNode("Creatives/Creative/Linear[1]", wrapperElement);
    }

    /**
     * Reads the lowercase skipoffset attribute. When it is absent, the previous offset is kept.
     */
    private void setSkipOffset(Node linearElement) {
        Node skipOffsetNode = linearElement.getAttributes() != null ? linearElement.getAttributes().getNamedItem("skipoffset") : null;
        if (skipOffsetNode != null) {
            setSkipOffset(skipOffsetNode.getTextContent());
        }
    }

    /**
     * The stored value is in milliseconds. Blank input gives 0. "25%" with a 20 s duration gives
     * 25 * 20 / 100 * 1000 = 5000. "00:00:05" gives 5000, any fraction after a '.' is dropped, and
     * fewer than three parts gives 0. A percent value read before the duration gives 0.
     */
    private void setSkipOffset(String skipOffset){
        if(Strings.isBlank(skipOffset)) {
            this.skipOffset = (double) Duration.ZERO.toMillis();
        } else if(skipOffset.endsWith("%")) {
            // A non-numeric percentage takes the 0 fallback, which gives an offset of 0.
            double percentOffset = Parsers.toDouble(skipOffset.substring(0, skipOffset.length() - 1), 0d);
            this.skipOffset = (percentOffset * getDurationSeconds()) / 100 * 1000.0;
        } else{
            String[] parts = skipOffset.split(":|\\.");
            if (parts.length < 3) {
                this.skipOffset = (double) Duration.ZERO.toMillis();
            } else {
                Long hours = Parsers.toLong(parts[0], 0L);
                Long minutes = Parsers.toLong(parts[1], 0L);
                Long seconds = Parsers.toLong(parts[2], 0L);

                this.skipOffset = (double) Duration.hours(hours).minutes(minutes).seconds(seconds).toMillis();
            }
        }
    }

    /**
     * Needs parse to have set vastTagUri. Null arguments become false, false and the default
     * poster. The result is stored in html and also returned.
     */
    private String buildHtml(Boolean prefersHttpsContent, Boolean userInjectsClose, String userBackgroundUrl) {
        String showCloseButtonJS = "";
        String isEmptyURLJS = "";
        String closeButtonHtml = "";

        String template = HtmlTemplate.getTemplate();
        String videoUrl = "", vastXml = "", adTag;

        videoUrl = vastTagUri.startsWith("http") ? vastTagUri : "";
        vastXml = vastTagUri.startsWith("http") ? "" : vastTagUri;

        if(userInjectsClose == null){
            userInjectsClose = false;
        }

        if(prefersHttpsContent == null){
            prefersHttpsContent = false;
        }
        final String baseUrl = prefersHttpsContent ? "https://cdn.video.example/video-js-4.12" :
               "http://cdn.video.example/video-js-4.12";

        if(userBackgroundUrl == null) {
            userBackgroundUrl = baseUrl + "/poster.png";
        }

        // Adds script that removes the video element and then asks the host to close, first
        // through an Android bridge, then through window.external.notify.
        if(userInjectsClose) {
            showCloseButtonJS =
                    "            <script type=\"text/javascript\">" +
                            "                    function is_tellalin_sdk() {" +
                            "                        return true;" +
                            "                    }" +
                            "                    function tellalin_on_close() {" +
                            "                        $(\"#tellalin-video\").remove();" +
                            "                        if (typeof(Android) != \"undefined\" && Android.closeInterstitial) {" +
                            "                            Android.closeInterstitial();" +
                            "                        } else {" +
                            "                            if (window.external && window.external.notify) {" +
                            "                                window.external.notify(\"closeInterstitial\");" +
                            "                            }" +
                            "                        }" +
                            "                    }" +
                            "            </script>";
        }

        if (Strings.isEmpty(videoUrl)) {
            // The player fetches the embedded XML through this callback. The callback runs after a
            // zero-delay timeout with the escaped XML as its string result.
            isEmptyURLJS =
                    "            <script type=\"text/javascript\">" +
                            "                    function requestVASTXML(callback) {" +
                            "                        setTimeout(function () {" +
                            "                            callback(null, \"" + escapeForScript(vastXml) + "\");" +
                            "                        }, 0);" +
                            "                    }" +
                            "            </script>";
        }

        // With no URL, the player is pointed at the requestVASTXML callback by name. Otherwise it
        // gets the escaped URL.
        if (Strings.isEmpty(videoUrl)) {
            adTag = "\"adTagXML\": \"requestVASTXML\"";
        } else {
            adTag = "\"adTagUrl\": \"" + escapeForScript(videoUrl) + "\"";
        }

        if(userInjectsClose) {
            closeButtonHtml =
                    "            <span id=\"close\" onclick=\"tellalin_on_close()\"></span>";
        }
        // Placeholders and values are paired by position. The template holds "{{{vastClient}}", so
        // replacing "{{vastClient}}" leaves the leading "{" to open the vastClient object, for
        // example {"adTagUrl": "x","adsCancelTimeout":200000,…}.
        html = Strings.replaceEach(template, new String[]{"{{VIDEO_JS_BASE}}",
                        "{{showCloseButtonJS}}", "{{isEmptyURLJS}}", "{{closeButtonHtml}}",
                        "{{vastClient}}", "{{videoWapBackgroundImage}}"},
                new String[]{baseUrl, showCloseButtonJS, isEmptyURLJS, closeButtonHtml, adTag,
                        userBackgroundUrl});
        return html;

    }

    private static String escapeForScript(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * duration is 0 until readDuration runs on an inline linear.
     */
    public double getDurationSeconds(){
        return duration.toSeconds();
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    /**
     * Built from one MediaFile element. The URL is the element's text. delivery, bitrate, scalable
     * and maintainAspectRatio stay null when their attribute is missing.
     */
    public static class MediaFile implements Serializable {

        private String url;
        private String delivery;
        private String type;
        private String bitrate;
        private String width;
        private String height;
        private Boolean scalable;
        private Boolean maintainAspectRatio;

        MediaFile(Node creativeNode) {
            NamedNodeMap attributes;
            this.url = creativeNode.getTextContent();
            attributes = creativeNode.getAttributes();

            if (attributes.getNamedItem("delivery") != null)
                this.delivery = attributes.getNamedItem("delivery").getTextContent();

            // type, width and height are read without a null check, so each MediaFile element must
            // carry all three.
            this.type = attributes.getNamedItem("type").getTextContent();

            if (attributes.getNamedItem("bitrate") != null)
                this.bitrate = attributes.getNamedItem("bitrate").getTextContent();

            this.width = attributes.getNamedItem("width").getTextContent();
            this.height = attributes.getNamedItem("height").getTextContent();

            if (attributes.getNamedItem("scalable") != null)
                this.scalable = Boolean.parseBoolean(attributes.getNamedItem("scalable").getTextContent());

            if (attributes.getNamedItem("maintainAspectRatio") != null)
                this.maintainAspectRatio = Boolean.parseBoolean(attributes.getNamedItem("maintainAspectRatio").getTextContent());

        }

        public String getUrl() {
            return url;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }
    }

    public static class CompanionAd implements Serializable {
        private int id, width, height, expandedWidth, expandedHeight;
        private String staticResource, creativeType, altText;
        private Map<String, List<String>> trackingEvents = new HashMap<>();
        private List<String> clickTrackings = new ArrayList<>();

        private String clickThrough;

        /**
         * Parses each listed attribute as an int with fallback 0, matching names without regard to
         * case. It uses the parser's XPath, so parse must have created it.
         */
        public CompanionAd(Node companionNode, VastParser parser) {

            NamedNodeMap attributes = companionNode.getAttributes();

            for (String attribute : companionAttributes) {
                Node attributeNode = attributes.getNamedItem(attribute);

                Log.debug("Attribute Value: {}", attributeNode == null ? null : attributeNode.getTextContent());
                if (attributeNode != null) {
                    if ("id".equalsIgnoreCase(attribute)) {
                        id = Parsers.toInt(attributeNode.getTextContent(), 0);
                    } else if ("width".equalsIgnoreCase(attribute)) {
                        width = Parsers.toInt(attributeNode.getTextContent(), 0);
                    } else if ("height".equalsIgnoreCase(attribute)) {
                        height = Parsers.toInt(attributeNode.getTextContent(), 0);
                    } else if ("expandedWidth".equalsIgnoreCase(attribute)) {
                        expandedWidth = Parsers.toInt(attributeNode.getTextContent(), 0);
                    } else if ("expandedHeight".equalsIgnoreCase(attribute)) {
                        expandedHeight = Parsers.toInt(attributeNode.getTextContent(), 0);
                    }
                }
            }

            try {
                // XPathConstants.NODE returns the first match, or null when there is none.
                Node staticResourceNode = (Node) parser.xPath.evaluate("StaticResource", companionNode, XPathConstants.NODE);
                if (staticResourceNode != null) {
                    staticResource = staticResourceNode.getTextContent();
                    if (staticResourceNode.getAttributes() != null && staticResourceNode.getAttributes().getNamedItem("creativeType") != null)
                        creativeType = staticResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                }
            } catch (XPathExpressionException e) {
                Log.debug("Exception: ", e);
            }

            String altText = parser.selectText("AltText", companionNode);
            if(altText != null) {
                this.altText = altText;
            }

            try {
                // Groups Tracking URLs by event attribute, like parseTracking. Every Tracking
                // element must carry an event attribute.
                NodeList trackingEvents = (NodeList) parser.xPath.evaluate("TrackingEvents/Tracking", companionNode, XPathConstants.NODESET);
                for (int i = 0; i < trackingEvents.getLength(); ++i) {
                    Node trackingNode = trackingEvents.item(i);
                    String event = trackingNode.getAttributes().getNamedItem("event").getTextContent();

                    if (this.trackingEvents.get(event) == null) {
                        this.trackingEvents.put(event, new ArrayList<String>());
                    }
                    this.trackingEvents.get(event).add(trackingNode.getTextContent());
                }

            } catch (XPathExpressionException e) {
                Log.debug("Exception: ", e);
            }
            String clickThrough = parser.selectText("CompanionClickThrough", companionNode);
            if(clickThrough != null) {
                this.clickThrough = clickThrough;
            }

            // selectText returns only the first match, so at most one click tracking URL is kept.
            String clickTracking = parser.selectText("CompanionClickTracking", companionNode);
            if(clickTracking != null) {
                this.clickTrackings.add(clickTracking);
            }
        }

    }

    /**
     * Built from one Card element of the extension block. url and creativeType stay "" when
     * neither resource element is present.
     */
    public static class CardAd implements Serializable{
        private String id;
        private Duration duration;
        private Duration offset;
        private String url = "";
        private String creativeType = "";
        private List<String> clickTrackings = new ArrayList<>();
        private String clickThrough = "";
        private List<String> viewTrackings = new ArrayList<>();
        private String customData = "";
        private HashMap<String, List<String>> trackers = new HashMap<String, List<String>>();

        @Override
        public String toString() {
            return "Card{" +
                    "id='" + id + '\'' +
                    ", duration=" + duration +
                    ", offset=" + offset +
                    ", url='" + url + '\'' +
                    ", creativeType='" + creativeType + '\'' +
                    ", clickTracking=" + clickTrackings +
                    ", clickThrough='" + clickThrough + '\'' +
                    ", viewTracking=" + viewTrackings +
                    ", customData='" + customData + '\'' +
                    ", trackers=" + trackers +
                    '}';
        }

        CardAd(Node cNode, VastParser parser) {
            NamedNodeMap attributes = cNode.getAttributes();

            // id, duration and offset are required attributes. duration and offset use
            // parseDuration, so anything with fewer than three parts becomes ZERO.
            this.id = attributes.getNamedItem("id").getNodeValue();
            this.duration = VastParser.parseDuration(attributes.getNamedItem("duration").getNodeValue());
            this.offset = VastParser.parseDuration(attributes.getNamedItem("offset").getNodeValue());

            Node staticResourceNode = parser.selectNode("StaticResource", cNode);
            Node htmlResourceNode;
            if (staticResourceNode != null) {
                this.url = staticResourceNode.getTextContent();
                // "image" is set whenever a creativeType attribute exists, whatever its value.
                if (staticResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                    this.creativeType = "image";
                }
            } else if ((htmlResourceNode = parser.selectNode("HTMLResource", cNode)) != null) {
                this.url = htmlResourceNode.getTextContent();
                this.creativeType = "html";
            }


            Node cardClicksNodes = parser.selectNode("CardClicks", cNode);
            if (cardClicksNodes != null) {
                Node clickThroughNode = parser.selectNode("CardClickThrough", cardClicksNodes);
                if (clickThroughNode != null) {
                    this.clickThrough = clickThroughNode.getTextContent();
                }
                NodeList clickTrackingNodes = parser.selectNodes("CardClickTracking", cardClicksNodes);
                if (clickTrackingNodes != null) {
                    for (int i = 0; i < clickTrackingNodes.getLength(); i++) {
                        this.clickTrackings.add(clickTrackingNodes.item(i).getTextContent());
                    }
                }
            }
            NodeList viewTrackingNodes = parser.selectNodes("CardViewTracking", cNode);
            if (viewTrackingNodes != null) {
                for (int i = 0; i < viewTrackingNodes.getLength(); i++) {
                    this.viewTrackings.add(viewTrackingNodes.item(i).getTextContent());
                }
            }

            Node customDataNode = parser.selectNode("CustomData", cNode);
            if (customDataNode != null) {
                this.customData = customDataNode.getTextContent();
            }
            NodeList trackEvents = parser.selectNodes("TrackingEvents/Tracking", cNode);
            if (trackEvents != null) {
                for (int i = 0; i < trackEvents.getLength(); i++) {
                    // A Tracking element without an event attribute is grouped under the key "".
                    String event = "";
                    String trackTag = trackEvents.item(i).getTextContent();
                    NamedNodeMap attrs = trackEvents.item(i).getAttributes();
                    if (attrs.getNamedItem("event") != null) {
                        event = attrs.getNamedItem("event").getTextContent();
                    }
                    List<String> trackList = trackers.get(event);
                    if (trackList == null) {
                        // A new mutable list seeded with the first URL, so later URLs for the same
                        // event can be appended.
                        trackers.put(event, new ArrayList<String>(Collections.singletonList(trackTag)));
                    } else {
                        trackList.add(trackTag);
                    }
                }
            }
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getCreativeType() {
            return creativeType;
        }

        public List<String> getClickTrackings() {
            return clickTrackings;
        }

        public String getClickThrough() {
            return clickThrough;
        }

        public Duration getDuration() {
            return duration;
        }

        public List<String> getViewTrackings() {
            return viewTrackings;
        }

        public String getCustomData() {
            return customData;
        }

        public HashMap<String, List<String>> getTrackers() {
            return trackers;
        }
    }

    /**
     * The template is assembled once during class initialisation: head, scripts, the two script
     * placeholders, styles, the close-button placeholder, the video element and a completion
     * script. buildHtml fills the placeholders.
     */
    public static class HtmlTemplate implements Serializable {

        private static String template = "<html>" +
                "    <head>" +
                "        <meta charset=\"utf-8\" />" +
                "        <title>Ad Video</title>";

        static {
            template +=
                    "            <link href=\"{{VIDEO_JS_BASE}}/video-js.css\" rel=\"stylesheet\">" +
                            "            <script src=\"{{VIDEO_JS_BASE}}/video.dev.js\" type=\"text/javascript\"></script>" +
                            "            <link href=\"{{VIDEO_JS_BASE}}/vpaid/videojs.vast.vpaid.min.css\" rel=\"stylesheet\">" +
                            "            <script src=\"{{VIDEO_JS_BASE}}/vpaid/videojs_4.vast.vpaid.js\"></script>";

            template += "        <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.0/jquery.min.js\"></script>" +
                    "        <script type=\"text/javascript\">" +
                    "                window.name = \"tellalin_video_window\";" +
                    "                console.log(window.name);" +
                    "        </script>";

            // Filled with the close-button script when the caller asks for one, and with ""
            // otherwise.
            template += "{{showCloseButtonJS}}";
            // Filled with the requestVASTXML script only when the ad tag is raw XML.
            template += "{{isEmptyURLJS}}";

            template +=
                    "        <style type=\"text/css\">" +
                            "        .description {" +
                            "            background-color: #eee;" +
                            "            border: 1px solid #777;" +
                            "            padding: 10px;" +
                            "            font-size: .8em;" +
                            "            line-height: 1.5em;" +
                            "            font-family: Verdana, sans-serif;" +
                            "        }" +
                            "        .example-video-container {" +
                            "            display: inline-block;" +
                            "        }" +
                            "        #close {" +
                            "            display: block;" +
                            "            position: fixed;" +
                            "            width: 30px;" +
                            "            height: 30px;" +
                            "            top: 2px;" +
                            "            right: 2px;" +
                            "            background: url(http://icons.iconarchive.com/icons/kyo-tux/delikate/512/Close-icon.png);" +
                            "            background-size: 100% 100%;" +
                            "            background-repeat: no-repeat;" +
                            "            z-index: 1000000;" +
                            "        }" +
                            "        </style>" +
                            "    </head>" +
                            "    <body>";

            template += "{{closeButtonHtml}}";

            // data-setup passes the player's options as JSON. "{{vastClient}}" is preceded by an
            // extra "{" that becomes the opening brace of the vastClient object.
            template +=
                    "            <div class=\"tellalin-video-container\" id=\"tellalin-video-container\" style=\"opacity: 100\">" +
                            "                <video name=\"tellalin-video\" id=\"tellalin-video\" class=\"video-js vjs-default-skin vjs-fullscreen\" autoplay controls preload=\"auto\"" +
                            "                poster=\"{{videoWapBackgroundImage}}\"" +
                            "                data-setup='{\"plugins\": {\"vastClient\":{{{vastClient}},\"adsCancelTimeout\":200000,\"adsEnabled\":true,\"vpaidFlashLoaderPath\": \"{{VIDEO_JS_BASE}}/vpaid/VPAIDFlash.swf\"}}}'>";

            template += "                    <source src=\"{{VIDEO_JS_BASE}}/loading.mp4\" type='video/mp4' />";

            template += "                    <source src=\"http://video-js.zencoder.com/oceans-clip.webm\" type='video/webm' />" +
                    "                    <source src=\"http://video-js.zencoder.com/oceans-clip.ogv\" type='video/ogg' />" +
                    "                    <p>Video Playback Not Supported</p>" +
                    "                </video>" +
                    "            </div>" +
                    "<script>" +
                    "                function tellalinOnComplete() {\n" +
                    "                    if (typeof(Android) != \"undefined\" && Android.gratifyInterstitial) {\n" +
                    "                        Android.gratifyInterstitial();\n" +
                    "                    }else{\n" +
                    "                        if(window && window.external && window.external.notify) {\n" +
                    "                            window.external.notify(\"gratifyInterstitial\");\n" +
                    "                        }\n" +
                    "                    }\n" +
                    "                }" +
                    "</script>" +
                    "    </body>" +
                    "</html>";
        }

        /**
         * Strings are immutable, so buildHtml's replacements produce new strings and the shared
         * template stays unchanged.
         */
        public static String getTemplate() {
            return template;
        }

    }

    public String getAdId() {
        return adId;
    }

    public Double getSkipOffset() {
        return skipOffset;
    }

    /**
     * Builds the page again on each call and overwrites the stored html.
     */
    public String getHtml(Boolean prefersHttpsContent, Boolean userInjectsClose, String userBackgroundUrl) {
        return buildHtml(prefersHttpsContent,userInjectsClose,userBackgroundUrl);
    }

    /**
     * True when a JavaScript VPAID file was seen in a Linear that had no mp4 file.
     */
    public boolean hasJsVpaidNode() {
        return hasJsVpaid;
    }

    public List<CardAd> getCards() {
        return cards;
    }

    public String getAnalytics() {
        return analytics;
    }
    public String getAnalyticsKey() {
        return analyticsKey;
    }
    public String getAnalyticsData() {
        return analyticsData;
    }
    public String getNielsenKey() {
        return nielsenKey;
    }
    public String getNielsenUrl() {
        return nielsenUrl;
    }
    public String getNielsenCi() {
        return nielsenCi;
    }
    public String getNielsenCa() {
        return nielsenCa;
    }
    public String getNielsenPlacementId() {
        return nielsenPlacementId;
    }
    public String getNielsenCreativeId() {
        return nielsenCreativeId;
    }
    public String getViewabilityAction() {
        return viewabilityAction;
    }
    public String getExtraActions() {
        return extraActions;
    }
    public String getInvalidCachedOfferIds() {
        return invalidCachedOfferIds;
    }
    public String getGratificationInfo() {
        return gratificationInfo;
    }
    public String getGratificationTime() {
        return gratificationTime;
    }
    public String getWebViewBaseUrl() {
        return webViewBaseUrl;
    }
    public String getComscoreCampaignId() {
        return comscoreCampaignId;
    }
    public String getComscoreCreativeId() {
        return comscoreCreativeId;
    }
    public String getComscorePlacementId() {
        return comscorePlacementId;
    }
    /**
     * 0 unless the extension block had a "vc" element.
     */
    public double getViewabilityCount() {
        return viewabilityCount;
    }
    /**
     * 0 unless an AdOverlayDimensionRatio element was present.
     */
    public double getOverlayAspectRatio() {
        return overlayAspectRatio;
    }
    public String getOverlayUrl() {
        return overlayUrl;
    }
    public boolean is360Video() {
        return is360Video;
    }
    /**
     * The live list of hotspots, holding only the entries that had all four child elements.
     */
    public List<Hotspot> getHotspots() {
        return hotspots;
    }
}
