/*
 * A mutable bean of contact fields, filled through setters after the no-argument constructor.
 * Everything but presence is serialized. That same form carries records in Bundles and gives
 * ContactDatabase its change test.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.io.Serializable;
import java.util.List;

/**
 * A contact as the app keeps it: ids, name, numbers and conference details. Lists of records are
 * passed in Bundles, hence Serializable; presence is live data and is not carried along.
 */
public class ContactRecord implements Serializable {

    /**
     * Explicit, so the serialized form does not depend on a hash computed from the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The key of ContactDatabase's map: saving a second record with the same id replaces the
     * first.
     */
    private String contactId;
    /**
     * findContact also matches this id, ignoring case.
     */
    private String userId;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String mobile;
    private String extension;
    private String email;
    private String department;
    /**
     * The elements are serialized with the record, so they must stay Serializable, as
     * ConferenceDetail is.
     */
    private List<ConferenceDetail> conferenceDetails;
    /**
     * Transient, so it is null after deserialization and left out of ContactDatabase's comparison;
     * a presence update never counts as a contact change.
     */
    private transient PresenceBean presenceInfo;

    public ContactRecord() {
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    /** The work number. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    public List<ConferenceDetail> getConferenceDetails() {
        return conferenceDetails;
    }

    public void setConferenceDetails(List<ConferenceDetail> conferenceDetails) {
        this.conferenceDetails = conferenceDetails;
    }

    public PresenceBean getPresenceInfo() {
        return presenceInfo;
    }

    public void setPresenceInfo(PresenceBean presenceInfo) {
        this.presenceInfo = presenceInfo;
    }
}
