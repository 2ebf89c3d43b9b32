// Stand-in for the host program.
package MITI.sdk;

public class MIRDimensionAttribute extends MIRFeature {
}
