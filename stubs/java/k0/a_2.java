// Stand-in for the Dropbox SDK's client (renamed k0.a_2): hands out the files object on the local
// "cloud" folder (see k0/Files.java).
package k0;

import c0.m_2;

public class a_2 {
    public a_2(m_2 config, String token) {
    }

    public Files a() {
        return new Files();
    }
}
