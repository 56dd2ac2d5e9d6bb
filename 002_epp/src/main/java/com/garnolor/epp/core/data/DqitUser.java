/*
 * User subclass with a deleted flag that defaults to false. The copy constructor takes the id,
 * username, creation time, first and last name, email and its verified flag, enabled flag and
 * attributes from another user, and the copy starts as not deleted.
 */
package com.garnolor.epp.core.data;

import com.garnolor.lib.authclient.core.model.User;

public class DqitUser extends User {
    private boolean deleted = false;

    public DqitUser() {}

    public DqitUser(User user) {
        super();
        setId(user.getId());
        setUsername(user.getUsername());
        setCreatedTimestamp(user.getCreatedTimestamp());
        setFirstName(user.getFirstName());
        setLastName(user.getLastName());
        setEmail(user.getEmail());
        setEmailVerified(user.isEmailVerified());
        setEnabled(user.isEnabled());
        setAttributes(user.getAttributes());
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
