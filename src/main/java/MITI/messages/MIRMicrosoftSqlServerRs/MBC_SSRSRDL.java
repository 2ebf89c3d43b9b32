/*
 * Each constant pairs a severity with a MessageFormat pattern, and log fills that pattern with its
 * arguments and hands the text to the shared MIRLogger at that severity. The OPTION constants hold
 * option labels; their constant names match the option ids the tests set, such as RS_FILE_I.
 */
package MITI.messages.MIRMicrosoftSqlServerRs;

import MITI.util.log.MIRLogger;

import java.text.MessageFormat;

/**
 * Option ids and messages of the Microsoft SQL Server Reporting Services bridge.
 */
public enum MBC_SSRSRDL {
	RS_FILE_I("OPTION", "File"),
	BP_MISCELLANEOUS("OPTION", "Miscellaneous"),
	MSG_PARSING_FILE("INFO", "Parsing {0} file: {1}"),
	DEBUG_MSG("DEBUG", "{0}"),
	/**
	 * In MessageFormat a doubled quote prints one quote, so log("Sales", "/Data Sources/Sales")
	 * gives: No definition found for data source 'Sales' with reference '/Data Sources/Sales'. A
	 * single quote would instead hide the placeholders that follow it.
	 */
	MISSING_DATASOURCE_DEFINITION("WARNING", "No definition found for data source ''{0}'' with reference ''{1}''"),
	MISSING_SHARED_DATASET("WARNING", "No definition found for shared data set ''{0}'' of data set ''{1}''"),
	XML_PARSE_ERROR("ERROR", "File ''{0}'' does not parse: {1}"),
	SQL_PARSE_ERROR("WARNING", "Query of ''{0}'' is not parsed as a select: {1}");

	private final String severity;
	private final String text;

	MBC_SSRSRDL(String severity, String text) {
		this.severity = severity;
		this.text = text;
	}

	/**
	 * Arguments fill {0}, {1} by position. A missing argument leaves its placeholder, such as {1},
	 * in the text, and extra arguments are dropped. Numbers are formatted for the default locale,
	 * so 1234 may print as 1,234.
	 */
	public void log(Object... args) {
		MIRLogger.getLogger().log(severity, MessageFormat.format(text, args));
	}
}
