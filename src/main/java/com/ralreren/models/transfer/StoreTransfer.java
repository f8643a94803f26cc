/*
 * Converts stores between the local model and the wire form, turning seconds into milliseconds and
 * back. Coordinates travel as the scaled integers of Location. toStore also expands the
 * manufacturer-to-products map into one ManufacturerData entry per key. fromStore sends the poll
 * answers map as the same object.
 */
package com.ralreren.models.transfer;

import com.ralreren.models.Store;
import com.ralreren.models.struct.Location;

import java.util.HashMap;
import java.util.Map;

public final class StoreTransfer {

    public int id;
    public long update_time;
    public Location location;
    public String name;
    public String address;
    public HashMap<Integer, int[]> m_p_map;
    public HashMap<Integer, Object> answers;
    public String city;

    public int client_id;

    public final Store toStore() {
        Store s = Store.newInstanceForTransfer();

        s.server_store_id = this.id;
        s.last_update_timestamp = this.update_time * 1000;
        // location must be non-null. Coordinates come back at seven decimal places, so
        // 52.123456789 returns as 52.1234567.
        s.lat = this.location.getLat();
        s.lng = this.location.getLng();
        s.name = this.name;
        s.address = this.address;
        s.city = this.city;

        s.poll_data = this.answers;
        s.manufacturers_data = new Store.ManufacturerData[this.m_p_map.size()];

        int count = 0;
        // m_p_map must be non-null. Entries follow HashMap iteration order, which is not
        // guaranteed to match insertion order.
        for (Map.Entry<Integer, int[]> e : this.m_p_map.entrySet()) {
            s.manufacturers_data[count++] = new Store.ManufacturerData(e.getKey(), e.getValue());
        }

        return s;
    }

    public static StoreTransfer fromStore(Store s) {
        StoreTransfer st = new StoreTransfer();

        st.client_id = s.store_id;
        st.id = s.server_store_id;

        st.update_time = s.last_update_timestamp / 1000;
        st.location = new Location(s.lat, s.lng);
        st.name = s.name;
        st.address = s.address;
        st.city = s.city;

        st.answers = s.poll_data;

        return st;
    }
}
