/*
 * Stand-in for the XSI library's directory entry com.belrito.android.xsilibrary.model.XsiContact (the
 * library cannot be had; contacts.XsiContact is the same class). roomId and roomType are the user's room
 * as the directory gives it (type 1 a messaging room, 2 a Webex room whose id is its link, 0 none).
 */
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

public class XsiContact implements Serializable {

    private String userId;
    private String phoneNumber;
    private String firstName;
    private String lastName;
    private String email;
    private String department;
    private String mobile;
    private String extension;
    private String roomId;
    private int roomType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }
}
