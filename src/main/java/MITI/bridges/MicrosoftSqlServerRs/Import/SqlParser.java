/*
 * Turns a SQL query text into lineage. It parses the classifier map's operation with JSqlParser
 * and adds each table of the FROM and JOIN clauses as a source data set in a schema package of the
 * store connection. It then links the columns of each select item to the query field at the same
 * position. Only a plain select is handled; anything else is logged and leaves the model
 * unchanged.
 */
package MITI.bridges.MicrosoftSqlServerRs.Import;

import MITI.bridges.bridgelib.MIRBridgeLib;
import MITI.expression.analyzer.MIRExpressionAnalyzer;
import MITI.messages.MIRMicrosoftSqlServerRs.MBC_SSRSRDL;
import MITI.sdk.MIRClassifierMap;
import MITI.sdk.MIRDataAttribute;
import MITI.sdk.MIRDataSet;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRStoreConnection;
import MITI.util.log.MIRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DateUnitExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

// The tables of a select are sources of the query; select item n maps query field n to its columns.
public class SqlParser {

	private final MIRLogger logger;
	private final MIRStoreConnection storeConnection;
	private final MIRDataSet query;
	/**
	 * Compared with MIRExpressionAnalyzer.SQL_SERVER to turn on [bracket] quoting.
	 */
	private final int storeType;

	public SqlParser(MIRLogger logger, MIRStoreConnection storeConnection, MIRDataSet query, int storeType) {
		this.logger = logger;
		this.storeConnection = storeConnection;
		this.query = query;
		this.storeType = storeType;
	}

	public void parse(MIRClassifierMap classifierMap) {
		Statement statement = null;
		try {
			statement = CCJSqlParserUtil.parse(classifierMap.getOperation(), parser -> parser.withSquareBracketQuotation(storeType == MIRExpressionAnalyzer.SQL_SERVER));
		}
		catch (JSQLParserException ex) {
			// Logged below: the text is not a select.
		}
		// Covers parse failures, where the statement stays null, as well as unions and other
		// non-plain statements.
		if (!(statement instanceof PlainSelect)) {
			MBC_SSRSRDL.SQL_PARSE_ERROR.log(query.getParent().getName(), classifierMap.getOperation());
			return;
		}
		PlainSelect select = (PlainSelect) statement;
		List<FromItem> fromItems = new ArrayList<>(List.of(select.getFromItem()));
		// getJoins is null when the select has no joins.
		for (Join join : select.getJoins() == null ? List.<Join>of() : select.getJoins()) {
			fromItems.add(join.getRightItem());
		}
		// Tables by alias and by name, in lower case.
		Map<String, MIRDataSet> tables = new HashMap<>();
		List<MIRDataSet> selected = new ArrayList<>();
		for (FromItem fromItem : fromItems) {
			// Subselects and other non-table from items add no source.
			if (fromItem instanceof Table) {
				Table table = (Table) fromItem;
				// Schema and table names are unquoted before use: [dbo].[Orders] gives package dbo
				// and data set Orders.
				MIRDataSet dataSet = Util.getNamespaceElement(Util.getConnectionPackage(storeConnection, unquote(table.getSchemaName())), unquote(table.getName()), "Table", MIRDataSet::new);
				MIRBridgeLib.addSourceClassifier(classifierMap, dataSet);
				selected.add(dataSet);
				tables.put(unquote(table.getName()).toLowerCase(), dataSet);
				if (table.getAlias() != null) {
					// Aliases share the map with names: in FROM Sales.Orders o, both orders and o
					// resolve to the same data set.
					tables.put(unquote(table.getAlias().getName()).toLowerCase(), dataSet);
				}
			}
		}
		short position = 1;
		// The position advances for every select item, whether or not it names a column, which
		// keeps item n on query field n.
		for (SelectItem<?> selectItem : select.getSelectItems()) {
			MIRFeature queryField = MIRBridgeLib.getFeatureByPosition(query, position++);
			Expression expression = selectItem.getExpression();
			if (expression instanceof DateUnitExpression) {
				// The parser reads a bare Year, Month or Day as a date unit: as a select item it is a column.
				expression = new Column(expression.getASTNode().jjtGetFirstToken().image);
			}
			// The adapter also visits nested expressions, so every column in a.Price * a.Qty feeds
			// the same query field.
			expression.accept(new ExpressionVisitorAdapter<Void>() {
				@Override
				public <S> Void visit(Column column, S context) {
					// An unqualified column belongs to the only table of the select.
					String qualifier = column.getTable() == null ? null : column.getTable().getName();
					// With two or more tables an unqualified column is dropped, and so is a
					// qualifier that matches no table name or alias.
					MIRDataSet table = qualifier == null ? (selected.size() == 1 ? selected.get(0) : null) : tables.get(unquote(qualifier).toLowerCase());
					if (table != null) {
						MIRFeature feature = Util.getFeature(table, unquote(column.getColumnName()), "Column", MIRDataAttribute::new);
						// A select item beyond the last query field still creates its column
						// feature but links nothing.
						if (queryField != null) {
							MIRBridgeLib.addSourceFeature(MIRBridgeLib.getDestinationOfFeatureMap(queryField, true), feature);
						}
					}
					return null;
				}
			});
		}
	}

	private static String unquote(String name) {
		// Strips one leading bracket, double quote or backquote and one trailing one: [Order Date]
		// gives Order Date, and null gives the empty string.
		return name == null ? "" : name.replaceAll("^[\\[\"`]|[\\]\"`]$", "");
	}
}
