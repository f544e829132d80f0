/*
 * Holds one coupon: dates as strings, percent off, images, fine print, the store and product it
 * belongs to, display flags, ordering numbers and redemption data. copy is an instance method that
 * returns a new Coupon with every field set through its setter. Since the setters only assign,
 * null fields copy across without throwing.
 */
package au.com.mivonix.franchise.webservices.objects;

public class Coupon {

	private int Id;
	private String Title;
	/**
	 * StartDate and EndDate are raw strings; nothing here parses them or checks that the start
	 * comes before the end.
	 */
	private String StartDate;
	private String EndDate;
	/**
	 * Stored and returned unchanged; no range is enforced here.
	 */
	private float PercentOff;
	private String MainImage;
	private String Thumbnail;
	private String FinePrint;
	private int StoreID;
	/**
	 * ProductID, Product and ProductName are separate fields, and nothing here keeps them in step
	 * with each other.
	 */
	private int ProductID;
	private AppProduct Product;
	private boolean IsDiscount;
	private boolean IsTextOnly;
	private String SubText;
	private int Count;
	private int SortOrder;
	private int Priority;
	private int RowNumber;
	/**
	 * The field, getter and setter all share this exact name, so renaming one means renaming all
	 * three and every caller.
	 */
	private int RedepmtionType;
	private int RedemptionWaitDays;
	private String ProductName;
	/**
	 * An int rather than a flag; copy carries the number over unchanged.
	 */
	private int Redeemed;
	private String LastUsage;

	public Coupon copy() {
		Coupon copy = new Coupon();
		
		// Fields are read directly rather than through getters; each setter just assigns, so the
		// copy matches the original field by field.
		copy.setId(this.Id);
		copy.setTitle(this.Title);
		copy.setStartDate(this.StartDate);
		copy.setEndDate(this.EndDate);
		copy.setPercentOff(this.PercentOff);
		copy.setMainImage(this.MainImage);
		copy.setThumbnail(this.Thumbnail);
		copy.setFinePrint(this.FinePrint);
		copy.setStoreID(this.StoreID);
		copy.setProductID(this.ProductID);
		// Copies the reference only, so both coupons point at one AppProduct and a change through
		// either shows in both; AppProduct.copy gives the copy its own product.
		copy.setProduct(this.Product);
		copy.setIsDiscount(this.IsDiscount);
		copy.setIsTextOnly(this.IsTextOnly);
		copy.setSubText(this.SubText);
		copy.setCount(this.Count);
		copy.setSortOrder(this.SortOrder);
		copy.setPriority(this.Priority);
		copy.setRowNumber(this.RowNumber);
		copy.setRedepmtionType(this.RedepmtionType);
		copy.setRedemptionWaitDays(this.RedemptionWaitDays);
		copy.setProductName(this.ProductName);
		copy.setRedeemed(this.Redeemed);
		copy.setLastUsage(this.LastUsage);
		
		return copy;
	}
	
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getStartDate() {
		return StartDate;
	}

	public void setStartDate(String startDate) {
		this.StartDate = startDate;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setEndDate(String endDate) {
		this.EndDate = endDate;
	}

	public float getPercentOff() {
		return PercentOff;
	}

	public void setPercentOff(float percentOff) {
		this.PercentOff = percentOff;
	}

	public String getMainImage() {
		return MainImage;
	}

	public void setMainImage(String mainImage) {
		this.MainImage = mainImage;
	}

	public String getThumbnail() {
		return Thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.Thumbnail = thumbnail;
	}

	public String getFinePrint() {
		return FinePrint;
	}

	public void setFinePrint(String finePrint) {
		this.FinePrint = finePrint;
	}

	public int getStoreID() {
		return StoreID;
	}

	public void setStoreID(int storeID) {
		this.StoreID = storeID;
	}

	public int getProductID() {
		return ProductID;
	}

	public void setProductID(int productID) {
		this.ProductID = productID;
	}

	public AppProduct getProduct() {
		return Product;
	}

	public void setProduct(AppProduct product) {
		this.Product = product;
	}

	public boolean isIsDiscount() {
		return IsDiscount;
	}

	public void setIsDiscount(boolean isDiscount) {
		this.IsDiscount = isDiscount;
	}

	public boolean isIsTextOnly() {
		return IsTextOnly;
	}

	public void setIsTextOnly(boolean isTextOnly) {
		this.IsTextOnly = isTextOnly;
	}

	public String getSubText() {
		return SubText;
	}

	public void setSubText(String subText) {
		this.SubText = subText;
	}

	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		this.Count = count;
	}

	public int getSortOrder() {
		return SortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.SortOrder = sortOrder;
	}

	public int getPriority() {
		return Priority;
	}

	public void setPriority(int priority) {
		this.Priority = priority;
	}

	public int getRowNumber() {
		return RowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.RowNumber = rowNumber;
	}

	public int getRedepmtionType() {
		return RedepmtionType;
	}

	public void setRedepmtionType(int redepmtionType) {
		this.RedepmtionType = redepmtionType;
	}

	public int getRedemptionWaitDays() {
		return RedemptionWaitDays;
	}

	public void setRedemptionWaitDays(int redemptionWaitDays) {
		this.RedemptionWaitDays = redemptionWaitDays;
	}

	public String getProductName() {
		return ProductName;
	}

	public void setProductName(String productName) {
		this.ProductName = productName;
	}

	public int getRedeemed() {
		return Redeemed;
	}

	public void setRedeemed(int redeemed) {
		this.Redeemed = redeemed;
	}

	public String getLastUsage() {
		return LastUsage;
	}

	public void setLastUsage(String lastUsage) {
		this.LastUsage = lastUsage;
	}

}
