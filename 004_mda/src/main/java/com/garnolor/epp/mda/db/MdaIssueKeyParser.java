/*
 * Turns an instance id into MDA keys: the text before the first # names an ItIssueTypeActionId
 * constant, and each later segment is a number that becomes one key. N#5#7 gives (5, N) and (7,
 * N); a bare N gives an empty list.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MdaIssueKeyParser {

	public static Collection<MdaIssueKey> parse(String instance){
		try {
			String[] split = instance.split("#");
			String typeName = split[0];
			ItIssueTypeActionId type = ItIssueTypeActionId.valueOf(typeName);
			ArrayList<MdaIssueKey> mdaIssueKeys = new ArrayList<>();
			for (int i=1; i < split.length; i++) {
				long instanceId = Long.parseLong(split[i]);
				mdaIssueKeys.add(new MdaIssueKey(instanceId, type));
			}
			return mdaIssueKeys;
		} catch(Exception e) {
			return Collections.singleton(new MdaIssueKey(-1, ItIssueTypeActionId.N));
		}
	}
	
}
