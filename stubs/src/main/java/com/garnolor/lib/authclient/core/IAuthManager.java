// Stand-in for the client of the sign-in service (com.garnolor.lib.authclient.core.IAuthManager).
package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.HavingRolesQuery;

import java.util.List;

/**
 * Searches the users of the sign-in service. A search that matches nobody gives an empty list.
 */
public interface IAuthManager {

	List<User> searchUsers(ByNamesQuery q) throws AuthException;

	List<User> searchUsers(HavingRolesQuery q) throws AuthException;

	void close();
}
