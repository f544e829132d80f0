/*
 * Holds one priced size of a product, with a default flag and the owning product id. copy rebuilds
 * a size through the five-argument constructor, which takes every field, so the copy matches the
 * original field by field.
 */
package au.com.mivonix.franchise.webservices.objects;

import au.com.mivonix.franchise.Util;

public class AppSize {

	private int Id;
	private String Name;
	private float Price;
	private boolean IsDefault;
	private int ProductId;
	
	public AppSize() {	
		
	}
	
	public static AppSize copy(AppSize orig) {
		return new AppSize(orig.getId(), 
				orig.getName(), 
				orig.getPrice(), 
				orig.isIsDefault(), 
				orig.getProductId());
	}
	
	public AppSize(int Id, String Name, float Price, boolean IsDefault, int ProductId) {
		this.Id = Id;
		this.Name = Name;
		this.Price = Price;
		this.IsDefault = IsDefault;
		this.ProductId = ProductId;		
	}
	
	/**
	 * Joins the name, a dash and the price as formatted by Util.formatCurrency; concat is called
	 * on Name, so a null name throws NullPointerException.
	 */
	public String toString() {
		return this.Name.concat(" - ").concat(Util.formatCurrency(this.Price));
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

	public float getPrice() {
		return Price;
	}

	public void setPrice(float price) {
		this.Price = price;
	}

	public boolean isIsDefault() {
		return IsDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.IsDefault = isDefault;
	}

	public int getProductId() {
		return ProductId;
	}

	public void setProductId(int productId) {
		this.ProductId = productId;
	}

}
