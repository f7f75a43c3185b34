/*
 * Runs each job that reads the RequestDomains layout against one shared set of input rows, then
 * compares whole output tables, as dumped, with fixed expected text. input() fills Requests once
 * for the class, and run empties every output table before each job, so tests do not depend on
 * their order. There are two ways to launch a job: a zkeeper= mode builds the configuration
 * through BaseMR, and any other mode uses the configuration placed on the job by with.
 */
package a100.redgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that read the RequestDomains layout. Their input lies in the scan range 2013-10-05 to
 * 2013-10-08 (end exclusive), beside rows on 2013-10-04 and 2013-10-08 that the range leaves out.
 * Sums: u1 comparison 10 (at THRESHOLD_B) and reputation 19 (below THRESHOLD_C), u2 cosmetics 20
 * and an unlisted domain, u3 comparison 3, u4 a domain in two lists (the comparison list wins).
 */
public class TableJobsTest {
	/**
	 * Every job started through run gets this range; only the underscore test leaves dates out, so
	 * that it scans the whole table.
	 */
	static final String[] RANGE = { "-D", "start_date=2013-10-05", "-D", "end_date=2013-10-08" };
	static final String[] OUTPUT_TABLES = { "-D", "redgate.table.output.UserProfile=UserProfile",
			"-D", "redgate.table.output.RequestComparison=RequestComparison",
			"-D", "redgate.table.output.RequestReputation=RequestReputation",
			"-D", "redgate.table.output.RequestCosmetics=RequestCosmetics" };
	static final String SUMS = "u1 summary:ReqSum=" + n(10) + " summary:UserID=u1\n"
			+ "u3 summary:ReqSum=" + n(3) + " summary:UserID=u3\n"
			+ "u4 summary:ReqSum=" + n(2) + " summary:UserID=u4\n";

	/**
	 * Renders an int the way dump renders a stored one, as four big-endian bytes through
	 * toStringBinary, so expected text matches byte for byte.
	 */
	static String n(int i) {
		return Bytes.toStringBinary(Bytes.toBytes(i));
	}

	/**
	 * No test empties Requests, so every test reads these nine rows.
	 */
	@BeforeClass
	public static void input() throws Exception {
		Harness.table("Requests", "domains");
		Harness.request("Requests", "2013-10-04", "u1", "www.pingle.com", 100);
		Harness.request("Requests", "2013-10-05", "u1", "www.pingle.com", 6);
		Harness.request("Requests", "2013-10-06", "u1", "www.pingle.com", 4);
		Harness.request("Requests", "2013-10-06", "u1", "www.pixnet.net", 19);
		Harness.request("Requests", "2013-10-07", "u2", "www.urcosme.com", 20);
		Harness.request("Requests", "2013-10-07", "u2", "www.example.com", 5);
		Harness.request("Requests", "2013-10-07", "u3", "www.ezprice.com", 3);
		Harness.request("Requests", "2013-10-07", "u4", "pixnet.pingle.com", 2);
		Harness.request("Requests", "2013-10-08", "u1", "www.pixnet.net", 100);
	}

	/** Runs the job on the input rows in the range, into new output tables. */
	static void run(final Tool job, String mode, String... more) throws Exception {
		// Each output table is recreated empty before every run, so the dump holds only this job's
		// rows; UserProfile takes family intent and the request tables take summary.
		for (String t : new String[] { "UserProfile", "RequestComparison", "RequestReputation", "RequestCosmetics" })
			Harness.table(t, t.equals("UserProfile") ? "intent" : "summary");
		Harness.table("DomainsSum", "domains");
		String[] args = { "-D", "redgate.table.input=Requests", "-D", "redgate.table.output=DomainsSum" };
		// The -D pairs come before the plain arguments so that ToolRunner's option parsing picks
		// them up; any extra arguments follow, and the mode goes last.
		args = concat(args, RANGE, OUTPUT_TABLES, more);
		if (mode.startsWith("zkeeper=")) {
			final String[] a = concat(args, new String[] { mode });
			Harness.run(() -> ToolRunner.run(BaseMR.getHBaseConfiguration(mode), job, a));
		} else {
			// Other modes, such as cluster, get the quorum -D from Harness.args and run on the
			// configuration set earlier through with.
			final String[] a = Harness.args(concat(args, new String[] { mode }));
			Harness.run(() -> ToolRunner.run(job.getConf(), job, a));
		}
	}

