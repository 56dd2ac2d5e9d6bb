/*
 * Helpers for encrypting values, handling US-style date text and looking up users through an
 * IAuthManager. An encrypted value is kept as Base64 of the US-ASCII bytes of the SecureUtils
 * cipher text, and encryptString, decryptString and isEncrypted all add or remove that same Base64
 * layer. The user lookups turn auth-client users into DqitUser objects. For requested names the
 * search did not return, they add placeholder users marked deleted, so callers always get an
 * object per name.
 */
package com.garnolor.epp.core.util;

import com.garnolor.dqc.commons.util.Base64Coder;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.SecureUtils;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.attributes.ICustomAttributeType;
import com.garnolor.epp.core.attributes.SecuredType;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.core.queries.HavingRolesQuery;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods.
 */
public class EppUtil {

    /**
     * User keycloak role name. 
     */
    public static final String DQIT_USER_ROLE = "user";
    
    /**
     * Returns false for null or non-Base64 text; otherwise it decodes and lets SecureUtils judge
     * whether the inner text is cipher text.
     */
    public static boolean isEncrypted(final String val) {
        if (val == null) {
            return false;
        }
        
        // Check BASE64 format (optimization)
        if (!Base64Coder.isBase64(val)) {
            return false;
        }
        
        final byte[] bytes = Base64Coder.decode(val);

        try {
            // US-ASCII is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            return SecureUtils.isEncrypted(new String(bytes, "US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }
    
    /**
     * Null maps to null; the result is the Base64 form that decryptString and isEncrypted expect.
     */
    public static String encryptString(final String val, final String cipherName) {
        if (val == null) {
            return null;
        }
        
        final String eValue = SecureUtils.encryptString(val, cipherName);
        try {
            return Base64Coder.encode(eValue.getBytes("US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Expects the Base64 form made by encryptString; the input is decoded directly, without an
     * isEncrypted check first.
     */
    public static String decryptString(final String str) {
        if (str == null) {
            return null;
        }
        
        final byte[] bytes = Base64Coder.decode(str);

        try {
            return SecureUtils.decryptString(new String(bytes, "US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Returns provided definition. In case that provided definition
     * is secured type returns its effective type.
     */
    public static ICustomAttributeType getEffectiveType(final ICustomAttributeType type) {
        // Unwraps a single level: a SecuredType yields its effective type, and any other type,
        // including null, is returned unchanged.
        if (type instanceof SecuredType) {
            return ((SecuredType)type).getEffectiveType();
        }
        
        return type;
    }
    
    /**
     * Tries the separator format first and falls back to parseUsDate only when that returns null;
     * the fallback's result is returned as is.
     */
    public static Date parseDatetime(final String datetime) {
        Date d = DateUtil.parseUsDateWithSeparator(datetime);
        if (d == null) {
            d = DateUtil.parseUsDate(datetime);
        }
        
        return d;
    }
    
    /**
     * Blank or unparseable text comes back unchanged; parsed text is rewritten with formatUsDate,
     * so both accepted input formats come out in one format.
     */
    public static String formatDatetime(final String datetime) {
        if (StringUtil.trimToNull(datetime) == null) {
            return datetime;
        }
        
        final Date date = parseDatetime(datetime);
        if (date == null) {
            return datetime;
        }
        
        return DateUtil.formatUsDate(date);
    }

    /**
     * AuthException is wrapped in an unchecked exception. If the name has no match, the method
     * returns a placeholder carrying that name with deleted set to true. Otherwise the first match
     * is wrapped again in a new DqitUser.
     */
    public static DqitUser findUser(IAuthManager authManager, String userName)
    {
        final ByNamesQuery query = ByNamesQuery.builder().name(userName).build();
        List<DqitUser> searchResponse;
        try {
            searchResponse = authManager.searchUsers(query).stream().map(DqitUser::new).collect(Collectors.toList());
        } catch (AuthException e) {
            throw new WrappingRuntimeException("User search failed.", e);
        }
        if (searchResponse.isEmpty()) {
            // in case of deleted users
            DqitUser unknown = new DqitUser();
            unknown.setUsername(userName);
            unknown.setDeleted(true);
            return unknown;
        } else {
            return new DqitUser(searchResponse.iterator().next());
        }
    }

    public static Collection<DqitUser> findUsers(IAuthManager authManager, Collection<String> usernames)
    {
        // Copying into a HashSet collapses duplicate names before the query.
        final ByNamesQuery query = ByNamesQuery.builder().names(new HashSet<String>(usernames)).build();
        List<DqitUser> searchResponse;
        try {
            searchResponse = authManager.searchUsers(query).stream().map(DqitUser::new).collect(Collectors.toList());
        } catch (AuthException e) {
            throw new WrappingRuntimeException("User search failed.", e);
        }
        List<DqitUser> users = new ArrayList<DqitUser>(searchResponse);
        // The placeholders are the requested names minus the usernames returned. For example, a
        // request for {a, b, c} where a and c come back adds one deleted placeholder for b.
        Set<String> deletedUsernames = new HashSet<String>(usernames);
        Set<String> keycloakUsernames = searchResponse.stream().map(User::getUsername).collect(Collectors.toSet());
        deletedUsernames.removeAll(keycloakUsernames);
        // Found users come first in the list, followed by the placeholders for the names not
        // found.
        deletedUsernames.stream().forEach((String userName) -> {
            DqitUser unknown = new DqitUser();
            unknown.setUsername(userName);
            unknown.setDeleted(true);
            users.add(unknown);
        });
        return users;
    }
    
    public static List<DqitUser> findApplicationUsers(IAuthManager authManager, String appName) {
        // The role name is built from the application name, so "crm" gives "crm_user" and a null
        // appName gives plain "user".
        String roleName = (appName == null ? "" : appName + "_") + DQIT_USER_ROLE;
        final HavingRolesQuery query = HavingRolesQuery.builder().role(roleName).build();
        try {
            return authManager.searchUsers(query).stream().map(DqitUser::new).collect(Collectors.toList());
        } catch (AuthException e) {
            throw new WrappingRuntimeException("Users search failed.", e);
        }
    }

    /**
     * Gathers the assignee, author and last editor names of every issue into one set, so each user
     * is looked up once.
     */
    public static Map<String, DqitUser> getIssueUsers(List<IIssue> issues, IAuthManager authManager) {
        final Set<String> usernames = issues.stream()
                .flatMap(issue -> Stream.of(issue.getAssigneeName(), issue.getAuthorName(), issue.getLastEditorName()))
                .collect(Collectors.toSet());
        // The map is keyed by username; Collectors.toMap throws IllegalStateException if two
        // returned users share a username.
        return EppUtil.findUsers(authManager, usernames).stream()
                .collect(Collectors.toMap(User::getUsername, Function.identity()));
    }
}
