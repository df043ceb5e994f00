/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.core.UserProfileData (the library
 * cannot be had): the signed-in user's profile. getPasswordExpiresDays() is null when the server sets
 * no password expiry.
 */
package com.belrito.android.xsilibrary.core;

public class UserProfileData {

    private final String userId;
    private final String impId;
    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    private final String passwordExpiresDays;

    public UserProfileData(String userId, String impId, String firstName, String lastName,
                           String emailAddress, String passwordExpiresDays) {
        this.userId = userId;
        this.impId = impId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.passwordExpiresDays = passwordExpiresDays;
    }

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }
}
