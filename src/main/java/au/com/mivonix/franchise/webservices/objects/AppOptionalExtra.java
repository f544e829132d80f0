package au.com.mivonix.franchise.webservices.objects;

/**
 * Describes one extra that can be added to a product for its own price. Selected holds the
 * customer's choice and starts as false.
 */
public class AppOptionalExtra {

	private int Id;
	private String Name;
	private int ProductId;
	private float Price;
	/**
	 * Gson keeps this false when the key is missing, since it builds through the no-argument
	 * constructor.
	 */
	private boolean Selected=false;
	private int MultiSelect;
	private int GroupID;
	private String GroupName;
	private int SortOrder;
	
	public AppOptionalExtra() {	
		
	}
	
	/**
	 * The group fields keep their defaults here, so GroupName is null until copy or Gson sets it.
	 */
	public AppOptionalExtra(int Id, String Name, int ProductId, float Price, boolean Selected) {
		this.Id = Id;
		this.Name = Name;
		this.ProductId = ProductId;
		this.Price = Price;
		this.Selected = Selected;	
	}

	/**
	 * Copies every field, including the group details, so the copy groups and prices the same
	 * way as the original. All fields are primitives or Strings, so nothing is shared.
	 */
	public final static AppOptionalExtra copy(AppOptionalExtra e) {
		// Without the group fields, a copy would fall under "Customize" and sort differently.
		AppOptionalExtra copy = new AppOptionalExtra(e.getId(), e.getName(), e.getProductId(), e.getPrice(), e.isSelected());
		copy.MultiSelect = e.MultiSelect;
		copy.GroupID = e.GroupID;
		copy.GroupName = e.GroupName;
		copy.SortOrder = e.SortOrder;
		return copy;
	}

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

	public int getProductId() {
		return ProductId;
	}

	public void setProductId(int productId) {
		this.ProductId = productId;
	}

	public float getPrice() {
		return Price;
	}

	public void setPrice(float price) {
		this.Price = price;
	}

	public boolean isSelected() {
		return Selected;
	}

	public void setSelected(boolean selected) {
		this.Selected = selected;
	}

	/**
	 * Null when the extra belongs to no group; such extras are shown under "Customize".
	 */
	public String getGroupName() {
		return GroupName;
	}
	
	/**
	 * Returns only the name, so a list showing these items displays the extra's name, which may
	 * be null.
	 */
	public String toString() {
		// May return null when the extra has no name.
		return this.Name;
	}

}
