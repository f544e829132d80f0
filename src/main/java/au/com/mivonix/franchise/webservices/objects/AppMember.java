package au.com.mivonix.franchise.webservices.objects;

/**
 * A signed-up customer: name, contact details, address, stored card details and account state.
 * Field names match the JSON keys, except userPin, which the service never sends: the app sets it
 * after sign-in and removes its key before sending a member back.
 */
public class AppMember {

	/**
	 * Renaming a capitalised field changes the key Gson reads and writes, and that value then
	 * silently goes missing.
	 */
	private String UserGuid;
	private String Name;
	private String Email;
	private String SecurityQuestion;
	/**
	 * False when the reply has no IsBlocked key.
	 */
	private boolean IsBlocked;
	private String StreetAddress;
	private String Suburb;
	private String State;
	private String Postcode;
	private String ContactPhone;
	/**
	 * UpdateCreditCard sets or clears these three card fields together.
	 */
	private String CCNumber;
	private String CCExpiryMonth;
	private String CCExpiryYear;
	/**
	 * The PIN the member signed in with, kept so later requests can send it.
	 */
	private String userPin;
	/**
	 * Set by the app from the loyalty request, never by the service. It is transient so Gson
	 * leaves it out of the member sent with UpdateUserAccount.
	 */
	private transient AppMemberLoyalty appMemberLoyalty;

	/**
	 * Gson builds members through this constructor; missing keys leave their fields null or false.
	 */
	public AppMember() {

	}

	public String getUserGuid() {
		return UserGuid;
	}

	public void setUserGuid(String userGuid) {
		this.UserGuid = userGuid;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
	}

	public String getSecurityQuestion() {
		return SecurityQuestion;
	}

	public void setSecurityQuestion(String securityQuestion) {
		this.SecurityQuestion = securityQuestion;
	}

	public boolean isIsBlocked() {
		return IsBlocked;
	}

	public void setIsBlocked(boolean isBlocked) {
		this.IsBlocked = isBlocked;
	}

	public String getStreetAddress() {
		return StreetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.StreetAddress = streetAddress;
	}

	public String getSuburb() {
		return Suburb;
	}

	public void setSuburb(String suburb) {
		this.Suburb = suburb;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		this.State = state;
	}

	public String getPostcode() {
		return Postcode;
	}

	public void setPostcode(String postcode) {
		this.Postcode = postcode;
	}

	public String getContactPhone() {
		return ContactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.ContactPhone = contactPhone;
	}

	/**
	 * Null when no card is stored.
	 */
	public String getCCNumber() {
		return CCNumber;
	}

	public void setCCNumber(String cCNumber) {
		this.CCNumber = cCNumber;
	}

	/**
	 * The expiry month as text, such as "03"; null when no card is stored.
	 */
	public String getCCExpiryMonth() {
		return CCExpiryMonth;
	}

	public void setCCExpiryMonth(String cCExpiryMonth) {
		this.CCExpiryMonth = cCExpiryMonth;
	}

	/**
	 * The expiry year as text, such as "2030"; null when no card is stored.
	 */
	public String getCCExpiryYear() {
		return CCExpiryYear;
	}

	public void setCCExpiryYear(String cCExpiryYear) {
		this.CCExpiryYear = cCExpiryYear;
	}

	/**
	 * The accessor is named Pin, but the field and JSON key are userPin.
	 */
	public String getPin() {
		return userPin;
	}

	public void setPin(String pin) {
		this.userPin = pin;
	}

	public AppMemberLoyalty getAppMemberLoyalty() {
		return appMemberLoyalty;
	}

	public void setAppMemberLoyalty(AppMemberLoyalty appMemberLoyalty) {
		this.appMemberLoyalty = appMemberLoyalty;
	}

}
