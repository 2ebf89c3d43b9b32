// Stand-in for the host program.
package MITI.sdk;

public class MIRFeatureMap extends MIRMap {
}
