/*
 * An immutable conference entry whose type, bridge id and room id are fixed in the constructor.
 * ContactRecord serializes a list of these, both for Bundles and for its change test, so it must
 * stay Serializable.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A conference entry of a contact. Type 3 carries a bridge id that resolves to the dial-in number.
 */
public class ConferenceDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String bridgeId;
    private final String roomId;

    public ConferenceDetail(int type, String bridgeId, String roomId) {
        this.type = type;
        this.bridgeId = bridgeId;
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getRoomId() {
        return roomId;
    }
}
