/*
 * Parses one Ad element into its id, sequence number and an InLine or Wrapper body, each built by
 * that type's own factory, and rejects an ad that has neither body.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTAd {

    /** XML factory */
    public static VASTAd fromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, InvalidVASTException {
        VASTAd ad = new VASTAd();

        xpp.require(XmlPullParser.START_TAG, null, "Ad");

        ad.id = XmlUtils.readAttribute(xpp, "id", null);
        // A missing sequence defaults to 0; non-numeric text throws NumberFormatException.
        ad.sequence = Integer.parseInt(XmlUtils.readAttribute(xpp, "sequence", "0"));

        while (XmlUtils.next(xpp) != XmlPullParser.END_TAG) {
            if (xpp.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = xpp.getName();

            // Both bodies are stored if both appear, and a repeated one replaces the earlier.
            if (name.equals("InLine")) {
                ad.inline = InLine.fromXml(xpp);
            }
            else if (name.equals("Wrapper")) {
                ad.wrapper = Wrapper.fromXml(xpp);
            }
            else {
                XmlUtils.skip(xpp);
            }
        }

        // This guarantees that an ad without a wrapper has an InLine, which VASTDocument's getters
        // rely on.
        if (ad.inline == null && ad.wrapper == null) {
            throw new InvalidVASTException("Neiher InLine nor Wrapper is present inside VAST Ad tag");
        }

        return ad;
    }

    private String id;
    private int sequence;
    private InLine inline;
    private Wrapper wrapper;

    private VASTAd() {
    }

    public InLine getInline() {
        return inline;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }

    @Override
    public String toString() {
        return "Ad [id=" + id + ", sequence=" + sequence + ", inline=" + inline + ", wrapper=" + wrapper + "]";
    }
}
