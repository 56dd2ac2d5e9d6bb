/*
 * Converts an issue instance id to "<TYPE>#<id>#" and back. Parsing reads the enum name and the
 * numeric id from the first two '#'-separated tokens. Any failure is reported as
 * MdaItParseException.
 */
package com.garnolor.epp.mda.parsers;

import com.garnolor.mda.it.shared.MdaItParseException;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.in.ItIssueInstanceIdTO;

public class ItInstanceIdParser {

	public static String parse(ItIssueInstanceIdTO instanceId) {
		ItIssueTypeActionId type = instanceId.getIssueActionType();
		long id = instanceId.getInstanceId();
		// Example: type T with id 42 gives "T#42#". When parsing, split discards the trailing
		// empty token and any extra tokens are ignored.
		return type + "#" + id + "#";
	}

	public static ItIssueInstanceIdTO parse(String instanceId) throws MdaItParseException {
		String[] split = instanceId.split("#");
		try {
			String typeName = split[0];
			ItIssueTypeActionId type = ItIssueTypeActionId.valueOf(typeName);
			long id = Long.parseLong(split[1]);
			return new ItIssueInstanceIdTO(type, id);
		} catch (Exception e) {
			throw new MdaItParseException("Cannot parse instanceId: " + instanceId);
		}
	}

}
