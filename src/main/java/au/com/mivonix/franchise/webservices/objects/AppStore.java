/*
 * Holds one store as a mutable bean: identity, type, logo addresses, featured and online flags,
 * delivery settings, address parts, time zone offset, phone, coordinates, a distance, description,
 * ABN, opening days and counts. Almost every member reads or writes one field unchanged.
 * getLocation turns the stored latitude and longitude into a fresh android Location. toString
 * builds a one-line label.
 */
package au.com.mivonix.franchise.webservices.objects;

import android.location.Location;

public class AppStore {

	private int Id;
	private String Name;
	private int FranchiseId;
	private String StoreType;
	private String LogoDetailsUrl;
	private String LogoFeaturedUrl;
	private String LogoListingUrl;
	private boolean IsFeatured;
	private int FeaturedRank;
	private boolean IsOnline;
	private int ExtraPrepareTime;
	private boolean HasDelivery;
	private int DeliveryTime;
	private float MaxDeliveryDistance;
	private float MinDeliveryAmount;
	private float DeliveryCharge;
	private String Address;
	private String Suburb;
	private String Postcode;
	private String State;
	/**
	 * A float, so a fractional offset can be held; nothing here converts or checks it.
	 */
	private float TimeZoneUtcOffset;
	private String ContactPhone;
	/**
	 * Latitude and Longitude are floats and getLocation widens them to double. Near 33 degrees,
	 * neighbouring float values are about 0.0000038 degrees apart, so finer digits from the source
	 * are lost.
	 */
	private float Latitude;
	private float Longitude;
	/**
	 * Stored as given; nothing in this class works it out from the coordinates.
	 */
	private float Distance;
	private String Description;
	private String ABN;
	/**
	 * Held by reference; the getter and setter pass the same array through.
	 */
	private AppOpeningDay[] OperationTimes;
	private int TotalLikes;
	private int TotalActiveProducts;
	
	public int getId() {
		return Id;
	}
	
	public void setId(int id) {
		this.Id = id;
	}
	
	public String getName() {
		return Name;
	}
	
	public void setName(String name) {
		this.Name = name;
	}
	
	public int getFranchiseId() {
		return FranchiseId;
	}
	
	public void setFranchiseId(int franchiseId) {
		this.FranchiseId = franchiseId;
	}
	
	public String getStoreType() {
		return StoreType;
	}
	
	public void setStoreType(String storeType) {
		this.StoreType = storeType;
	}
	
	public String getLogoDetailsUrl() {
		return LogoDetailsUrl;
	}
	
	public void setLogoDetailsUrl(String logoDetailsUrl) {
		this.LogoDetailsUrl = logoDetailsUrl;
	}
	
	public String getLogoFeaturedUrl() {
		return LogoFeaturedUrl;
	}
	
	public void setLogoFeaturedUrl(String logoFeaturedUrl) {
		this.LogoFeaturedUrl = logoFeaturedUrl;
	}
	
	public String getLogoListingUrl() {
		return LogoListingUrl;
	}
	
	public void setLogoListingUrl(String logoListingUrl) {
		this.LogoListingUrl = logoListingUrl;
	}
	
	public boolean isIsFeatured() {
		return IsFeatured;
	}
	
	public void setIsFeatured(boolean isFeatured) {
		this.IsFeatured = isFeatured;
	}
	
	public int getFeaturedRank() {
		return FeaturedRank;
	}
	
	public void setFeaturedRank(int featuredRank) {
		this.FeaturedRank = featuredRank;
	}
	
	public boolean isIsOnline() {
		return IsOnline;
	}
	
	public void setIsOnline(boolean isOnline) {
		this.IsOnline = isOnline;
	}
	
	public int getExtraPrepareTime() {
		return ExtraPrepareTime;
	}
	
	public void setExtraPrepareTime(int extraPrepareTime) {
		this.ExtraPrepareTime = extraPrepareTime;
	}
	
	public boolean isHasDelivery() {
		return HasDelivery;
	}
	
