/*
 * Reads one linear VAST ad out of a parsed XML document: its id, title, duration, skip offset,
 * click-through url and media files. The public constructor reads only the document's first Ad and
 * keeps the document. getAllVASTModels then builds a fresh model for each Ad through the private
 * constructor and the same readAd. The time offset and current video url are not in the XML; other
 * code sets them afterwards.
 */
package com.solvevia.playerads.models;

import ads.media.MediaFile;
import ads.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One linear VAST ad. Built from a parsed document it reads the document's first Ad, and
 * getAllVASTModels gives a model for each Ad of the document.
 */
public class AdsModel {

    public static class VideoClicks {
        public String clickThrough;
    }

    /**
     * Kept only so that getAllVASTModels can walk all Ads; models built per Ad hold null here, so
     * calling getAllVASTModels on them gives null.
     */
    private final Document document;
    private String idAds = "";
    private String adsTitles = "";
    private String duration = "";
    private String skipOffset = "";
    /**
     * Null until setTimeOffset gives the break offset, such as "start" or "00:00:30".
     */
    private String timeOffset;
    private String currentUrlVideo;
    private final List<MediaFile> mediaFiles = new ArrayList<>();
    private final VideoClicks videoClicks = new VideoClicks();

    public AdsModel(Document document) {
        this.document = document;
        // A null document, as for text that does not parse, reads no Ad and leaves every field at
        // its empty default.
        NodeList ads = document == null ? null : document.getElementsByTagName("Ad");
        if (ads != null && ads.getLength() > 0) {
            readAd((Element) ads.item(0));
        }
    }

    /**
     * Used only by getAllVASTModels, one call per Ad element.
     */
    private AdsModel(Element ad) {
        this.document = null;
        readAd(ad);
    }

    private void readAd(Element ad) {
        idAds = XmlUtils.getAttribute(ad, "id");
        adsTitles = getText(ad, "AdTitle");
        duration = getText(ad, "Duration");
        // Reads the skipoffset attribute of the first Linear; the tests expect "" when the
        // attribute is absent.
        skipOffset = XmlUtils.getAttribute(ad.getElementsByTagName("Linear").item(0), "skipoffset");
        videoClicks.clickThrough = getText(ad, "ClickThrough");
        NodeList files = ad.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            MediaFile mediaFile = new MediaFile();
            mediaFile.url = XmlUtils.getNodeText(files.item(i));
            // A missing or non-numeric width or height becomes 0 through getNumber, as for a
            // MediaFile with no attributes.
            mediaFile.width = getNumber(XmlUtils.getAttribute(files.item(i), "width"));
            mediaFile.height = getNumber(XmlUtils.getAttribute(files.item(i), "height"));
            mediaFiles.add(mediaFile);
        }
    }

    private static String getText(Element ad, String tagName) {
        // Takes the first matching descendant in document order, so with nested elements the
        // outermost earlier one wins; no match gives "".
        Node node = ad.getElementsByTagName(tagName).item(0);
        return node == null ? "" : XmlUtils.getNodeText(node);
    }

    /**
     * Parses after trimming, so " 640 " gives 640; text that is not an int, such as "" or "12.5",
     * throws NumberFormatException and gives 0.
     */
    private static int getNumber(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A model for each Ad of a VAST document; an empty list for a document with no Ad, such as a
     * VMAP; null when there is no document.
     */
    public List<AdsModel> getAllVASTModels() {
        if (document == null) {
            return null;
        }
        // Models come in document order, one per Ad element.
        List<AdsModel> models = new CopyOnWriteArrayList<>();
        NodeList ads = document.getElementsByTagName("Ad");
        for (int i = 0; i < ads.getLength(); i++) {
            models.add(new AdsModel((Element) ads.item(i)));
        }
        return models;
    }

    public String getIdAds() {
        return idAds;
    }

    public String getAdsTitles() {
        return adsTitles;
    }

    public String getDuration() {
        return duration;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public List<MediaFile> getMediaFiles() {
        // Returns the model's own list, so changes made by a caller show in this model.
        return mediaFiles;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setCurrentUrlVideo(String currentUrlVideo) {
        this.currentUrlVideo = currentUrlVideo;
    }
}
