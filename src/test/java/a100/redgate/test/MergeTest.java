/*
 * Runs the three merge jobs on rows written directly into HBase and checks the summed output
 * table. MergeV2 and MergeV3 share input(), which recreates both tables, while MergeV1 reads the
 * cf1 layout of BatchV1.
 */
package a100.redgate.test;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import a100.redgate.BatchV1;
import a100.redgate.Harness;

public class MergeTest {
	static final String[] TABLES = { "-D", "redgate.table.input=MergeIn", "-D", "redgate.table.output=MergeOut" };

	/**
	 * One user and domain on two dates, with counts 1 and 2, so a merge over dates gives 3.
	 */
	static void input() throws Exception {
		Harness.table("MergeIn", "domains");
		Harness.table("MergeOut", "domains");
		Harness.request("MergeIn", "2013-10-05", "u_1", "my_site.com", 1);
		Harness.request("MergeIn", "2013-10-06", "u_1", "my_site.com", 2);
	}

	@Test
	public void mergeV1SumsBatchV1Rows() throws Exception {
		Harness.table("MergeV1In", "cf1");
		Harness.table("MergeV1Out", "cf1");
		// Keys are user_a.com with no date, with Req 3 for u_1 and 4 for u2.
		for (String user : new String[] { "u_1", "u2" }) {
			Put put = new Put(Bytes.toBytes(user + "_a.com"));
			put.add(BatchV1.TablesV1.RequestDomains.CF1, BatchV1.TablesV1.RequestDomains.UserID, Bytes.toBytes(user));
			put.add(BatchV1.TablesV1.RequestDomains.CF1, BatchV1.TablesV1.RequestDomains.DomainName, Bytes.toBytes("a.com"));
			put.add(BatchV1.TablesV1.RequestDomains.CF1, BatchV1.TablesV1.RequestDomains.Req, Bytes.toBytes(user.equals("u_1") ? 3 : 4));
			Harness.put("MergeV1In", put);
		}
		Harness.run(() -> ToolRunner.run(MergeV1.getHBaseConfiguration(), new MergeV1(),
				Harness.args("-D", "redgate.table.input=MergeV1In", "-D", "redgate.table.output=MergeV1Out")));
		// u2 sorts before u_1 because byte '2' is lower than '_' in HBase's byte order.
		assertEquals("u2_a.com cf1:DomainName=a.com cf1:Req=\\x00\\x00\\x00\\x04 cf1:UserID=u2\n"
				+ "u_1_a.com cf1:DomainName=a.com cf1:Req=\\x00\\x00\\x00\\x03 cf1:UserID=u_1\n", Harness.dump("MergeV1Out"));
	}

	@Test
	public void mergeV2SumsOverDates() throws Exception {
		input();
		Harness.run(() -> ToolRunner.run(MergeV2.getHBaseConfiguration(false), new MergeV2(), Harness.args(TABLES)));
		assertEquals("u_1_my_site.com domains:DomainName=my_site.com domains:ReqCount=\\x00\\x00\\x00\\x03 domains:UserID=u_1\n",
				Harness.dump("MergeOut"));
	}

	@Test
	public void mergeV3AddsToTheStoredSumOnEachRun() throws Exception {
		input();
		Harness.run(() -> ToolRunner.run(MergeV3.getHBaseConfiguration(false), new MergeV3(), Harness.args(TABLES)));
		// V3 stores the sum as eight bytes, a long, unlike the four-byte ints elsewhere.
		assertEquals("u_1_my_site.com domains:DomainName=my_site.com domains:ReqCount=\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x03 domains:UserID=u_1\n",
				Harness.dump("MergeOut"));
		// The second run reads the same input and finds the stored 3, so the sum becomes 3 + 3 =
		// 6; MergeOut is not emptied between runs.
		Harness.run(() -> ToolRunner.run(MergeV3.getHBaseConfiguration(false), new MergeV3(), Harness.args(TABLES)));
		assertEquals("u_1_my_site.com domains:DomainName=my_site.com domains:ReqCount=\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x06 domains:UserID=u_1\n",
				Harness.dump("MergeOut"));
	}
}