	static String[] concat(String[]... parts) {
		List<String> all = new ArrayList<String>();
		for (String[] p : parts)
			all.addAll(Arrays.asList(p));
		return all.toArray(new String[0]);
	}

	/**
	 * Sets the configuration that run's non-zkeeper branch reads back through getConf, and returns
	 * the job so it can be passed straight to run.
	 */
	static <T extends Tool> T with(T job, Configuration conf) {
		job.setConf(conf);
		return job;
	}

	/**
	 * A UserProfile flag is 1 where a sum reaches its threshold and 0 below it: u1's comparison
	 * sum of exactly 10 gives 1, and its reputation sum of 19 gives 0.
	 */
	static void assertBcd() throws Exception {
		assertEquals("u1 intent:Intent_comparison=" + n(1) + " intent:Intent_reputation=" + n(0) + " intent:UserID=u1\n"
				+ "u2 intent:Intent_cosmetics=" + n(1) + " intent:UserID=u2\n"
				+ "u3 intent:Intent_comparison=" + n(0) + " intent:UserID=u3\n"
				+ "u4 intent:Intent_comparison=" + n(0) + " intent:UserID=u4\n", Harness.dump("UserProfile"));
		assertRequestTables();
	}

	static void assertRequestTables() throws Exception {
		assertEquals(SUMS, Harness.dump("RequestComparison"));
		assertEquals("u1 summary:ReqSum=" + n(19) + " summary:UserID=u1\n", Harness.dump("RequestReputation"));
		assertEquals("u2 summary:ReqSum=" + n(20) + " summary:UserID=u2\n", Harness.dump("RequestCosmetics"));
	}

	/**
	 * Comparison jobs fill only RequestComparison and the comparison flag; u2 has no comparison
	 * domain and so no row.
	 */
	static void assertComparison() throws Exception {
		assertEquals(SUMS, Harness.dump("RequestComparison"));
		assertEquals("u1 intent:Intent_comparison=" + n(1) + " intent:UserID=u1\n"
				+ "u3 intent:Intent_comparison=" + n(0) + " intent:UserID=u3\n"
				+ "u4 intent:Intent_comparison=" + n(0) + " intent:UserID=u4\n", Harness.dump("UserProfile"));
	}

	@Test
	public void genRequestBCD_V1() throws Exception {
		run(with(new GenRequestBCD_V1(), GenRequestBCD_V1.getHBaseConfiguration(false)), "cluster");
		assertBcd();
	}

	@Test
	public void genRequestBCD_V3() throws Exception {
		run(new GenRequestBCD_V3(), "zkeeper=localhost");
		assertBcd();
	}

	@Test
	public void genRequestBCD_V4() throws Exception {
		// V4 jobs take two more plain arguments, here none and a fresh output folder, placed
		// before the zkeeper= mode.
		run(new GenRequestBCD_V4(), "zkeeper=localhost", "none", Harness.output());
		assertBcd();
	}

	@Test
	public void genRequestBCD_V5WritesOnlyFlagsThatReachTheirThreshold() throws Exception {
		run(new GenRequestBCD_V5(), "zkeeper=localhost", "none", Harness.output());
		// Unlike assertBcd, flags below threshold are absent: u3, u4 and u1's reputation flag have
		// no cells.
		assertEquals("u1 intent:Intent_comparison=" + n(1) + " intent:UserID=u1\n"
				+ "u2 intent:Intent_cosmetics=" + n(1) + " intent:UserID=u2\n", Harness.dump("UserProfile"));
		assertRequestTables();
	}

	@Test
	public void genRequestComparisonV1() throws Exception {
		run(with(new GenRequestComparisonV1(), GenRequestComparisonV1.getHBaseConfiguration(false)), "cluster");
		assertComparison();
	}

