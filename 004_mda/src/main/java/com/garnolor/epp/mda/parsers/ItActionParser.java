/*
 * Serializes an open action as "<ACTION>#<link>", where link is the ItActionLinkParser text, and
 * parses it back. parseAll handles a ";"-separated list by parsing each entry in turn. Only the
 * action names RECORD and COMPARE are accepted.
 */
package com.garnolor.epp.mda.parsers;

import com.garnolor.mda.it.shared.MdaItParseException;
import com.garnolor.mda.it.shared.constant.ItIssueAction;
import com.garnolor.mda.it.shared.to.in.ItActionLinkTO;
import com.garnolor.mda.it.shared.to.in.ItOpenActionTO;

import java.util.ArrayList;

public class ItActionParser {

	public static String parse(ItOpenActionTO action) {
		ItActionLinkTO link = action.getLink();
		String parseLink = ItActionLinkParser.parse(link);
		ItIssueAction issueAction = action.getAction();
		// Example: RECORD with the link "INSTANCE.X#5" gives "RECORD#INSTANCE.X#5". This relies on
		// the enum's toString matching the names that parse accepts.
		return issueAction.toString() + "#" + parseLink;
	}

	public static ItOpenActionTO parse(String action) throws MdaItParseException {
		if (action == null) {
			return null;
		}
		// Only the first '#' separates the action name. Everything after it, including later '#'
		// characters, is the link text.
		int index = action.indexOf('#');
		if (index < 0) {
			throw new MdaItParseException("Cannot parse action: " + action);
		}
		String name = action.substring(0, index);
		String link;
		try {
			link = action.substring(index + 1);
		} catch (Exception e) {
			throw new MdaItParseException("Cannot parse action: " + action);
		}
		// The link is parsed before the name is checked, so a malformed link is reported by the
		// link parser even when the action name is also unknown.
		ItActionLinkTO linkTO = ItActionLinkParser.parse(link);
		switch (name) {
			case "RECORD":
				return new ItOpenActionTO(ItIssueAction.RECORD, linkTO);
			case "COMPARE":
				return new ItOpenActionTO(ItIssueAction.COMPARE, linkTO);
		}
		throw new MdaItParseException("Cannot parse action: " + action);
	}

	public static ItOpenActionTO[] parseAll(String actions) throws MdaItParseException {
		// split drops trailing empty entries, so "A;B;" yields two entries. An empty entry
		// anywhere else has no '#' and makes the whole call throw. One bad entry fails the entire
		// list.
		String[] split = actions.split(";");
		ArrayList<ItOpenActionTO> toArray = new ArrayList<>();
		for (String s : split) {
			ItOpenActionTO action = parse(s);
			if (action != null) {
				toArray.add(action);
			}
		}
		return toArray.toArray(new ItOpenActionTO[0]);
	}

}
