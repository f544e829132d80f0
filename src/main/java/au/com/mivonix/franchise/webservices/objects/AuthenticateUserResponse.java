package au.com.mivonix.franchise.webservices.objects;

/**
 * Result of a login call. Member is read only through its getters.
 */
public class AuthenticateUserResponse {

	private boolean Success;
	private String ErrorMessage;
	private AppMember Member;

	public boolean getSuccess() {
		return Success;
	}

	public void setSuccess(boolean success) {
		this.Success = success;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.ErrorMessage = errorMessage;
	}

	public AppMember getMember() {
		return Member;
	}

	public void setMember(AppMember member) {
		this.Member = member;
	}
	
	/**
	 * Shows the member's id, name and email, or "[Member: null]" when there is no member, as may
	 * be when Success is false.
	 */
	public String toString() {
		return "AuthenticateUserResponse: [Success: " + Success + ", " +
				"ErrorMessage: " + ErrorMessage + "] " + 
				(Member == null ? "[Member: null]" :
				"[UserGuid: " + Member.getUserGuid() + ", " + 
				"Name: " + Member.getName() + ", " +
				"Email: " + Member.getEmail() + "]");
	}
}
