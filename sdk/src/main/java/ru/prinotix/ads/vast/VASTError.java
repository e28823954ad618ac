package ru.prinotix.ads.vast;

/**
 * VAST error codes, each with its description.
 */
public enum VASTError {
	
	/**
	 * <b>0</b> 
	 * Unknown error 
	 */
	UNKNOWN_ERROR(0, "Unknown error."),

	/**
	 * <b>100</b>
	 * XML parsing error
	 */
	PARSING(100, "XML parsing error."),
	
	/**
	 * <b>101</b>
	 * VAST schema validation error
	 */
	SCHEMA(101, "VAST schema validation error."),
	
	/**
	 * <b>102</b>
	 * VAST version of response not supported
	 */
	UNSUPPORTED_VERSION(102, "VAST version of response not supported."),

	/**
	 * <b>200</b>
	 * Trafficking error. Video player received an Ad type that it was not expecting and/or cannot display.
	 */
	TRAFFICKING(200, "Trafficking error. Video player received an Ad type that it was not expecting and/or cannot display." ),
	
	/**
	 * <b>201</b> 
	 * Video player expecting different linearity
	 */
	UNEXPECTED_LINEARITY(201, "Video player expecting different linearity."),
	
	/**
	 * <b>202</b>
	 * Video player expecting different duration
	 */
	UNEXPECTED_DURATION(202, "Video player expecting different duration."),
	
	/**
	 * <b>203</b>
	 * Video player expecting different size
	 */
	UNEXPECTED_SIZE(203, "Video player expecting different size."),

	/**
	 * <b>300</b>
	 * General Wrapper error
	 */
	GENERAL_WRAPPER(300, "General Wrapper error."),
	
	/**
	 * <b>301</b> 
	 * Timeout of VAST URI provided in Wrapper element, or of VAST URI provided in a subsequent Wrapper element. (URI was either unavailable or reached a timeout as defined by the video player.)
	 */
	TIMEOUT_WRAPPER(301, "Timeout of VAST URI provided in Wrapper element, or of VAST URI provided in a subsequent Wrapper element. (URI was either unavailable or reached a timeout as defined by the video player.)" ),

	/**
	 * <b>302</b>
	 * Wrapper limit reached, as defined by the video player. Too many Wrapper responses have been received with no InLine response. 
	 */
	LIMIT_WRAPPER(302, "Wrapper limit reached, as defined by the video player. Too many Wrapper responses have been received with no InLine response. "),
	
	/**
	 * <b>303</b> 
	 * No Ads VAST response after one or more Wrappers 
	 */
	WRONG_WRAPPER(303, "No Ads VAST response after one or more Wrappers. "),

	/**
	 * <b>400</b>
	 * General Linear error. Video player is unable to display the Linear Ad.
	 */
	LINEAR_ERROR(400, "General Linear error. Video player is unable to display the Linear Ad."),
	
	/**
	 * <b>401</b>
	 * File not found. Unable to find Linear/MediaFile from URI.
	 */
	LINEAR_NOT_FOUND(401, "File not found. Unable to find Linear/MediaFile from URI."),
	
	/**
	 * <b>402</b> 
	 * Timeout of MediaFile URI.
	 */
	LINEAR_TIMEOUT(402, "Timeout of MediaFile URI."),

	/**
	 * <b>403</b> 
	 * Couldn’t find MediaFile that is supported by this video player, based on the attributes of the MediaFile element.
	 */
	LINEAR_INVALID(403, "Couldn’t find MediaFile that is supported by this video player, based on the attributes of the MediaFile element."),

	/**
	 * <b>405</b>
	 * Problem displaying MediaFile. Video player found a MediaFile with supported type but couldn’t display it. MediaFile may include: unsupported codecs, different MIME type than MediaFile@type, unsupported delivery method, etc.
	 */
	LINEAR_UNSUPPORTED(405, "Problem displaying MediaFile. Video player found a MediaFile with supported type but couldn’t display it. MediaFile may include: unsupported codecs, different MIME type than MediaFile@type, unsupported delivery method, etc."),

	/**
	 * <b>500</b>
	 * General NonLinearAds error
	 */
	NON_LINEAR_ERROR(500, "General NonLinearAds error."),
	
	/**
	 * <b>501</b>
	 * Unable to display NonLinear Ad because creative dimensions do not align with creative  display area (i.e. creative dimension too large).
	 */
	NON_LINEAR_SIZE(501, "Unable to display NonLinear Ad because creative dimensions do not align with creative  display area (i.e. creative dimension too large)."),
	
	/**
	 * <b>502</b>
	 * Unable to fetch NonLinearAds/NonLinear resource
	 */
	NON_LINEAR_NOT_FOUND(502, "Unable to fetch NonLinearAds/NonLinear resource."),
	
	/**
	 * <b>503</b>
	 * Couldn’t find NonLinearresource with supported type.
	 */
	NON_LINEAR_INVALID(503, "Couldn’t find NonLinearresource with supported type."),
	
	/**
	 * <b>600</b>
	 * General CompanionAds error.
	 */
	COMPANION_ERROR(600, "General CompanionAds error."),
	
	/**
	 * <b>601</b> 
	 * Unable to display Companion because creative dimensions do not fit within Companion display area (i.e., no available space).
	 */
	COMPANION_SIZE(601, "Unable to display Companion because creative dimensions do not fit within Companion display area (i.e., no available space)."),
	
	/**
	 * <b>602</b>
	 * Unable to display Required Companion 
	 */
	COMPANION_INVALID(602, "Unable to display Required Companion."),
	
	/**
	 * <b>603</b>
	 * Unable to fetch CompanionAds/Companion resource
	 */
	COMPANION_NOT_FOUND(603, "Unable to fetch CompanionAds/Companion resource."),
	
	/**
	 * <b>604</b>
	 * Couldn’t find Companion resource with supported type.
	 */
	COMPANION_UNSUPPORTED(604, "Couldn’t find Companion resource with supported type."),

	
	/**
	 * These two have no javadoc. 900 is distinct from UNKNOWN_ERROR (0), which is what fromCode
	 * gives for unmatched codes.
	 */
	UNDEFINED_ERROR(900, "Undefined Error."),
	VPAID_ERROR(901, "General VPAID error.");
	
	/**
	 * fromCode matches on this value, so codes must stay unique. With a duplicate, the constant
	 * declared first would win.
	 */
	public final int code;
	public final String description;
	
	VASTError(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose code matches. A code
	 * with no constant, such as 404 or 700, returns UNKNOWN_ERROR (code 0), never null.
	 */
	public static VASTError fromCode(int code) {
		// values() builds a new array on every call, so each lookup allocates a copy of all 28
		// constants.
		VASTError[] vals = VASTError.values();
		
		for (int i = 0; i < vals.length; i++) {
			if (vals[i].code == code) {
				return vals[i];
			}
		}
		
		return UNKNOWN_ERROR;
	}
	
	/**
	 * Produces text like PARSING(100, XML parsing error.). super.toString() is the constant name,
	 * so renaming a constant changes this output.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append (super.toString());
		b.append ('(');
		b.append(this.code);
		b.append (", ");
		b.append (this.description);
		b.append (')');
		return b.toString();
	}
}
