/* Stand-in for the YouMi-like earned-points order: the message shown to the user. */
package x.i.p.os;

public class EarnPointsOrderInfo {

	private final String message;

	EarnPointsOrderInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
