/*
 * Holds descriptive data about a piece of content (episode, titles, categories, quality, ratings,
 * producer and length) and turns it into an OpenRTB-style JSON object. Setters and addCategory
 * fill the fields, and toJSON writes only the ones that carry a value. The same state also travels
 * through an Android Parcel. writeToParcel and the private Parcel constructor must handle the
 * fields in one shared order. equals and hashCode cover the same fifteen fields, so two contents
 * built with the same setter calls compare equal.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing OpenRTB request's content object specification.
 */
public class Content implements Parcelable {
    /**
     * Used to show the relationship between the episode and the broadcasted source (i.e. there are many players in a game which can be considered 'indirect', or just one player which is 'direct')
     */
    public enum SourceRelationship {
        /**
         * DIRECT maps to 1 and INDIRECT to 0. toJSON writes this code whenever a relationship is
         * set, so INDIRECT still appears as "sourcerelationship": 0, because the check there is
         * against null, not zero.
         */
        DIRECT(1),
        INDIRECT(0);
        
        private final int val;
        
        private SourceRelationship(int val) {
            this.val = val;
        }
    }
    
    /**
     * Kind of content. toJSON sends its numeric code under "context", so GAME goes out as 2.
     */
    public enum ContentContext {
        VIDEO(1),
        GAME(2),
        MUSIC(3),
        APPLICATION(4),
        TEXT(5);
        
    private final int val;
        
        private ContentContext(int val) {
            this.val = val;
        }
    }
    
    /**
     * UNKNOWN has code 0 but is still written once set, because toJSON leaves out only a null
     * quality, not a zero code.
     */
    public enum VideoQuality {
        UNKNOWN(0),
        PROFESSIONALLY_PRODUCED(1),
        PROSUMER(2),
        USER_GENERATED(3);
        
        private final int val;
        
        private VideoQuality(int val) {
            this.val = val;
        }
    }
    
    /**
     * Zero means no episode: toJSON omits "episode" when it is 0, so an episode numbered 0 can
     * never be sent.
     */
    private int episode;
    private String title;
    private String series;
    private String season;
    private String url;
    /**
     * Starts empty. addCategory appends without checking for duplicates, and toJSON writes "cat"
     * only when at least one entry exists.
     */
    private List<String> categories = new ArrayList<String>();
    private VideoQuality videoQuality;
    /**
     * Replaced as a whole by either setKeywords overload. An empty list leaves "keywords" out of
     * the JSON.
     */
    private List<String> keywords = new ArrayList<String>();
    private String contentRating;
    private String userRating;
    private ContentContext context;
    /**
     * false is the default and is never written. Only true adds "livestream".
     */
    private boolean live;
    private SourceRelationship sourceRelationship;
    private Producer producer;
    /**
     * Length in seconds. toJSON writes "len" only for positive values, so 0 and negative lengths
     * are dropped.
     */
    private int lenght;
    
    /**
     * Package-private, so instances are made by code in this package. Every field starts unset:
     * null references, zero numbers, a false live flag and empty category and keyword lists.
     */
    Content() {
        
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering or adding a
     * field in one method without the other makes every later read pick up the wrong value.
     * readValue gives back null for enums and the producer that were unset when written.
     */
    private Content(Parcel in) {
        episode = in.readInt();
        title = in.readString();
        series = in.readString();
        season = in.readString();
        url = in.readString();
        categories = new ArrayList<String>();
        in.readList(categories, null);
        videoQuality = (VideoQuality) in.readValue(VideoQuality.class.getClassLoader());
        keywords = new ArrayList<String>();
        in.readList(keywords, null);
        contentRating = in.readString();
        userRating = in.readString();
        context = (ContentContext) in.readValue(ContentContext.class.getClassLoader());
        // The boolean travels as a byte: writeToParcel writes 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        live = in.readByte() != 0;
        sourceRelationship = (SourceRelationship) in.readValue(SourceRelationship.class.getClassLoader());
        producer = (Producer) in.readValue(Producer.class.getClassLoader());
        lenght = in.readInt();
    }
    
    /**
     * Episode number
     * @param episode
     */
    public void setEpisode(int episode) {
        this.episode = episode;
    }
    
    /**
     * Content title
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Content series
     * @param series
     */
    public void setSeries(String series) {
        this.series = series;
    }
    
    /**
     * Content season (e.g. "Season 3")
     * @param season
     */
    public void setSeason(String season) {
        this.season = season;
    }
    
    /**  
     * Original URL of the content, for buy-side content ratings. For example, for a mobile app, this is the mobile application store URL. 
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Add one content category about the content (IAB taxonomy). 
     * @param category
     */
    public void addCategory(String category) {
        categories.add(category);
    }
    
    /**
     * Video quality per IAB's classification.
     * @param videoQuality
     */
    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }
    
