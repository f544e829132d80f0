/*
 * Holds one member's loyalty card data as sent by the web service: the franchise and store ids, a
 * title, three logo URLs, the colours, a QR code with its URL, and the card's groups. Capitalised
 * field names match the JSON keys Gson fills by name. A missing key leaves an int at 0 and a
 * reference at null.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppMemberLoyalty {

	/**
	 * Fields are package-private, so classes in this package can read and write them without the
	 * accessors.
	 */
	int FranchiseId;
	int StoreId;
	String Title;
	String LogoDetailsUrl;
	String LogoFeaturedUrl;
	String LogoListingUrl;
	String Forecolor;
	String Backcolor;
	String QRCode;
	String QRCodeUrl;
	/**
	 * Null when the reply has no Groups key; callers iterating it must check first.
	 */
	AppMemberLoyaltyGroup[] Groups;

	public int getFranchiseId() {
		return FranchiseId;
	}

	public void setFranchiseId(int franchiseId) {
		FranchiseId = franchiseId;
	}

	public int getStoreId() {
		return StoreId;
	}

	public void setStoreId(int storeId) {
		StoreId = storeId;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getLogoDetailsUrl() {
		return LogoDetailsUrl;
	}

	public void setLogoDetailsUrl(String logoDetailsUrl) {
		LogoDetailsUrl = logoDetailsUrl;
	}

	public String getLogoFeaturedUrl() {
		return LogoFeaturedUrl;
	}

	public void setLogoFeaturedUrl(String logoFeaturedUrl) {
		LogoFeaturedUrl = logoFeaturedUrl;
	}

	public String getLogoListingUrl() {
		return LogoListingUrl;
	}

	public void setLogoListingUrl(String logoListingUrl) {
		LogoListingUrl = logoListingUrl;
	}

	public String getForecolor() {
		return Forecolor;
	}

	public void setForecolor(String forecolor) {
		Forecolor = forecolor;
	}

	public String getBackcolor() {
		return Backcolor;
	}

	public void setBackcolor(String backcolor) {
		Backcolor = backcolor;
	}

	public String getQRCode() {
		return QRCode;
	}

	public void setQRCode(String qRCode) {
		QRCode = qRCode;
	}

	public String getQRCodeUrl() {
		return QRCodeUrl;
	}

	public void setQRCodeUrl(String qRCodeUrl) {
		QRCodeUrl = qRCodeUrl;
	}

	public AppMemberLoyaltyGroup[] getGroups() {
		return Groups;
	}

	public void setGroups(AppMemberLoyaltyGroup[] groups) {
		Groups = groups;
	}
}
