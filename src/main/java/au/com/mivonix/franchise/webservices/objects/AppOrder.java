/*
 * Holds one order as exchanged with the web service as JSON. It covers ids, status, customer and
 * delivery details, money amounts as floats, flags, and an array of AppOrderItem lines. Field
 * names match the JSON keys Gson maps by name. Origin and HasDiscountCoupon get values from their
 * initializers. The other fields start at Java defaults until set or filled from JSON.
 */
package au.com.mivonix.franchise.webservices.objects;

import au.com.mivonix.franchise.AppConfig;

public class AppOrder {

	/**
	 * Lower-case, unlike the other fields, so Gson maps it to a "type" key.
	 */
	private String type;
	private boolean HasDiscountCoupon = false;
	/**
	 * Set from AppConfig.ORIGIN_ID when the order is constructed. Gson runs the implicit no-arg
	 * constructor, so this value stays unless the JSON carries an Origin key. It has a getter but
	 * no setter, so app code cannot change it after construction.
	 */
	private int Origin = AppConfig.ORIGIN_ID;

	public boolean isHasDiscountCoupon() {
		return HasDiscountCoupon;
	}

	public void setHasDiscountCoupon(boolean hasDiscountCoupon) {
		HasDiscountCoupon = hasDiscountCoupon;
	}

	public String getContactPhone() {
		return ContactPhone;
	}

	public void setContactPhone(String contactPhone) {
		ContactPhone = contactPhone;
	}

	public String getDeliveryAddress() {
		return DeliveryAddress;
	}

	public void setDeliveryAddress(String deliveryAddress) {
		DeliveryAddress = deliveryAddress;
	}

	public String getDeliverySuburb() {
		return DeliverySuburb;
	}

	public void setDeliverySuburb(String deliverySuburb) {
		DeliverySuburb = deliverySuburb;
	}

	public String getDeliveryPostcode() {
		return DeliveryPostcode;
	}

	public void setDeliveryPostcode(String deliveryPostcode) {
		DeliveryPostcode = deliveryPostcode;
	}

	public String getDeliveryState() {
		return DeliveryState;
	}

	public void setDeliveryState(String deliveryState) {
		DeliveryState = deliveryState;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getStoreId() {
		return StoreId;
	}

	public void setStoreId(int storeId) {
		StoreId = storeId;
	}

	public String getRequestId() {
		return RequestId;
	}

	public void setRequestId(String requestId) {
		RequestId = requestId;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getStatusDescription() {
		return StatusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		StatusDescription = statusDescription;
	}

	public String getCustomerName() {
		return CustomerName;
	}

	public void setCustomerName(String customerName) {
		CustomerName = customerName;
	}

	public String getDateOrdered() {
		return DateOrdered;
	}

	public void setDateOrdered(String dateOrdered) {
		DateOrdered = dateOrdered;
	}

	public String getDateDue() {
		return DateDue;
	}

	public void setDateDue(String dateDue) {
		DateDue = dateDue;
	}

	public float getGstAmount() {
		return GstAmount;
	}

	public void setGstAmount(float gstAmount) {
		GstAmount = gstAmount;
	}

	public float getAmount() {
		return Amount;
	}

	public void setAmount(float amount) {
		Amount = amount;
	}

	public float getRefundedAmount() {
		return RefundedAmount;
	}

	public void setRefundedAmount(float refundedAmount) {
		RefundedAmount = refundedAmount;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	/**
	 * Named isIsDelivery because the field itself is IsDelivery; the same holds for isIsDeleted.
	 */
	public boolean isIsDelivery() {
		return IsDelivery;
	}

	public void setIsDelivery(boolean isDelivery) {
		IsDelivery = isDelivery;
	}

	public boolean isDeliverySaveAddress() {
		return DeliverySaveAddress;
	}

	public void setDeliverySaveAddress(boolean deliverySaveAddress) {
		DeliverySaveAddress = deliverySaveAddress;
	}

	public float getDeliveryCharge() {
		return DeliveryCharge;
	}

	public void setDeliveryCharge(float deliveryCharge) {
		DeliveryCharge = deliveryCharge;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}

	public AppOrderItem[] getItems() {
		return Items;
	}

	public void setItems(AppOrderItem[] items) {
		Items = items;
	}

	/**
	 * Declared after the accessors, which Java allows; Gson uses these names as JSON keys, so
	 * renaming one changes the wire format.
	 */
	private int Id;
	private int StoreId;
	private String RequestId;
	private String Status;
	private String StatusDescription;
	private String CustomerName;
	private String ContactPhone;
	private String DeliveryAddress;
	private String DeliverySuburb;
	private String DeliveryPostcode;
	private String DeliveryState;
	private String DateOrdered;
	private String DateDue;
	/**
	 * GstAmount, Amount, RefundedAmount and DeliveryCharge are float, so money values carry binary
	 * rounding, and sums of them can drift by fractions of a cent.
	 */
	private float GstAmount;
	private float Amount;
	private float RefundedAmount;
	private String Description;
	private boolean IsDelivery;
	private boolean DeliverySaveAddress;
	private float DeliveryCharge;
	private boolean IsDeleted;
	/**
	 * Null until set or filled from JSON; an order with no Items key keeps it null, not empty.
	 */
	private AppOrderItem[] Items;

	public int getOrigin() {
		return this.Origin;
	}
}
