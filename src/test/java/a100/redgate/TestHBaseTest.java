/*
 * Drives TestHBase's main and its HBaseTableBasics helper against the mini cluster, and checks
 * what they print and the table they create.
 */
package a100.redgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** TestHBase's sandbox settings reach the test cluster through the hosts line and port 2181. */
public class TestHBaseTest {

	@Test
	public void mainPrintsUserDomainAndDate() throws Exception {
		Harness.table("Printed", "domains");
		Harness.request("Printed", "2013-10-05", "u1", "a.com", 1);
		// main gets a table and a row key and is expected to print user, domain and date, each
		// bracketed on its own line.
		String out = Harness.run(() -> {
			TestHBase.main(new String[] { "Printed", "2013-10-05_u1_a.com" });
			return null;
		});
		assertTrue(out, out.startsWith("[u1]\n[a.com]\n[2013-10-05]\n"));
	}

	@Test
	public void tableBasicsCreateWriteReadAndList() throws Exception {
		final TestHBase.HBaseTableBasics basics = new TestHBase.HBaseTableBasics();
		String out = Harness.run(() -> {
			basics.createTable("Basics");
			// A second create of the same table is expected to print already exists rather than
			// fail.
			basics.createTable("Basics");
			basics.writeData("Basics");
			basics.readData("Basics");
			return basics.getTables();
		});
		assertTrue(out, out.contains("Creating Table: Basics\nDone\n") && out.contains("Basics: already exists."));
		assertTrue(out, out.contains("GET: cf1: 123456\n") && out.contains("rowkey_2 cf1:colA1 ") && out.contains(" BBB2\n"));
		assertTrue(basics.getTables().contains("Basics"));
		// Checks the created table through the admin API: it must have exactly the families cf1
		// and cf2.
		HTableDescriptor d = Harness.cluster().getHBaseAdmin().getTableDescriptor(TableName.valueOf("Basics"));
		assertEquals(2, d.getColumnFamilies().length);
		assertTrue(d.hasFamily(Bytes.toBytes("cf1")) && d.hasFamily(Bytes.toBytes("cf2")));
	}
}
