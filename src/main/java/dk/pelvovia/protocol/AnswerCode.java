package dk.pelvovia.protocol;

import android.content.Context;

import dk.pelvovia.Taxi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a request as a reply's Answer element reports it: Answer@code, the
 * ErrorList/Error entries (code, subcode) and, when present, the Presentation@message text that
 * replaces the code's own message. Code 0 (Ok) is success; any other code, an absent code (-1), or
 * any error entry makes the answer an error.
 */
public class AnswerCode {

	/** Answer codes. codes[n] is the Code whose value is n. */
	public enum Code {
		Ok(0, R.string.answercode_ok_title, R.string.answercode_ok_message),
		NoCapacity(1, R.string.answercode_no_capacity_title, R.string.answercode_no_capacity_message),
		InvalidRequest(2, R.string.answercode_invalid_request_title, R.string.answercode_invalid_request_message),
		AccessDenied(3, R.string.answercode_access_denied_title, R.string.answercode_access_denied_message),
		OrderClosed(4, R.string.answercode_order_closed_title, R.string.answercode_order_closed_message);

		public final int value;
		final int title;
		final int message;

		Code(int value, int title, int message) {
			this.value = value;
			this.title = title;
			this.message = message;
		}
	}

	public static final Code[] codes = Code.values();

	/** Error subcodes. errors[n] is the Error for subcode n; message is its string resource. */
	public enum Error {
		PickupTimeInvalid(R.string.answercode_error_pickup_time_invalid),
		UnknownUser(R.string.answercode_error_unknown_user),
		WrongPassword(R.string.answercode_error_wrong_password),
		OrderClosed(R.string.answercode_error_order_closed),
		NoVehicle(R.string.answercode_error_no_vehicle);

		public final int message;

		Error(int message) {
			this.message = message;
		}
	}

	public static final Error[] errors = Error.values();

	public static class ErrorValues {
		public final int subcode;
		private final String message;

		private ErrorValues(int subcode, String message) {
			this.subcode = subcode;
			this.message = message;
		}
	}

	private Context _context;
	private int _code;
	private String _message;
	private List<ErrorValues> _errors = new ArrayList<ErrorValues>();

	/**
	 * @param code Answer@code, or -1 when the reply has none
	 */
	public AnswerCode(Context context, long code) {
		_context = context;
		_code = (int) code;
	}

	/**
	 * Replaces the code's own message with the server's text.
	 */
	public void setMessage(String message) {
		_message = message;
	}

	/**
	 * Adds an ErrorList/Error entry. An entry's code stands in for a missing Answer@code.
	 */
	public void addError(Context context, long code, long subcode) {
		if (_code < 0 && code >= 0)
			_code = (int) code;
		int index = (int) subcode;
		_errors.add(new ErrorValues(index, context.getString(errors[index].message)));
	}

	public int getCode() {
		return _code;
	}

	public List<ErrorValues> getErrors() {
		return _errors;
	}

	public boolean isError() {
		return _code != Code.Ok.value || !_errors.isEmpty();
	}

	public String getTitle() {
		Code code = findCode();
		if (code == null)
			return _context.getString(R.string.answercode_unknown_title);
		return _context.getString(code.title);
	}

	/**
	 * The server's Presentation text when it sent one, else the errors' messages one per line,
	 * else the code's own message.
	 */
	public String getMessage() {
		if (_message != null)
			return _message;
		if (!_errors.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (ErrorValues error : _errors) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(error.message);
			}
			return sb.toString();
		}
		Code code = findCode();
		if (code == null)
			return _context.getString(R.string.answercode_unknown_message, _code);
		return _context.getString(code.message);
	}

	private Code findCode() {
		return (_code >= 0 && _code < codes.length) ? codes[_code] : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("AnswerCode{code=");
		sb.append(_code);
		Code code = findCode();
		if (code != null)
			sb.append(' ').append(code.name());
		sb.append(", errors=[");
		for (int i = 0; i < _errors.size(); i++) {
			int subcode = _errors.get(i).subcode;
			if (i > 0)
				sb.append(", ");
			sb.append(subcode);
			if (subcode >= 0 && subcode < errors.length)
				sb.append(' ').append(errors[subcode].name());
		}
		sb.append("], message=\"").append(_message).append("\"}");
		return sb.toString();
	}
}
