package de.galmerix.android.baselibary.settings;

import java.util.ArrayList;

/**
 * A list of receiver settings
 */
public class ReceiverSettingsList extends ArrayList<ReceiverSettings> {
    /**
     * IndexOf implementation which takes only the MAC address from the object into account
     * @param device The object to search the list for
     * @return The index or -1 if not found
     */
    public int indexOf(ReceiverSettings device) {
        // Overloads indexOf(Object) rather than overriding it, so calls typed as Object skip the
        // address fallback.
        int index = super.indexOf(device);
        if (index == -1) {
            for (int i = 0; i < this.size(); i++) {
                ReceiverSettings itm = this.get(i);
                // Every stored entry needs a non-null Address; with duplicate addresses the last
                // match wins.
                if (itm.Address.equals(device.Address))
                    index = i;
            }
        }
        return  index;
    }
}
