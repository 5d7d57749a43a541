package de.galmerix.android.baselibary.settings;

import java.io.Serializable;
import java.util.Date;

/**
 * Settings for a GalmeRix Receiver
 */
public class ReceiverSettings implements Serializable {
    /** The MAC Address of the Receiver */
    public String Address;

    /** The time the last impulse was sent */
    public Date LastImpulse;

    /** The name of the receiver */
    public String Name;

    /** The admin pin of the receiver */
    public String AdminPin;
    
    /**
     * Constructor used when settings are deserialized
     */
    public ReceiverSettings() {

    }

    /**
     * Constructor
     * @param Address The MAC Address of the Receiver
     * @param LastImpulse The time the last impulse was sent
     * @param Name The name of the receiver
     * @param AdminPin The admin pin of the receiver
     */
    public  ReceiverSettings(String Address, Date LastImpulse, String Name, String AdminPin) {
        // Field names are Gson's JSON keys in the stored "devices" string; renaming one stops
        // older saved values from loading.
        this.Address = Address;
        this.LastImpulse = LastImpulse;
        this.Name = Name;
        this.AdminPin = AdminPin;
    }
}