	public void setHasDelivery(boolean hasDelivery) {
		this.HasDelivery = hasDelivery;
	}
	
	public int getDeliveryTime() {
		return DeliveryTime;
	}
	
	public void setDeliveryTime(int deliveryTime) {
		this.DeliveryTime = deliveryTime;
	}
	
	public float getMaxDeliveryDistance() {
		return MaxDeliveryDistance;
	}
	
	public void setMaxDeliveryDistance(float maxDeliveryDistance) {
		this.MaxDeliveryDistance = maxDeliveryDistance;
	}
	
	public float getMinDeliveryAmount() {
		return MinDeliveryAmount;
	}
	
	public void setMinDeliveryAmount(float minDeliveryAmount) {
		this.MinDeliveryAmount = minDeliveryAmount;
	}
	
	public float getDeliveryCharge() {
		return DeliveryCharge;
	}
	
	public void setDeliveryCharge(float deliveryCharge) {
		this.DeliveryCharge = deliveryCharge;
	}
	
	public String getAddress() {
		return Address;
	}
	
	public void setAddress(String address) {
		this.Address = address;
	}
	
	public String getSuburb() {
		return Suburb;
	}
	
	public void setSuburb(String suburb) {
		this.Suburb = suburb;
	}
	
	public String getPostcode() {
		return Postcode;
	}
	
	public void setPostcode(String postcode) {
		this.Postcode = postcode;
	}
	
	public String getState() {
		return State;
	}
	
	public void setState(String state) {
		this.State = state;
	}
	
	public float getTimeZoneUtcOffset() {
		return TimeZoneUtcOffset;
	}
	
	public void setTimeZoneUtcOffset(float timeZoneUtcOffset) {
		this.TimeZoneUtcOffset = timeZoneUtcOffset;
	}
	
	public String getContactPhone() {
		return ContactPhone;
	}
	
	public void setContactPhone(String contactPhone) {
		this.ContactPhone = contactPhone;
	}
	
	public float getLatitude() {
		return Latitude;
	}
	
	public void setLatitude(float latitude) {
		this.Latitude = latitude;
	}
	
	public float getLongitude() {
		return Longitude;
	}
	
	public void setLongitude(float longitude) {
		this.Longitude = longitude;
	}
	
	public float getDistance() {
		return Distance;
	}
	
	public void setDistance(float distance) {
		this.Distance = distance;
	}
	
	public String getDescription() {
		return Description;
	}
	
	public void setDescription(String description) {
		this.Description = description;
	}
	
	public String getABN() {
		return ABN;
	}
	
	/**
	 * The parameter has the field's exact name, so this. is what writes the field; without it the
	 * assignment would only change the parameter.
	 */
	public void setABN(String ABN) {
		this.ABN = ABN;
	}

	public AppOpeningDay[] getOperationTimes() {
		return OperationTimes;
	}

	public void setOperationTimes(AppOpeningDay[] operationTimes) {
		this.OperationTimes = operationTimes;
	}

	public int getTotalLikes() {
		return TotalLikes;
	}

	public void setTotalLikes(int totalLikes) {
		this.TotalLikes = totalLikes;
	}

	public int getTotalActiveProducts() {
		return TotalActiveProducts;
	}

	public void setTotalActiveProducts(int totalActiveProducts) {
		this.TotalActiveProducts = totalActiveProducts;
	}
	
	public Location getLocation() {
		// Only latitude and longitude are set on the Location. Its other values, such as time and
		// accuracy, stay at the defaults the android Location class gives a new instance.
		Location l = new Location("");
		l.setLatitude(this.Latitude);
		l.setLongitude(this.Longitude);
		// A new Location is built on each call, so a caller can change it without affecting the
		// store's coordinates.
		return l;
	}

	public String toString() {
		// A null Name gives "No results found" whatever the other fields hold. Otherwise Name,
		// StoreType and Postcode are joined with dashes, and a null StoreType or Postcode prints
		// as "null", e.g. "Cafe - null - 2000".
		return Name != null ? Name + " - " + StoreType + " - " + Postcode : "No results found";
	}
	
}
