// Stand-in for the host program.
package MITI.sdk;

public class MIRMetadataOrigin extends MIRObject {
	public void setFormatName(String formatName) { values.put("FormatName", formatName); }
	public void setEncoding(String encoding) { values.put("Encoding", encoding); }
	public void setSource(String source) { values.put("Source", source); }
	public void setProfileId(String profileId) { values.put("ProfileId", profileId); }
}
