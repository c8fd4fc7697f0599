/*
 * Parses VAST and VMAP text with XmlUtils and checks what AdsModel reads from each Ad, how missing
 * values default, and what getAllVASTModels gives for a document with no Ad or no document at all.
 */
package com.solvevia.playerads.models;

import static org.junit.Assert.*;

import ads.util.XmlUtils;

import java.util.List;

import org.junit.Test;

public class AdsModelTest {

    @Test
    public void readsEachAdOfAVast() {
        // Two Ads: the first has every field, the second has no skip offset, duration,
        // click-through or media sizes.
        List<AdsModel> ads = new AdsModel(XmlUtils.parseDocument("<VAST version=\"3.0\">"
                + "<Ad id=\"first\"><InLine><AdTitle>First</AdTitle><Creatives><Creative><Linear skipoffset=\"00:00:05\">"
                + "<Duration>00:01:30</Duration><MediaFiles>"
                + "<MediaFile width=\"640\" height=\"360\">\n<![CDATA[https://ads.test/360.mp4]]>\n</MediaFile>"
                + "<MediaFile width=\"1280\" height=\"720\">https://ads.test/720.mp4</MediaFile></MediaFiles>"
                + "<VideoClicks><ClickThrough><![CDATA[https://shop.test/]]></ClickThrough></VideoClicks>"
                + "</Linear></Creative></Creatives></InLine></Ad>"
                + "<Ad id=\"second\"><InLine><AdTitle>Second</AdTitle><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile>https://ads.test/any.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>")).getAllVASTModels();
        assertEquals(2, ads.size());
        AdsModel first = ads.get(0);
        assertEquals("first", first.getIdAds());
        assertEquals("First", first.getAdsTitles());
        assertEquals("00:01:30", first.getDuration());
        assertEquals("00:00:05", first.getSkipOffset());
        assertEquals("https://shop.test/", first.getVideoClicks().clickThrough);
        // The CDATA url between line breaks is expected back without them.
        assertEquals("https://ads.test/360.mp4", first.getMediaFiles().get(0).url);
        assertEquals(640, first.getMediaFiles().get(0).width);
        // The second file has its url as plain text, and its height still reads as 720.
        assertEquals(720, first.getMediaFiles().get(1).height);
        AdsModel second = ads.get(1);
        assertEquals("Second", second.getAdsTitles());
        // A Linear with no skipoffset reads as "".
        assertEquals("", second.getSkipOffset());
        // A MediaFile with no width reads as 0.
        assertEquals(0, second.getMediaFiles().get(0).width);
    }

    @Test
    public void aVmapHasNoInlineAdsAndNoDocumentHasNone() {
        String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\"><vmap:AdSource><vmap:AdTagURI>https://ads.test/pre</vmap:AdTagURI>"
                + "</vmap:AdSource></vmap:AdBreak></vmap:VMAP>";
        // A VMAP has no Ad elements, so the list is empty rather than null.
        assertEquals(List.of(), new AdsModel(XmlUtils.parseDocument(vmap)).getAllVASTModels());
        // The test expects text that is not XML to give no document, so the model has none and
        // returns null.
        assertNull(new AdsModel(XmlUtils.parseDocument("not xml")).getAllVASTModels());
    }
}
