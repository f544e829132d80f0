package au.com.mivonix.franchise.webservices.objects;

/**
 * The reply of Google's geocoding service. Field names are the reply's own snake_case keys, so
 * Gson maps them by name. status is "OK" when results holds at least one entry.
 */
public class GeocodeResult {

	/**
	 * Anything but "OK" means results may be empty or missing.
	 */
	private String status;
	private Result[] results;

	public GeocodeResult() {

	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Empty (or null when the key is missing) when nothing was found.
	 */
	public Result[] getResults() {
		return results;
	}

	public void setResults(Result[] results) {
		this.results = results;
	}

	/**
	 * One match of the lookup, broken down into its address parts.
	 */
	public static class Result {

		/**
		 * Named as in the reply, so Gson maps it without annotations.
		 */
		private AddressComponents[] address_components;

		public Result() {

		}

		public AddressComponents[] getAddress_components() {
			return address_components;
		}

		public void setAddress_components(AddressComponents[] address_components) {
			this.address_components = address_components;
		}

	}

	/**
	 * One part of an address, such as the street number or the state. types holds tags such as
	 * "route" or "postal_code" that say which part it is.
	 */
	public static class AddressComponents {

		/**
		 * For a state, the long name is "New South Wales" and the short name is "NSW".
		 */
		private String long_name;
		private String short_name;
		/**
		 * One part can carry several tags, so match by membership, not by position.
		 */
		private String[] types;

		public AddressComponents() {

		}

		public String getLong_name() {
			return long_name;
		}

		public void setLong_name(String long_name) {
			this.long_name = long_name;
		}

		public String getShort_name() {
			return short_name;
		}

		public void setShort_name(String short_name) {
			this.short_name = short_name;
		}

		public String[] getTypes() {
			return types;
		}

		public void setTypes(String[] types) {
			this.types = types;
		}

	}

}
