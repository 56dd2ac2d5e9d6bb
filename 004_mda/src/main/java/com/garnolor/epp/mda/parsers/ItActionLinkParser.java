/*
 * Converts an action link to and from text in both directions with static, stateless methods. The
 * text starts with an entity prefix, either "MASTER.<layer>.<name>" or "INSTANCE.<name>", followed
 * by "#<id>" for each entity id. The string parser reports any failure as MdaItParseException.
 */
package com.garnolor.epp.mda.parsers;

import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;
import com.garnolor.mda.it.shared.MdaItParseException;
import com.garnolor.mda.it.shared.to.in.ItActionLinkTO;
import com.garnolor.nme.shared.MdmEntityType;

import java.util.stream.Stream;

public class ItActionLinkParser {

	/**
	 * Example: an INSTANCE entity named X with ids 5 and 7 gives "INSTANCE.X#5#7". An empty id
	 * array gives only the prefix.
	 */
	public static String parse(ItActionLinkTO link) {
		StringBuilder parse = new StringBuilder(createEntityString(link.getEntity()));
		for (long id : link.getEntityIds()) {
			parse.append("#").append(id);
		}
		return parse.toString();
	}

	private static String createEntityString(MdaEntityIdTO entity) {
		switch (entity.getType()) {
			case MASTER:
				return "MASTER." + entity.getMasterLayer() + "." + entity.getName();
			case INSTANCE:
				return "INSTANCE." + entity.getName();
		}
		// Reached for any entity type other than MASTER or INSTANCE.
		throw new RuntimeException("Cannot convert Entity to String");
	}

	public static ItActionLinkTO parse(String link) throws MdaItParseException {
		// Token 0 is the entity prefix and every later token is an id. For example, "MASTER.L.N#3"
		// splits into ["MASTER.L.N", "3"].
		String[] split = link.split("#");
		try {
			ItActionLinkTO parse = new ItActionLinkTO();
			MdaEntityIdTO entity = createEntityId(split[0]);
			parse.setEntity(entity);
			long[] ids = Stream.of(split).skip(1).mapToLong(Long::parseLong).toArray();
			parse.setEntityId(ids);
			return parse;
		} catch (Exception e) {
			throw new MdaItParseException("Cannot parse link: " + link);
		}
	}

	private static MdaEntityIdTO createEntityId(String entity) {
		// A MASTER prefix needs at least three dot-separated parts and an INSTANCE prefix at least
		// two. Fewer parts raise an index error, which the caller converts.
		String[] split = entity.split("\\.");

		switch (split[0]) {
			case "MASTER":
				return new MdaEntityIdTO(MdmEntityType.MASTER, split[1], split[2]);
			case "INSTANCE":
				return new MdaEntityIdTO(MdmEntityType.INSTANCE, null, split[1]);
		}
		throw new RuntimeException();
	}

}
