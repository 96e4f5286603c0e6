// Stand-in for the Dropbox SDK's request config (renamed c0.m_2): holds only the client id.
package c0;

public class m_2 {
    public m_2(String clientId) {
    }
}
