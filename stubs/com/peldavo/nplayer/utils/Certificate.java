// Stand-in for the maker's activation-code validator (not in the first commit). It refuses every
// activation code, so the licence check stays in force; it makes and accepts no key.
package com.peldavo.nplayer.utils;

public class Certificate {
    /** A device identifier to send with an activation request: the hash of the uuid and model. */
    public String getIdentifier(String uuid, String model) {
        return Util.getMD5Hash(uuid + "/" + model);
    }

    public boolean isValidCertificate(String uuid, String model, String activationCode) {
        return false;
    }
}
