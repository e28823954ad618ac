package ru.prinotix.ads.openrtb;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.PrinoTixInternal;
import ru.prinotix.ads.AdsManager;

/**
 * Class representing OpenRTB bid request specification.
 */
public class BidRequest implements android.os.Parcelable {
    
    /**
     * A fresh UUID is assigned to each instance. It is sent as "id", but it is left out of equals
     * and hashCode, as is extension.
     */
    private String requestId;
    /**
     * This is the source of impression ids. It starts at 1 and only grows. It is parcelled, so an
     * unparcelled request keeps numbering where the original left off.
     */
    private int nextImpressionId = 1;
    private List<Impression> impressions = new ArrayList<Impression>();
    private App app;
    private Device device;
    private User user;
    /**
     * SECOND_PRICE is the default and is left out of the JSON. Only another type is sent, as "at".
     */
    private AuctionType auctionType = AuctionType.SECOND_PRICE;
    /**
     * Zero means no "tmax" is sent.
     */
    private long tmax;
    private List<String> blockedCategories = new ArrayList<String>();
    private List<String> blockedAdvertisiers = new ArrayList<String>();
    private JSONObject extension; 
    
    private enum AuctionType {
        FIRST_PRICE(1),
        SECOND_PRICE(2);
        
        private int value;
        
        private AuctionType(int value) {
            this.value = value;
        }
    }
    
    /**
     * Construct an empty request.
     * In order to provide targeting data, call getApp() or getUser()
     * depending on the type of the target (an ad can be targeted to application
     * properties or user properties accordingly).
     * 
     * In order to add slots to the request, use addSlot().
     */
    public BidRequest() {
        requestId = UUID.randomUUID().toString();
        app = new App();
        device = new Device();
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either must be
     * mirrored in the other. A malformed extension string fails here with JSONException.
     */
    private BidRequest(Parcel in) throws JSONException {
        requestId = in.readString();
        nextImpressionId = in.readInt();
        impressions = new ArrayList<Impression>();
        in.readList(impressions, Impression.class.getClassLoader());
        app = (App) in.readValue(App.class.getClassLoader());
        device = (Device) in.readValue(Device.class.getClassLoader());
        user = (User) in.readValue(User.class.getClassLoader());
        auctionType = (AuctionType) in.readValue(AuctionType.class.getClassLoader());
        tmax = in.readLong();
        blockedCategories = new ArrayList<String>();
        in.readList(blockedCategories, null);
        blockedAdvertisiers = new ArrayList<String>();
        in.readList(blockedAdvertisiers, null);
        // A leading byte of 0 marks an absent extension, matching writeToParcel. Otherwise the
        // JSON text follows.
        extension = in.readByte() == 0 ? null : new JSONObject(in.readString());
    }
    
    void addImpression(Impression impression) {
        // Overwrites any id the impression already carried. The first impression added becomes "1"
        // and the third becomes "3".
        impression.setId(Integer.toString(nextImpressionId++));
        impressions.add(impression);
    }

    /**
     * Add new slot to the bid request.
     * 
     * @param slot The slot to be added to the bid request.
     */
    public void addSlot(Slot slot) {
        addImpression(slot.getImpression());
    }
    
    /**
     * Get the impressions added to the bid request.
     * 
     * @return Unmodifiable list of impressions.
     */
    List<Impression> getImpressions() {
        // This is a read-only view, not a copy, so later additions show through it.
        return Collections.unmodifiableList(impressions);
    }
    
    /**
     * Get the slots added to the bid request.
     * 
     * @return A new list of slots.
     */
    public List<Slot> getSlots() {
        // The list is new, but the slots in it are those held by the impressions.
        ArrayList<Slot> slots = new ArrayList<Slot>();
        for (Impression i: impressions) {
            slots.add(i.getSlot());
        }
        return slots;
    }
    
    /**
     * Get the object to provide application related data.
     * 
     * @return The application object.
     */
    public App getApp() {
        return app;
    }
    
    /**
     * Get the object to provide user related data.
     * 
     * @return The user object.
     */
    public User getUser() {
        // The user is created on first access, so the request carries a "user" object only once
        // this has been called.
        if (user == null) {
            user = new User();
        }
        return user;
    }
    
    /**
     * Get the user's location.
     * 
     * @return The user's location.
     */
    public android.location.Location getUserLocation() {
        return device.getGeo().getLocation();
    }
    
    /**
     * Get request id.
     * 
     * @return The request id.
     */
    public String getRequestId() {
        return requestId;
    }
    
    /**
     * Get the categories that should not be allowed for ads.
     * @return A list of filtered categories ids.
     */
    public List<String> getBlockedCategories() {
        // Returns the stored list itself, so changes to it affect the next serialization.
        return blockedCategories;
    }
    
    /**
     * Set the categories that should not be allowed for ads.
     * @param blockedCategories A list of values that should not be allowed for ads.
     */
    public void setBlockedCategories(List<String> blockedCategories) {
        // Stores the given reference. Null is accepted and leads to "bcat" being left out.
        this.blockedCategories = blockedCategories;
    }
    
    /**
     * Get the advertisiers that should not be allowed for ads.
     * @return A list of filtered advertisiers.
     */
    public List<String> getBlockedAdvertisiers() {
        return blockedAdvertisiers;
    }
    
    /**
     * Set the advertisiers that should not be allowed for ads.
     * @param blockedAdvertisiers A list of filtered advertisier names.
     */
    public void setBlockedAdvertisiers(List<String> blockedAdvertisiers) {
        this.blockedAdvertisiers = blockedAdvertisiers;
    }
    
    /**
     * Get extension json-object to be used by OpenRTB bid requests extensions.
     * @return The extension object.
     */
    public JSONObject getExtension() {
        // The extension is created on first access. toJSON also writes its own keys into this same
        // object.
        if (extension == null) extension = new JSONObject();
        return extension;
    }
    
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        // A request needs at least one impression. toString also fails when none were added.
        if (impressions.size() == 0) {
            throw new InvalidRequestException("At least one impression is required for a valid request. Add Impression to your BidRequest.");
        }
        JSONObject json = new JSONObject();
        json.put("id", requestId);
        JSONArray imp = new JSONArray();
        for (Impression i: impressions) {
            imp.put(i.toJSON());
        }
        json.put("imp", imp);
        if (app != null) {
            json.put("app", app.toJSON());
        }
        if (device != null) {
            json.put("device", device.toJSON());
        }
        if (user != null) {
            json.put("user", user.toJSON());
        }
        if (auctionType != AuctionType.SECOND_PRICE) {
            json.put("at", auctionType.value);
        }
        if (tmax != 0) {
            json.put("tmax", tmax);
        }
        // Empty lists are treated like null and left out.
        if (blockedCategories != null && blockedCategories.size() > 0) {
            json.put("bcat", new JSONArray(blockedCategories));
        }
        if (blockedAdvertisiers != null && blockedAdvertisiers.size() > 0) {
            json.put("badv", new JSONArray(blockedAdvertisiers));
        }
        // These keys are written into the stored extension, so they remain in it after the call
        // and are parcelled with it.
        if (extension == null) extension = new JSONObject();
        if (PrinoTixInternal.isLoggingEnabled()) {
            extension.put("logsenabled", 1);
        }
        extension.put("adcampsdkver", AdsManager.getInstance().getVersion()); 
        json.put("ext", extension);
        
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeInt(nextImpressionId);
        dest.writeList(impressions);
        dest.writeValue(app);
        dest.writeValue(device);
        dest.writeValue(user);
        // Enum constants go through writeValue as Serializable values.
        dest.writeValue(auctionType);
        dest.writeLong(tmax);
        dest.writeList(blockedCategories);
        dest.writeList(blockedAdvertisiers);
        if (extension == null) {
            dest.writeByte((byte) 0);
        }
        else {
            dest.writeByte((byte) 1);
            dest.writeString(extension.toString());
        }
    }
    
