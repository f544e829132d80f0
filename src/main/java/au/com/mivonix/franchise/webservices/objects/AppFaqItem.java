package au.com.mivonix.franchise.webservices.objects;

/**
 * One FAQ question with its answer. Id is unique within its category. Field names match the JSON
 * keys.
 */
public class AppFaqItem {

	/**
	 * Field names must match the reply's keys for Gson to fill them.
	 */
	private int Id;
	private String Question;
	/**
	 * Null when the reply sends no Answer.
	 */
	private String Answer;

	public AppFaqItem() {

	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getQuestion() {
		return Question;
	}

	public void setQuestion(String question) {
		this.Question = question;
	}

	public String getAnswer() {
		return Answer;
	}

	public void setAnswer(String answer) {
		this.Answer = answer;
	}

}
