package a100.redgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mrunit.mapreduce.MapDriver;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

/** BatchV1, V2, V2_HDFS, V4 and V5 (BatchV3 has its own test), and the rules of their mappers. */
public class TextJobsTest {
	static final String A = "\u0001";
	static final String COUNT_2 = "\\x00\\x00\\x00\\x02";
	/** User id, domain and dump time of lines that every text job drops; an empty time, the last field, leaves the line five fields. */
	public static final String[][] DROPPED = { { "", "a.com", "2013-10-05 10:00" }, { "NULL", "a.com", "2013-10-05 10:00" },
			{ "u1", "", "2013-10-05 10:00" }, { "u1", "null", "2013-10-05 10:00" }, { "u1", "a.com", " " },
			{ "u1", "a.com", "null" }, { "u1", "a.com", "" } };

	@Test
	public void batchV1CountsPerUserAndDomainIntoCf1() throws Exception {
		Harness.table("V1Domains", "cf1");
		final String[] args = Harness.args("-D", "redgate.table=V1Domains", Harness.input(
				Harness.line(",", "u_1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(",", "u_1", "my_site.com", "2013-10-06 10:00:00.000")), Harness.output());
		Harness.run(() -> ToolRunner.run(BatchV1.getHBaseConfiguration(), new BatchV1(), args));
		assertEquals("u_1_my_site.com cf1:DomainName=my_site.com cf1:Req=" + COUNT_2 + " cf1:UserID=u_1\n", Harness.dump("V1Domains"));
	}

	@Test
	public void batchV2CountsPerDateUserAndDomain() throws Exception {
		Harness.table("V2Domains", "domains");
		final String[] args = Harness.args("-D", "redgate.table=V2Domains", Harness.input(
				Harness.line(A, "u1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(A, "u1", "my_site.com", "2013-10-05 11:00:00.000")), Harness.output(), "cluster");
		Harness.run(() -> ToolRunner.run(BatchV2.getHBaseConfiguration(false), new BatchV2(), args));
		assertEquals("2013-10-05_u1_my_site.com domains:DomainName=my_site.com domains:DumpDate=2013-10-05 domains:ReqCount="
				+ COUNT_2 + " domains:UserID=u1\n", Harness.dump("V2Domains"));
	}

	@Test
	public void batchV2HdfsWritesTextLines() throws Exception {
		final String out = Harness.output();
		final String[] args = Harness.args(Harness.input(
				Harness.line(A, "u1", "a.com", "2013-10-05 10:00:00.000"),
				Harness.line(A, "u1", "a.com", "2013-10-05 11:00:00.000"),
				Harness.line(A, "u2", "a.com", "2013-10-06 11:00:00.000")), out, "cluster");
		Harness.run(() -> ToolRunner.run(BatchV2.getHBaseConfiguration(false), new BatchV2_HDFS(), args));
		assertEquals(Arrays.asList("2013-10-05_u1_a.com\t2", "2013-10-06_u2_a.com\t1"), Harness.lines(out));
	}

	@Test
	public void batchV4CountsThroughBaseMR() throws Exception {
		Harness.table("V4Domains", "domains");
		final String[] args = { "-D", "redgate.table=V4Domains", Harness.input(
				Harness.line(A, "u_1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(A, "u_1", "my_site.com", "2013-10-05 11:00:00.000")), Harness.output(), "zkeeper=localhost" };
		Harness.run(() -> ToolRunner.run(BaseMR.getHBaseConfiguration(args[args.length - 1]), new BatchV4(), args));
		assertEquals("2013-10-05_u_1_my_site.com domains:DomainName=my_site.com domains:DumpDate=2013-10-05 domains:ReqCount="
				+ COUNT_2 + " domains:UserID=u_1\n", Harness.dump("V4Domains"));
	}

	@Test
	public void batchV5KeepsUnderscoresInsideTheIdAndTheDomain() throws Exception {
		Harness.table("V5Domains", "domains");
		final String[] args = { "-D", "redgate.table=V5Domains", Harness.input(
				Harness.line(A, "u_1", "my_site.com", "2013-10-05 10:00:00.000"),
				Harness.line(A, "u_1", "my_site.com", "2013-10-05 11:00:00.000")), Harness.output(), "zkeeper=localhost" };
		Harness.run(() -> ToolRunner.run(BaseMR.getHBaseConfiguration(args[args.length - 1]), new BatchV5(), args));
		assertEquals("2013-10-05_u_1_my_site.com domains:DomainName=my_site.com domains:DumpDate=2013-10-05 domains:ReqCount="
				+ COUNT_2 + " domains:UserID=u_1\n", Harness.dump("V5Domains"));
	}

	@Test
	public void linesWithAnEmptyOrNullFieldAreDropped() {
		for (String[] f : DROPPED) {
			String csv = Harness.line(",", f[0], f[1], f[2]);
			String ctrlA = Harness.line(A, f[0], f[1], f[2]);
			assertNull(csv, new BatchV1.XMapper().genKeyStr(csv));
			assertNull(csv, new BatchV2.XMapper().genKeyStr(ctrlA));
			assertNull(csv, new BatchV3.XMapper().genKeyStr(ctrlA));
			assertNull(csv, new BatchV4.XMapper().genKeyStr(ctrlA));
			assertNull(csv, new BatchV5.XMapper().genKeyStr(ctrlA));
		}
	}

	@Test
	public void aTimeThatDoesNotStartWithADateIsALineParseError() throws Exception {
		Text line = new Text(Harness.line(A, "u1", "a.com", "05/10/2013 10:00:00.000"));
		Text shortTime = new Text(Harness.line(A, "u1", "a.com", "10:00"));
		List<Mapper<Object, Text, Text, IntWritable>> mappers = Arrays.asList(
				new BatchV2.XMapper(), new BatchV3.XMapper(), new BatchV4.XMapper(), new BatchV5.XMapper());
		Enum<?>[] counters = { BatchV2.COUNTER_DEBUG.LINE_PARSE_ERROR, BatchV3.COUNTER_DEBUG.LINE_PARSE_ERROR,
				BaseMR.COUNTER_DEBUG_BASE.LINE_PARSE_ERROR, BaseMR.COUNTER_DEBUG_BASE.LINE_PARSE_ERROR };
		for (int i = 0; i < mappers.size(); i++) {
			MapDriver<Object, Text, Text, IntWritable> driver = MapDriver.newMapDriver(mappers.get(i));
			assertTrue(driver.withInput(new LongWritable(0), line).withInput(new LongWritable(1), shortTime).run().isEmpty());
			assertEquals(2, driver.getCounters().findCounter(counters[i]).getValue());
		}
	}

	@Test
	public void fewerThanTwoArgumentsPrintTheUsage() throws Exception {
		final int[] code = new int[2];
		String out = Harness.run(() -> code[0] = ToolRunner.run(new BatchV4(), new String[] { "in" }));
		out += Harness.run(() -> code[1] = ToolRunner.run(new BatchV2(), new String[] { "in" }));
		assertTrue(out, out.contains("Usage: BatchV4 [generic options]") && out.contains("Usage: BatchV2 [generic options]"));
		assertEquals(-1, code[0]);
		assertEquals(-1, code[1]);
	}
}
