/*
 * Checks that BatchV3 counts request lines per date, user and domain into an HBase table, with the
 * one line that lacks a user id counted as a parse error and not written.
 */
package a100.redgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

public class BatchV3Test {

	@Test
	public void countsRequestsPerDateUserAndDomain() throws Exception {
		Harness.table("V3Domains", "domains");
		// The two lines of 2013-10-05 should give a count of 2 and the valid line of 2013-10-06 a
		// count of 1; the last line has an empty user id and is dropped.
		final String in = Harness.input(
				Harness.line(BatchV3.DELIMITER, "u1", "a.pingle.com", "2013-10-05 10:00:00.000"),
				Harness.line(BatchV3.DELIMITER, "u1", "a.pingle.com", "2013-10-05 11:00:00.000"),
				Harness.line(BatchV3.DELIMITER, "u1", "a.pingle.com", "2013-10-06 10:00:00.000"),
				Harness.line(BatchV3.DELIMITER, "", "a.pingle.com", "2013-10-06 10:00:00.000"));
		final String[] args = { "-D", "redgate.table=V3Domains", in, Harness.output(), "zkeeper=localhost" };
		String log = Harness.run(() -> ToolRunner.run(BaseMR.getHBaseConfiguration("zkeeper=localhost"), new BatchV3(), args));

		assertTrue(log, log.contains("LINE_PARSE_ERROR=1"));
		// Row keys join date, user and domain with byte 1, which dump shows as the text \x01.
		assertEquals("2013-10-05\\x01u1\\x01a.pingle.com domains:DomainName=a.pingle.com domains:DumpDate=2013-10-05"
				+ " domains:ReqCount=\\x00\\x00\\x00\\x02 domains:UserID=u1\n"
				+ "2013-10-06\\x01u1\\x01a.pingle.com domains:DomainName=a.pingle.com domains:DumpDate=2013-10-06"
				+ " domains:ReqCount=\\x00\\x00\\x00\\x01 domains:UserID=u1\n", Harness.dump("V3Domains"));
	}
}
