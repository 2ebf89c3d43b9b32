package MITI.bridges.MicrosoftSqlServerRs.Import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import MITI.MIRException;
import MITI.bridges.javabridge.BridgeOptions;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRMap;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRStoreConnection;
import MITI.sdk.MIRStoreModel;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MicrosoftSqlServerRsImportTest {
	private static final String DIR = "src/test/resources/sales/";
	private static MIRStoreModel report;

	@BeforeClass
	public static void importReport() throws MIRException {
		report = run(DIR + "Sales.rdl", null);
	}

	private static MIRStoreModel run(String file, String misc) throws MIRException {
		BridgeOptions options = new BridgeOptions();
		options.setValue("RS_FILE_I", file);
		options.setValue("BP_MISCELLANEOUS", misc);
		return new MicrosoftSqlServerRsImport().run(options);
	}

	private static MIRObject at(MIRObject object, String... names) {
		for (String name : names) {
			object = object.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow(() -> new AssertionError(name));
		}
		return object;
	}

	private static MIRMap map(MIRObject object, String... names) {
		return (MIRMap) at(object, names).getChildren().stream().filter(c -> c instanceof MIRMap).findFirst().orElseThrow();
	}

	private static void assertSources(MIRMap map, MIRObject... sources) {
		assertEquals(List.of(sources), map.getSources());
	}

	@Test
	public void testChecksTheInputFile() throws MIRException {
		BridgeOptions options = new BridgeOptions();
		options.setValue("RS_FILE_I", DIR + "None.rdl");
		try {
			new MicrosoftSqlServerRsImport().test(options);
			fail();
		} catch (MIRException ex) {
			assertTrue(ex.getCause() instanceof FileNotFoundException);
		}
		options.setValue("RS_FILE_I", DIR + "Sales.rdl");
		assertTrue(new MicrosoftSqlServerRsImport().test(options));
	}

	@Test
	public void dataSourcesAreEmbeddedOrShared() {
		MIRStoreConnection local = report.getStoreConnection("Local"), sales = report.getStoreConnection("Sales");
		assertEquals("Custom", local.getDescription());
		assertEquals("MICROSOFT SQL SERVER", local.getSystemType());
		assertEquals("Data Source=.;Initial Catalog=Local", local.getValues().get("Connection"));
		assertEquals("ORACLE", sales.getSystemType());
		assertEquals("/Data Sources/Sales", sales.getValues().get("Connection"));
		assertEquals("MICROSOFT SQL SERVER", report.getStoreConnection("Missing").getSystemType());
	}

	@Test
	public void optionsNameTheModelAndChooseTheSources() throws Exception {
		assertEquals("Sales.rdl", report.getName());
		MIRStoreModel model = run(DIR + "Sales.rdl", "-model.name Q3 -connections " + DIR + "connections.xml -connection.type \"Local=TERADATA\"");
		assertEquals("Q3", model.getName());
		assertEquals("ORACLE", model.getStoreConnection("Sales").getSystemType());
		assertEquals("TERADATA", model.getStoreConnection("Local").getSystemType());
		// The sibling shared data set is not in the connections file.
		assertTrue(at(model, "Report Data", "", "Shared", "Query").getChildren().isEmpty());

		String file = Files.writeString(Files.createTempFile("Bad", ".rdl"), "<Report><Author>A\u0001</Author></Report>").toString();
		assertEquals("A", run(file, "").getValues().get("Author"));
		assertNull(run(file, "XML_SKIP_INVALID_CHARS=false"));
	}

	@Test
	public void sqlQueriesMapFieldsToColumns() {
		MIRObject orders = at(report, "Sales", "dbo", "Orders"), customers = at(report, "Sales", "dbo", "Customers");
		MIRObject dataSet = at(report, "Report Data", "SalesDS", "Orders"), query = at(dataSet, "Query");
		assertSources(map(query), orders, customers);
		assertSources(map(query, "Customer"), at(customers, "Name"));
		assertSources(map(query, "Amount"), at(orders, "Amount"));
		// Double, an expression, takes no query field: Amount keeps its own.
		assertSources(map(dataSet, "Fields", "Amount"), at(query, "Amount"));
		assertEquals("=Fields!Amount.Value * 2", map(dataSet, "Fields", "Double").getOperation());
		assertSources(map(dataSet, "Parameters", "@Year"), at(report, "Report Data", "Parameters", "Year", "Year"));
	}

	@Test
	public void sharedDataSetsAndProceduresAreResolved() {
		MIRObject shared = at(report, "Report Data", "Sales", "Shared");
		assertSources(map(shared, "Query", "Total"), at(report, "Sales", "dbo", "Orders", "Amount"));
		assertEquals("=Parameters!Year.Value", map(shared, "Parameters", "@Region").getOperation());
		MIRObject procedure = at(report, "Local", "dbo", "GetOrders");
		assertSources(map(report, "Report Data", "Local", "Proc", "Query", "Id"), at(procedure, "GetOrders", "OrderId"));
		assertEquals(1, ((MIRFeature) at(procedure, "GetOrders", "OrderId")).getPosition());
	}

	@Test
	public void mdxSpecificationMapsFieldsToTheCube() {
		MIRObject cube = at(report, "Report Data", "Cube"), query = at(cube, "Mdx", "Query");
		assertSources(map(query, "Calendar_Year"), at(cube, "Date", "Calendar Year"));
		assertSources(map(query, "Sales_Amount"), at(cube, "Adventure Works", "Sales Amount"));
		assertEquals("OLAP Catalog", report.getStoreConnection("Cube").getNativeType());
		assertEquals(List.of(at(cube, "Date"), at(cube, "Adventure Works")), at(report, "Cube", "Adventure Works").getValues().get("Imports"));
	}

	@Test
	public void daxTextMapsFieldsToTheModel() {
		MIRObject tabular = at(report, "Report Data", "Tabular"), query = at(tabular, "Dax", "Query");
		assertSources(map(query, "Year"), at(tabular, "Date", "Calendar Year"));
		assertSources(map(query, "Sales"), at(tabular, "Model", "Total Sales"));
	}

	@Test
	public void layoutExpressionsLinkToWhatTheyUse() {
		MIRObject section = at(report, "Report Section 1"), table = at(section, "OrdersTable");
		MIRObject fields = at(report, "Report Data", "SalesDS", "Orders", "Fields"), years = at(report, "Report Data", "Local", "Years", "Fields");
		MIRObject answer = at(report, "Report Data", "Parameters", "Year", "Year"), buildIns = at(report, "Report Data", "Build-in Fields");
		assertSources(map(table), fields);
		assertSources(map(table, "CustomerGroup"), at(fields, "Customer"));
		// Years has an Amount too: the enclosing data region, or the data set in quotes, decides.
		assertSources(map(table, "AmountBox"), at(fields, "Amount"));
		assertSources(map(section, "AmountChart", "AmountSeries"), at(years, "Amount"));
		assertSources(map(report, "Report Data", "Variables", "Total"), at(fields, "Amount"));
		assertSources(map(section, "Body", "TitleBox"), answer, at(buildIns, "ReportName"));
		assertSources(map(section, "PageFooter", "PageBox"), at(buildIns, "PageNumber"));
		assertSources(map(answer), at(years, "Year"));
		assertEquals("Undefined", ((MIRFeature) answer).getType().getName());
		assertEquals("", answer.getPhysicalName());
	}

	@Test
	public void sharedDataSetFileIsImportedOnItsOwn() throws MIRException {
		MIRStoreModel model = run(DIR + "SalesByYear.rsd", "");
		MIRObject dataSet = at(model, "Sales", "SalesByYear"), query = at(dataSet, "Query");
		MIRObject orders = at(model.getStoreConnection("Sales"), "dbo", "Orders");
		assertEquals("RSD", at(model, "MicrosoftSqlServerRsImport").getValues().get("FormatName"));
		assertEquals("ORACLE", model.getStoreConnection("Sales").getSystemType());
		assertSources(map(query, "Year"), at(orders, "Year"));
		assertSources(map(query, "Total"), at(orders, "Amount"));
		assertSources(map(dataSet, "Fields", "Total"), at(query, "Total"));
		assertEquals("DECIMAL", ((MIRFeature) at(dataSet, "Fields", "Total")).getType().getName());
		assertEquals("West", map(dataSet, "Parameters", "@Region").getOperation());
	}
}
