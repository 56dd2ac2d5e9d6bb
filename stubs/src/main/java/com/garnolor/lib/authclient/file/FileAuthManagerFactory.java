// Stand-in for the sign-in service: a users file read by the auth client (host of com.garnolor.lib.authclient.core.IAuthManagerFactory).
package com.garnolor.lib.authclient.file;

import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.IAuthManagerFactory;
import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.HavingRolesQuery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Users from a UTF-8 text file, one per line: {@code username;Full Name;role1,role2;password}.
 * Blank lines and lines starting with '#' are skipped. The full name is split at its first space
 * into first and last name; the id is the user name. The roles are kept in the attribute
 * {@link #ATTR_ROLES}; the password is not read, as nothing here signs in. The file, given by the
 * property usersFile, is read once by createManager; a role search answers in file order.
 */
public class FileAuthManagerFactory implements IAuthManagerFactory {

	public static final String ATTR_ROLES = "roles";

	private String usersFile;

	public void setUsersFile(String usersFile) {
		this.usersFile = usersFile;
	}

	@Override
	public IAuthManager createManager(Function<String, File> fileResolver, Function<String, String> secretDecryptor) throws AuthException {
		File f = fileResolver.apply(usersFile);
		List<String> lines;
		try {
			lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AuthException("Cannot read users file " + f + ": " + e, e);
		}
		Map<String, User> users = new LinkedHashMap<>();
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] p = Arrays.copyOf(line.split(";", 4), 4);
			User u = new User();
			u.setId(p[0].trim());
			u.setUsername(p[0].trim());
			String fullName = p[1] == null ? "" : p[1].trim();
			int sp = fullName.indexOf(' ');
			u.setFirstName(sp < 0 ? fullName : fullName.substring(0, sp));
			u.setLastName(sp < 0 ? null : fullName.substring(sp + 1).trim());
			u.setEnabled(true);
			List<String> roles = p[2] == null ? new ArrayList<>() : Arrays.stream(p[2].split(","))
					.map(String::trim).filter(r -> !r.isEmpty()).collect(Collectors.toList());
			u.getAttributes().put(ATTR_ROLES, roles);
			users.put(u.getUsername(), u);
		}
		return new FileAuthManager(users);
	}

	private static class FileAuthManager implements IAuthManager {
		private final Map<String, User> users;

		FileAuthManager(Map<String, User> users) {
			this.users = users;
		}

		@Override
		public List<User> searchUsers(ByNamesQuery q) {
			return q.getNames().stream().map(users::get).filter(u -> u != null).collect(Collectors.toList());
		}

		@Override
		public List<User> searchUsers(HavingRolesQuery q) {
			return users.values().stream().filter(u -> u.getAttributes().get(ATTR_ROLES).containsAll(q.getRoles()))
					.collect(Collectors.toList());
		}

		@Override
		public void close() {
		}
	}
}
