// Stand-in for the Dropbox SDK's write mode (renamed t0.q0_2); d is overwrite.
package t0;

public enum q0_2 {
    d
}