    /**
     * Keywords describing the content.
     * @param keywords
     */
    public void setKeywords(String... keywords) {
        // Arrays.asList wraps the given array without copying it, giving a fixed-size list that
        // reflects later changes to that array. The List overload below copies instead.
        this.keywords = Arrays.asList(keywords);
    }
    
    /**
     * Keywords describing the content.
     * @param keywords
     */
    public void setKeywords(List<String> keywords) {
        // The copy keeps later changes to the caller's list from reaching this content. A null
        // list makes the ArrayList constructor throw NullPointerException.
        this.keywords = new ArrayList<String>(keywords);
    }
    
    /**
     * Get the keywords describing the content.
     * @return A list of keywords set for the content.
     */
    public List<String> getKeywords() {
        // Read-only view of the list held right now. A later setKeywords swaps the field, so a
        // view taken earlier keeps showing the old keywords.
        return Collections.unmodifiableList(keywords);
    }
    
    /**
     * Content rating (e.g. "MPAA")
     * @param contentRating
     */
    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }
    
    /**
     * User rating of the content (e.g., number of stars, likes, etc.).
     * @param userRating
     */
    public void setUserRating(int userRating) {
        // The rating is stored as its decimal text, so 4 becomes "4", and it is sent as a string
        // under "userrating".
        this.userRating = Integer.toString(userRating);
    }
    
    /**
     * Specifies the type of content (game, video, text, etc.).
     * @param context
     */
    public void setContext(ContentContext context) {
        this.context = context;
    }
    
    /**
     * Whether the content is live (e.g., stream, live blog).
     * @param live
     */
    public void setLive(boolean live) {
        this.live = live;
    }
    
    /**
     * This attribute is used to show the relationship between the episode and the broadcasted source (i.e., there are many players in a game which can be considered ‘indirect’, or just one player which is ‘direct’).
     * @param sourceRelationship
     */
    public void setSourceRelationship(SourceRelationship sourceRelationship) {
        this.sourceRelationship = sourceRelationship;
    }
    
    /**
     * Length of the content in seconds.
     * @param lenght
     */
    public void setLenght(int lenght) {
        this.lenght = lenght;
    }
    
    /**
     * Get the object to provide information about the content producer.
     */
    public Producer getProducer() {
        // The producer is created lazily on the first call. After that it is non-null, so toJSON
        // always emits a "producer" entry, and equals and hashCode treat this content as having a
        // producer even if nothing was set on it.
        if (producer == null) {
            producer = new Producer();
        }
        return producer;
    }
    
    /**
     * Skips every field with no value: null strings and enums, a zero episode, a non-positive
     * length, a false live flag and empty lists. For example, title "Pilot", episode 1 and live
     * false give {"episode":1,"title":"Pilot"}.
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        JSONObject json = new JSONObject();
        if (episode != 0) {
            json.put("episode", episode);
        }
        if (title != null) {
            json.put("title", title);
        }
        if (series != null) {
            json.put("series", series);
        }
        if (season != null) {
            json.put("season", season);
        }
        if (url != null) {
            json.put("url", url);
        }
        if (categories.size() > 0) {
            json.put("cat", new JSONArray(categories));
        }
        if (videoQuality != null) {
            // The enum's numeric code is sent, not its name, so PROSUMER becomes 2.
            json.put("videoquality", videoQuality.val);
        }
        if (keywords.size() > 0) {
            json.put("keywords", new JSONArray(keywords));
        }
        if (contentRating != null) {
            json.put("contentrating", contentRating);
        }
        if (userRating != null) {
            json.put("userrating", userRating);
        }
        if (context != null) {
            json.put("context", context.val);
        }
        if (live) {
            // Only reached when live is true, so the value written here is always true.
            json.put("livestream", live);
        }
        if (sourceRelationship != null) {
            json.put("sourcerelationship", sourceRelationship.val);
        }
        if (producer != null) {
            json.put("producer", producer.toJSON());
        }
        if (lenght > 0) {
            json.put("len", lenght);
        }
        return json;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(episode);
        dest.writeString(title);
        dest.writeString(series);
        dest.writeString(season);
        dest.writeString(url);
        dest.writeList(categories);
        dest.writeValue(videoQuality);
        dest.writeList(keywords);
        dest.writeString(contentRating);
        dest.writeString(userRating);
        dest.writeValue(context);
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeValue(sourceRelationship);
        dest.writeValue(producer);
        dest.writeInt(lenght);
    }
    
    /**
     * Used by Android to rebuild a Content from a Parcel through the private constructor, and to
     * size typed arrays.
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }
        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    /**
     * Builds debug text, not JSON. Null strings, enums and the producer are skipped, but episode,
     * live and lenght are always printed. The lists are printed whenever they are non-null, even
     * when empty.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("Content [episode=");
        builder.append(episode);
        builder.append(", ");
        if (title != null) {
            builder.append("title=");
            builder.append(title);
            builder.append(", ");
        }
        if (series != null) {
            builder.append("series=");
            builder.append(series);
            builder.append(", ");
        }
        if (season != null) {
            builder.append("season=");
            builder.append(season);
            builder.append(", ");
        }
        if (url != null) {
            builder.append("url=");
            builder.append(url);
            builder.append(", ");
        }
        if (categories != null) {
            builder.append("categories=");
            builder.append(categories);
            builder.append(", ");
        }
        if (videoQuality != null) {
            builder.append("videoQuality=");
            builder.append(videoQuality);
            builder.append(", ");
        }
        if (keywords != null) {
            builder.append("keywords=");
            builder.append(keywords);
            builder.append(", ");
        }
        if (contentRating != null) {
            builder.append("contentRating=");
            builder.append(contentRating);
            builder.append(", ");
        }
        if (userRating != null) {
            builder.append("userRating=");
            builder.append(userRating);
            builder.append(", ");
        }
        if (context != null) {
            builder.append("context=");
            builder.append(context);
            builder.append(", ");
        }
        builder.append("live=");
        builder.append(live);
        builder.append(", ");
        if (sourceRelationship != null) {
            builder.append("sourceRelationship=");
            builder.append(sourceRelationship);
            builder.append(", ");
        }
        if (producer != null) {
            builder.append("producer=");
            builder.append(producer);
            builder.append(", ");
        }
        builder.append("lenght=");
        builder.append(lenght);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Folds each field into the result, multiplying by 31 at every step. It uses the same
        // fields that equals compares, so equal contents always give equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result
                + ((contentRating == null) ? 0 : contentRating.hashCode());
        result = prime * result + ((context == null) ? 0 : context.hashCode());
        result = prime * result + episode;
        result = prime * result
                + ((keywords == null) ? 0 : keywords.hashCode());
        result = prime * result + lenght;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (live ? 1231 : 1237);
        result = prime * result
                + ((producer == null) ? 0 : producer.hashCode());
        result = prime * result + ((season == null) ? 0 : season.hashCode());
        result = prime * result + ((series == null) ? 0 : series.hashCode());
        result = prime
                * result
                + ((sourceRelationship == null) ? 0 : sourceRelationship
                        .hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result
                + ((userRating == null) ? 0 : userRating.hashCode());
        result = prime * result
                + ((videoQuality == null) ? 0 : videoQuality.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Content))
            return false;
        Content other = (Content) obj;
        if (categories == null) {
            if (other.categories != null)
                return false;
        } else if (!categories.equals(other.categories))
            return false;
        if (contentRating == null) {
            if (other.contentRating != null)
                return false;
        } else if (!contentRating.equals(other.contentRating))
            return false;
        // Enums are compared by identity, which works because each constant exists as a single
        // instance.
        if (context != other.context)
            return false;
        if (episode != other.episode)
            return false;
        if (keywords == null) {
            if (other.keywords != null)
                return false;
        } else if (!keywords.equals(other.keywords))
            return false;
        if (lenght != other.lenght)
            return false;
        if (live != other.live)
            return false;
        if (producer == null) {
            if (other.producer != null)
                return false;
        } else if (!producer.equals(other.producer))
            return false;
        if (season == null) {
            if (other.season != null)
                return false;
        } else if (!season.equals(other.season))
            return false;
        if (series == null) {
            if (other.series != null)
                return false;
        } else if (!series.equals(other.series))
            return false;
        if (sourceRelationship != other.sourceRelationship)
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        if (userRating == null) {
            if (other.userRating != null)
                return false;
        } else if (!userRating.equals(other.userRating))
            return false;
        if (videoQuality != other.videoQuality)
            return false;
        return true;
    }
}
