/*
 * Holds one ingredient that can be taken off a product, with a Removed flag and group,
 * multi-select and sort fields. The group, multi-select and sort fields have getters but no
 * setters, so only a bare new instance or incoming data can give them values. copy goes through
 * the four-argument constructor, so only Id, Name, ProductId and Removed carry over.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppRemovableIngredient {

	private int Id;
	private String Name;
	private int ProductId;
	/**
	 * Starts false, so a new ingredient is not marked removed until setRemoved(true) is called.
	 */
	private boolean Removed=false;
	private int MultiSelect;
	private int GroupID;
	private String GroupName;
	private int SortOrder;
	
	public AppRemovableIngredient() {	
		
	}
	
	public AppRemovableIngredient(int Id, String Name, int ProductId, boolean Removed) {
		this.Id = Id;
		this.Name = Name;
		this.ProductId = ProductId;
		this.Removed = Removed;	
	}
	
	public int getMultiSelect() {
		return MultiSelect;
	}

	public int getGroupID() {
		return GroupID;
	}

	public String getGroupName() {
		return GroupName;
	}

	public int getSortOrder() {
		return SortOrder;
	}

	public final static AppRemovableIngredient copy(AppRemovableIngredient e) {
		AppRemovableIngredient copy = new AppRemovableIngredient(e.getId(), e.getName(), e.getProductId(), e.isRemoved());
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

	public boolean isRemoved() {
		return Removed;
	}

	public void setRemoved(boolean removed) {
		this.Removed = removed;
	}
	
	/**
	 * Returns Name alone, which is null when no name was set.
	 */
	public String toString() {
		return this.Name;
	}

}