    public static final Parcelable.Creator<BidRequest> CREATOR = new Parcelable.Creator<BidRequest>() {
        @Override
        public BidRequest createFromParcel(Parcel in) {
            try {
                return new BidRequest(in);
            } catch (Exception e) {
                // Any read failure, including bad extension JSON, surfaces as an unchecked
                // exception.
                throw new RuntimeException("Cannot deserialize BidRequest", e);
            }
        }
        @Override
        public BidRequest[] newArray(int size) {
            return new BidRequest[size];
        }
    };

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create bid request", e);
        }
    }

    @Override
    public int hashCode() {
        // requestId and extension are left out here and in equals, so two requests with different
        // ids but the same content are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((app == null) ? 0 : app.hashCode());
        result = prime * result
                + ((auctionType == null) ? 0 : auctionType.hashCode());
        result = prime
                * result
                + ((blockedAdvertisiers == null) ? 0 : blockedAdvertisiers
                        .hashCode());
        result = prime
                * result
                + ((blockedCategories == null) ? 0 : blockedCategories
                        .hashCode());
        result = prime * result
                + ((impressions == null) ? 0 : impressions.hashCode());
        result = prime * result + nextImpressionId;
        // Folds the long into an int by XOR of its high and low 32 bits.
        result = prime * result + (int) (tmax ^ (tmax >>> 32));
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses.
        if (!(obj instanceof BidRequest))
            return false;
        BidRequest other = (BidRequest) obj;
        if (app == null) {
            if (other.app != null)
                return false;
        } else if (!app.equals(other.app))
            return false;
        if (auctionType != other.auctionType)
            return false;
        if (blockedAdvertisiers == null) {
            if (other.blockedAdvertisiers != null)
                return false;
        } else if (!blockedAdvertisiers.equals(other.blockedAdvertisiers))
            return false;
        if (blockedCategories == null) {
            if (other.blockedCategories != null)
                return false;
        } else if (!blockedCategories.equals(other.blockedCategories))
            return false;
        if (impressions == null) {
            if (other.impressions != null)
                return false;
        } else if (!impressions.equals(other.impressions))
            return false;
        if (nextImpressionId != other.nextImpressionId)
            return false;
        if (tmax != other.tmax)
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }
}
