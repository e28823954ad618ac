/*
 * Parses a whole VAST XML string and answers questions about the ad it holds. fromString expects a
 * VAST root and keeps only the first Ad child. For an ad without a Wrapper it immediately queues
 * the load and empty-ad tracking URLs with EventsTracker. Each getter starts at the outer ad and
 * follows every Wrapper's getAd down to the innermost ad, which VASTAd guarantees has an InLine,
 * and some collect data from every level on the way. Any failure during parsing surfaces as
 * InvalidVASTException.
 */
package ru.prinotix.ads.vast;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.EventsTracker;

public class VASTDocument {

    /** Factory */
    public static VASTDocument fromString(String xmlString) throws InvalidVASTException {
        try {
            VASTDocument vast = new VASTDocument();

            XmlPullParser xpp = Xml.newPullParser();
            // With namespaces off, element names are compared as written, including any prefix.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            xpp.setInput(new StringReader(xmlString));

            // nextTag skips leading whitespace and lands on the root start tag, or throws if
            // something else comes first.
            xpp.nextTag();

            xpp.require(XmlPullParser.START_TAG, null, "VAST");

            // A VAST root without a version attribute is treated as version 2.0.
            vast.version = XmlUtils.readAttribute(xpp, "version", "2.0");

            while (XmlUtils.next(xpp) != XmlPullParser.END_TAG) {
                if (xpp.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = xpp.getName();

                // Only the first Ad is parsed; break leaves any later ads unread.
                if (name.equalsIgnoreCase("Ad")) {
                    vast.ad = VASTAd.fromXml(xpp);

                    break;
                } else {
                    XmlUtils.skip(xpp);
                }
            }

            if (vast.ad == null) {
                throw new InvalidVASTException("No ad inside VAST document");
            }

            // A wrapper's inner ads are read later (Wrapper.open), so its chain can't be walked yet.
            if (vast.ad.getWrapper() != null) {
                // Wrapper documents return before any tracking events are reported.
                return vast;
            }

            // Report load and empty-ad events right after parsing
            boolean noMediaFiles = vast.getLinear() != null && vast.getLinear().getMediaFiles().size() == 0;
            // noMediaFiles is true only for a Linear with an empty media list; an ad with no
            // Linear never counts as empty. The events come from the InLine plus its Linear, or
            // from its Companion when there is no Linear.
            for (TrackingEvent trackingEvent: vast.getTrackingEvents()) {
                if (trackingEvent.getEvent() == TrackingEvent.Event.VI_ON_VAST_LOAD) {
                    AdsLog.d("Reporting event: " + trackingEvent);
                    trackingEvent.setReported(true);
                    EventsTracker.getInstance().addEvent(trackingEvent.getUrl());
                }
                else if (noMediaFiles &&
                        trackingEvent.getEvent() == TrackingEvent.Event.VI_ON_VAST_EMPTY) {
                    AdsLog.d("Reporting event: " + trackingEvent);
                    trackingEvent.setReported(true);
                    EventsTracker.getInstance().addEvent(trackingEvent.getUrl());
                }

                // forceSend runs once for each event examined, whether or not this iteration added
                // a URL.
                EventsTracker.getInstance().forceSend();
            }

            return vast;
        }
        catch (Exception e) {
            throw new InvalidVASTException("Cannot parse VAST response ", e);
        }
    }

    private String version;
    private VASTAd ad;

    private VASTDocument() {
    }

    public String getVersion() {
        return version;
    }

    public VASTAd getAd() {
        return ad;
    }

    /** Get VAST linear creative file from inner most InLine tag */
    public Linear getLinear() {
        VASTAd ad = this.ad;

        // Ends on the first ad with no wrapper. VASTAd ensures that ad has an InLine, though its
        // Linear may be null.
        while (ad.getWrapper() != null) {
            ad = ad.getWrapper().getAd();
        }

        return ad.getInline().getLinear();
    }

    /** Get VAST companion creative file from inner most InLine tag */
    public CompanionAd getCompanion() {
        VASTAd ad = this.ad;

        while (ad.getWrapper() != null) {
            ad = ad.getWrapper().getAd();
        }

        return ad.getInline().getCompanion();
    }

    /** Get VAST impressions lists from every level of Wrapper and from inner most InLine tag */
    public List<VASTImpression> getImpressions() {
        // Results run from the outermost wrapper inward. For example, a wrapper over an inline ad
        // yields the wrapper's impressions first.
        List<VASTImpression> impressions = new ArrayList<VASTImpression>();

        VASTAd ad = this.ad;

        while (ad.getWrapper() != null) {
            impressions.addAll(ad.getWrapper().getImpressions());
            ad = ad.getWrapper().getAd();
        }

        impressions.addAll(ad.getInline().getImpressions());

        return impressions;
    }

    /** Get VAST tracking events from every level of Wrapper and from inner most InLine tag */
    public List<TrackingEvent> getTrackingEvents() {
        List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();

        VASTAd ad = this.ad;

        while (ad.getWrapper() != null) {
            trackingEvents.addAll(ad.getWrapper().getTrackingEvents());
            ad = ad.getWrapper().getAd();
        }

        trackingEvents.addAll(ad.getInline().getTackingEvents());

        // Linear events take precedence; Companion events are added only when the InLine has no
        // Linear.
        if (ad.getInline().getLinear() != null) {
            trackingEvents.addAll(ad.getInline().getLinear().getTrackingEvents());
        }
        else if (ad.getInline().getCompanion() != null) {
            trackingEvents.addAll(ad.getInline().getCompanion().getTrackingEvents());
        }

        return trackingEvents;
    }

    /** Get click though/through event from InLine element or Wrapper element */
    public VideoClick getClickEvent() {
        VideoClick clickTracker = null;

        VASTAd ad = this.ad;

        while (ad.getWrapper() != null) {
            if (ad.getWrapper().getClicks() != null) {
                // The outermost level with clicks becomes the result, and each deeper level's
                // clicks are passed to its applyLowerLevelClick.
                if (clickTracker == null) {
                    clickTracker = ad.getWrapper().getClicks();
                }
                else {
                    clickTracker.applyLowerLevelClick(ad.getWrapper().getClicks());
                }
            }

            ad = ad.getWrapper().getAd();
        }

        Linear linear = ad.getInline().getLinear();

        if (linear != null && linear.getClicks() != null) {
            if (clickTracker == null) {
                clickTracker = linear.getClicks();
            }
            else {
                clickTracker.applyLowerLevelClick(linear.getClicks());
            }
        }

        return clickTracker;
    }

    @Override
    public String toString() {
        return "VASTDocument [version=" + version + ", ad=" + ad + "]";
    }
}
