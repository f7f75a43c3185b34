/*
 * Runs each job of package mr on small comma-separated input files and checks the text output, the
 * HBase table or both, then checks that the four mappers drop the same bad lines as the text jobs.
 * GenRequestDomains and GenRequestDomainsV2 get no table option and write to RequestDomains and
 * RequestDomainsV2, which the tests create first.
 */
package a100.redgate.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import a100.redgate.Harness;
import a100.redgate.TextJobsTest;

/** The jobs of package mr, and the rules of their mappers. */
public class GenRequestDomainsTest {
	static final String COUNT_2 = "\\x00\\x00\\x00\\x02";

	@Test
	public void genRequestDomainsWritesTextAndRequestDomains() throws Exception {
		// Both families exist, but the job's cells are expected only in cf1.
		Harness.table("RequestDomains", "domains", "cf1");
		final String out = Harness.output();
		final String in = Harness.input(Harness.line(",", "u1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(",", "u1", "my_site.com", "2013-10-05 11:00:00.000"));
		Harness.run(() -> ToolRunner.run(new GenRequestDomains(), new String[] { in, out }));
		// The text key orders user, domain and date, unlike BatchV2's date-first key; the two
		// lines of 2013-10-05 give 2.
		assertEquals(Arrays.asList("u1_my_site.com_2013-10-05\t2"), Harness.lines(out));
		assertEquals("u1_my_site.com_2013-10-05 cf1:DomainName=my_site.com cf1:DumpDate=2013-10-05 cf1:ReqCount=" + COUNT_2
				+ " cf1:UserID=u1\n", Harness.dump("RequestDomains"));
	}

	@Test
	public void withOneArgumentTheOutputIsTheInputWithoutItsSuffixAndAnInputWithoutOneIsRefused() throws Exception {
		// The folder name carries a dot, so the expected output at dir/requests shows that only
		// the file's own suffix is cut: requests.csv becomes requests.
		final File dir = Files.createTempDirectory(Paths.get("target"), "in.").toFile();
		final String in = new File(dir, "requests.csv").getPath();
		Files.write(Paths.get(in), Arrays.asList(Harness.line(",", "u1", "a.com", "2013-10-05 10:00:00.000")));
		Harness.run(() -> ToolRunner.run(new GenRequestDomains(), new String[] { in }));
		assertEquals(Arrays.asList("u1_a.com_2013-10-05\t1"), Harness.lines(new File(dir, "requests").getPath()));
		// This is a folder whose name has no dot and which holds requests.txt; given it as the
		// only argument, both jobs are expected to refuse.
		final String noSuffix = new File(Harness.input(Harness.line(",", "u1", "a.com", "2013-10-05 10:00:00.000"))).getParent();
		final int[] code = new int[2];
		Harness.run(() -> code[0] = ToolRunner.run(new GenRequestDomains(), new String[] { noSuffix }));
		Harness.run(() -> code[1] = ToolRunner.run(new GenRequestDomainsV2(), new String[] { noSuffix }));
		assertEquals(-1, code[0]);
		assertEquals(-1, code[1]);
		// Refusing leaves the input file in place.
		assertTrue(new File(noSuffix, "requests.txt").exists());
	}

	@Test
	public void genRequestDomainsV2WritesRequestDomainsV2() throws Exception {
		Harness.table("RequestDomainsV2", "cf1");
		final String[] args = Harness.args(Harness.input(Harness.line(",", "u_1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(",", "u_1", "my_site.com", "2013-10-06 10:00:00.000")), Harness.output());
		String printed = Harness.run(() -> ToolRunner.run(new GenRequestDomainsV2(), args));
		// u_1 keeps its underscore in both the key and UserID, and the two dates merge into a Req
		// of 2.
		assertEquals("u_1_my_site.com cf1:DomainName=my_site.com cf1:Req=" + COUNT_2 + " cf1:UserID=u_1\n", Harness.dump("RequestDomainsV2"));
		assertTrue(printed, printed.contains("HBASE_EXP: 0"));
	}

	@Test
	public void genRequestDomainsV3WritesTextLines() throws Exception {
		final String out = Harness.output();
		final String in = Harness.input(Harness.line(",", "u1", "a.com", "2013-10-05 10:00:00.000"),
				Harness.line(",", "u1", "a.com", "2013-10-06 10:00:00.000"));
		Harness.run(() -> ToolRunner.run(new GenRequestDomainsV3(), new String[] { in, out }));
		// V3 keys on user and domain only, so lines from two dates sum to 2.
		assertEquals(Arrays.asList("u1_a.com\t2"), Harness.lines(out));
	}

	@Test
	public void genRequestDomainsV4WritesTheTableInCf1() throws Exception {
		Harness.table("MrV4Domains", "cf1");
		final String[] args = Harness.args("-D", "redgate.table=MrV4Domains", Harness.input(
				Harness.line(",", "u_1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(",", "u_1", "my_site.com", "2013-10-06 10:00:00.000")), Harness.output());
		// Unlike the other mr jobs, V4 takes its table from -D redgate.table and its configuration
		// from its own getHBaseConfiguration.
		Harness.run(() -> ToolRunner.run(GenRequestDomainsV4.getHBaseConfiguration(), new GenRequestDomainsV4(), args));
		assertEquals("u_1_my_site.com cf1:DomainName=my_site.com cf1:Req=" + COUNT_2 + " cf1:UserID=u_1\n", Harness.dump("MrV4Domains"));
	}

	@Test
	public void linesWithAnEmptyOrNullFieldAreDropped() {
		// These are the same cases the text jobs drop, written comma-separated, which is the form
		// the mr jobs read in these tests.
		for (String[] f : TextJobsTest.DROPPED) {
			String line = Harness.line(",", f[0], f[1], f[2]);
			assertNull(line, new GenRequestDomains.WordMapper().genKeyStr(line));
			assertNull(line, new GenRequestDomainsV2.XMapper().genKeyStr(line));
			assertNull(line, new GenRequestDomainsV3.XMapper().genKeyStr(line));
			assertNull(line, new GenRequestDomainsV4.XMapper().genKeyStr(line));
		}
	}
}
