// Stand-in for the licensing library's obfuscator; the refusing stand-in keeps nothing.
package licensing;

public class ObfuscatedSecret {
    public ObfuscatedSecret(byte[] salt, String packageName, String deviceId) {
    }
}
