package standin.broker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;

/**
 * Part of the broker stand-in (see Broker): a message selector of the form property = literal,
 * terms joined by AND. A literal is a 'string' (with '' for a quote), a number, TRUE or FALSE.
 * Any other selector is refused with IllegalArgumentException. No selector matches everything.
 */
class Selector {
	private static final Pattern TERM = Pattern.compile(
			"\\s*([A-Za-z_$][\\w$.]*)\\s*=\\s*('(?:[^']|'')*'|[-+]?\\d+(?:\\.\\d+)?|(?i:TRUE|FALSE))\\s*(?:(?i:AND)\\b|$)");

	final String text;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> literals = new ArrayList<Object>();

	Selector(String text) {
		this.text = (text == null) ? "" : text.trim();
		Matcher term = TERM.matcher(this.text);
		int at = 0;
		while (at < this.text.length()) {
			if (!term.find(at) || term.start() != at) {
				throw new IllegalArgumentException("selector not supported: " + text);
			}
			names.add(term.group(1));
			String literal = term.group(2);
			if (literal.startsWith("'")) {
				literals.add(literal.substring(1, literal.length() - 1).replace("''", "'"));
			} else if (Character.isLetter(literal.charAt(0))) {
				literals.add(Boolean.valueOf(literal));
			} else {
				literals.add(Double.valueOf(literal));
			}
			at = term.end();
		}
	}

	boolean matches(MQTTExtendedSend message) {
		for (int i = 0; i < names.size(); i++) {
			Object value = (message.getHeaderProperty(names.get(i)) == null) ? null
					: MQTTTypedAttributeEncoder.convertFromTypedAttributeValue(message.getHeaderProperty(names.get(i)));
			if (value instanceof Number && literals.get(i) instanceof Double) {
				value = Double.valueOf(((Number) value).doubleValue());
			}
			if (!literals.get(i).equals(value)) {
				return false;
			}
		}
		return true;
	}
}
