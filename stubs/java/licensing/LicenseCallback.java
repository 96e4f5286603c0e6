// Stand-in for the licensing library's callback interface (MainActivity implements it).
package licensing;

public interface LicenseCallback {
    void onLicenseAllowed(int reason);

    void onLicenseError(int code);

    void onLicenseReset(int reason);
}
