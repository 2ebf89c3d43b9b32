// Stand-in for the host program.
package MITI.sdk;

public class MIRConnectionPackage extends MIRPackage {
}
