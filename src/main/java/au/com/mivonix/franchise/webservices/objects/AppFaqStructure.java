/*
 * Holds an FAQ reply: a version string, an array of FAQ categories and the __type value, with
 * field names matching the JSON keys Gson fills by name.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppFaqStructure {

	private String Version;
	private AppFaqCategory[] Categories;
	private String __type;

	public AppFaqCategory[] getCategories() {
		return Categories;
	}

	public void setCategories(AppFaqCategory[] categories) {
		Categories = categories;
	}

	public String get__type() {
		return __type;
	}

	public void set__type(String _type) {
		__type = _type;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	/**
	 * Package-private, so code outside this package cannot build one with new.
	 */
	AppFaqStructure() {

	}
}