	@Test
	public void genRequestComparisonV3() throws Exception {
		run(new GenRequestComparisonV3(), "zkeeper=localhost");
		assertComparison();
	}

	@Test
	public void genRequestComparisonV4() throws Exception {
		run(new GenRequestComparisonV4(), "zkeeper=localhost", "none", Harness.output());
		assertComparison();
	}

	static final String DOMAIN_SUMS = "u1_www.pingle.com domains:DomainName=www.pingle.com domains:ReqCount=" + n(10)
			+ " domains:UserID=u1\n"
			+ "u1_www.pixnet.net domains:DomainName=www.pixnet.net domains:ReqCount=" + n(19) + " domains:UserID=u1\n"
			+ "u2_www.example.com domains:DomainName=www.example.com domains:ReqCount=" + n(5) + " domains:UserID=u2\n"
			+ "u2_www.urcosme.com domains:DomainName=www.urcosme.com domains:ReqCount=" + n(20) + " domains:UserID=u2\n"
			+ "u3_www.ezprice.com domains:DomainName=www.ezprice.com domains:ReqCount=" + n(3) + " domains:UserID=u3\n"
			+ "u4_pixnet.pingle.com domains:DomainName=pixnet.pingle.com domains:ReqCount=" + n(2) + " domains:UserID=u4\n";

	@Test
	public void genRequestDomainsSumV1() throws Exception {
		run(with(new GenRequestDomainsSumV1(), GenRequestDomainsSumV1.getHBaseConfiguration(false)), "cluster");
		assertEquals(DOMAIN_SUMS, Harness.dump("DomainsSum"));
	}

	@Test
	public void genRequestDomainsSumV3JoinsUserAndDomainByCtrlA() throws Exception {
		run(new GenRequestDomainsSumV3(), "zkeeper=localhost");
		// Each uN_ at the start of a line becomes uN followed by the text \x01, which is how dump
		// escapes byte 1 in V3's keys.
		assertEquals(DOMAIN_SUMS.replaceAll("(?m)^(u\\d)_", "$1\\\\x01"), Harness.dump("DomainsSum"));
	}

	@Test
	public void genRequestDomainsSumV4() throws Exception {
		run(new GenRequestDomainsSumV4(), "zkeeper=localhost", "none", Harness.output());
		assertEquals(DOMAIN_SUMS, Harness.dump("DomainsSum"));
	}

	/**
	 * Both rows lie outside RANGE, but no dates are passed, so both are summed: 1 + 2 = 3.
	 */
	@Test
	public void withoutDatesTheWholeTableIsScannedAndSumV4AndV1KeepUnderscoresInTheIdAndDomain() throws Exception {
		Harness.table("Underscore", "domains");
		Harness.table("DomainsSum", "domains");
		Harness.request("Underscore", "2013-10-04", "u_1", "my_site.com", 1);
		Harness.request("Underscore", "2013-10-08", "u_1", "my_site.com", 2);
		final String[] args = { "-D", "redgate.table.input=Underscore", "-D", "redgate.table.output=DomainsSum", "none",
				Harness.output(), "zkeeper=localhost" };
		String out = Harness.run(() -> ToolRunner.run(BaseMR.getHBaseConfiguration(args[args.length - 1]), new GenRequestDomainsSumV4(), args));
		assertTrue(out, out.contains("No date options (no filter)"));
		String sum = "u_1_my_site.com domains:DomainName=my_site.com domains:ReqCount=" + n(3) + " domains:UserID=u_1\n";
		assertEquals(sum, Harness.dump("DomainsSum"));
		// Emptied so that the second check sees only V1's rows.
		Harness.table("DomainsSum", "domains");
		Harness.run(() -> ToolRunner.run(GenRequestDomainsSumV1.getHBaseConfiguration(false), new GenRequestDomainsSumV1(),
				Harness.args("-D", "redgate.table.input=Underscore", "-D", "redgate.table.output=DomainsSum", "cluster")));
		assertEquals(sum, Harness.dump("DomainsSum"));
	}
}
